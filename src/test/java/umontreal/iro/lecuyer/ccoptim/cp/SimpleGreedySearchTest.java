package umontreal.iro.lecuyer.ccoptim.cp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import cern.colt.matrix.DoubleMatrix2D;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.CTMCRepSimParams;
import umontreal.iro.lecuyer.contactcenters.ctmc.AbstractCallCenterCTMCSim;
import umontreal.iro.lecuyer.contactcenters.ctmc.BasicCallCenterCTMCSim;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * The default local search of the cutting-plane method, on the two-type, two-group example with the
 * CTMC simulator (targets 0.8).
 */
public class SimpleGreedySearchTest {

    @Test
    public void removesAgentsWhileTheStaffingStaysFeasible() throws Exception {
        CallCenterParams ccp = new CallCenterParamsConverter().unmarshalOrExit(new File("examples/cc-2types.xml"));
        CallCenter cc = new CallCenter(ccp);
        cc.create();
        AbstractCallCenterCTMCSim sim = new BasicCallCenterCTMCSim(ccp, (CTMCRepSimParams) new SimParamsConverter()
                .unmarshalOrExit(new File("examples/sim-ctmc.xml")), 0);
        sim.setMaxNumAgents(new int[] { 12, 12 });
        SimpleGreedySearch sgs = new SimpleGreedySearch(cc, sim, new double[] { 1.0, 1.1 }, 0);
        int[] s = sgs.search(new int[] { 9, 9 });
        assertTrue(Arrays.toString(s), feasible(sim, s));
        assertTrue(Arrays.toString(s), s[0] + s[1] < 18 && s[0] <= 9 && s[1] <= 9);
        assertTrue(sgs.getEvalCount() > 0);
        for (int g = 0; g < 2; g++) {
            int[] t = s.clone();
            t[g]--;
            assertFalse(Arrays.toString(t), feasible(sim, t));
        }
    }

    private static boolean feasible(AbstractCallCenterCTMCSim sim, int[] s) {
        sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, s);
        sim.eval();
        DoubleMatrix2D sl = sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
        return sl.get(0, 0) >= 0.8 && sl.get(1, 0) >= 0.8 && sl.get(2, 0) >= 0.8;
    }
}
