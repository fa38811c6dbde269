package umontreal.iro.lecuyer.ccoptim.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Staffing through {@link Solver}, created by name as the optimizers do:
 * integer shifts x0..x2 (costs 2, 3, 2) covering demands 5, 7.5, 5, then a
 * continuous variable u in [0, 0.5] (cost 1) helping in period 1. Optimum:
 * x = (4, 3, 2), u = 0.5, cost 21.5 (+ constant 1).
 */
public class Cplex12SolverTest {

    private static Solver build() throws Exception {
        // Created through its no-argument constructor, so that constructor has to exist.
        Solver s = (Solver) Class.forName("umontreal.iro.lecuyer.ccoptim.util.Cplex12Solver")
                .getDeclaredConstructor().newInstance();
        ((Initializable) s).initFromString("TiLim=10 EpGap=0.0001");
        s.initIntVar(new int[] { 0, 0, 0 }, new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE },
                new String[] { "x0", "x1", "x2" });
        // The continuous variable comes after the integer ones, so it is index 3 in every
        // coefficient array.
        s.initVar(new double[] { 0 }, new double[] { 0.5 });
        // The constant 1 is added to the objective: 21.5 + 1 = 22.5.
        s.addMinimize(new double[] { 2, 3, 2, 1 }, 1);
        s.addGe(new double[] { 1, 0, 1, 0 }, 5);
        // Worked at the optimum: 4 + 3 + 0.5 = 7.5, exactly the demand.
        s.addGe(new double[] { 1, 1, 0, 1 }, 7.5);
        s.addGe(new double[] { 0, 1, 1, 0 }, 5);
        return s;
    }

    @Test
    public void staffing() throws Exception {
        Solver s = build();
        assertEquals(22.5, s.solve(), 1e-6);
        assertEquals(22.5, s.getObjValue(), 1e-6);
        assertArrayEquals(new double[] { 4, 3, 2, 0.5 }, s.getSolution(), 1e-6);
        s.free();
    }

    @Test(expected = SolverException.class)
    public void infeasibleThrows() throws Exception {
        Solver s = build();
        // x1 + x2 ≤ 4 contradicts x1 + x2 ≥ 5, so solve must throw.
        s.addLe(new double[] { 0, 1, 1, 0 }, 4);
        s.solve();
    }
}
