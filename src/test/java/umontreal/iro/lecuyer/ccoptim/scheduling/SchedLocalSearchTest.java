package umontreal.iro.lecuyer.ccoptim.scheduling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import cern.colt.matrix.DoubleMatrix2D;

import org.junit.Before;
import org.junit.Test;

import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.rng.MRG32k3a;

/**
 * The rules of the local search on the example of examples/cc-sched.xml (2 types, 2 groups, 4 periods,
 * shifts 0-1, 1-2, 2-3 and 0-3; group 1 serves both types, group 0 type 0 only).
 */
public class SchedLocalSearchTest {
    /**
     * SHIFTS[s][p] is 1 when shift s covers period p; shift 3 covers all four periods.
     */
    private static final int[][] SHIFTS = { { 1, 1, 0, 0 }, { 0, 1, 1, 0 }, { 0, 0, 1, 1 }, { 1, 1, 1, 1 } };

    private CallCenterParams ccp;
    private RepSimParams repsp;
    private RecordingSim sim;

    /** A simulator that records the last staffing vector it was given. */
    static class RecordingSim extends CallCenterSim {
        int[] last;

        RecordingSim(CallCenterParams ccp, RepSimParams sp) throws CallCenterCreationException {
            super(ccp, sp);
        }

        @Override
        public void setEvalOption(EvalOptionType o, Object v) {
            if (o == EvalOptionType.STAFFINGVECTOR)
                last = ((int[]) v).clone();
            super.setEvalOption(o, v);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Fixes the package seed so that every test starts from the same streams and gets the same
        // results.
        MRG32k3a.setPackageSeed(new long[] { 12345, 12345, 12345, 12345, 12345, 12345 });
        ccp = new CallCenterParamsConverter().unmarshalOrExit(new File("examples/cc-sched.xml"));
        repsp = (RepSimParams) new SimParamsConverter().unmarshalOrExit(new File("examples/sim-sched-rep.xml"));
        sim = new RecordingSim(ccp, repsp);
    }

    private SchedLocalSearch search(int[][] x, int[][][] z, boolean transfer) {
        // The log goes to a StringWriter, so the search prints nothing.
        SchedLocalSearch ls = new SchedLocalSearch(ccp, sim, new PrintWriter(new StringWriter()), repsp,
                new MRG32k3a());
        ls.setSchedules(x);
        if (z != null)
            ls.setSkillTransferVariables(z);
        ls.setSkillCost(0.1);
        ls.setAllowSkillTransfer(transfer);
        return ls;
    }

    /**
     * The staffing simulated is the shift matrix times the schedule, group-major (index 4 g + p), with the
     * agents of group 1 working as group 0 by Z[p][1][0] only when skill transfers are allowed; with no time
     * left the search simulates the start once and keeps it.
     */
    @Test
    public void simulatesTheGroupMajorStaffingWithTransfersAndKeepsTheStartWhenNoTimeIsLeft() {
        int[][] x = { { 1, 0, 2, 0 }, { 0, 1, 0, 1 } };
        int[][][] z = new int[4][2][2];
        z[1][1][0] = 1;

        SchedLocalSearch ls = search(x, z, true);
        // The last argument, 0, leaves no time, so the start is simulated once and kept.
        ls.localSearch(null, 5, 10, 0.5, 0);
        // Group 0 gets {1, 1, 2, 2} and group 1 gets {1, 2, 2, 1} from the shifts. Z[1][1][0] = 1
        // moves one agent of group 1 to group 0 in period 1, which gives {1, 2, 2, 2} and {1, 1,
        // 2, 1}.
        assertArrayEquals(new int[] { 1, 2, 2, 2, 1, 1, 2, 1 }, sim.last);
        assertEquals(1, ls.getNumSimCall());
        assertArrayEquals(x[0], ls.getBestSchedules()[0]);
        assertArrayEquals(x[1], ls.getBestSchedules()[1]);

        search(x, z, false).localSearch(null, 5, 10, 0.5, 0);
        // Without transfers the plain shift sums are simulated.
        assertArrayEquals(new int[] { 1, 1, 2, 2, 1, 2, 2, 1 }, sim.last);
    }

    /**
     * From an over-staffed schedule the search removes and moves agents: the result is cheaper and meets all
     * the targets with the last number of replications (same random numbers as the search).
     */
    @Test
    public void removesAgentsFromAnOverstaffedScheduleAndStaysFeasible() {
        int[][] x = { { 3, 3, 3, 0 }, { 3, 3, 3, 3 } };
        SchedLocalSearch ls = search(x, null, true);
        ls.localSearch(null, 5, 10, 0.5, 20);
        int[][] best = ls.getBestSchedules();
        assertTrue(cost(best) < cost(x));
        // The search leaves the shared parameters at 10 replications, so feasible below simulates
        // with that number.
        assertEquals(10, repsp.getMinReplications());
        assertTrue(feasible(best));
        assertTrue(ls.getNumSimCall() > 1 && ls.getSimTimeSec() > 0);
    }

    /** From an empty schedule the search adds agents until the targets are met. */
    @Test
    public void addsAgentsToAnEmptyScheduleUntilFeasible() {
        int[][] x = new int[2][4];
        SchedLocalSearch ls = search(x, null, true);
        ls.localSearch(null, 5, 5, 0.5, 20);
        int[][] best = ls.getBestSchedules();
        assertTrue(cost(best) > 0);
        assertTrue(feasible(best));
    }

    /** Cost of a schedule with skillCost 0.1: group 1 has two skills; the cost is per period of the shift. */
    private static double cost(int[][] x) {
        double c = 0;
        for (int g = 0; g < 2; g++)
            for (int s = 0; s < 4; s++)
                c += x[g][s] * (g == 0 ? 1.0 : 1.1) * (s == 3 ? 4 : 2);
        return c;
    }

    /** Simulates the schedule (no skill transfer) and checks every target. */
    private boolean feasible(int[][] x) {
        // Index 4 g + p, in the same group-major order the search uses.
        int[] v = new int[8];
        for (int g = 0; g < 2; g++)
            for (int p = 0; p < 4; p++)
                for (int s = 0; s < 4; s++)
                    v[4 * g + p] += SHIFTS[s][p] * x[g][s];
        sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, v);
        sim.eval();
        DoubleMatrix2D sl = sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
        ServiceLevelParamReadHelper slp = sim.getCallCenter().getServiceLevelParams(0);
        // Checks three rows and five columns, one more than the types and the periods, each
        // against its own target.
        for (int k = 0; k <= 2; k++)
            for (int p = 0; p <= 4; p++)
                if (sl.get(k, p) < slp.getTarget(k, p))
                    return false;
        return true;
    }
}
