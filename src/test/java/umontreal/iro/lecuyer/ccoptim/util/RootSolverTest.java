package umontreal.iro.lecuyer.ccoptim.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RootSolverTest {

    /**
     * From a guess, the solver widens a bracket until the function changes sign, then finds the root; a
     * function that keeps its sign, bounded even at infinity, has none.
     */
    @Test(timeout = 10000)
    public void findsTheRootFromAGuessOrNone() {
        // The root of x³ − 27 is 3; from the guess 1 the bracket has to widen to contain it.
        assertEquals(3, new RootSolver(x -> x * x * x - 27, 1e-9).findRoot(1), 1e-6);
        // 2 + atan(x) stays within about (0.43, 3.57), always positive. The timeout fails the test
        // if the bracket widening never ends.
        assertTrue(Double.isNaN(new RootSolver(x -> 2 + Math.atan(x)).findRoot(1)));
    }
}
