package umontreal.iro.lecuyer.ccoptim.fluid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;
import umontreal.iro.lecuyer.ccoptim.routing.BestSLFirstRouting;

/**
 * The FLUIDRATIO programs on examples/cc-fluidratio.xml, whose ratioTG lets group 1 take at most 25% of the
 * type-0 calls (about 37% under AGENTSPREF routing), and the BALANCE model generator.
 */
public class FluidRatioRoutingTest {

    private static final String SIM = "examples/sim-routing.xml";
    /**
     * The type index is a single digit, followed by its ratios per group, a tab and "Served
     * ratio".
     */
    private static final Pattern RATIO = Pattern.compile("Type\\[(\\d)\\] : ([0-9. ]+)\\t Served ratio");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Returns the realised ratios of type k printed at the end of a FLUIDRATIO run. */
    private static double[] ratios(String report, int k) {
        Matcher m = RATIO.matcher(report);
        while (m.find()) {
            if (Integer.parseInt(m.group(1)) == k) {
                String[] v = m.group(2).trim().split("\\s+");
                double[] r = new double[v.length];
                for (int i = 0; i < v.length; i++) {
                    r[i] = Double.parseDouble(v[i]);
                }
                return r;
            }
        }
        throw new AssertionError("No ratio of type " + k + " in:\n" + report);
    }

    /** Returns the service level of a row of the report. */
    private static double serviceLevel(String report, String row) {
        // Finds the "Service level" header, then lazily the first later line starting with row,
        // and takes its first number.
        Matcher m = Pattern.compile("(?m)^Service level[^\\n]*\\n(?:.*\\n)*?" + Pattern.quote(row) + " +([0-9.]+)").matcher(report);
        assertTrue(report, m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void fluidRatioRoutingHoldsTheRatioOfTheModel() throws Exception {
        // Baseline under AGENTSPREF routing, where group 1 takes about 37% of type 0.
        String base = run(BestSLFirstRouting.class, "examples/cc-agentspref.xml", SIM);
        String r = run(FluidRatioRouting.class, "examples/cc-fluidratio.xml", SIM);
        // Index 1 is the share of type 0 served by group 1, held at the model's 25%.
        assertEquals(0.25, ratios(r, 0)[1], 0.01);
        // Capping group 1's share of type 0 leaves its agents to type 1, raising type 1's service
        // level by more than 0.02.
        assertTrue(serviceLevel(r, "Type 1") > serviceLevel(base, "Type 1") + 0.02);
    }

    /**
     * FluidRatioQueueRouting registers a second factory for FLUIDRATIO; in a JVM where FluidRatioRouting's
     * is already registered that one would be used, so this program runs in a JVM of its own.
     */
    @Test
    public void fluidRatioQueueRoutingHoldsTheRatioOfTheModel() throws Exception {
        ProgramRun p = ProgramRun.inChildJvm(null, FluidRatioQueueRouting.class, "examples/cc-fluidratio.xml", SIM);
        String r = p.out;
        assertEquals(0, p.exit);
        assertEquals(0.25, ratios(r, 0)[1], 0.01);
        // Service level of type 1 required of this program.
        assertTrue(serviceLevel(r, "Type 1") > 0.86);
    }

    @Test
    public void balanceRoutingGeneratorSplitsGroupOne() throws Exception {
        String out = new File(tmp.getRoot(), "cc-balance.xml").getPath();
        run(BalanceRoutingGenerator.class, "examples/cc-fluidratio.xml", out);
        // Group 1 (6 agents, 15% / 85%) becomes groups of 1 and 5 agents; the model simulates with FLUIDRATIO.
        String r = run(FluidRatioRouting.class, out, SIM);
        assertTrue(r.contains("type 0 : 1.35 0.075 0.375"));
        // Splitting group 1 leaves three groups, so each type reports three ratios.
        assertEquals(3, ratios(r, 1).length);
        assertEquals(0.075, ratios(r, 0)[1], 0.01);
    }
}
