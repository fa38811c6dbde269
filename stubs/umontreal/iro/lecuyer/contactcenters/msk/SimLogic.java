// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk;

import java.util.EnumMap;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;

import umontreal.iro.lecuyer.contactcenters.Event;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.PeriodChangeEvent;
import umontreal.iro.lecuyer.contactcenters.Simulator;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterSimListener;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.contact.ContactArrivalProcess;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.ServiceTimesManager;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter;
import umontreal.iro.lecuyer.contactcenters.router.ExitedContactListener;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.contactcenters.server.AgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * The simulation logic of a {@link CallCenterSim}: the events of one run of
 * the model (Poisson arrivals with a rate per period, staffing per period,
 * routing, abandonment) and the two estimation modes. With
 * {@link RepSimParams}, independent replications of the P main periods, each
 * run until the system empties; statistics go to the main period of the
 * arrival. With {@link BatchSimParams}, one long run of the parameters of the
 * current main period, cut into warm-up batches and observed batches
 * (batch means); statistics go to the batch in which each event happens.
 * Each eval() starts the model's random streams at the start of their current
 * substream; replications then use the numbers one after another.
 */
public class SimLogic implements ExitedContactListener {
   /** Measures estimated by the simulator. */
   static final PerformanceMeasureType[] MEASURES = { PerformanceMeasureType.SERVICELEVEL,
         PerformanceMeasureType.ABANDONMENTRATIO, PerformanceMeasureType.WAITINGTIME,
         PerformanceMeasureType.SPEEDOFANSWER, PerformanceMeasureType.OCCUPANCY,
         PerformanceMeasureType.RATEOFARRIVALS, PerformanceMeasureType.SERVEDRATES };

   private final CallCenterSim owner;
   private final CallCenter cc;
   private final SimParams simParams;
   private final Simulator sim = new Simulator();
   private final Router router;
   private final PeriodChangeEvent pce;
   private final int numTypes, numGroups, numPeriods;
   private final double periodDuration;
   private final ArrivalEvent[] arrivals;
   private final MultiPeriodGen[][] serviceGens;
   private final MultiPeriodGen[] patienceGens;
   private final double[][] awt;
   private final PeriodEndEvent periodEnd = new PeriodEndEvent();
   private final BatchEvent batchEnd = new BatchEvent();

   // settings of the current evaluation
   private boolean batch;
   private int currentPeriod;
   private int numCols;
   private int[] staffing;

   // statistics of the current observation (replication or batch)
   private boolean observing;
   private double[][] arrived, blocked, abandoned, abandonedAwt, served, servedAwt, waitServed, waitAbandoned;
   private double[][] servedKI;
   private double[][] busy, present;
   private double[] busyStart, presentStart;
   private double obsStart;
   private int numObs;

   // estimators of the last evaluation
   private final EnumMap<PerformanceMeasureType, RatioTally> tallies =
         new EnumMap<PerformanceMeasureType, RatioTally>(PerformanceMeasureType.class);

   SimLogic(CallCenterSim owner, CallCenter cc, SimParams simParams) {
      this.owner = owner;
      this.cc = cc;
      this.simParams = simParams;
      this.pce = cc.getPeriodChangeEvent();
      numTypes = cc.getNumInContactTypes();
      numGroups = cc.getNumAgentGroups();
      numPeriods = cc.getNumMainPeriods();
      periodDuration = cc.getPeriodDuration();
      router = cc.getRouter();
      router.addExitedContactListener(this);
      if (router instanceof AgentsPrefRouter && ((AgentsPrefRouter) router).getStreamAgentSelection() == null)
         ((AgentsPrefRouter) router).setStreamAgentSelection(cc.getRandomStreams().getStreamAgentSelection());
      arrivals = new ArrivalEvent[numTypes];
      serviceGens = new MultiPeriodGen[numTypes][];
      patienceGens = new MultiPeriodGen[numTypes];
      awt = new double[numTypes][numPeriods];
      ServiceLevelParamReadHelper slp = cc.getServiceLevelParams(0);
      for (int k = 0; k < numTypes; k++) {
         arrivals[k] = new ArrivalEvent(k, cc.getArrivalProcess(k));
         ServiceTimesManager stm = cc.getCallFactory(k).getServiceTimesManager();
         MultiPeriodGen def = stm.getServiceTimeGen();
         boolean byGroup = false;
         MultiPeriodGen[] gens = new MultiPeriodGen[numGroups];
         for (int i = 0; i < numGroups; i++) {
            gens[i] = stm.getServiceTimeGen(i);
            byGroup |= gens[i] != def;
         }
         serviceGens[k] = byGroup ? gens : new MultiPeriodGen[] { def };
         patienceGens[k] = cc.getCallFactory(k).getPatienceTimeGen();
         for (int mp = 0; mp < numPeriods; mp++)
            awt[k][mp] = slp.getAwtDefault(k, mp);
      }
   }

   /**
    * Returns the simulation parameters in use (the object given to the
    * simulator, possibly changed since).
    * @return the simulation parameters
    */
   public SimParams getSimParams() {
      return simParams;
   }

   /**
    * Runs the simulation for one evaluation.
    * @param staffingVector the staffing (int[I] or int[I*P] group-major), or
    *           {@code null} for the staffing of the parameters
    * @param period the main period simulated in batch mode
    * @param listeners the progress listeners
    */
   void simulate(int[] staffingVector, int period, List<ContactCenterSimListener> listeners) {
      batch = simParams instanceof BatchSimParams;
      currentPeriod = period;
      staffing = staffingVector;
      numCols = batch ? 1 : numPeriods;
      int n;
      if (batch) {
         BatchSimParams bp = (BatchSimParams) simParams;
         if (bp.getBatchSize() == null)
            throw new IllegalArgumentException("batchSize is missing in the batch simulation parameters");
         n = bp.getMinBatches();
      }
      else
         n = ((RepSimParams) simParams).getMinReplications();
      if (n < 1)
         throw new IllegalArgumentException("The number of replications or batches must be at least 1");
      if (batch && (currentPeriod < 0 || currentPeriod >= numPeriods))
         throw new IllegalArgumentException("Invalid current period " + currentPeriod);
      allocate();
      cc.getRandomStreams().resetStartSubstream();
      for (ContactCenterSimListener l : listeners)
         l.simulationStarted(owner, n);
      numObs = 0;
      if (batch)
         runBatches(n, listeners);
      else
         for (int r = 0; r < n; r++) {
            runReplication();
            for (ContactCenterSimListener l : listeners)
               l.observationDone(owner, r + 1);
         }
      for (ContactCenterSimListener l : listeners)
         l.simulationStopped(owner);
   }

   private void allocate() {
      int kp = numTypes > 1 ? numTypes + 1 : 1;
      int ip = numGroups > 1 ? numGroups + 1 : 1;
      int cp = numCols > 1 ? numCols + 1 : 1;
      tallies.clear();
      for (PerformanceMeasureType pm : MEASURES) {
         int rows = pm == PerformanceMeasureType.OCCUPANCY ? ip : kp;
         int cols = pm == PerformanceMeasureType.SERVEDRATES ? ip : cp;
         tallies.put(pm, new RatioTally(rows, cols));
      }
      arrived = new double[numTypes][numCols];
      blocked = new double[numTypes][numCols];
      abandoned = new double[numTypes][numCols];
      abandonedAwt = new double[numTypes][numCols];
      served = new double[numTypes][numCols];
      servedAwt = new double[numTypes][numCols];
      waitServed = new double[numTypes][numCols];
      waitAbandoned = new double[numTypes][numCols];
      servedKI = new double[numTypes][numGroups];
      busy = new double[numGroups][numCols];
      present = new double[numGroups][numCols];
      busyStart = new double[numGroups];
      presentStart = new double[numGroups];
   }

   private int staffing(int i, int mp) {
      if (staffing == null)
         return cc.getAgentGroupManager(i).getEffectiveStaffing(mp);
      return staffing.length == numGroups ? staffing[i] : staffing[numPeriods * i + mp];
   }

   /** Starts a run: empty system, streams where they are, main period {@code mp}. */
   private void startRun(int mp) {
      sim.init();
      router.init(sim);
      pce.setCurrentPeriod(mp + 1);
      for (int i = 0; i < numGroups; i++)
         router.getAgentGroup(i).setNumAgents(staffing(i, mp));
      for (ArrivalEvent a : arrivals)
         a.start(mp + 1);
   }

   private void runReplication() {
      startRun(0);
      startObservation();
      sim.schedule(periodEnd, periodDuration);
      sim.run();
      // contacts nobody could serve: they leave the queues as abandoned
      for (int q = 0; q < router.getNumWaitingQueues(); q++)
         router.getWaitingQueue(q).clear(Integer.MAX_VALUE);
      router.endRun();
      endObservation(sim.time());
   }

   private void runBatches(int n, List<ContactCenterSimListener> listeners) {
      BatchSimParams bp = (BatchSimParams) simParams;
      double size = cc.getTime(bp.getBatchSize());
      if (!(size > 0))
         throw new IllegalArgumentException("batchSize must be positive");
      startRun(currentPeriod);
      batchEnd.size = size;
      batchEnd.warmup = bp.getWarmupBatches();
      batchEnd.target = n;
      batchEnd.listeners = listeners;
      if (batchEnd.warmup <= 0)
         startObservation();
      else
         observing = false;
      sim.schedule(batchEnd, size);
      sim.run();
      router.endRun();
   }

   private void startObservation() {
      observing = true;
      obsStart = sim.time();
      for (double[][] a : new double[][][] { arrived, blocked, abandoned, abandonedAwt, served, servedAwt,
            waitServed, waitAbandoned, servedKI, busy, present })
         for (double[] r : a)
            java.util.Arrays.fill(r, 0);
      for (int i = 0; i < numGroups; i++) {
         AgentGroup g = router.getAgentGroup(i);
         busyStart[i] = g.getBusyArea();
         presentStart[i] = g.getPresentArea();
      }
   }

   /** Adds the agent-time of each group since the last call to column {@code col}. */
   private void collectAreas(int col) {
      for (int i = 0; i < numGroups; i++) {
         AgentGroup g = router.getAgentGroup(i);
         double b = g.getBusyArea(), p = g.getPresentArea();
         busy[i][col] += b - busyStart[i];
         present[i][col] += p - presentStart[i];
         busyStart[i] = b;
         presentStart[i] = p;
      }
   }

   /** Ends the current observation and adds it to the estimators. */
   private void endObservation(double now) {
      observing = false;
      if (batch)
         collectAreas(0);
      double[][] exits = new double[numTypes][numCols];
      double[][] slDen = new double[numTypes][numCols];
      double[][] waits = new double[numTypes][numCols];
      for (int k = 0; k < numTypes; k++)
         for (int c = 0; c < numCols; c++) {
            exits[k][c] = served[k][c] + abandoned[k][c] + blocked[k][c];
            slDen[k][c] = exits[k][c] - abandonedAwt[k][c];
            waits[k][c] = waitServed[k][c] + waitAbandoned[k][c];
         }
      double duration = batch ? now - obsStart : numPeriods * periodDuration;
      add(PerformanceMeasureType.SERVICELEVEL, servedAwt, slDen);
      add(PerformanceMeasureType.ABANDONMENTRATIO, abandoned, exits);
      add(PerformanceMeasureType.WAITINGTIME, waits, exits);
      add(PerformanceMeasureType.SPEEDOFANSWER, waitServed, served);
      add(PerformanceMeasureType.OCCUPANCY, busy, present);
      double[][] arr = aggregate(arrived);
      tallies.get(PerformanceMeasureType.RATEOFARRIVALS).add(arr,
            durations(arr.length, arr[0].length, batch ? duration : periodDuration, duration));
      double[][] ki = aggregate(servedKI);
      tallies.get(PerformanceMeasureType.SERVEDRATES).add(ki, durations(ki.length, ki[0].length, duration, duration));
      numObs++;
   }

   private void add(PerformanceMeasureType pm, double[][] num, double[][] den) {
      tallies.get(pm).add(aggregate(num), aggregate(den));
   }

   /** Returns a matrix of durations: {@code d} in every column but the total one, {@code total} there. */
   private double[][] durations(int rows, int cols, double d, double total) {
      double[][] m = new double[rows][cols];
      for (double[] r : m) {
         java.util.Arrays.fill(r, d);
         if (cols > 1 && cols == numCols + 1)
            r[cols - 1] = total;
      }
      return m;
   }

   /** Adds a total row and a total column to {@code m} when it has more than one of each. */
   private static double[][] aggregate(double[][] m) {
      int r = m.length, c = m[0].length;
      int rr = r > 1 ? r + 1 : 1, cc = c > 1 ? c + 1 : 1;
      double[][] a = new double[rr][cc];
      for (int x = 0; x < r; x++)
         for (int y = 0; y < c; y++) {
            double v = m[x][y];
            a[x][y] += v;
            if (cc > 1)
               a[x][c] += v;
            if (rr > 1) {
               a[r][y] += v;
               if (cc > 1)
                  a[r][c] += v;
            }
         }
      return a;
   }

   /** Returns the number of observations (replications or batches) of the last evaluation. */
   int getNumObservations() {
      return numObs;
   }

   /** Tells whether the last evaluation was in batch mode. */
   boolean isBatch() {
      return batch;
   }

   /** Returns the estimator of {@code pm}, or {@code null} if none. */
   RatioTally getTally(PerformanceMeasureType pm) {
      return tallies.get(pm);
   }

   private int col(Contact c) {
      return batch ? 0 : c.getPeriod();
   }

   private double awt(Contact c) {
      return awt[c.getTypeId()][batch ? currentPeriod : c.getPeriod()];
   }

   /** A new contact of type {@code k}: it gets its times, then is routed. */
   void newContact(int k, ContactArrivalProcess ap) {
      int mp = batch ? currentPeriod : pce.getCurrentPeriod() - 1;
      Contact c = new Contact(k, sim.time(), batch ? 0 : mp);
      MultiPeriodGen[] gens = serviceGens[k];
      if (gens.length == 1)
         c.setServiceTime(gens[0].nextDouble(mp + 1));
      else {
         double[] t = new double[numGroups];
         for (int i = 0; i < numGroups; i++)
            t[i] = gens[i].nextDouble(mp + 1);
         c.setServiceTimes(t);
      }
      c.setPatienceTime(patienceGens[k].nextDouble(mp + 1));
      if (observing)
         arrived[k][col(c)]++;
      ap.notifyNewContact(c);
      router.newContact(c);
   }

   public void blocked(Router r, Contact c, int bType) {
      if (observing)
         blocked[c.getTypeId()][col(c)]++;
   }

   public void dequeued(Router r, DequeueEvent ev) {
      if (!observing)
         return;
      Contact c = ev.getContact();
      int k = c.getTypeId(), col = col(c);
      double w = sim.time() - c.getArrivalTime();
      abandoned[k][col]++;
      waitAbandoned[k][col] += w;
      if (w <= awt(c))
         abandonedAwt[k][col]++;
   }

   public void served(Router r, EndServiceEvent ev) {
      if (!observing)
         return;
      Contact c = ev.getContact();
      int k = c.getTypeId(), col = col(c);
      double w = ev.getBeginServiceTime() - c.getArrivalTime();
      served[k][col]++;
      waitServed[k][col] += w;
      if (w <= awt(c))
         servedAwt[k][col]++;
      servedKI[k][ev.getAgentGroup().getId()]++;
   }

   /**
    * The arrivals of one contact type: a Poisson process whose rate changes
    * with the periods, obtained by scaling the time of a unit-rate process, so
    * that the stream gives one number per arrival.
    */
   private final class ArrivalEvent extends Event {
      private final int k;
      private final ContactArrivalProcess ap;
      private final RandomStream stream;
      private double rate;
      private double mass;

      ArrivalEvent(int k, ContactArrivalProcess ap) {
         this.k = k;
         this.ap = ap;
         this.stream = ap.getStream();
      }

      void start(int p) {
         rate = 0;
         mass = -Math.log(stream.nextDouble());
         setRate(ap.getArrivalRate(p));
      }

      void setRate(double r) {
         double now = sim.time();
         if (isScheduled()) {
            mass = (time() - now) * rate;
            sim.cancel(this);
         }
         rate = r;
         if (rate > 0)
            sim.schedule(this, now + mass / rate);
      }

      void stop() {
         sim.cancel(this);
      }

      @Override
      public void actions() {
         mass = -Math.log(stream.nextDouble());
         sim.schedule(this, sim.time() + mass / rate);
         newContact(k, ap);
      }
   }

   /** End of a main period in a replication. */
   private final class PeriodEndEvent extends Event {
      @Override
      public void actions() {
         int mp = pce.getCurrentPeriod() - 1;
         collectAreas(mp);
         if (mp + 1 < numPeriods) {
            pce.setCurrentPeriod(mp + 2);
            for (ArrivalEvent a : arrivals)
               a.setRate(a.ap.getArrivalRate(mp + 2));
            for (int i = 0; i < numGroups; i++)
               router.getAgentGroup(i).setNumAgents(staffing(i, mp + 1));
            sim.schedule(this, (mp + 2) * periodDuration);
         }
         else {
            // wrap-up: no more arrivals, the last staffing serves the contacts left
            pce.setCurrentPeriod(numPeriods + 1);
            for (ArrivalEvent a : arrivals)
               a.stop();
         }
      }
   }

   /** End of a batch in batch-means mode. */
   private final class BatchEvent extends Event {
      double size;
      int warmup;
      int target;
      List<ContactCenterSimListener> listeners;

      @Override
      public void actions() {
         if (warmup > 0) {
            warmup--;
            if (warmup == 0)
               startObservation();
         }
         else {
            endObservation(sim.time());
            for (ContactCenterSimListener l : listeners)
               l.observationDone(owner, numObs);
            if (numObs >= target) {
               sim.stop();
               return;
            }
            startObservation();
         }
         sim.schedule(this, sim.time() + size);
      }
   }

   /**
    * Estimators of ratios of expectations E[X]/E[Y], one per cell of a
    * matrix, from i.i.d. observations (X, Y); the confidence interval comes
    * from the delta method and Student's t distribution.
    */
   static final class RatioTally {
      final int rows, cols;
      private int n;
      private final double[] sx, sy, sxx, syy, sxy;

      RatioTally(int rows, int cols) {
         this.rows = rows;
         this.cols = cols;
         int s = rows * cols;
         sx = new double[s];
         sy = new double[s];
         sxx = new double[s];
         syy = new double[s];
         sxy = new double[s];
      }

      void add(double[][] x, double[][] y) {
         for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
               int j = r * cols + c;
               double a = x[r][c], b = y[r][c];
               sx[j] += a;
               sy[j] += b;
               sxx[j] += a * a;
               syy[j] += b * b;
               sxy[j] += a * b;
            }
         n++;
      }

      /** Returns the estimate of cell (r, c): NaN if no observation has Y != 0. */
      double average(int r, int c) {
         int j = r * cols + c;
         return sy[j] == 0 ? Double.NaN : sx[j] / sy[j];
      }

      /** Returns the half-width of the confidence interval of cell (r, c). */
      double halfWidth(int r, int c, double level) {
         if (n < 2)
            return Double.NaN;
         int j = r * cols + c;
         double ratio = average(r, c);
         if (Double.isNaN(ratio))
            return Double.NaN;
         double v = (sxx[j] - 2 * ratio * sxy[j] + ratio * ratio * syy[j]) / (n - 1);
         double ybar = sy[j] / n;
         double t = new TDistribution(null, n - 1).inverseCumulativeProbability(0.5 + level / 2);
         return t * Math.sqrt(Math.max(v, 0) / n) / Math.abs(ybar);
      }
   }
}
