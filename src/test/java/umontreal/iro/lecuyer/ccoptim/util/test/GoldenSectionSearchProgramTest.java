package umontreal.iro.lecuyer.ccoptim.util.test;

import static org.junit.Assert.assertEquals;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import org.junit.Test;

public class GoldenSectionSearchProgramTest {

    @Test
    public void mainFindsIntegerMinimum() throws Exception {
        // x^2 - 2x - 1 has its minimum -2 at x = 1
        assertEquals("Result : x = 1.0, f(x) = -2.0", run(GoldenSectionSearchTest.class, "-10", "10", "1").trim());
    }
}
