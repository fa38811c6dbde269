/*
 * Evaluates one period of a multi-skill call center as a pure loss system, with no waiting, by
 * passing each group's blocked traffic on to the next staffed group in each call type's route. The
 * constructors and reset load per-type arrival rates and per-type, per-group service rates for
 * currentPeriod. Setting STAFFINGVECTOR copies the staffing and builds the Network routing tables.
 * eval then calls approximate, which visits the groups in orderList order. For each group it
 * describes the offered traffic by its mean load and peakedness, gets the blocking from Erlang B
 * on scaled load and servers, and fills pb, servedRates and sl for getPerformanceMeasure.
 */
package umontreal.iro.lecuyer.ccoptim.approx;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangB;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.AbstractContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.util.TimeUnit;

/**
 * This class provides an implementation of the Hayward-Fredericks approximation for call
 * centers, evaluating one period of a loss system without cross-routings.
 */
public class HaywardFredericksApprox extends AbstractContactCenterEval implements ContactCenterEval {
   /**
    * Model that supplies the rates, route map, names and counts, and that reset rereads whenever
    * the period changes.
    */
   private CallCenter cc = null;
   private HaywardFredericksParams hfParams = null;
   private int numTypes;
   private int numGroups;
   private double[] arrivalRates = null;
   /**
    * serviceRates[i][j] is one over the mean service time of type i at group j, and stays 0 where
    * no generator or no positive mean exists.
    */
   private double[][] serviceRates = null;
   private double awt;
   /**
    * Staffing per group, filled only by setEvalOption; it starts as all zeros after reset(cc,
    * hfParams).
    */
   private int[] numAgents = null;
   /**
    * Routing tables built for the current staffing; null until the first STAFFINGVECTOR is set,
    * and approximate reads net.orderList, so staffing must be set before eval.
    */
   private Network net = null;
   private int currentPeriod = 0;

   /**
    * Null until approximate runs; reset sets it back to null, so getPerformanceMeasure refuses
    * results left over from an earlier period.
    */
   private double[] pb = null;   // prob. blocking array, per class followed by the aggregate
   private double[][] servedRates = null;  // served rates per call type and agent group
   private double[] sl = null;  // service level array
   private boolean verbose = false;
   /**
    * Measures getPerformanceMeasure can build; hasPerformanceMeasure searches this array by
    * identity.
    */
   public static final PerformanceMeasureType[] perfMeasureTypes = new PerformanceMeasureType[]{
      PerformanceMeasureType.SERVICELEVEL,
      PerformanceMeasureType.RATEOFBLOCKING,
      PerformanceMeasureType.BLOCKRATIO,
      PerformanceMeasureType.SERVEDRATES,
      PerformanceMeasureType.RATEOFSERVICES
   };

   public HaywardFredericksApprox (CallCenterParams ccParams, HaywardFredericksParams hfParams)
   {  reset (ccParams, hfParams);  }

   public HaywardFredericksApprox (CallCenter cc, HaywardFredericksParams hfParams)
   {  reset (cc, hfParams);  }

   /**
    * Builds and creates a model from the parameters; a creation failure is rethrown as
    * IllegalArgumentException with the cause kept.
    */
   private void reset (CallCenterParams ccParams, HaywardFredericksParams hfParams)
   {
      CallCenter cc = new CallCenter (ccParams);
      try
      {  cc.create();  }
      catch (CallCenterCreationException e)
      {  throw new IllegalArgumentException("Cannot create the call center model", e);  }
      reset (cc, hfParams);
   }


   /**
    * Sizes every per-type and per-group array from the model and drops any network, so a staffing
    * vector must be set again before evaluating.
    */
   private void reset (CallCenter cc, HaywardFredericksParams hfParams)
   {
      this.cc = cc;
      this.hfParams = hfParams;
      setReportParams (hfParams.reportParams);
      this.currentPeriod = hfParams.currentPeriod;
      this.verbose = hfParams.verbose;

      numTypes = cc.getNumInContactTypes();
      numGroups = cc.getNumAgentGroups();
      arrivalRates = new double[numTypes];
      serviceRates = new double[numTypes][numGroups];
      numAgents = new int[numGroups];
      net = null;

      // reset all parameters
      reset();
   }

   /**
    * Discards previous results and reloads rates for currentPeriod; staffing and network are kept.
    */
   public void reset() {
      pb = null;
      servedRates = null;
      sl = null;

      TimeUnit tunit = cc.getDefaultUnit();

      for (int i = 0; i < numTypes; i++) {
         // The model's period argument is currentPeriod + 1, one above the zero-based period this
         // class stores; service means use the same offset.
         arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB(currentPeriod + 1);

         for (int j = 0; j < numGroups; j++) {
            MultiPeriodGen sr =
            cc.getCallFactory(i).getServiceTimesManager().getServiceTimeGen(j);
            if (sr != null && sr.getMean(currentPeriod + 1) > 0)
               serviceRates[i][j] = 1.0 / sr.getMean(currentPeriod + 1);
         }
      }

      // only use the first awt -> only one QoS for now (the same for all classes)
      if (numTypes > 1)
         awt = cc.getServiceLevelParams(0).getAwt(numTypes, currentPeriod, tunit);
      else
         awt = cc.getServiceLevelParams(0).getAwt(0, currentPeriod, tunit);
   }

   /**
    * Records the start date and period in the eval info map, runs approximate, then stores the
    * elapsed time from the clock started just before it.
    */
   public void eval() {
      Map<String, Object> m = getEvalInfo();
      m.clear();
      m.put("Evaluation started on", new Date());
      m.put("Period evaluated", currentPeriod);
      Clock timer = new RealTimeClock();

      approximate();

      m.put("Total CPU time", timer.toString());
   }


   /**
    * Calls Hayward-Fredericks approximation and computes the service level and blocking probabilities.
    */
   public void approximate( ) {

      // Staffing must be in place before evaluating.
      if (numAgents == null)
         throw new IllegalArgumentException ("Staffing vector not set !");

      // Each orderList entry is a set of groups that must be handled together; a set holding more
      // than one group is refused, so the loop below always takes a single group.
      for (Set s : net.orderList)
         if (s.size() > 1)
            throw new IllegalArgumentException ("This algorithm cannot evaluate call centers " +
                  "with cross-routings !");


      pb = new double[numTypes + 1];
      servedRates = new double[numTypes][numGroups];
      sl = new double[pb.length];

      double load, var, n, z, temp, newZ;

      // gpb is the blocking per group; ovflow[i][g] is the rate of type i traffic blocked at g;
      // zpeak[i][g] is the peakedness of that overflow stream.
      double[] gpb = new double[numGroups];
      double[][] zpeak = new double[numTypes][numGroups];
      double[][] ovflow = new double[numTypes][numGroups];

      // Relies on orderList putting each group after the groups that overflow into it, because
      // ovflow and zpeak of net.prevGroup are read below.
      Iterator<Set<Integer>> it = net.orderList.listIterator();
      while (it.hasNext()) {
         int g = it.next().iterator().next();
         load = 0.0;
         z = 0.0;
         var = 0.0;
         for (int i = 0; i < numTypes; i++) {

            // pos 0 means g is the first staffed group for type i, so it gets the fresh arrivals,
            // whose variance equals their mean. Example: rate 10 and service rate 2 give 5 Erlangs
            // added to both load and var.
            if (net.pos[g][i] == 0) {
               temp = arrivalRates[i] / serviceRates[i][g];
               load += temp;
               var += temp;
            }
            else if (net.pos[g][i] > 0) {
               // Overflow offered from the previous staffed group; its variance is its load times
               // that stream's peakedness, so peaked overflow raises var more than load.
               temp = ovflow[i][net.prevGroup[g][i]] / serviceRates[i][g];
               load += temp;
               var += temp * zpeak[i][net.prevGroup[g][i]];
            }
         }


         newZ = 0.0;

         // Hayward's method: traffic with peakedness z is treated as Poisson with load/z on
         // numAgents/z servers. Example: load 10, var 15 gives z 1.5; 12 agents give n 8 and load2
         // about 6.67.
         if (load > 0.0 && var > 0) {
            z = var / load;     // peakedness (variance-to-mean ratio) of the offered traffic

            n = numAgents[g] / z;
            double load2 = load / z;
            gpb[g] = ErlangB.getProbBlocking(load2, (int) Math.floor(n));
            // For a fractional server count, interpolate geometrically between the blocking at
            // floor and ceil. Example: n 8.4 gives B(8) times (B(9)/B(8)) raised to 0.4.
            if (n > Math.floor(n)) {
               double pb = ErlangB.getProbBlocking(load2, (int) Math.ceil(n));
               gpb[g] *= Math.pow(pb / gpb[g], n - Math.floor(n));
            }

            // At most numAgents Erlangs can be carried, so at least (load - agents)/load of the
            // offered load is lost. Example: load 10 and 8 agents force blocking of at least 0.2.
            if (gpb[g] < (load - numAgents[g]) / load)
               gpb[g] = Math.max(0, (load - numAgents[g]) / load);

            // Peakedness of the stream overflowing g, scaled by z. With z = 1 it reduces to the
            // Riordan ratio 1 - aB + a/(N + 1 - a(1 - B)), with a the load, B the blocking and N
            // the agents.
            newZ = z * (1 - load * gpb[g] / z + load / (numAgents[g] + z - load * (1 - gpb[g])));
         }
         else
            gpb[g] = 0.0;

         // Splits the traffic offered to g into the part served there and the part passed on.
         // Every type routed through g gets the same newZ because the peakedness is computed for
         // g's combined overflow.
         for (int i = 0; i < numTypes; i++) {
            if (net.pos[g][i] == 0) {
               ovflow[i][g] = arrivalRates[i] * gpb[g];
               zpeak[i][g] = newZ;
               servedRates[i][g] = arrivalRates[i] * (1.0 - gpb[g]);
            }
            else if (net.pos[g][i] > 0) {
               ovflow[i][g] = ovflow[i][net.prevGroup[g][i]] * gpb[g];
               zpeak[i][g] = newZ;
               servedRates[i][g] = ovflow[i][net.prevGroup[g][i]] * (1.0 - gpb[g]);
            }
         }

      }

      // sum to get the prob blocking
      for (int i = 0; i < numTypes; i++) {
         // Traffic still blocked after the last staffed group is lost; a type with no staffed
         // group in its route loses all its arrivals.
         double lost = net.lastGroup[i] < 0 ? arrivalRates[i] : ovflow[i][net.lastGroup[i]];
         pb[i] = lost / arrivalRates[i];
         pb[numTypes] += lost;
      }

      // The aggregate becomes total lost rate over total arrival rate, a rate-weighted mean of the
      // per-type ratios.
      double sumArrivalRates = 0;
      for (int i = 0; i < numTypes; i++)
         sumArrivalRates += arrivalRates[i];
      pb[numTypes] /= sumArrivalRates;   // aggregate prob blocking

      // converting to SL
      for (int i = 0; i < pb.length; i++)
         sl[i] = 1.0 - pb[i];
   }

   public int getNumAgentGroups() {
      return cc.getNumAgentGroups();
   }

   public int getNumContactTypes() {
      return cc.getNumContactTypes();
   }

   public int getNumInContactTypes() {
      return cc.getNumInContactTypes();
   }

   public int getNumOutContactTypes() {
      return cc.getNumOutContactTypes();
   }

   public int getNumMainPeriods() {
      return cc.getNumMainPeriods();
   }

   /**
    * A loss model has no waiting queues, so the count is 0 and getWaitingQueueName returns null.
    */
   public int getNumWaitingQueues() {
      return 0;
   }

   public String getWaitingQueueName(int i) {
      return null;
   }

   public String getAgentGroupName(int i) {
      return cc.getAgentGroup(i).getName();
   }

   public String getContactTypeName(int i) {
      return cc.getCallFactory(i).getName();
   }


   public boolean seemsUnstable() {
      return false;  // don't think it's possible with loss systems
   }

   public boolean isVerbose() {
      return verbose;
   }

   public void setVerbose(boolean v) {
      this.verbose = v;
   }

   public TimeUnit getDefaultUnit() {
      return cc.getDefaultUnit();
   }

   public int getNumMatricesOfAWT() {
      return cc.getNumMatricesOfAWT();
   }

   // -----------------------------------------------------------------------

   public EvalOptionType[] getEvalOptions() {
      // Only staffing and period can be set; each call returns a new array.
      return new EvalOptionType[]{
         EvalOptionType.STAFFINGVECTOR,
         EvalOptionType.CURRENTPERIOD};

   }

   /**
    * Returns the staffing array held by this object itself, so it reflects later setEvalOption
    * calls.
    */
   public Object getEvalOption(EvalOptionType option) {
      if (option == EvalOptionType.STAFFINGVECTOR) {
         if (numAgents == null)
            throw new NullPointerException ("Staffing vector uninstantiated !");
         else
            return numAgents;
      }
      else if (option == EvalOptionType.CURRENTPERIOD)
         return currentPeriod;
      else
         throw new NoSuchElementException("Unavailable evaluation option: "
               + option.toString());
   }


   public boolean hasEvalOption(EvalOptionType option) {
      return (option == EvalOptionType.STAFFINGVECTOR ||
            option == EvalOptionType.CURRENTPERIOD);

   }


   /**
    * The staffing vector must have one entry per group; the array is cast without a type check.
    */
   public void setEvalOption(EvalOptionType option, Object value) {
      if (option == EvalOptionType.STAFFINGVECTOR) {
         if (((int[])value).length != numGroups)
            throw new IllegalArgumentException("Incompatible staffing vector dimensions.");
         // The network is rebuilt only when none exists or some group moves between zero and
         // non-zero staffing, since Network leaves unstaffed groups out of the routes. Example:
         // [3,0] to [4,0] keeps the tables, [3,0] to [3,1] rebuilds them.
         boolean needNewNetwork = false;
         if (net == null)
            needNewNetwork = true;
         for (int i = 0; i < numAgents.length; i++) {
            if (numAgents[i] == 0) {
               if (((int[])value)[i] != 0) {
                  needNewNetwork = true;
                  break;
               }
            }
            else if (((int[])value)[i] == 0) { // a group switching to or from zero agents
               // changes the routing network.
               needNewNetwork = true;
               break;
            }
         }
         // The copy comes before the rebuild so Network and the ordering see the new staffing.
         System.arraycopy ((int[]) value, 0, numAgents, 0, numAgents.length);
         if (needNewNetwork)
            net = new Network (cc, numAgents);
      }
      else if (option == EvalOptionType.CURRENTPERIOD) {
         // The period must be an Integer in zero to getNumMainPeriods() - 1; a valid period
         // reloads rates and clears results through reset.
         if (! (value instanceof Integer))
            throw new IllegalArgumentException ("Argument for CURRENTPERIOD must be an object Integer.");
         else if ((Integer)value < 0 || (Integer)value >= cc.getNumMainPeriods())
            throw new IllegalArgumentException ("Argument for CURRENTPERIOD is not valid. The first period is zero.");
         else {
            this.currentPeriod = (Integer) value;

            // need to reset parameters to consider new period
            reset();
         }
      }
      else
         throw new NoSuchElementException("Unavailable evaluation option: "
               + option.toString());
   }

   public PerformanceMeasureType[] getPerformanceMeasures() {
      return perfMeasureTypes;
   }

   public boolean hasPerformanceMeasure(PerformanceMeasureType pmt) {
      for (int i = 0; i < perfMeasureTypes.length; i++)
         if (perfMeasureTypes[i] == pmt)
            return true;
      return false;
   }

   /**
    * Get for the current staffing and parameter vector all the asked performance measure. If a measure is not
    * available for this evaluator, an exception need to be generated.
    */
   public DoubleMatrix2D getPerformanceMeasure(PerformanceMeasureType pmt) {

      // Every measure needs the results of a prior eval or approximate.
      if (pb == null)
         throw new IllegalStateException ("Must evaluate first !");

      //
      // service level
      //
      if (pmt == PerformanceMeasureType.SERVICELEVEL) {
         // With one type only the aggregate is given as a 1x1 matrix; otherwise there is one row
         // per type plus a last aggregate row. The result is null for zero types.
         DoubleMatrix2D qos = null;
         if (numTypes == 1) {
            qos = new DenseDoubleMatrix2D(1,1);
            qos.set(0, 0, sl[numTypes]);
         }
         else if (numTypes > 1) {
            qos = new DenseDoubleMatrix2D(numTypes + 1,1);
            for (int i = 0; i < numTypes; i++)
               qos.set(i, 0, sl[i]);
            qos.set(numTypes, 0, sl[numTypes]);
         }
         return qos;
      }

      //
      // rate of blocking
      //
      else if (pmt == PerformanceMeasureType.RATEOFBLOCKING) {
         // Blocked calls per time unit are the blocking ratio times the arrival rate; the last row
         // sums them.
         DoubleMatrix2D numblocked = null;
         if (numTypes == 1) {
            numblocked = new DenseDoubleMatrix2D(1, 1);
            numblocked.set(0,0, pb[0] * arrivalRates[0]);
         }
         else if (numTypes > 1) {
            numblocked = new DenseDoubleMatrix2D(numTypes + 1, 1);
            double sum = 0;

            for (int i = 0; i < numTypes; i++) {
               numblocked.set(i,0, pb[i] * arrivalRates[i]);
               sum += arrivalRates [i] * pb[i];
            }
            numblocked.set(numTypes,0, sum);
         }

         return numblocked;
      }

      //
      // blocking ratio
      //
      else if (pmt == PerformanceMeasureType.BLOCKRATIO) {
         DoubleMatrix2D blockratio = null;
         if (numTypes == 1) {
            blockratio = new DenseDoubleMatrix2D(1,1);
            blockratio.set(0,0, pb[0]);
         }
         else if (numTypes > 1) {
            blockratio = new DenseDoubleMatrix2D(numTypes + 1,1);
            for (int i = 0; i < numTypes; i++)
               blockratio.set(i, 0, pb[i]);
            blockratio.set(numTypes, 0, pb[numTypes]);
         }
         return blockratio;
      }

      //
      // Rate of services
      //

      else if (pmt == PerformanceMeasureType.RATEOFSERVICES) {
         // Served calls per time unit are the arrival rate times one minus the blocking ratio,
         // with the total in the last row.
         DoubleMatrix2D rs = null;

         if (numTypes == 1) {
            rs = new DenseDoubleMatrix2D(1,1);
            rs.set (0, 0, arrivalRates [0] * (1.0 - pb [0]));
         }
         else if (numTypes > 1) {
            rs = new DenseDoubleMatrix2D(numTypes + 1,1);
            double callServ = 0, totalServ = 0;
            for (int i = 0; i < numTypes; i++) {
               totalServ += arrivalRates[i] * (1.0 - pb[i]);
               rs.set(i, 0, arrivalRates[i] * (1.0 - pb[i]));
            }
            rs.set(numTypes,0, totalServ);
         }
         return rs;
      }

      //
      // Served rates
      //
      else if (pmt == PerformanceMeasureType.SERVEDRATES) {
         // Rows are call types and columns agent groups, plus a last column of per-type totals.
         // Several types add a last row of per-group totals, so 2 types and 3 groups give a 3x4
         // matrix.
         DoubleMatrix2D sr = null;

         if (numTypes == 1) {
            sr = new DenseDoubleMatrix2D (1, numGroups + 1);
            double callServ = 0;
            for (int i = 0; i < numGroups; i++) {
               sr.set (0, i, servedRates[0][i]);
               callServ += servedRates[0][i];
            }
            sr.set (0, numGroups, callServ);

         }
         else if (numTypes > 1) {
            sr = new DenseDoubleMatrix2D(numTypes + 1,numGroups + 1);

            double[] sumAgents = new double[numGroups];

            // served rates per call type and agent group, with row and column totals
            for (int i = 0; i < numTypes; i++) {
               double sum = 0;
               for (int j = 0; j < numGroups; j++) {
                  sr.set(i , j, servedRates[i][j]);
                  sumAgents[j] += servedRates[i][j];
                  sum += servedRates[i][j];
               }
               sr.set (i, numGroups, sum);
            }

            double sumTotal = 0;
            for (int j = 0; j < numGroups; j++) {
               sr.set(numTypes, j, sumAgents[j]);
               sumTotal += sumAgents[j];
            }
            sr.set(numTypes, numGroups, sumTotal);
         }



         return sr;
      }

      //
      // This measure is still not supported
      //
      else
         throw new NoSuchElementException ("Performance measure not supported: " + pmt);
   }


   //===========================================================================
   //
   // Inner classes
   //
   //===========================================================================

   /**
    * This is a helper class for fast access to the call center network structure
    * and fast access to the agent level.
    */
   private class Network
   {
      // route[i] lists the agent groups for call type i in order, ended by a negative
      // value or by the end of the row.
      int[][] route = null;
      /**
       * prevGroup[g][i] is the staffed group just before g in type i's route, or -1 when g is
       * first or absent.
       */
      int[][] prevGroup = null;
      /**
       * pos[g][i] is g's index among the staffed groups of type i's route, or -1 when g is not
       * used for that type.
       */
      int[][] pos = null;
      /**
       * lastGroup[i] is the final staffed group of type i's route, or -1 if there is none; its
       * overflow counts as lost.
       */
      int[] lastGroup = null;
      int[] firstGroup = null;
      List<Set<Integer>> orderList = null;  // see constructor

      private int numGroups, numTypes;

      /**
       * Constructs a helper class for the Hayward-Fredericks approximation, with the given
       * <tt>numAgents</tt> staffing vector. Agent groups with a null or negative staffing are
       * ignored in the routes and their state in the network tables is set to "-1".
       *
       * @param cc the call center model.
       * @param numAgents staffing vector that will be used in the evaluation.
       */
      private Network (CallCenter cc, int[] numAgents)
      {
         numTypes = cc.getNumInContactTypes();

         // The staffing length must match the model's group count.
         if (numAgents.length != cc.getNumAgentGroups())
            throw new IllegalArgumentException ("The numAgents vector length doesn't correpond to the number " +
                  "of agent groups !");

         numGroups = cc.getNumAgentGroups();

         // The type-to-group map is built from the router parameters on first use when the router
         // manager has none.
         int[][] route = cc.getRouterManager().getTypeToGroupMap();
         if (route == null) {
            cc.getRouterManager().initTypeToGroupMap(cc.getCallCenterParams().getRouter());
            route = cc.getRouterManager().getTypeToGroupMap();
            if (route == null)
               throw new IllegalArgumentException ("Call center parameters has no Type to Group Map defined.");
         }
         this.route = route;

         // Fill in the prev, pos, first and last tables used for fast logical access to the call center configuration.
         // Groups without agents are excluded from the network.

         fillRouting (numAgents);

         // The processing order is computed from the same staffing used for the routing tables.
         orderList = AgentGroupsOrdering.getOrder(cc, numAgents);
      }

      /**
       * Resets previous settings and set the new ones according
       * to the given staffing vector.
       */
      private void fillRouting(int[] numAgents) {
         // Rebuilds every table from scratch, so groups that lost their agents drop out. Example:
         // route [2,0,1] with staffing [5,0,3] gives pos 0 to group 2 and pos 1 to group 1,
         // prevGroup 2 for group 1, first 2, last 1, and leaves group 0 at -1.
         prevGroup = new int[numGroups][numTypes];
         pos = new int[numGroups][numTypes];
         lastGroup = new int[numTypes];
         firstGroup = new int[numTypes];

         for (int i = 0; i < numTypes; i++) {
            for (int j = 0; j < numGroups; j++) {
               pos[j][i] = -1; // not included in route vector
               prevGroup[j][i] = -1;  // related to pos = -1
            }

            lastGroup[i] = -1;  // not included
            firstGroup[i] = -1; // not included
         }

         for (int i = 0; i < numTypes; i++) {
            int p = 0;
            int prev = -1;

            // A route ends at the first negative entry or at the end of its row.
            for (int j = 0; j < route[i].length && route[i][j] >= 0; j++) {
               int g = route[i][j];
               if (numAgents[g] > 0) {
                  pos[g][i] = p;   // position among the staffed groups of the route
                  prevGroup[g][i] = prev;
                  prev = g;
                  lastGroup[i] = g;   // last staffed group seen so far
                  if (p == 0)
                     firstGroup [i] = g;
                  p++;
               }
            }
         }
      }
   }

   public static void main (String[] args)
         throws Exception
   {
      // Expects the model file and the parameter file, and exits with status -1 otherwise.
      if (args.length != 2) {
         System.out.println ("Must enter: <call center model file> <Hayward-Fredericks parameter file>");
         System.exit(-1);
      }

      String mskFilename = args[0], hfFilename = args[1];

      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskFilename));

      JAXBContext context = JAXBContext.newInstance(HaywardFredericksParams.class);
      Unmarshaller um = context.createUnmarshaller();
      HaywardFredericksParams hfParams = (HaywardFredericksParams) um.unmarshal(new FileReader (hfFilename));

      CallCenter cc = new CallCenter (ccParams);
      cc.create();

      int[] staff = new int[cc.getNumAgentGroups()];
      for (int i = 0; i < staff.length; i++)
         staff[i] = cc.getAgentGroupManager(i).getStaffing(hfParams.currentPeriod);

      HaywardFredericksApprox hfa = new HaywardFredericksApprox (cc, hfParams);
      // Setting the period goes through the range check that the constructor skips; the staffing
      // then builds the network needed by eval.
      hfa.setEvalOption (EvalOptionType.CURRENTPERIOD, hfParams.currentPeriod);
      hfa.setEvalOption (EvalOptionType.STAFFINGVECTOR, staff);
      hfa.eval();
      System.out.println (hfa.formatStatistics());
   }
}
