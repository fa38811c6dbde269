package umontreal.iro.lecuyer.ccoptim.routing.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.copyWith;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BellExpDelayTrace on examples/cc-bellexp.xml (OVERFLOWANDPRIORITY, RoutFuncBellExpDelay loaded by class
 * name for each type): the type-0 calls sent on because their expected delay in group 0 exceeded the AWT
 * (20 seconds) are traced when served. The model here has two periods, with 1.2 then 0.8 type-0 calls per minute.
 */
public class BellExpDelayTraceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tracesTheExpectedAndActualDelays() throws Exception {
        // The strings must match the text of the file exactly. One period with rate 1.0 becomes
        // two with 1.2 and 0.8.
        File cc = copyWith(tmp.getRoot(), "examples/cc-bellexp.xml", "numPeriods=\"1\"", "numPeriods=\"2\"",
                "rates=\"1.0\"", "rates=\"1.2 0.8\"");
        String r = run(BellExpDelayTrace.class, cc.getPath(), "examples/sim-routing.xml");
        assertTrue(r.contains("[Period]  [Call type]  [Expected Delay] [Actual Delay]"));
        // Tab-separated columns: period, call type, expected delay, actual delay, and a fifth
        // value checked below.
        Matcher m = Pattern.compile("(?m)^(\\d+)\\t (\\d+)\\t ([0-9.]+) \\t ([0-9.]+) \\t([0-9.]+)$").matcher(r);
        int[] n = new int[2];
        while (m.find()) {
            int period = Integer.parseInt(m.group(1));
            // Only periods 0 and 1 exist; a third period would index past the array.
            n[period]++;
            assertEquals("0", m.group(2));
            // 1/3 minute is the AWT of 20 seconds, so only calls whose expected delay exceeded it
            // are traced.
            assertTrue(Double.parseDouble(m.group(3)) > 1.0 / 3);
            // Arrival rate of type 0 in that period times 7200.
            assertEquals(period == 0 ? 8640 : 5760, Double.parseDouble(m.group(5)), 1e-9);
        }
        // Both periods must produce traced calls, not just the busier first one.
        assertTrue(n[0] > 100 && n[1] > 10);
        assertTrue(r.contains("Service level"));
    }
}
