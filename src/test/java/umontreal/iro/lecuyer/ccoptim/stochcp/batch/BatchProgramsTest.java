/*
 * Runs three batch drivers through ScenarioRun in a temporary folder, each asked for two runs
 * written into a new folder "out". runBatch checks the exit status and reads each run's solution
 * and simulation report. It matches the "Run n" block of the run report against the solution's
 * staffing and cost. It also checks that the "Batch Stat" average equals the mean of the two
 * solution costs. The cutting-plane test then calls its driver again into the same folder and
 * expects a refusal.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp.batch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.ccoptim.stochcp.ScenarioRun;
import umontreal.iro.lecuyer.ccoptim.stochcp.StochSolution;
import umontreal.iro.lecuyer.ccoptim.stochcp.StochSolutionConverter;

/**
 * The batch drivers on the README example, two runs each into a new folder: the solution of each run is
 * written there and reads back as the staffing and cost listed for the run, the statistics are those of
 * the two runs; a second call with the same folder is refused.
 */
public class BatchProgramsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * xx is the tag the driver puts in its file names, such as sol-xx.run1.xml, sim-xx.run2.txt
     * and batchlog-xx.txt.
     */
    private ScenarioRun runBatch(String program, String xx, String... args) throws Exception {
        ScenarioRun r = ScenarioRun.run(tmp.getRoot(), "stochcp.batch." + program, args);
        // The printed output is the assertion message, so a non-zero exit shows what the driver
        // wrote.
        assertEquals(r.out, 0, r.exit);
        // A program name ending in $WithLog is a nested class whose run report goes to the log
        // file instead of the printed output.
        String text = program.endsWith("$WithLog") ? r.read("out/batchlog-" + xx + ".txt") : r.out;
        double sum = 0;
        for (int run = 1; run <= 2; run++) {
            StochSolution sol = StochSolutionConverter.unmarshall(r.file("out/sol-" + xx + ".run" + run + ".xml"));
            ScenarioRun.checkSolution(sol, 2);
            assertTrue(r.read("out/sim-" + xx + ".run" + run + ".txt").contains("Long simulation results"));
            // The pattern requires the exact layout: a line break, "Run n: " with a trailing
            // space, a staffing of exactly two numbers, then a cost that runs up to the next
            // space.
            Matcher m = Pattern.compile("\nRun " + run + ": \nstaffing: \\[(\\d+), (\\d+)\\]\ncost: (\\S+) ")
                    .matcher(text);
            assertTrue(text, m.find());
            assertArrayEquals(new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) },
                    sol.getStaffing());
            assertEquals(sol.getCost(), Double.parseDouble(m.group(3)), 1e-3);
            sum += sol.getCost();
        }
        // "=+" accepts a rule of any length after "Batch Stat".
        Matcher m = Pattern.compile("Batch Stat =+\n\nCost:\navg: (\\S+) ").matcher(text);
        assertTrue(text, m.find());
        // For example, run costs 13.2 and 13.6 require an average printed as 13.4, within 1e-3.
        assertEquals(sum / 2, Double.parseDouble(m.group(1)), 1e-3);
        assertTrue(text, text.contains("Proportion of runs with infeasible solution: "));
        return r;
    }

    @Test
    public void batchCuttingPlane() throws Exception {
        String[] args = { "../examples/stochcp.xml", "../examples/scenarios.xml", "../examples/sim-stoch.xml",
                "../examples/cuttingplane-stoch.xml", "2", "out" };
        // The listing of "out" is taken after the first call so that the refused second call can
        // be compared against it.
        ScenarioRun r = runBatch("BatchCPCC", "cpcc", args);
        File[] written = new File(r.dir, "out").listFiles();
        // Same arguments and same temporary folder, so the "out" folder from the first call
        // already exists.
        r = ScenarioRun.run(tmp.getRoot(), "stochcp.batch.BatchCPCC", args);
        assertEquals(1, r.exit);
        assertTrue(r.out, r.out.contains("Directory out already exists!"));
        // An unchanged count of entries shows that the refused call added nothing to the folder.
        assertEquals(written.length, new File(r.dir, "out").listFiles().length);
    }

    @Test
    public void batchTwoStepWithLog() throws Exception {
        runBatch("BatchTwoStepCC$WithLog", "tscc", "../examples/twostep.xml", "../examples/scenarios.xml",
                "../examples/sim-stoch.xml", "../examples/cuttingplane-stoch.xml", "2", "out");
    }

    @Test
    public void batchFluid() throws Exception {
        // The fluid driver takes no cutting-plane file, so it gets five arguments instead of six.
        runBatch("BatchStochFluidRatioCC", "sfrcc", "../examples/stochfluid.xml", "../examples/scenarios.xml",
                "../examples/sim-stoch.xml", "2", "out");
    }
}
