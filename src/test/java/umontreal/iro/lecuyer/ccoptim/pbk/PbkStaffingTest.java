package umontreal.iro.lecuyer.ccoptim.pbk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.staffing;

import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import umontreal.iro.lecuyer.ccoptim.approx.KooleTalimApprox;
import umontreal.iro.lecuyer.ccoptim.approx.KooleTalimApproxBSL;
import umontreal.iro.lecuyer.ccoptim.approx.LossDelayApprox;
import umontreal.iro.lecuyer.ccoptim.approx.LossDelayParams;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * Pot-Bhulai-Koole staffing of examples/cc-2types.xml (two types, group 0 with one skill, group 1 with
 * two; service-level target 0.8 for each type and overall).
 */
public class PbkStaffingTest {
    static final String CC = "examples/cc-2types.xml";

    /** Returns the number that follows the last line starting with the given label. */
    public static double value(String out, String label) {
        // (?m) makes ^ and $ match at each line, and quote() keeps a label such as "cost:"
        // literal. \S+ must be the last thing on the line, so a line with more text after the
        // number is not matched.
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(label) + "\\s*(\\S+)$").matcher(out);
        String v = null;
        // Only the last match is kept, so if the label is printed more than once, the final value
        // is the one returned.
        while (m.find())
            v = m.group(1);
        // Fails with the whole output when the label never appears, instead of letting parseDouble
        // fail on null.
        assertTrue(label + " in:\n" + out, v != null);
        return Double.parseDouble(v);
    }

    /**
     * For each evaluator type the program prints a staffing whose cost is 1 per agent plus 0.1 per extra
     * skill (skillCost of the parameter files), and whose overall service level by that evaluator meets
     * the target.
     */
    @Test
    public void staffsWithEachEvaluatorType() throws Exception {
        String[][] runs = { { "examples/lossdelay.xml", "examples/pbk-lossdelay.xml" },
                { "examples/kooletalim.xml", "examples/pbk-kooletalim.xml" },
                { "examples/kooletalim.xml", "examples/pbk-kooletalimbsl.xml" },
                { "examples/sim-batch.xml", "examples/pbk-sim.xml" } };
        for (String[] r : runs) {
            String out = run(PbkStaffing.class, CC, r[0], r[1]);
            int[] s = staffing(out);
            // Group 0 has one skill, so each agent costs 1. Group 1 has two, so each costs 1 +
            // 0.1. For example, 3 and 4 agents cost 3 + 4.4 = 7.4.
            assertEquals(r[1], s[0] + 1.1 * s[1], value(out, "cost:"), 1e-9);
            // "SL:" is the overall service level computed by the evaluator of that run, not by a
            // common one.
            assertTrue(r[1] + ":\n" + out, value(out, "SL:") >= 0.8);
        }
    }

    private static PbkStaffing pbk(double skillCost, boolean ignoreSlPerCallType) throws Exception {
        CallCenter cc = new CallCenter(new CallCenterParamsConverter().unmarshal(new File(CC)));
        cc.create();
        PbkStaffingParams p = new PbkStaffingParams();
        p.skillCost = skillCost;
        p.ignoreSlPerCallType = ignoreSlPerCallType;
        p.verbose = false;
        return new PbkStaffing(cc, CCEvaluatorFactory.getCCEvaluator(CCEvaluatorFactory.EvaluatorType.LossDelayApprox,
                CC, "examples/lossdelay.xml"), p);
    }

    /**
     * Agent costs: 1 plus skillCost per skill beyond the first when skillCost >= 0, else the groups'
     * busyCost (1.0 and 1.2). Feasibility: the overall service level must meet its target, and each
     * type's too unless ignoreSlPerCallType.
     */
    @Test
    public void costsAndFeasibility() throws Exception {
        // With skillCost 0.25, a group-1 agent costs 1.25, so 2 + 3.75 = 5.75.
        assertEquals(2 + 3 * 1.25, pbk(0.25, true).getStaffingCost(new int[] { 2, 3 }), 1e-12);
        // A negative skillCost falls back on busyCost: 2 * 1.0 + 3 * 1.2 = 5.6.
        assertEquals(2 + 3 * 1.2, pbk(-1, true).getStaffingCost(new int[] { 2, 3 }), 1e-12);

        // The rows are type 0, type 1, then overall. Type 1 misses 0.8 here, but the overall 0.82
        // meets it.
        DenseDoubleMatrix2D lowType1 = new DenseDoubleMatrix2D(new double[][] { { 0.9 }, { 0.7 }, { 0.82 } });
        // Both types meet 0.8, but the overall 0.79 does not, and ignoreSlPerCallType cannot
        // excuse the overall row.
        DenseDoubleMatrix2D lowOverall = new DenseDoubleMatrix2D(new double[][] { { 0.9 }, { 0.85 }, { 0.79 } });
        assertTrue(pbk(0, true).isFeasible(lowType1));
        assertFalse(pbk(0, false).isFeasible(lowType1));
        assertFalse(pbk(0, true).isFeasible(lowOverall));
    }

    /**
     * The factory builds the evaluator named by the type, reading the call centre and the evaluator's own
     * parameter file, and refuses an evaluator file that does not exist.
     */
    @Test
    public void evaluatorFactory() throws Exception {
        assertSame(LossDelayApprox.class, CCEvaluatorFactory.getCCEvaluator(
                CCEvaluatorFactory.EvaluatorType.LossDelayApprox, CC, "examples/lossdelay.xml").getClass());
        assertSame(KooleTalimApprox.class, CCEvaluatorFactory.getCCEvaluator(
                CCEvaluatorFactory.EvaluatorType.KooleTalimApprox, CC, "examples/kooletalim.xml").getClass());
        assertSame(KooleTalimApproxBSL.class, CCEvaluatorFactory.getCCEvaluator(
                CCEvaluatorFactory.EvaluatorType.KooleTalimApproxBSL, CC, "examples/kooletalim.xml").getClass());
        assertSame(CallCenterSim.class, CCEvaluatorFactory.getCCEvaluator(
                CCEvaluatorFactory.EvaluatorType.CallCenterSim, CC, "examples/sim-batch.xml").getClass());

        // Only these two evaluator types are held to this exact message for a file that does not
        // exist.
        for (CCEvaluatorFactory.EvaluatorType t : new CCEvaluatorFactory.EvaluatorType[] {
                CCEvaluatorFactory.EvaluatorType.LossDelayApprox, CCEvaluatorFactory.EvaluatorType.KooleTalimApprox }) {
            try {
                CCEvaluatorFactory.getCCEvaluator(t, CC, "no-such-file.xml");
                fail(t.name());
            } catch (IllegalArgumentException e) {
                assertEquals("Could not find file: no-such-file.xml", e.getMessage());
            }
        }
        try {
            // CallCenterSim also needs a simulation file, so one parameter file is refused.
            CCEvaluatorFactory.getCCEvaluator(CCEvaluatorFactory.EvaluatorType.CallCenterSim, CC);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Need 2 parameter files"));
        }
    }

    /**
     * Checks a staffing printed by PotBhulaiKooleStaffing or BhulaiKoolePotStaffing: its cost uses the
     * busyCost of the groups (1.0 and 1.2), and the loss-delay approximation gives every type and the
     * whole centre a service level at or above 0.8.
     */
    public static void checkLossDelayStaffing(int[] s, double cost) throws Exception {
        // This program prices agents by busyCost, unlike PbkStaffing with a skillCost.
        assertEquals(s[0] + 1.2 * s[1], cost, 1e-9);
        CallCenterParams ccp = new CallCenterParamsConverter().unmarshal(new File(CC));
        LossDelayParams ldp = (LossDelayParams) JAXBContext.newInstance(LossDelayParams.class).createUnmarshaller()
                .unmarshal(new FileReader("examples/lossdelay.xml"));
        ContactCenterEval eval = new LossDelayApprox(ccp, ldp);
        eval.setEvalOption(EvalOptionType.STAFFINGVECTOR, s);
        eval.eval();
        // k = 0, 1, 2 covers type 0, type 1 and the whole centre.
        for (int k = 0; k < 3; k++)
            assertTrue("SL " + k, eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL).get(k, 0) >= 0.8);
    }

    /** The older program, fixed on the loss-delay approximation, meets the target of every type. */
    @Test
    public void potBhulaiKooleStaffing() throws Exception {
        String out = run(PotBhulaiKooleStaffing.class, CC, "examples/sim-batch.xml", "examples/lossdelay.xml");
        // Shows the simulation file given first was read.
        assertTrue(out.contains("Sim minbatches: 20"));
        checkLossDelayStaffing(staffing(out), value(out, "cost:"));
    }
}
