package ilog.cplex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import ilog.concert.IloException;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;

import org.junit.Test;

/**
 * Staffing with three two-period shifts over three periods (demands 5, 7, 5,
 * costs 2, 3, 2): the integer optimum is x = (4, 3, 2) at cost 21, the LP
 * optimum 20.5.
 */
public class IloCplexTest {

    private static final int[][] COVER = { { 0, 2 }, { 0, 1 }, { 1, 2 } };
    private static final double[] DEMAND = { 5, 7, 5 };
    private static final double[] COST = { 2, 3, 2 };

    private static IloNumVar[] build(IloCplex cplex, boolean integer) throws IloException {
        IloNumVar[] x = new IloNumVar[3];
        for (int s = 0; s < 3; s++)
            x[s] = integer ? cplex.intVar(0, Integer.MAX_VALUE, "x(" + s + ")")
                    : cplex.numVar(0, Double.POSITIVE_INFINITY, "x(" + s + ")");
        for (int p = 0; p < 3; p++) {
            IloLinearNumExpr lin = cplex.linearNumExpr();
            for (int s : COVER[p])
                lin.addTerm(1, x[s]);
            cplex.addGe(lin, DEMAND[p]);
        }
        IloLinearNumExpr obj = cplex.linearNumExpr();
        for (int s = 0; s < 3; s++)
            obj.addTerm(COST[s], x[s]);
        cplex.addMinimize(obj);
        cplex.setParam(IloCplex.DoubleParam.TiLim, -1);
        cplex.setParam(IloCplex.DoubleParam.EpGap, -1);
        cplex.setParam(IloCplex.DoubleParam.TreLim, -1);
        cplex.setOut(null);
        return x;
    }

    @Test
    public void staffingMIPThenCutAndLP() throws Exception {
        IloCplex cplex = new IloCplex();
        IloNumVar[] x = build(cplex, true);
        File lp = File.createTempFile("staffing", ".lp");
        cplex.exportModel(lp.getPath());
        assertTrue(new String(Files.readAllBytes(lp.toPath())).contains("x(2)"));
        lp.delete();

        assertTrue(cplex.isMIP());
        assertTrue(cplex.solve());
        assertEquals("Optimal", cplex.getStatus().toString());
        assertEquals(21, cplex.getObjValue(), 1e-6);
        assertEquals(21, cplex.getBestObjValue(), 1e-6);
        assertEquals(4, cplex.getValue(x[0]), 1e-6);
        assertEquals(3, cplex.getValue(x[1]), 1e-6);
        assertEquals(2, cplex.getValue(x[2]), 1e-6);

        // a cut x0 <= x1 added to the solved model, then re-solve
        cplex.addLe(x[0], x[1]);
        assertTrue(cplex.solve());
        assertEquals(22, cplex.getObjValue(), 1e-6);
        assertTrue(cplex.getValue(x[0]) <= cplex.getValue(x[1]) + 1e-6);
        cplex.end();

        IloCplex lpModel = new IloCplex();
        x = build(lpModel, false);
        assertFalse(lpModel.isMIP());
        assertTrue(lpModel.solve());
        assertEquals(20.5, lpModel.getObjValue(), 1e-6);
        lpModel.end();
    }

    @Test
    public void infeasibleHasNoSolution() throws Exception {
        IloCplex cplex = new IloCplex();
        IloNumVar[] x = build(cplex, true);
        cplex.addRange(Double.NEGATIVE_INFINITY, x[0], 1);
        cplex.addRange(Double.NEGATIVE_INFINITY, x[2], 1);
        assertFalse(cplex.solve());
        assertEquals("Infeasible", cplex.getStatus().toString());
        try {
            cplex.getValue(x[0]);
            fail("getValue must throw without a solution");
        } catch (IloException e) {
        }
        cplex.end();
    }
}
