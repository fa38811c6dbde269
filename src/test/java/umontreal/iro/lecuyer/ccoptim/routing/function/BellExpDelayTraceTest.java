package umontreal.iro.lecuyer.ccoptim.routing.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * BellExpDelayTrace on examples/cc-bellexp.xml (OVERFLOWANDPRIORITY, RoutFuncBellExpDelay loaded by class
 * name for each type): the type-0 calls sent on because their expected delay in group 0 exceeded the AWT
 * (20 seconds) are traced when served.
 */
public class BellExpDelayTraceTest {

    @Test
    public void tracesTheExpectedAndActualDelays() throws Exception {
        String r = run(BellExpDelayTrace.class, "examples/cc-bellexp.xml", "examples/sim-routing.xml");
        assertTrue(r.contains("[Period]  [Call type]  [Expected Delay] [Actual Delay]"));
        Matcher m = Pattern.compile("(?m)^(\\d+)\\t (\\d+)\\t ([0-9.]+) \\t ([0-9.]+) \\t([0-9.]+)$").matcher(r);
        int n = 0;
        while (m.find()) {
            n++;
            assertEquals("0", m.group(1));
            assertEquals("0", m.group(2));
            assertTrue(Double.parseDouble(m.group(3)) > 1.0 / 3);
            // Arrival rate of type 0 (1 per minute) times 7200.
            assertEquals(7200, Double.parseDouble(m.group(5)), 1e-9);
        }
        assertTrue(n > 100);
        assertTrue(r.contains("Service level"));
    }
}
