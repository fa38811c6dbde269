/*
 * Runs the fluid staffing programs and the scenario generators through their mains, then checks
 * their printed reports with regular expressions. The helpers cost and intAfter take the first
 * number after a label, and they fail the test with the whole output when it is missing. Each
 * staffing program's cost must equal its staffing weighted by the busy costs 1.0 and 1.2. Programs
 * that write an LP file run in a child JVM whose working directory is a temporary folder. Invalid
 * scenario modes must be refused with an exact message.
 */
package umontreal.iro.lecuyer.ccoptim.fluid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.staffing;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;

/**
 * Runs the fluid staffing programs and the delay-scenario tool from their mains on the two-type
 * example (type 0: 1 call/min, 4 min of service, groups 0 and 1; type 1: 0.6 call/min, 5 min,
 * group 1 only; busy costs 1.0 and 1.2), or on the same centre with hourly rates.
 */
public class FluidProgramsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static double cost(String out) {
        Matcher m = Pattern.compile("cost : ([0-9.]+)").matcher(out);
        assertTrue(out, m.find());
        return Double.parseDouble(m.group(1));
    }

    private static int intAfter(String out, String label) {
        // The label is quoted so that its colons and spaces are matched literally, and only the
        // digits right after it are taken.
        Matcher m = Pattern.compile(Pattern.quote(label) + "(\\d+)").matcher(out);
        assertTrue(out, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void fluidStaffingAndStochFluidStaffing() throws Exception {
        // 15 (w00 + w01) >= 1.1 * 60, 12 w11 >= 1.1 * 36, and group 1 takes at least
        // 5/sqrt(60) of the type-0 flow: w = (1.56, 2.84, 3.30), y = (1.56, 6.14) rounded up
        String r = run(FluidStaffing.class, "examples/cc-2types-hour.xml");
        assertEquals(2, staffing(r)[0]);
        assertEquals(7, staffing(r)[1]);
        assertEquals(10.4, cost(r), 1e-9);
        assertTrue(r, r.contains("flow[0][0] = 1.56") && r.contains("flow[0][1] = 2.84")
                && r.contains("flow[1][1] = 3.30"));

        // 200 Poisson scenarios of the rates; writes test.lp in the working directory
        File dir = tmp.newFolder();
        // The temporary folder becomes the child's working directory, so test.lp lands there, and
        // the centre file is passed by absolute path so that it still resolves from that
        // directory.
        ProgramRun p = ProgramRun.inChildJvm(dir, StochFluidStaffing.class,
                new File("examples/cc-2types-hour.xml").getAbsolutePath());
        String s = p.out;
        assertEquals(s, 0, p.exit);
        int[] y = staffing(s);
        // The cost of a staffing y is 1.0 y0 + 1.2 y1; for example, y = (2, 7) gives 10.4, as in
        // the deterministic run above.
        assertEquals(1.0 * y[0] + 1.2 * y[1], cost(s), 1e-9);
        // at least the mean offered load, 60/15 + 36/12 agents
        assertTrue(s, y[0] + y[1] >= 7);
        assertTrue(new String(Files.readAllBytes(new File(dir, "test.lp").toPath()), StandardCharsets.UTF_8)
                .contains("Minimize"));
    }

    @Test
    public void stochFluidStaffingDelayScInEachScenarioMode() throws Exception {
        // Modes 1 to 3 are accepted; the fourth argument 4 is tried afterwards and must be
        // refused.
        for (int mode = 1; mode <= 3; mode++) {
            String r = run(StochFluidStaffingDelaySc.class, "examples/cc-2types.xml", "10", "0.2", "" + mode);
            assertTrue(r, r.contains("Delay scenario mode : " + mode));
            int[] y = staffing(r);
            assertEquals(1.0 * y[0] + 1.2 * y[1], cost(r), 1e-9);
            // The printed minimum total is a lower bound that any returned staffing must reach.
            assertTrue(r, y[0] + y[1] >= intAfter(r, "Minimum total agents : "));
            // at least 8 of the 10 scenarios are served without delay
            Matcher b = Pattern.compile(" : b = ([0-9.]+)").matcher(r);
            assertTrue(r, b.find() && Double.parseDouble(b.group(1)) >= 80 - 1e-6);
            assertTrue(r, r.contains("[Call, Group] average agent allocation ratio") && r.contains("Balance the fluid routing 2"));
        }
        // The main is invoked by reflection, so its exception comes wrapped in an
        // InvocationTargetException, and the test checks the message of the cause.
        try {
            run(StochFluidStaffingDelaySc.class, "examples/cc-2types.xml", "10", "0.2", "4");
            throw new AssertionError("mode 4 accepted");
        } catch (InvocationTargetException e) {
            assertEquals("Error : Scenario Mode not available : 4", e.getCause().getMessage());
        }
    }

    @Test
    public void stochFluidStaffingDelayLPScInEachScenarioMode() throws Exception {
        for (int mode = 1; mode <= 3; mode++) {
            String r = run(StochFluidStaffingDelayLPSc.class, "examples/cc-2types.xml", "10", "0.2", "" + mode,
                    mode == 2 ? "q" : "n");
            int[] y = staffing(r);
            assertEquals(1.0 * y[0] + 1.2 * y[1], cost(r), 1e-9);
            assertTrue(r, y[0] + y[1] >= intAfter(r, "Minimum total agents : "));
            assertTrue(r, r.contains(mode == 2 ? "Execute quick global rounding algorithm" : "Round iteration needed"));
            assertTrue(r, r.contains("[Group, Call] average calls per agent group ratio"));
        }
        // Mode 0 is refused as well, so both ends of the range 1 to 3 are covered.
        try {
            run(StochFluidStaffingDelayLPSc.class, "examples/cc-2types.xml", "10", "0.2", "0", "q");
            throw new AssertionError("mode 0 accepted");
        } catch (InvocationTargetException e) {
            assertEquals("Error : Scenario Mode not available : 0", e.getCause().getMessage());
        }
    }

    @Test
    public void delayIndepScenarioGenPrintsStateDistribution() throws Exception {
        String r = run(DelayIndepScenarioGen.class, "examples/cc-2types.xml", "20", "0.2");
        assertTrue(r, r.contains("Call type 0 : min server = ") && r.contains("Call type 1 : min server = "));
        double sum = 0;
        int lines = 0;
        for (String line : r.split("\\R")) {
            // Only lines of the form "integer decimal" belong to the state distribution; headings
            // and the min server lines are skipped.
            if (!line.matches("\\d+ [0-9.]+"))
                continue;
            String[] f = line.split(" ");
            double p = Double.parseDouble(f[1]);
            // The states must be listed consecutively from 0, with no gap.
            assertEquals(lines++, Integer.parseInt(f[0]));
            // frequencies over 20 scenarios; every scenario holds the arriving call
            assertEquals(Math.round(p * 20), p * 20, 1e-6);
            if (f[0].equals("0"))
                assertEquals(0, p, 0);
            sum += p;
        }
        // More than one such line is required, so the distribution cannot be a single state.
        assertTrue(r, lines > 1);
        assertEquals(1, sum, 1e-6);
    }

    /** A type without arrivals needs no server; the scenarios hold the calls of the other type. */
    @Test
    public void delayIndepScenarioGenTakesATypeWithoutArrivals() throws Exception {
        // The rate 0.6 of type 1 becomes 0.0 in a temporary copy, so type 1 has no arrivals.
        File cc = ProgramRun.copyWith(tmp.getRoot(), "examples/cc-2types.xml", "rates=\"0.6\"", "rates=\"0.0\"");
        String r = run(DelayIndepScenarioGen.class, cc.getPath(), "20", "0.2");
        assertTrue(r, r.contains("Call type 1 : min server = 0"));
        // A line starting with "1 " shows that scenarios holding a single call are still listed.
        assertTrue(r, r.contains("\n1 "));
    }
}
