/*
 * Each test runs a routing program through ProgramRun.run on one example model and the shared
 * simulation file, reads the "Service level" block of the printed report, and compares the type 0,
 * type 1 and aggregate values with a baseline. The baseline is computed on first use and cached in
 * a static field, so every test in the class compares against the same numbers. The @BeforeClass
 * check fills that cache first and fails the whole class if its premise does not hold. One test
 * instead expects the program to reject a malformed model with a given message.
 */
package umontreal.iro.lecuyer.ccoptim.routing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each routing program on its example model and compares its service levels with those of plain
 * AGENTSPREF routing on the same model (examples/cc-agentspref.xml): group 0 is short of agents, so type 0
 * is the worst served, and group 1 serves type 1 first and type 0 in overflow.
 */
public class RoutingProgramsTest {

    /**
     * Simulation parameter file passed to every run, so the programs differ only by their model
     * file.
     */
    static final String SIM = "examples/sim-routing.xml";
    /**
     * Null until agentsPref first runs; static, so the baseline simulation runs once for the whole
     * class.
     */
    private static double[] base;

    /** Returns the service levels of type 0, type 1 and all types printed in a report. */
    static double[] serviceLevels(String report) {
        // "\\R" matches any line break (\n, \r\n or \r), so parsing does not depend on the
        // platform line separator.
        String[] lines = report.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            // Only the first "Service level" heading is used, because the method returns as soon
            // as its block is read.
            if (lines[i].startsWith("Service level")) {
                double[] sl = new double[3];
                String[] rows = { "Type 0", "Type 1", "All types" };
                // The block ends at the first blank line or at the end of the report; a row that
                // never appears leaves 0.0 in its slot.
                for (int j = i + 1; j < lines.length && !lines[j].trim().isEmpty(); j++) {
                    for (int k = 0; k < 3; k++) {
                        // The space after the label keeps "Type 1" from matching a row such as
                        // "Type 10".
                        if (lines[j].startsWith(rows[k] + " ")) {
                            // Takes the first whitespace-separated token after the label: for
                            // "Type 0    0.812   0.01" this gives 0.812.
                            sl[k] = Double.parseDouble(lines[j].substring(rows[k].length()).trim().split("\\s+")[0]);
                        }
                    }
                }
                return sl;
            }
        }
        // Reached when the report has no "Service level" line; the report is included in the
        // failure message.
        throw new AssertionError("No service level in:\n" + report);
    }

    /** Service levels of plain AGENTSPREF routing (the factory of the program declines the policy). */
    static double[] agentsPref() throws Exception {
        if (base == null) {
            // Filled only on the first call; later calls return the cached array.
            base = serviceLevels(run(BestSLFirstRouting.class, "examples/cc-agentspref.xml", SIM));
        }
        return base;
    }

    @BeforeClass
    public static void typeZeroIsTheWorstUnderAgentsPref() throws Exception {
        // Each comparison below relies on type 0 starting lower, so this premise is checked before
        // any test runs.
        assertTrue(agentsPref()[0] < agentsPref()[1]);
    }

    @Test
    public void bestSLFirstRaisesTheWorstTypeAndTheAggregate() throws Exception {
        double[] sl = serviceLevels(run(BestSLFirstRouting.class, "examples/cc-bestsl.xml", SIM));
        // The worst type must gain more than 0.005 in absolute service level, not merely move up.
        assertTrue(sl[0] > agentsPref()[0] + 0.005);
        assertTrue(sl[2] > agentsPref()[2]);
    }

    @Test
    public void leastWaitFirstRaisesTheAggregate() throws Exception {
        double[] sl = serviceLevels(run(LeastWaitFirstRouting.class, "examples/cc-leastwait.xml", SIM));
        assertTrue(sl[2] > agentsPref()[2]);
        assertTrue(sl[0] > agentsPref()[0] + 0.01);
    }

    @Test
    public void minIdleAgentsKeepsGroupOneForTypeOne() throws Exception {
        double[] sl = serviceLevels(run(MinIdleAgentsRouting.class, "examples/cc-minidle.xml", SIM));
        assertTrue(sl[1] > agentsPref()[1] + 0.03);
        // Keeping group 1 for type 1 must raise type 1 by more than 0.03 and lower type 0 by more
        // than 0.1.
        assertTrue(sl[0] < agentsPref()[0] - 0.1);
    }

    @Test
    public void genCMuServesTheSteeperCostFirst() throws Exception {
        double[] sl = serviceLevels(run(GenCMuRouting.class, "examples/cc-gencmu.xml", SIM));
        assertTrue(sl[0] > agentsPref()[0] + 0.01);
        assertTrue(sl[1] < agentsPref()[1]);
    }

    @Test
    public void genCMuRefusesAWrongNumberOfFunctions() throws Exception {
        try {
            // ProgramRun.run invokes the program reflectively, so a rejection arrives wrapped in
            // an InvocationTargetException.
            run(GenCMuRouting.class, "examples/cc-gencmu-badrows.xml", SIM);
            // Reached only if the model was accepted without an exception.
            fail("The model was accepted");
        } catch (InvocationTargetException e) {
            // String.valueOf turns a null message into "null", so a missing message fails the
            // assertion instead of throwing a NullPointerException.
            assertTrue(String.valueOf(e.getCause().getMessage()).contains(
                    "The number of derivative functions must be the same as the number of call types + number of agent groups!"));
        }
    }

    @Test
    public void weightRoutingServesTheHeavierTypeFirst() throws Exception {
        double[] sl = serviceLevels(run(WeightRouting.class, "examples/cc-weight.xml", SIM));
        assertTrue(sl[0] > agentsPref()[0] + 0.01);
        assertTrue(sl[1] < agentsPref()[1]);
    }

    @Test
    public void weightRoutingThresholdKeepsGroupOneForTypeOne() throws Exception {
        double[] sl = serviceLevels(run(WeightRoutingThreshold.class, "examples/cc-weight-threshold.xml", SIM));
        assertTrue(sl[1] > agentsPref()[1] + 0.03);
        assertTrue(sl[0] < agentsPref()[0]);
    }
}
