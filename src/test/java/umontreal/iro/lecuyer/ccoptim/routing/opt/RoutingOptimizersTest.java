/*
 * Each test runs an optimiser program after resetting the seed from the simulation file and keeps
 * the last best score it prints. It then re-simulates both the written model and the starting
 * model through score, each time from the same seed and with the same objective. The written model
 * must score no higher than the starting one, so a lower score counts as better. For the programs
 * marked exact, the rescored model must also reproduce the printed best score within a relative
 * tolerance. The state shared across these calls is the static seed in SimRandomStreamFactory and
 * the factories registered in RouterManager.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;
import umontreal.iro.lecuyer.ccoptim.routing.GenCMuRouting;
import umontreal.iro.lecuyer.ccoptim.routing.MinIdleAgentsRouting;
import umontreal.iro.lecuyer.ccoptim.routing.WeightRouting;
import umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingIdleness;
import umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingSimple;
import umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingThreshold;
import umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingVector;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLAbandon;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLFeasible;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.SimRandomStreamFactory;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.spi.RouterFactory;

/**
 * Runs the routing optimisers with two iterations and a small population on the example models, and
 * checks that the model each one writes simulates and is at least as good on the program's objective as
 * the starting model. The runs and the checks use the seed of the simulation file, so they share their
 * random numbers: where the router draws no extra random numbers, the written model gives back the best
 * score printed.
 */
public class RoutingOptimizersTest {

    /**
     * Read both by the optimiser programs and by score, so both simulate with the same parameters
     * and seed.
     */
    private static final String SIM = "examples/sim-routing.xml";
    /**
     * Weights handed to both objective classes; RoutObjFuncSLAbandon receives the same array
     * twice.
     */
    private static final double[] S = { 1, 1, 0 };
    /**
     * Accepts ":" or "=" after "Best score" and numbers with an exponent, e.g. "Best score =
     * 1.2E-3" captures 1.2E-3.
     */
    private static final Pattern BEST = Pattern.compile("Best score [:=] ([0-9.E-]+)");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parses the file again on each call, so each caller gets its own SimParams object.
     */
    private static SimParams simParams() {
        return (SimParams) new SimParamsConverter().unmarshalOrExit(new File(SIM));
    }

    /** Runs an optimiser from the seed of the simulation file; returns the last best score printed. */
    private static double run(Class<?> program, String... args) throws Exception {
        // Resetting the seed here gives the optimiser the same starting streams as score, which
        // the exact comparison depends on.
        SimRandomStreamFactory.initSeed(simParams().getRandomStreams());
        String r = ProgramRun.run(program, args);
        // "Optimization time" in the output shows the program ran to its end; the whole output is
        // the failure message.
        assertTrue(r, r.contains("Optimization time"));
        Matcher m = BEST.matcher(r);
        // Stays NaN when no line matches; with a NaN best, the tolerance is NaN too and the exact
        // assertEquals fails.
        double best = Double.NaN;
        // Every match overwrites best, so only the last printed best score is returned.
        while (m.find()) {
            best = Double.parseDouble(m.group(1));
        }
        return best;
    }

    /**
     * Simulates a model from the seed of the simulation file and returns its score: objective "SLA"
     * (RoutObjFuncSLAbandon), "SLF" (RoutObjFuncSLFeasible, weight 0 for all types together) or "ALL"
     * (RoutObjFuncSLFeasible with weight 1 for all rows).
     */
    private static double score(RouterFactory f, String model, String objective) throws Exception {
        // Registers the factory so CallCenterSim can build the router policy named in the model.
        RouterManager.addRouterFactory(f);
        SimParams sp = simParams();
        PrintStream out = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            // Seeded after output is redirected and before the simulator is built, matching the
            // seeding in run.
            SimRandomStreamFactory.initSeed(sp.getRandomStreams());
            CallCenterSim sim = new CallCenterSim(new CallCenterParamsConverter().unmarshalOrExit(new File(model)), sp);
            // "SLA" and "SLF" pick their variants; any other string, such as "ALL", falls through
            // to the one-argument RoutObjFuncSLFeasible.
            RoutingObjectiveFunc obj = objective.equals("SLA") ? new RoutObjFuncSLAbandon(sim, 1, 1, S, S)
                    : objective.equals("SLF") ? new RoutObjFuncSLFeasible(sim, S) : new RoutObjFuncSLFeasible(sim);
            sim.eval();
            // Read only after eval, so the score reflects the completed simulation.
            return obj.getScore();
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Only builds the path inside the temporary folder; the optimiser writes the file.
     */
    private String output(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /** Runs an MGA program with 2 iterations, a population of 16 and 4 kept, and checks its output. */
    private void checkMGA(Class<?> program, RouterFactory f, String model, String objective, boolean exact)
            throws Exception {
        String out = output("out.xml");
        // Argument order: model, simulation file, iterations 2, population 16, kept 4, output
        // path.
        double best = run(program, model, SIM, "2", "16", "4", out);
        double end = score(f, out, objective);
        // Both scores come from the same seed, so the difference reflects the routing parameters
        // rather than the random streams.
        assertTrue(end <= score(f, model, objective));
        if (exact) {
            // The tolerance grows with the score: a best of 50 allows a gap of 5.1e-8.
            assertEquals(best, end, 1e-9 * (1 + best));
        }
    }

    @Test
    public void mgaPriorityDelayMinImprovesRanksDelaysAndThresholds() throws Exception {
        // exact is false here, so only the no-worse check applies to this model.
        checkMGA(MGAPriorityDelayMin.class, new MinIdleAgentsRouting.MinIdleAgentsRouterFactory(),
                "examples/cc-minidle.xml", "SLF", false);
    }

    @Test
    public void mgaWeightRoutingImprovesTheWeights() throws Exception {
        checkMGA(MGAWeightRouting.class, new WeightRouting.WeightRouterFactory(), "examples/cc-weight.xml", "SLA",
                true);
    }

    @Test
    public void mgaCovWeightRoutingImprovesTheWeights() throws Exception {
        checkMGA(MGACovWeightRouting.class, new WeightRouting.WeightRouterFactory(), "examples/cc-weight.xml", "SLF",
                true);
    }

    @Test
    public void mgaWeightRoutingIdlenessImprovesTheWeights() throws Exception {
        checkMGA(MGAWeightRoutingIdleness.class, new WeightRoutingIdleness.WeightRouterIdlenessFactory(),
                "examples/cc-weight-idleness.xml", "SLA", true);
    }

    @Test
    public void mgaWeightRoutingSimpleImprovesTheWeights() throws Exception {
        checkMGA(MGAWeightRoutingSimple.class, new WeightRoutingSimple.WeightRouterSimpleFactory(),
                "examples/cc-weight-simple.xml", "SLF", true);
    }

    @Test
    public void mgaWeightRoutingVectorImprovesTheWeights() throws Exception {
        checkMGA(MGAWeightRoutingVector.class, new WeightRoutingVector.WeightRouterVectorFactory(),
                "examples/cc-weight-vector.xml", "SLF", true);
    }

    @Test
    public void mgaWeightRoutingThresholdImprovesWeightsAndThresholds() throws Exception {
        // Also inexact; this router family exposes a separate random stream for its idle-agents
        // threshold.
        checkMGA(MGAWeightRoutingThreshold.class, new WeightRoutingThreshold.WeightRouterThresholdFactory(),
                "examples/cc-weight-threshold.xml", "SLA", false);
    }

    @Test
    public void mgaGenCMuImprovesTheFunctionParameters() throws Exception {
        String out = output("out.xml");
        // MGAGenCMu takes one more argument, 3, between the kept count and the output path.
        double best = run(MGAGenCMu.class, "examples/cc-gencmu.xml", SIM, "2", "16", "4", "3", out);
        GenCMuRouting.GenCMuRouterFactory f = new GenCMuRouting.GenCMuRouterFactory();
        double end = score(f, out, "SLA");
        assertTrue(end <= score(f, "examples/cc-gencmu.xml", "SLA"));
        assertEquals(best, end, 1e-9 * (1 + best));
    }

    @Test
    public void routOptWeightRoutingImprovesTheWeights() throws Exception {
        String out = output("out.xml");
        // RoutOptWeightRouting takes only two numbers, 2 and 60, before the output path.
        double best = run(RoutOptWeightRouting.class, "examples/cc-weight.xml", SIM, "2", "60", out);
        WeightRouting.WeightRouterFactory f = new WeightRouting.WeightRouterFactory();
        // Scored with the all-rows objective on both the written model and the starting model.
        double end = score(f, out, "ALL");
        assertTrue(end <= score(f, "examples/cc-weight.xml", "ALL"));
        assertEquals(best, end, 1e-9 * (1 + best));
    }
}
