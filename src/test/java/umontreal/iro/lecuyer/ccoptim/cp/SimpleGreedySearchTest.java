package umontreal.iro.lecuyer.ccoptim.cp;

import static org.junit.Assert.assertEquals;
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
 * CTMC simulator (targets 0.8). The programs' own runs of it are in CuttingPlaneProgramsTest.
 */
public class SimpleGreedySearchTest {

    /**
     * Group 0 made the most expensive: the search empties it first, since group 1 serves both types,
     * then removes agents of group 1 while the staffing stays feasible.
     */
    @Test
    public void emptiesTheMostExpensiveGroupFirst() throws Exception {
        CallCenterParams ccp = new CallCenterParamsConverter().unmarshalOrExit(new File("examples/cc-2types.xml"));
        CallCenter cc = new CallCenter(ccp);
        cc.create();
        AbstractCallCenterCTMCSim sim = new BasicCallCenterCTMCSim(ccp, (CTMCRepSimParams) new SimParamsConverter()
                .unmarshalOrExit(new File("examples/sim-ctmc.xml")), 0);
        // Caps both groups at 14 agents, which bounds the CTMC state. The starting staffing {2,
        // 14} stays within it.
        sim.setMaxNumAgents(new int[] { 14, 14 });
        // Group 0 costs 2.0 and group 1 costs 1.0, so removing agents of group 0 saves the most.
        SimpleGreedySearch sgs = new SimpleGreedySearch(cc, sim, new double[] { 2.0, 1.0 }, 0);
        int[] s = sgs.search(new int[] { 2, 14 });
        assertEquals(0, s[0]);
        assertTrue(Arrays.toString(s), feasible(sim, s) && s[1] < 14);
        // One fewer agent in group 1 breaks a target, so the search stopped at a local minimum.
        assertFalse(Arrays.toString(s), feasible(sim, new int[] { 0, s[1] - 1 }));
    }

    /**
     * Sets the staffing on the shared simulator and evaluates it. Each of the three service-level
     * rows must reach 0.8.
     */
    private static boolean feasible(AbstractCallCenterCTMCSim sim, int[] s) {
        sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, s);
        sim.eval();
        DoubleMatrix2D sl = sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
        return sl.get(0, 0) >= 0.8 && sl.get(1, 0) >= 0.8 && sl.get(2, 0) >= 0.8;
    }
}
