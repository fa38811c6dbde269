package umontreal.iro.lecuyer.ccoptim.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ilog.cplex.IloCplex;

import java.io.File;

import org.junit.Test;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * The fluid model with abandonment ratios and work ratios, solved on the examples: one type (2 calls/min,
 * mean service 5 min, one group) and two types (1 call/min served in 4 min by groups 0 and 1, 0.6 call/min
 * served in 5 min by group 1; costs 1 and 1.2).
 */
public class FluidRatioProblemTest {

    private static CallCenter cc(String file) throws Exception {
        CallCenter cc = new CallCenter(new CallCenterParamsConverter().unmarshalOrExit(new File(file)));
        cc.create();
        return cc;
    }

    /**
     * A null lb builds the problem without lower bounds on the staffing. The returned values are
     * those of yVar, one per group.
     */
    private static double[] solve(CallCenter cc, boolean solveIP, double[] rates, double[] aban, double[][] work,
            int[] lb) throws Exception {
        double[] cost = { 1.0, 1.2 };
        FluidRatioProblem fp = new FluidRatioProblem(cc, cost, 0, solveIP);
        IloCplex cplex = lb == null ? fp.buildProblem(rates, aban, work) : fp.buildProblem(rates, aban, work, lb);
        // A null output stream silences the CPLEX log.
        cplex.setOut(null);
        cplex.solve();
        double[] y = new double[fp.yVar.length];
        for (int g = 0; g < y.length; g++)
            y[g] = cplex.getValue(fp.yVar[g]);
        // The values are read before end() releases the CPLEX model.
        cplex.end();
        return y;
    }

    @Test
    public void oneTypeServesTheNonAbandonedRate() throws Exception {
        CallCenter cc = cc("examples/cc-1type.xml");
        double[][] work = { { 1.0 } };
        // 0.2 w >= (1 - 0.05) 2: 9.5 agents, 10 as an integer, and at least the lower bound
        assertEquals(9.5, solve(cc, false, new double[] { 2 }, new double[] { 0.05 }, work, null)[0], 1e-6);
        assertEquals(10, solve(cc, true, new double[] { 2 }, new double[] { 0.05 }, work, null)[0], 1e-6);
        // The lower bound of 12 binds above the 10 otherwise needed.
        assertEquals(12, solve(cc, true, new double[] { 2 }, new double[] { 0.05 }, work, new int[] { 12 })[0], 1e-6);
        // all calls may abandon: no agent
        assertEquals(0, solve(cc, true, new double[] { 2 }, new double[] { 1.0 }, work, null)[0], 1e-6);
    }

    @Test
    public void twoTypesPerTypeAndOverallRatios() throws Exception {
        CallCenter cc = cc("examples/cc-2types.xml");
        double[] rates = { 1.0, 0.6 };
        double[][] work = { { 1.0, 0.9 }, { 0, 0.9 } };
        // per type: 0.2 w11 >= 0.54 needs y1 = 3 (w11 <= 0.9 y1); the work ratios bound each type
        // separately, so group 1 also takes w01 = 2.7 of type 0 and group 0 the rest of 0.25 w >= 0.9
        assertArrayEquals(new double[] { 0.9, 3.0 },
                solve(cc, false, rates, new double[] { 0.1, 0.1, 1.0 }, work, null), 1e-6);
        // overall ratio only: 0.25 w00 + 0.25 w01 + 0.2 w11 >= 0.9 * 1.6; an agent of group 1 gives
        // 0.9 (0.25 + 0.2) = 0.405 for 1.2, cheaper than 0.25 for 1 in group 0
        assertArrayEquals(new double[] { 0, 1.44 / 0.405 },
                solve(cc, false, rates, new double[] { 1.0, 1.0, 0.1 }, work, null), 1e-6);
    }
}
