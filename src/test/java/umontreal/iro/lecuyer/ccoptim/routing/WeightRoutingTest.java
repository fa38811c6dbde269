package umontreal.iro.lecuyer.ccoptim.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import umontreal.iro.lecuyer.contactcenters.Event;
import umontreal.iro.lecuyer.contactcenters.Simulator;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.router.ExitedContactListener;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.contactcenters.server.DetailedAgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;
import umontreal.iro.lecuyer.rng.MRG32k3a;

/**
 * The routing rules of the weight-based routers, on hand-made arrivals: a free agent takes the waiting
 * type of highest weight a + b d(t) + c x(t), a new call goes to the group of highest weight, the
 * threshold keeps idle agents back, and the routing delay routes held calls again.
 */
public class WeightRoutingTest {

    /**
     * Indexed [group][type]: one group able to serve both types.
     */
    private static final boolean[][] ONE_GROUP_TWO_TYPES = { { true, true } };
    private static final boolean[][] TWO_GROUPS_ONE_TYPE = { { true }, { true } };

    /** Records the group and the start of service of each contact. */
    private static class Trace implements ExitedContactListener {
        /**
         * Only served calls are recorded. A blocked or abandoned call has no entry, and unboxing
         * its get() throws.
         */
        final Map<Contact, Double> begin = new HashMap<Contact, Double>();
        final Map<Contact, Integer> group = new HashMap<Contact, Integer>();

        public void blocked(Router r, Contact c, int bType) {}

        public void dequeued(Router r, DequeueEvent ev) {}

        public void served(Router r, EndServiceEvent ev) {
            begin.put(ev.getContact(), ev.getBeginServiceTime());
            group.put(ev.getContact(), ev.getAgentGroup().getId());
        }
    }

    private final Simulator sim = new Simulator();
    private final Trace trace = new Trace();

    private void start(WeightRouting.WeightRouter r, int... staffing) {
        r.setStreamAgentSelection(new MRG32k3a());
        r.setStreamContactSelection(new MRG32k3a());
        for (int i = 0; i < staffing.length; i++) {
            r.setAgentGroup(i, new DetailedAgentGroup(i, "Group " + i));
        }
        r.addExitedContactListener(trace);
        sim.init();
        r.init(sim);
        for (int i = 0; i < staffing.length; i++) {
            r.getAgentGroup(i).setNumAgents(staffing[i]);
        }
    }

    private Contact arrive(final Router r, int type, double time, double service) {
        final Contact c = new Contact(type, time, 0);
        c.setServiceTime(service);
        // newContact runs inside an event, so the router sees the call at the simulated time of
        // its arrival, not at setup.
        sim.schedule(new Event() {
            @Override
            public void actions() {
                r.newContact(c);
            }
        }, time);
        return c;
    }

    /**
     * One agent serving both types is busy until time 10; a type-0 call waits from time 1, a type-1 call
     * from time 2. Returns the start of service of the type-1 call (10 if it is taken first, 11 if not).
     */
    private double typeOneStart(WeightRouting.WeightRouter r) {
        // Busy until 10 with the first call, the agent then chooses between a wait of 9 (type 0)
        // and a wait of 8 (type 1).
        start(r, 1);
        arrive(r, 0, 0, 10);
        arrive(r, 0, 1, 1);
        Contact c = arrive(r, 1, 2, 1);
        sim.run();
        // Each waiting call needs 1 unit of service, so the one chosen second starts at 11.
        return trace.begin.get(c);
    }

    @Test
    public void freeAgentTakesTheWaitingTypeOfHighestWeight() {
        // Same weights: the type-0 call has waited longer (9 against 8).
        assertEquals(11, typeOneStart(new WeightRouting.WeightRouter(2, 1, new double[][] { { 0 }, { 0 } },
                new double[][] { { 1 }, { 1 } }, new double[][] { { 0, 0 } }, ONE_GROUP_TWO_TYPES)), 1e-9);
        // A constant weight of 5 for type 1: 5 + 8 > 9.
        assertEquals(10, typeOneStart(new WeightRouting.WeightRouter(2, 1, new double[][] { { 0 }, { 5 } },
                new double[][] { { 1 }, { 1 } }, new double[][] { { 0, 0 } }, ONE_GROUP_TWO_TYPES)), 1e-9);
    }

    @Test
    public void waitCoefficientAndVectorWeightsChangeTheChoice() {
        // b = 3 for type 1, one coefficient per type (WeightRouterSimple): 3 * 8 > 9.
        assertEquals(10, typeOneStart(new WeightRoutingSimple.WeightRouterSimple(2, 1, new double[][] { { 0 }, { 0 } },
                new double[] { 1, 3 }, new double[] { 0 }, ONE_GROUP_TWO_TYPES)), 1e-9);
        // A type part of 5 for type 1 added to the group part (WeightRouterVector).
        assertEquals(10, typeOneStart(new WeightRoutingVector.WeightRouterVector(2, 1, new double[] { 0, 5 },
                new double[] { 1, 1 }, new double[] { 2 }, new double[] { 0 }, ONE_GROUP_TWO_TYPES)), 1e-9);
    }

    /** Two groups of one agent, both idle since time 0; returns the group taking a call arriving at 5. */
    private int groupOfNewCall(WeightRouting.WeightRouter r) {
        // Both groups have been idle for 5 when the call arrives.
        start(r, 1, 1);
        Contact c = arrive(r, 0, 5, 1);
        sim.run();
        return trace.group.get(c);
    }

    @Test
    public void newCallGoesToTheGroupOfHighestWeight() {
        double[][] noCoeffs = { { 0 }, { 0 } };
        // With no time terms, only the constant weights count: 2 for group 1 beats 1 for group 0.
        assertEquals(1, groupOfNewCall(new WeightRouting.WeightRouter(1, 2, new double[][] { { 1, 2 } },
                new double[][] { { 0, 0 } }, noCoeffs, TWO_GROUPS_ONE_TYPE)));
        // Idle-time coefficient 1 for group 0: 1 + 5 > 2.
        assertEquals(0, groupOfNewCall(new WeightRouting.WeightRouter(1, 2, new double[][] { { 1, 2 } },
                new double[][] { { 0, 0 } }, new double[][] { { 1 }, { 0 } }, TWO_GROUPS_ONE_TYPE)));
        // Group 1 cannot serve the type, whatever its weight.
        assertEquals(0, groupOfNewCall(new WeightRouting.WeightRouter(1, 2, new double[][] { { 1, 2 } },
                new double[][] { { 0, 0 } }, noCoeffs, new boolean[][] { { true }, { false } })));
    }

    @Test
    public void idleAgentsCoefficientFavoursTheGroupWithMoreIdleAgents() {
        WeightRoutingIdleness.WeightRouterIdleness r = new WeightRoutingIdleness.WeightRouterIdleness(1, 2,
                new double[][] { { 1, 0 } }, new double[][] { { 0, 0 } }, new double[][] { { 0 }, { 0 } },
                new double[][] { { 1 }, { 1 } }, TWO_GROUPS_ONE_TYPE);
        // Group 0: 1 + 1 idle agent; group 1: 0 + 3 idle agents.
        start(r, 1, 3);
        Contact c = arrive(r, 0, 5, 1);
        sim.run();
        // Group 0 scores 1 + 1 * 1 = 2 and group 1 scores 0 + 1 * 3 = 3.
        assertEquals(1, (int) trace.group.get(c));
    }

    /** Two agents, a call served from time 0 to 10, a second call at time 1; returns its start of service. */
    private double heldCallStart(double minIdle, int delayMethod, MRG32k3a thresholdStream) {
        // The call is held while the number of idle agents is not more than minIdle.
        WeightRoutingThreshold.WeightRouterThreshold r = new WeightRoutingThreshold.WeightRouterThreshold(1, 1,
                new double[][] { { 0 } }, new double[][] { { 1 } }, new double[][] { { 0 } },
                new double[][] { { minIdle } }, new boolean[][] { { true } });
        // This stream draws the threshold, so a given stream decides whether a fractional
        // threshold holds the call.
        r.setStreamIdleAgentsThreshold(thresholdStream);
        // With the routing delay, held calls are routed again every 0.1 time units.
        r.setRoutingDelayConstTime(0.1);
        r.setRoutingDelayMethod(delayMethod);
        // One agent is busy from 0 to 10; the other is idle when the second call arrives at 1.
        start(r, 2);
        arrive(r, 0, 0, 10);
        Contact c = arrive(r, 0, 1, 1);
        sim.run();
        return trace.begin.get(c);
    }

    @Test
    public void thresholdKeepsIdleAgentsAndRoutingDelayRoutesAgain() {
        // One idle agent is not more than the threshold 1: the call waits for the end of the first service.
        assertEquals(10, heldCallStart(1, 0, new MRG32k3a()), 1e-9);
        // Routing again changes nothing, since the idle count stays at 1 until the first service
        // ends at 10.
        assertEquals(10, heldCallStart(1, 1, new MRG32k3a()), 1e-9);
        // Threshold 0.5 (0 or 1 at random): with a draw that holds the call at its arrival, it waits until 10
        // without routing delay, and is taken at a later check (every 0.1) with it.
        int held = 0;
        // Each new MRG32k3a is a different stream. The loop tries up to 20 of them and stops at
        // the first one that holds the call.
        for (int n = 0; n < 20 && held == 0; n++) {
            MRG32k3a s = new MRG32k3a();
            if (heldCallStart(0.5, 0, s) == 10) {
                held++;
                // Replays the same draws, so the run with the routing delay starts with the same
                // decision to hold.
                s.resetStartStream();
                double t = heldCallStart(0.5, 1, s);
                // A later check releases the call before the first service ends at 10.
                assertTrue(t > 1 && t < 10);
                // A remainder of 0 means t - 1 is a multiple of 0.1, so the call was taken at a
                // check time such as 1.1 or 1.2.
                assertEquals(0, Math.IEEEremainder(t - 1, 0.1), 1e-9);
            }
        }
        // Fails if none of the 20 streams held the call at its arrival.
        assertEquals(1, held);
    }
}
