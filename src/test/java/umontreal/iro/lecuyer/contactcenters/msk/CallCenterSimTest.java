package umontreal.iro.lecuyer.contactcenters.msk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.junit.Before;
import org.junit.Test;

import cern.colt.matrix.DoubleMatrix2D;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterSim;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterSimListener;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.TimeDistributionParams;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouterWithDelays;
import umontreal.iro.lecuyer.contactcenters.router.ExitedContactListener;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

/**
 * The simulator against queueing formulas, and the rules the optimisers rely
 * on: common random numbers, monotonicity in the staffing, batch means of the
 * current period, group-major staffing over periods, priorities and routing
 * delays.
 */
public class CallCenterSimTest {
   private static final PerformanceMeasureType SL = PerformanceMeasureType.SERVICELEVEL;
   private static final PerformanceMeasureType WAIT = PerformanceMeasureType.WAITINGTIME;

   @Before
   public void seed() {
      MRG32k3a.setPackageSeed(new long[] { 12345, 12345, 12345, 12345, 12345, 12345 });
   }

   private static CallCenterParams model(String file) {
      return new CallCenterParamsConverter().unmarshalOrExit(new File("examples/" + file));
   }

   private static RepSimParams rep(int n) {
      RepSimParams sp = new SimParamsConverter().unmarshalOrExit(new File("examples/sim-rep.xml"));
      sp.setMinReplications(n);
      return sp;
   }

   private static Duration duration(String s) throws Exception {
      return DatatypeFactory.newInstance().newDuration(s);
   }

   private static BatchSimParams batch(String size, int n) throws Exception {
      BatchSimParams sp = new SimParamsConverter().unmarshalOrExit(new File("examples/sim-batch.xml"));
      sp.setBatchSize(duration(size));
      sp.setMinBatches(n);
      return sp;
   }

   /** Asserts that {@code expected} lies in the confidence interval of cell (r, c) of {@code pm}. */
   private static void assertInCI(CallCenterSim sim, PerformanceMeasureType pm, int r, int c, double expected) {
      DoubleMatrix2D[] ci = sim.getConfidenceInterval(pm, 0.95);
      double lo = ci[0].get(r, c), hi = ci[1].get(r, c);
      assertTrue(pm + " CI [" + lo + ", " + hi + "] misses " + expected, lo <= expected && expected <= hi);
      assertTrue(pm + " CI too wide: [" + lo + ", " + hi + "]", hi - lo < 0.3 * Math.max(1, expected));
   }

   @Test
   public void mmcAgreesWithErlangCAndErlangA() throws Exception {
      // M/M/12, 2 calls/min, 5 min of service, AWT 20 s; Erlang C (python, independently):
      // P(W <= 20 s) = 0.6067074, E[W] = 1.1234706 min
      CallCenterSim sim = new CallCenterSim(model("cc-1type.xml"), batch("PT100H", 30));
      sim.eval();
      assertEquals(1, sim.getPerformanceMeasure(SL).rows());
      assertEquals(1, sim.getPerformanceMeasure(SL).columns());
      assertInCI(sim, SL, 0, 0, 0.6067074);
      assertInCI(sim, WAIT, 0, 0, 1.1234706);
      assertInCI(sim, PerformanceMeasureType.OCCUPANCY, 0, 0, 10.0 / 12);

      // replications of a long period give the steady state too
      CallCenterParams ccp = model("cc-1type.xml");
      ccp.setPeriodDuration(duration("PT500H"));
      sim = new CallCenterSim(ccp, rep(10));
      sim.eval();
      assertInCI(sim, SL, 0, 0, 0.6067074);

      // M/M/10+M with patience of mean 10 min (Erlang A, python with the absorbing chain of the
      // queue ahead): SL = served within AWT / (all - abandoned within AWT) = 0.4569997,
      // P(abandon) = 0.1039132, E[W] = 1.0391321 min
      ccp = model("cc-1type.xml");
      TimeDistributionParams patience = new TimeDistributionParams();
      patience.getMean().add(duration("PT10M"));
      ccp.getInboundTypes().get(0).setPatienceTime(patience);
      sim = new CallCenterSim(ccp, batch("PT100H", 30));
      sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, new int[] { 10 });
      sim.eval();
      assertInCI(sim, SL, 0, 0, 0.4569997);
      assertInCI(sim, PerformanceMeasureType.ABANDONMENTRATIO, 0, 0, 0.1039132);
      assertInCI(sim, WAIT, 0, 0, 1.0391321);
   }

   private static boolean same(DoubleMatrix2D a, DoubleMatrix2D b) {
      return java.util.Arrays.deepEquals(a.toArray(), b.toArray());
   }

   private static class Counter implements ContactCenterSimListener {
      int obs;

      public void simulationStarted(ContactCenterSim sim, int numObs) {
         obs = 0;
      }

      public void observationDone(ContactCenterSim sim, int n) {
         obs = n;
      }

      public void simulationStopped(ContactCenterSim sim) {
      }
   }

   @Test
   public void commonRandomNumbersNewSeedsAndThreads() throws Exception {
      RepSimParams sp = rep(20);
      CallCenterSim sim = new CallCenterSim(model("cc-2types.xml"), sp);
      sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, new int[] { 6, 5 });
      sim.eval();
      DoubleMatrix2D sl = sim.getPerformanceMeasure(SL);
      DoubleMatrix2D w = sim.getPerformanceMeasure(WAIT);
      sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, new int[] { 3, 3 });
      sim.eval();
      sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, new int[] { 6, 5 });
      sim.eval();
      assertTrue(same(sl, sim.getPerformanceMeasure(SL)));
      assertTrue(same(w, sim.getPerformanceMeasure(WAIT)));
      assertTrue("a fresh matrix each call", sim.getPerformanceMeasure(SL) != sim.getPerformanceMeasure(SL));

      // the live parameters are read again by eval()
      Counter counter = new Counter();
      sim.addContactCenterSimListener(counter);
      sp.setMinReplications(5);
      sim.eval();
      assertEquals(5, counter.obs);
      sp.setMinReplications(20);

      // separate simulators in parallel threads give what they give alone
      final CallCenterSim other = new CallCenterSim(model("cc-2types.xml"), rep(200));
      Thread t = new Thread(new Runnable() {
         public void run() {
            other.eval();
         }
      });
      t.start();
      for (int j = 0; j < 5; j++) {
         sim.eval();
         assertTrue(same(sl, sim.getPerformanceMeasure(SL)));
      }
      t.join();

      sim.newSeeds();
      sim.eval();
      assertFalse(same(sl, sim.getPerformanceMeasure(SL)));
      sim.eval();
      DoubleMatrix2D sl2 = sim.getPerformanceMeasure(SL);
      sim.eval();
      assertTrue(same(sl2, sim.getPerformanceMeasure(SL)));
   }

   @Test
   public void largerStaffingGivesHigherServiceLevel() throws Exception {
      CallCenterSim sim = new CallCenterSim(model("cc-2types.xml"), rep(50));
      int[][] staffings = { { 3, 3 }, { 4, 3 }, { 4, 4 }, { 5, 4 }, { 6, 4 }, { 6, 5 }, { 7, 5 }, { 7, 6 } };
      double previous = -1;
      for (int[] s : staffings) {
         sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, s);
         sim.eval();
         double sl = sim.getPerformanceMeasure(SL).get(2, 0);
         assertTrue("SL " + sl + " with " + s[0] + "," + s[1] + " below " + previous, sl >= previous);
         previous = sl;
      }
      assertTrue(previous > 0.85);
   }

   @Test
   public void batchMeansOfTheCurrentPeriod() throws Exception {
      CallCenterParams ccp = model("cc-1type.xml");
      ccp.setNumPeriods(2);
      ccp.getInboundTypes().get(0).getArrivalProcess().setRates(new double[] { 1.0, 2.0 });
      BatchSimParams sp = batch("PT20H", 20);
      CallCenterSim sim = new CallCenterSim(ccp, sp);
      sim.setEvalOption(EvalOptionType.CURRENTPERIOD, 1);
      assertEquals(1, sp.getCurrentPeriod());
      assertEquals(Integer.valueOf(1), sim.getEvalOption(EvalOptionType.CURRENTPERIOD));
      sim.eval();
      DoubleMatrix2D rate = sim.getPerformanceMeasure(PerformanceMeasureType.RATEOFARRIVALS);
      assertEquals(3, rate.columns());
      assertEquals(rate.get(0, 0), rate.get(0, 2), 0);
      assertInCI(sim, PerformanceMeasureType.RATEOFARRIVALS, 0, 1, 2.0);
      double sl1 = sim.getPerformanceMeasure(SL).get(0, 0);

      // the current period survives reset(); a shorter batch is read again
      sim.reset();
      assertEquals(Integer.valueOf(1), sim.getEvalOption(EvalOptionType.CURRENTPERIOD));
      sim.setEvalOption(EvalOptionType.CURRENTPERIOD, 0);
      sp.setBatchSize(duration("PT40H"));
      sim.eval();
      assertInCI(sim, PerformanceMeasureType.RATEOFARRIVALS, 0, 0, 1.0);
      assertInCI(sim, PerformanceMeasureType.SERVEDRATES, 0, 0, 1.0);
      assertTrue(sim.getPerformanceMeasure(SL).get(0, 1) > sl1);
   }

   @Test
   public void groupMajorStaffingVectorOverPeriods() throws Exception {
      CallCenterParams ccp = model("cc-2types.xml");
      ccp.setNumPeriods(2);
      CallCenterSim sim = new CallCenterSim(ccp, rep(40));
      // index P*i + p: group 0 has 6 agents in period 0 and 2 in period 1, group 1 has 5
      sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, new int[] { 6, 2, 5, 5 });
      sim.eval();
      DoubleMatrix2D sl = sim.getPerformanceMeasure(SL);
      assertEquals(3, sl.rows());
      assertEquals(3, sl.columns());
      assertTrue(sl.get(0, 0) > sl.get(0, 1) + 0.3);
      DoubleMatrix2D occ = sim.getPerformanceMeasure(PerformanceMeasureType.OCCUPANCY);
      assertTrue(occ.get(0, 1) > occ.get(0, 0));

      sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, new int[] { 2, 6, 5, 5 });
      sim.eval();
      sl = sim.getPerformanceMeasure(SL);
      assertTrue(sl.get(0, 1) > sl.get(0, 0) + 0.3);
      assertArrayEquals(new int[] { 2, 6, 5, 5 }, (int[]) sim.getEvalOption(EvalOptionType.STAFFINGVECTOR));
   }

   @Test
   public void agentsPrefPriorityFollowsTheLiveRanks() throws Exception {
      // one group of 7 agents serves both types (load 7); its ranks decide which queue goes first
      CallCenterParams ccp = model("cc-2types.xml");
      ccp.getAgentGroups().remove(0);
      ccp.getRouter().setRanksTG(ArrayConverter.marshalArray(new double[][] { { 1 }, { 1 } }));
      ccp.getRouter().setRanksGT(ArrayConverter.marshalArray(new double[][] { { 1, 2 } }));
      CallCenterSim sim = new CallCenterSim(ccp, rep(30));
      sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, new int[] { 7 });
      sim.eval();
      DoubleMatrix2D w = sim.getPerformanceMeasure(WAIT);
      assertTrue(w.get(0, 0) < 0.5 * w.get(1, 0));

      ((AgentsPrefRouter) sim.getCallCenter().getRouter()).setRanksGT(new double[][] { { 2, 1 } });
      sim.eval();
      w = sim.getPerformanceMeasure(WAIT);
      assertTrue(w.get(1, 0) < 0.5 * w.get(0, 0));
   }

   /** Records the waiting times of the type-0 contacts served by group 1. */
   private static class Overflow implements ExitedContactListener {
      final List<Double> waits = new ArrayList<Double>();

      public void blocked(Router r, Contact c, int bType) {
      }

      public void dequeued(Router r, DequeueEvent ev) {
      }

      public void served(Router r, EndServiceEvent ev) {
         if (ev.getContact().getTypeId() == 0 && ev.getAgentGroup().getId() == 1)
            waits.add(ev.getBeginServiceTime() - ev.getContact().getArrivalTime());
      }
   }

   @Test
   public void routingDelaysWithTimedRechecks() throws Exception {
      CallCenterParams ccp = model("cc-2types.xml");
      ccp.getRouter().setRouterPolicy("AGENTSPREFWITHDELAYS");
      CallCenterSim sim = new CallCenterSim(ccp, rep(20));
      sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, new int[] { 4, 5 });
      AgentsPrefRouterWithDelays router = (AgentsPrefRouterWithDelays) sim.getCallCenter().getRouter();
      Overflow overflow = new Overflow();
      router.addExitedContactListener(overflow);

      // group 1 takes type 0 only after 1.5 minutes of waiting, even when it is idle
      router.setDelaysGT(new double[][] { { 0, 0 }, { 1.5, 0 } });
      sim.eval();
      int exact = 0;
      for (double w : overflow.waits) {
         assertTrue("wait " + w, w >= 1.5 - 1e-9);
         if (Math.abs(w - 1.5) < 1e-9)
            exact++;
      }
      assertTrue(exact > 10);

      // without delay, group 1 takes type-0 calls at once
      overflow.waits.clear();
      router.setDelaysGT(new double[][] { { 0, 0 }, { 0, 0 } });
      sim.eval();
      assertTrue(overflow.waits.contains(0.0));
   }
}
