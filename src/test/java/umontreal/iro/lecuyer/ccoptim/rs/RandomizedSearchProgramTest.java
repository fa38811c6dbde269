package umontreal.iro.lecuyer.ccoptim.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;
import static umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParamsTest.NS;
import static umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParamsTest.assertRefused;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runs the randomized search on the two-type, two-group example (targets 0.8; an agent of group 0
 * costs 1 and one of group 1, which has two skills, 1.1) with two cost ratios and two initial SL
 * targets, so four searches, and simulation corrections of the two best ranked solutions.
 */
public class RandomizedSearchProgramTest {

    @Test
    public void ranksTheSearchesAndCorrectsTheBestBySimulation() throws Exception {
        String s = run(RandomizedSearch.class, "examples/cc-2types.xml", "examples/lossdelay.xml",
                "examples/sim-batch.xml", "examples/randomizedsearch.xml");
        // the lists of the parameter file are read: 2 x 2 searches, all ranked
        assertTrue(s, s.contains("[ Starting evaluation [ 4 / 4 ]"));
        assertTrue(s, s.contains("lowest cost ratio = 0.6"));
        assertTrue(s, s.contains("initial SL target used = 0.7"));
        for (int r = 1; r <= 4; r++)
            assertTrue(s, Pattern.compile("rank\\[" + r + "\\]run\\[\\d\\] : cost=").matcher(s).find());
        assertTrue(s, s.contains("Number to test : 2"));

        // Takes the first staffing printed with its final cost. That cost must be x0 + 1.1 x1; for
        // example, [3, 4] gives 3 + 4.4 = 7.4.
        Matcher m = Pattern.compile("staffing = \\[(\\d+), (\\d+)\\]\\s+Final Cost : (\\S+)").matcher(s);
        assertTrue(s, m.find());
        int x0 = Integer.parseInt(m.group(1)), x1 = Integer.parseInt(m.group(2));
        double cost = Double.parseDouble(m.group(3));
        assertEquals(x0 + 1.1 * x1, cost, 1e-9);
        // no more than the best ranked solution
        m = Pattern.compile("rank\\[1\\]run\\[\\d\\] : cost=(\\S+)\t").matcher(s);
        assertTrue(m.find());
        // The 1e-9 margin absorbs rounding in the printed doubles; the corrected cost may equal
        // the best ranked one.
        assertTrue(s, cost <= Double.parseDouble(m.group(1)) + 1e-9);
        m = Pattern.compile("sim global SL : (\\S+) ").matcher(s);
        assertTrue(m.find());
        // The corrected solution must reach the 0.8 target in the simulation report.
        assertTrue(s, Double.parseDouble(m.group(1)) >= 0.8);
    }

    /** Each list of the parameter file is checked after reading, with its own message. */
    @Test
    public void refusesListValuesOutOfRange() throws Exception {
        String head = "<cco:randomizedSearchParams " + NS + " maxCand=\"5\" useBusyCost=\"true\">";
        assertRefused(RandomizedSearchParams.class, head + "<lowestCostRatio>0.8 1.6</lowestCostRatio>"
                + "</cco:randomizedSearchParams>", "lowestCostRatio parameter must be between 0 and 1. Value found: 1.6");
        assertRefused(RandomizedSearchParams.class, head + "<opTargetSL>1.5</opTargetSL></cco:randomizedSearchParams>",
                "opTargetSL parameter must be between 0 and 1. Value found: 1.5");
        assertRefused(RandomizedSearchParams.class, head + "<initSLTarget>-3</initSLTarget></cco:randomizedSearchParams>",
                "Initial SL target parameter must be between 0 and 1. Value found: -3.0");
    }
}
