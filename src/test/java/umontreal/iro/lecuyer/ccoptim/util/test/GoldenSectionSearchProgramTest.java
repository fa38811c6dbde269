package umontreal.iro.lecuyer.ccoptim.util.test;

import static org.junit.Assert.assertEquals;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import org.junit.Test;

import umontreal.iro.lecuyer.ccoptim.util.GoldenSectionSearch;

public class GoldenSectionSearchProgramTest {

    @Test
    public void mainFindsIntegerMinimum() throws Exception {
        // x^2 - 2x - 1 has its minimum -2 at x = 1
        assertEquals("Result : x = 1.0, f(x) = -2.0", run(GoldenSectionSearchTest.class, "-10", "10", "1").trim());
    }

    /** With a tolerance of 0 the continuous search stops once the bracket can no longer be narrowed. */
    @Test(timeout = 10000)
    public void continuousSearchEndsWithNoTolerance() {
        // The timeout fails the test if the loop never stops with a tolerance of 0; the minimum is
        // at x = 1.
        assertEquals(1, GoldenSectionSearch.minimize(-10, 10, new GoldenSectionSearchTest.Function1(), 0).getX(), 1e-6);
    }
}
