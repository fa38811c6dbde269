// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.stat;

import java.util.NoSuchElementException;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.router.ExitedContactListener;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;

/**
 * Real-time statistics of the served contacts of a running simulation, per
 * contact type and agent group, over a sliding window: the last
 * {@code numWindows} sub-periods of duration {@code windowDuration}, the one in
 * progress included. Measures: {@code SERVICETIMEG} (service times),
 * {@code SPEEDOFANSWERG} and {@code MAXWAITINGTIMESERVEDG} (waiting times of
 * the served contacts).
 */
public class CallCenterStatWithSlidingWindows implements CallCenterStatProbes {
   private final CallCenter cc;
   private final double windowDuration;
   private final int numWindows;
   private final PerformanceMeasureType[] measures;
   private final int numTypes, numGroups, ip, rows;
   private final double[][][] sum, count, max;
   private final long[] slot;
   private final DoubleMatrix2D[] result;
   private boolean started;
   private final ExitedContactListener listener = new ExitedContactListener() {
      public void blocked(Router r, Contact c, int bType) {
      }

      public void dequeued(Router r, DequeueEvent ev) {
      }

      public void served(Router r, EndServiceEvent ev) {
         if (started)
            observe(r.getSimulator().time(), ev);
      }
   };

   /**
    * Constructs the statistics of the model {@code cc}.
    * @param cc the call centre
    * @param windowDuration the duration of a sub-period, in the default time unit
    * @param numWindows the number of sub-periods in the window
    * @param byGroup collect per type and group (always the case here)
    * @param measures the measures to collect
    */
   public CallCenterStatWithSlidingWindows(CallCenter cc, double windowDuration, int numWindows, boolean byGroup,
         PerformanceMeasureType[] measures) {
      if (!(windowDuration > 0) || numWindows < 1)
         throw new IllegalArgumentException("The sliding window needs a positive duration and at least one sub-period");
      this.cc = cc;
      this.windowDuration = windowDuration;
      this.numWindows = numWindows;
      this.measures = measures.clone();
      numTypes = cc.getNumInContactTypes();
      numGroups = cc.getNumAgentGroups();
      ip = numGroups > 1 ? numGroups + 1 : 1;
      rows = (numTypes > 1 ? numTypes + 1 : 1) * ip;
      sum = new double[measures.length][numWindows][rows];
      count = new double[measures.length][numWindows][rows];
      max = new double[measures.length][numWindows][rows];
      slot = new long[numWindows];
      result = new DoubleMatrix2D[measures.length];
      for (int m = 0; m < measures.length; m++)
         result[m] = new DenseDoubleMatrix2D(rows, 1);
      init();
   }

   /** Attaches the statistics to the router of the model. */
   public void registerListeners() {
      cc.getRouter().addExitedContactListener(listener);
   }

   /** Forgets every observation. */
   public void init() {
      java.util.Arrays.fill(slot, Long.MIN_VALUE);
   }

   /** Starts collecting. */
   public void start() {
      started = true;
   }

   /** Stops collecting. */
   public void stop() {
      started = false;
   }

   /** Tells whether the statistics are collected. @return {@code true} if started */
   public boolean isStarted() {
      return started;
   }

   /** Returns the probes. @return this object */
   public CallCenterStatProbes getStat() {
      return this;
   }

   private int slotIndex(long s) {
      int j = (int) (s % numWindows);
      if (slot[j] != s) {
         slot[j] = s;
         for (int m = 0; m < measures.length; m++) {
            java.util.Arrays.fill(sum[m][j], 0);
            java.util.Arrays.fill(count[m][j], 0);
            java.util.Arrays.fill(max[m][j], 0);
         }
      }
      return j;
   }

   private void observe(double now, EndServiceEvent ev) {
      int j = slotIndex((long) Math.floor(now / windowDuration));
      int k = ev.getContact().getTypeId(), i = ev.getAgentGroup().getId();
      double wait = ev.getBeginServiceTime() - ev.getContact().getArrivalTime();
      double service = now - ev.getBeginServiceTime();
      int kt = numTypes > 1 ? numTypes : k, it = numGroups > 1 ? numGroups : i;
      for (int m = 0; m < measures.length; m++) {
         double v = measures[m] == PerformanceMeasureType.SERVICETIMEG ? service : wait;
         add(m, j, k * ip + i, v);
         if (it != i)
            add(m, j, k * ip + it, v);
         if (kt != k) {
            add(m, j, kt * ip + i, v);
            if (it != i)
               add(m, j, kt * ip + it, v);
         }
      }
   }

   private void add(int m, int j, int r, double v) {
      sum[m][j][r] += v;
      count[m][j][r]++;
      if (v > max[m][j][r])
         max[m][j][r] = v;
   }

   private int measure(PerformanceMeasureType pm) {
      for (int m = 0; m < measures.length; m++)
         if (measures[m] == pm)
            return m;
      throw new NoSuchElementException("Measure not collected: " + pm);
   }

   /** The matrix returned is reused by the next call. */
   public DoubleMatrix2D getAverage(PerformanceMeasureType pm) {
      return window(measure(pm), false);
   }

   /** The matrix returned is reused by the next call. */
   public DoubleMatrix2D getMax(PerformanceMeasureType pm) {
      return window(measure(pm), true);
   }

   private DoubleMatrix2D window(int m, boolean maximum) {
      long cur = (long) Math.floor(cc.getRouter().getSimulator().time() / windowDuration);
      DoubleMatrix2D res = result[m];
      for (int r = 0; r < rows; r++) {
         double s = 0, n = 0, mx = 0;
         for (int j = 0; j < numWindows; j++)
            if (slot[j] > cur - numWindows && slot[j] <= cur) {
               s += sum[m][j][r];
               n += count[m][j][r];
               mx = Math.max(mx, max[m][j][r]);
            }
         res.setQuick(r, 0, maximum ? mx : n > 0 ? s / n : 0);
      }
      return res;
   }
}
