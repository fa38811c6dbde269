package umontreal.iro.lecuyer.ccoptim.approx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.copyWith;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the analytic evaluators' mains on the one-skill example (M/M/12, 2 calls per minute, 5 minutes of
 * service, AWT 20 seconds) and on the two-type example, and reads their reports. The expected one-skill
 * values were computed separately from the Erlang formulas (a = 10): Erlang B B(12, 10) = 0.11973919,
 * Erlang C C(12, 10) = 0.44938822, service level 1 - C exp(-(12/5 - 2)/3) = 0.60670742, mean wait
 * C/(12/5 - 2) = 1.1234706.
 */
public class ApproxProgramsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Returns the value in column col of the row named row in the section of the report titled measure. */
    static double value(String report, String measure, String row, int col) {
        // \R matches any line break, so both \n and \r\n reports are split.
        String[] lines = report.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals(measure)) {
                // Starts two lines below the title, past the heading row; a blank line ends the
                // section.
                for (int j = i + 2; j < lines.length && !lines[j].trim().isEmpty(); j++) {
                    // The trailing space keeps "Type 1" from matching "Type 10".
                    if (lines[j].startsWith(row + " ")) {
                        // Row names fill the first 24 characters, and the values start after them.
                        String[] v = lines[j].substring(24).trim().split("\\s+");
                        return Double.parseDouble(v[col]);
                    }
                }
            }
        }
        throw new AssertionError("No row " + row + " of " + measure + " in:\n" + report);
    }

    @Test
    public void lossDelayApproxGivesErlangC() throws Exception {
        String r = run(LossDelayApprox.class, "examples/cc-1type.xml", "examples/lossdelay.xml");
        assertEquals(0.60670742, value(r, "Service level", "Calls", 0), 1e-6);
        // Occupancy is the load over the agents: a / c = 10 / 12.
        assertEquals(10.0 / 12, value(r, "Occupancy ratio", "Agents", 0), 1e-6);
        assertEquals(0.0, value(r, "Abandonment ratio", "Calls", 0), 0);
        // All 2 calls per minute are served, since nothing is lost.
        assertEquals(2.0, value(r, "Rate of services", "Calls", 0), 1e-6);
    }

    @Test
    public void lossDelayApproxOnTwoTypes() throws Exception {
        String r = run(LossDelayApprox.class, "examples/cc-2types.xml", "examples/lossdelay.xml");
        // type 0 overflows from group 0 to group 1; every call is served (no loss in the last group)
        double s0 = value(r, "Rate of services by call type and agent group", "Type 0", 0);
        double s1 = value(r, "Rate of services by call type and agent group", "Type 0", 1);
        // With no loss, the two groups together carry all of type 0's services, 1 in this example.
        assertEquals(1.0, s0 + s1, 1e-5);
        assertTrue(s1 > 0 && s1 < s0);
        assertEquals(0.0, value(r, "Rate of services by call type and agent group", "Type 1", 0), 0);
        assertTrue(value(r, "Service level", "Type 1", 0) >= 0.8);
        assertTrue(value(r, "Service level", "All types", 0) >= 0.8);
    }

    @Test
    public void kooleTalimApproxGivesErlangBAndC() throws Exception {
        String r = run(KooleTalimApprox.class, "examples/cc-1type.xml", "examples/kooletalim.xml");
        assertEquals(0.60670742, value(r, "Service level", "Calls", 0), 1e-6);
        assertEquals(0.44938822, value(r, "Delay ratio", "Calls", 0), 1e-6);
        assertEquals(0.11973919, value(r, "Blocking ratio", "Calls", 0), 1e-6);
        assertEquals(1.1234706, value(r, "Waiting time", "Calls", 0), 1e-5);
    }

    /** With 9 agents for a load of 10 Erlangs the queue grows without end: every call waits, for ever. */
    @Test
    public void kooleTalimApproxOnAnUnstableCentre() throws Exception {
        // The pattern is a regular expression that matches the literal attribute; 9 agents are
        // below the load of 10.
        String cc = copyWith(tmp.getRoot(), "examples/cc-1type.xml", "staffing=\"12\"", "staffing=\"9\"").getPath();
        String r = run(KooleTalimApprox.class, cc, "examples/kooletalim.xml");
        assertEquals(1, value(r, "Delay ratio", "Calls", 0), 0);
        // With delta 0, assertEquals accepts equal infinities.
        assertEquals(Double.POSITIVE_INFINITY, value(r, "Waiting time", "Calls", 0), 0);
    }

    @Test
    public void kooleTalimApproxBSLGivesOneMinusErlangB() throws Exception {
        String r = run(KooleTalimApproxBSL.class, "examples/cc-1type.xml", "examples/kooletalim.xml");
        // Here the service level is the probability of not being blocked, 1 - B(12, 10).
        assertEquals(1 - 0.11973919, value(r, "Service level", "Calls", 0), 1e-6);
        assertEquals(0.44938822, value(r, "Delay ratio", "Calls", 0), 1e-6);
    }

    @Test
    public void haywardFredericksApproxGivesErlangB() throws Exception {
        String r = run(HaywardFredericksApprox.class, "examples/cc-1type.xml", "examples/haywardfredericks.xml");
        assertEquals(0.11973919, value(r, "Blocking ratio", "Calls", 0), 1e-6);
        assertEquals(1 - 0.11973919, value(r, "Service level", "Calls", 0), 1e-6);
        // Services are the 2 arrivals per minute times the fraction not blocked.
        assertEquals(2 * (1 - 0.11973919), value(r, "Rate of services", "Calls", 0), 1e-5);
    }

    /**
     * With no agent in group 1, type 1 has no staffed group and every call of it is lost; type 0 meets
     * Erlang B B(6, 4) = 256/2185 in group 0.
     */
    @Test
    public void haywardFredericksApproxLosesATypeWithoutAgents() throws Exception {
        // The pattern names Group 1, so Group 0 keeps its 6 agents.
        String cc = copyWith(tmp.getRoot(), "examples/cc-2types.xml", "\"Group 1\" staffing=\"6\"",
                "\"Group 1\" staffing=\"0\"").getPath();
        String r = run(HaywardFredericksApprox.class, cc, "examples/haywardfredericks.xml");
        assertEquals(1, value(r, "Blocking ratio", "Type 1", 0), 0);
        // Load 4 on 6 agents: (4^6 / 6!) / sum over k = 0..6 of 4^k / k! = 256 / 2185, about
        // 0.11716.
        assertEquals(256.0 / 2185, value(r, "Blocking ratio", "Type 0", 0), 1e-6);
    }
}
