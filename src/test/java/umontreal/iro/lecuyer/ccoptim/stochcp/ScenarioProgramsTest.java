package umontreal.iro.lecuyer.ccoptim.stochcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.stochcp.ScenarioRun.assertSameSolution;
import static umontreal.iro.lecuyer.ccoptim.stochcp.ScenarioRun.checkSolution;
import static umontreal.iro.lecuyer.ccoptim.stochcp.ScenarioRun.lastSolution;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;

/**
 * The scenario-based programs on the README example: three equally likely scenarios of the two-type
 * model, recourse costs 1.5/1.8 per agent added and 0.5/0.6 per agent removed, chance-constrained
 * versions covering at least 0.6 of the scenarios (so 2 of 3). Each family is run as its plain program
 * and its chance-constrained one through <code>WithLog</code>, which prints to a log file instead.
 */
public class ScenarioProgramsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String SCEN = "../examples/scenarios.xml", SIM = "../examples/sim-stoch.xml",
            CUT = "../examples/cuttingplane-stoch.xml";

    /**
     * Runs the program, then its chance-constrained version through WithLog, and checks the printed
     * solutions, the solution files read back, the long-simulation report of each covered scenario and
     * the LP dump.
     */
    private void runFamily(String program, String xx, String lp, String xxcc, String lpcc, String... args)
            throws Exception {
        ScenarioRun r = ScenarioRun.run(tmp.getRoot(), "stochcp." + program, args);
        assertEquals(r.out, 0, r.exit);
        StochSolution sol = lastSolution(r.out);
        checkSolution(sol, 3);
        assertSameSolution(sol, r.file("sol-" + xx + ".xml"));
        assertTrue(r.read("sim-" + xx + ".txt").contains("Scenario: 2"));
        assertTrue(r.file(lp).length() > 0);

        r = ScenarioRun.run(tmp.getRoot(), "stochcp." + program + "CC$WithLog", args);
        assertEquals(r.out, 0, r.exit);
        assertEquals("Executing umontreal.iro.lecuyer.ccoptim.stochcp." + program + "CC\n", r.out);
        String log = r.read("log-" + xxcc + ".txt");
        sol = lastSolution(log);
        checkSolution(sol, 2);
        assertSameSolution(sol, r.file("sol-" + xxcc + ".xml"));
        assertTrue(r.file(lpcc).length() > 0);
    }

    @Test
    public void stochasticCuttingPlane() throws Exception {
        runFamily("StochCP", "cp", "stoch.lp", "cpcc", "stochcc.lp", "../examples/stochcp.xml", SCEN, SIM, CUT);
    }

    @Test
    public void twoStep() throws Exception {
        runFamily("TwoStep", "ts", "step2.lp", "tscc", "step2cc.lp", "../examples/twostep.xml", SCEN, SIM, CUT);
    }

    /**
     * A scenario whose type 1 no group can serve cannot be optimized: the programs stop and name it
     * instead of going on with its missing cutting plane.
     */
    @Test
    public void scenarioThatCannotBeOptimized() throws Exception {
        ProgramRun.copyWith(tmp.getRoot(), "examples/scen/cc2.3.xml", "<row>INF 1.0</row>", "<row>INF INF</row>",
                "<row>2.0 1.0</row>", "<row>2.0 INF</row>");
        ProgramRun.copyWith(tmp.getRoot(), "examples/scenarios.xml", "examples/scen/cc2.3", "cc2.3");
        for (String[] program : new String[][] { { "StochCP", "stochcp" }, { "TwoStep", "twostep" } }) {
            ScenarioRun r = ScenarioRun.run(tmp.getRoot(), "stochcp." + program[0],
                    "../examples/" + program[1] + ".xml", "../scenarios.xml", SIM, CUT);
            assertEquals(r.out, 1, r.exit);
            assertTrue(r.out, r.out.contains("IllegalStateException: Error: scenario 2 could not be optimized!"));
        }
    }

    @Test
    public void stochasticFluid() throws Exception {
        // StochFluidCC, then StochFluidRatioCC$WithLog; both are chance-constrained
        ScenarioRun r = ScenarioRun.run(tmp.getRoot(), "stochcp.StochFluidCC", "../examples/stochfluid.xml", SCEN, SIM);
        assertEquals(r.out, 0, r.exit);
        StochSolution sol = lastSolution(r.out);
        checkSolution(sol, 2);
        assertSameSolution(sol, r.file("sol-sfcc.xml"));
        assertTrue(r.file("fluidcc.lp").length() > 0);

        r = ScenarioRun.run(tmp.getRoot(), "stochcp.StochFluidRatioCC$WithLog", "../examples/stochfluid.xml", SCEN, SIM);
        assertEquals(r.out, 0, r.exit);
        sol = lastSolution(r.read("log-sfrcc.txt"));
        checkSolution(sol, 2);
        assertSameSolution(sol, r.file("sol-sfrcc.xml"));
    }

    /**
     * The single-scenario local search starts from the staffing of the model (6 and 6, cost 12.6) and
     * prints a cheaper solution with the same base staffing and its recourse.
     */
    @Test
    public void localSearchSingle() throws Exception {
        String text = ProgramRun.run(LocalSearchSingleImpl.class, "examples/scen/cc2.2.xml", "examples/sim-stoch.xml",
                "0.1", "1.5", "0.5");
        Matcher m = Pattern.compile("Finished local search.\nSolution:\nStaffing: \\[6, 6\\]\n"
                + "rPlus: \\[(\\d+), (\\d+)\\]\nrMinus: \\[(\\d+), (\\d+)\\]\nCost: (\\S+)\nSL: ").matcher(text);
        assertTrue(text, m.find());
        double cost = 12.6 + 1.5 * Integer.parseInt(m.group(1)) + 1.65 * Integer.parseInt(m.group(2))
                - 0.5 * Integer.parseInt(m.group(3)) - 0.55 * Integer.parseInt(m.group(4));
        assertEquals(cost, Double.parseDouble(m.group(5)), 1e-9);
        assertTrue(text, cost < 12.6);
    }
}
