package umontreal.iro.lecuyer.ccoptim.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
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
 * The searches of the simulation corrector on the two-type, two-group example (targets 0.8, agents
 * of group 0 cost 1 and those of group 1 cost 1.1), with the CTMC simulator, whose evaluations of a
 * staffing reuse the same random numbers. The results are checked by simulating them again.
 */
public class SimCorrectorTest {
    private static final double[] COSTS = { 1.0, 1.1 };
    private AbstractCallCenterCTMCSim sim;
    private SimCorrector sc;

    @Before
    public void setUp() throws Exception {
        CallCenterParams ccp = new CallCenterParamsConverter().unmarshalOrExit(new File("examples/cc-2types.xml"));
        CallCenter cc = new CallCenter(ccp);
        cc.create();
        sim = new BasicCallCenterCTMCSim(ccp, (CTMCRepSimParams) new SimParamsConverter().unmarshalOrExit(new File(
                "examples/sim-ctmc.xml")), 0);
        // fixed uniformization for every staffing of the tests
        sim.setMaxNumAgents(new int[] { 12, 12 });
        // Evaluates {1, 1} once before the corrector is built; the result is not used.
        feasible(new int[] { 1, 1 });
        sc = new SimCorrector(sim, cc, COSTS, 0);
    }

    /**
     * A staffing counts as feasible only if rows 0 to 2 of column 0 all reach 0.8; one row below
     * the target is enough to reject it.
     */
    private boolean feasible(int[] s) {
        sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, s);
        sim.eval();
        DoubleMatrix2D sl = sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
        return sl.get(0, 0) >= 0.8 && sl.get(1, 0) >= 0.8 && sl.get(2, 0) >= 0.8;
    }

    /**
     * For example, {9, 9} costs 9 + 9.9 = 18.9.
     */
    private static double cost(int[] s) {
        return s[0] * COSTS[0] + s[1] * COSTS[1];
    }

    @Test
    public void getFeasibleAddsAgentsUntilTheTargetsAreMet() {
        for (SimCorrector.SimFeasiblePriority p : SimCorrector.SimFeasiblePriority.values()) {
            int[] start = { 2, 2 };
            int[] s = sc.getFeasible(start, p);
            assertTrue(p + " " + Arrays.toString(s), feasible(s));
            // Starting from {2, 2}, agents are only added, never removed.
            assertTrue(p + " " + Arrays.toString(s), s[0] >= 2 && s[1] >= 2);
            // getFeasible must leave its argument unchanged, since start is checked after each
            // priority.
            assertTrue(Arrays.equals(new int[] { 2, 2 }, start));
        }
    }

    @Test
    public void removeAgentsKeepsFeasibilityAndLowersCost() {
        int[] start = { 9, 9 };
        int[] s = sc.removeAgents(start);
        assertTrue(Arrays.toString(s), feasible(s));
        // A strictly lower cost means at least one agent was removed from {9, 9}.
        assertTrue(Arrays.toString(s), cost(s) < cost(start) && s[0] <= 9 && s[1] <= 9);
        // the descent stops only when no single agent can be removed
        for (int g = 0; g < 2; g++) {
            int[] t = s.clone();
            t[g]--;
            assertFalse(Arrays.toString(t), feasible(t));
        }
    }

    @Test
    public void switchAgentsMovesAgentsToTheCheaperGroup() {
        // group 1 can serve both types: some of its agents can move to group 0, which is cheaper
        int[] start = { 1, 10 };
        assertTrue(feasible(start));
        int[] s = sc.switchAgents(start, 60, 1);
        assertTrue(Arrays.toString(s), feasible(s));
        // Moves keep the total at 1 + 10 = 11 agents and only change how they are split between
        // the groups.
        assertEquals(11, s[0] + s[1]);
        assertTrue(Arrays.toString(s), s[0] > 1);
        // no further move is feasible
        assertFalse(feasible(new int[] { s[0] + 1, s[1] - 1 }));
    }
}
