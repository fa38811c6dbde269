package umontreal.iro.lecuyer.ccoptim.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runs the five cutting-plane programs on the two-type, two-group example (targets 0.8 for each type
 * and overall; with skillCost 0.1 an agent of group 0 costs 1 and one of group 1, which has two
 * skills, 1.1, so the staffing of the model, 6 and 6, costs 12.6) and reads the staffing, its cost
 * and the service levels of the final evaluation that they print.
 */
public class CuttingPlaneProgramsTest {
    /**
     * 6 agents at 1 and 6 at 1.1: 12.6.
     */
    private static final double INITIAL_COST = 6 * 1.0 + 6 * 1.1;

    private static String last(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        String found = null;
        // Keeps the last match, since the programs also print intermediate results.
        while (m.find())
            found = m.group(1);
        if (found == null)
            throw new AssertionError("No match of " + regex + " in:\n" + text);
        return found;
    }

    /**
     * Checks the printed staffing: its cost at 1 and 1.1 per agent, below the initial cost, and the
     * service levels of the last evaluation, at least 0.8.
     */
    private static void checkResult(String out) {
        String[] s = last(out, "staffing = \\[(\\d+, \\d+)\\]").split(", ");
        int x0 = Integer.parseInt(s[0]), x1 = Integer.parseInt(s[1]);
        // "cost ?:" accepts both "cost :" and "cost:".
        double cost = Double.parseDouble(last(out, "cost ?: (\\S+)"));
        assertEquals(x0 * 1.0 + x1 * 1.1, cost, 1e-9);
        assertTrue(out, cost < INITIAL_COST);
        // Accepts "SL for each type: [a, b]" and "SL for each call type = (a, b)", with one or two
        // spaces before '='; the group stops at ']' or ')'.
        String[] sl = last(out, "SL for each (?:call )?type(?:: \\[|  ?= \\()([^\\])]*)").split(", ");
        assertTrue(out, Double.parseDouble(sl[0]) >= 0.8);
        assertTrue(out, Double.parseDouble(sl[1]) >= 0.8);
        assertTrue(out, Double.parseDouble(last(out, "Global SL = (\\S+)")) >= 0.8);
    }

    @Test
    public void cuttingPlaneWithSimulation() throws Exception {
        String out = run(CuttingPlaneOptimizer.class, "examples/cc-2types.xml", "examples/sim-batch.xml",
                "examples/cuttingplane.xml");
        assertTrue(out, out.contains("OPTIMAL SOLUTION ACHIEVED !"));
        assertTrue(out, out.contains("Do simple local search:"));
        checkResult(out);
    }

    @Test
    public void extendedCuttingPlaneWithSimulation() throws Exception {
        String out = run(CuttingPlaneExtOptimizer.class, "examples/cc-2types.xml", "examples/sim-batch.xml",
                "examples/cuttingplane-ext.xml");
        // two rounds of sim corrector, the second with longer batches
        assertTrue(out, out.contains("Local search iteration 2 finished"));
        assertTrue(out, out.contains("Increase simulation batchSize to: PT15H"));
        checkResult(out);
    }

    @Test
    public void cuttingPlaneWithCTMC() throws Exception {
        String out = run(CuttingPlaneCTMCOptimizer.class, "examples/cc-2types.xml", "examples/sim-ctmc.xml",
                "examples/cuttingplane.xml");
        assertTrue(out, out.contains("OPTIMAL SOLUTION ACHIEVED !"));
        checkResult(out);
    }

    @Test
    public void extendedCuttingPlaneWithCTMC() throws Exception {
        String out = run(CuttingPlaneExtCTMCOptimizer.class, "examples/cc-2types.xml", "examples/sim-ctmc.xml",
                "examples/cuttingplane-ext.xml");
        assertTrue(out, out.contains("Increase simulation minReplication to: 30"));
        assertTrue(out, out.contains("Current maxNumAgents : [ "));
        checkResult(out);
    }

    @Test
    public void extendedCuttingPlaneWithCTMCThenSimulation() throws Exception {
        String out = run(CuttingPlaneExtCTMCSimOptimizer.class, "examples/cc-2types.xml", "examples/sim-ctmc.xml",
                "examples/cc-2types.xml", "examples/sim-batch.xml", "examples/cuttingplane-ext.xml", "0.1", "0.1");
        assertTrue(out, out.contains("--> Switching from CTMC to Sim!"));
        checkResult(out);
    }
}
