package umontreal.iro.lecuyer.ccoptim.stochcp;

import cern.colt.matrix.DoubleMatrix2D;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.stat.Tally;

/**
 * Provides static methods used by other classes of the stochcp package.
 */
public final class UtilStochCP {

  private UtilStochCP() {
  }

  /**
   * Corrects possible rounding problems in the recourse variables.
   * 
   * @param y
   * @param rPlus
   * @param rMinus
   * @return <code>true</code> if <code>rMinus</code> was changed.
   */
  public static boolean correctRounding(int[] y, int[][] rPlus, int[][] rMinus) {

    // Enforces rMinus[g][m] <= y[g] + rPlus[g][m], so the effective staffing y + rPlus - rMinus is
    // never negative, which getEffectiveStaffing requires. Only rMinus is lowered, in place.
    // Example: y 2, rPlus 0, rMinus 3 gives rMinus 2.
    boolean change = false;
    for (int g = 0; g < y.length; ++g) {
      // The inner length comes from rPlus, so each rMinus row must be at least as long.
      for (int m = 0; m < rPlus[g].length; ++m) {

        if (y[g] + rPlus[g][m] < rMinus[g][m]) {
          // correction
          rMinus[g][m] = y[g] + rPlus[g][m];
          change = true;
        }
      }
    }

    return change;
  }

  /**
   * Returns the recourse plus cost defined in <code>scenParams</code>
   * 
   * @param scenParams
   * @param staffCost
   * @return
   */
  public static double[] getRecoursePlusCost(ScenariosParams scenParams,
      double[] staffCost) {
    double[] cost;
    // Example of the multiplier case: staffCost {1.0, 1.5} with plusCostMult 2 gives {2.0, 3.0}.
    // Otherwise the explicit list is copied and staffCost is ignored, so that list needs one entry
    // per group for callers indexing by group.
    if (scenParams.useCostMult) {
      cost = new double[staffCost.length];
      for (int i = 0; i < staffCost.length; ++i)
        cost[i] = staffCost[i] * scenParams.plusCostMult;
    } else {
      cost = new double[scenParams.plusCost.size()];
      for (int i = 0; i < scenParams.plusCost.size(); ++i)
        cost[i] = scenParams.plusCost.get(i);
    }

    return cost;
  }

  /**
   * Returns the recourse minus cost defined in <code>scenParams</code>
   * 
   * @param scenParams
   * @param staffCost
   * @return
   */
  public static double[] getRecourseMinusCost(ScenariosParams scenParams,
      double[] staffCost) {
    double[] cost;
    // Same rule as getRecoursePlusCost, using minusCostMult or minusCost.
    if (scenParams.useCostMult) {
      cost = new double[staffCost.length];
      for (int i = 0; i < staffCost.length; ++i)
        cost[i] = staffCost[i] * scenParams.minusCostMult;
    } else {
      cost = new double[scenParams.minusCost.size()];
      for (int i = 0; i < scenParams.minusCost.size(); ++i)
        cost[i] = scenParams.minusCost.get(i);
    }

    return cost;
  }

  /**
   * Returns the effective staffing vector {@code staffing + rPlus - rMinus}.
   * 
   * @param staffing
   * @param rPlus
   * @param rMinus
   * @return a copy of the resulting effective staffing
   */
  public static int[] getEffectiveStaffing(int[] staffing, int[] rPlus,
      int[] rMinus) {

    if ((staffing.length != rPlus.length) || (rPlus.length != rMinus.length))
      throw new IllegalArgumentException(
          "Vectors staffing, rPlus and rMinus must all have the same length!");

    int[] staff = new int[staffing.length];

    // Example: staffing 5, rPlus 1 and rMinus 2 give 4.
    for (int g = 0; g < staff.length; ++g) {
      staff[g] = staffing[g] + rPlus[g] - rMinus[g];

      if (staff[g] < 0)
        throw new IllegalStateException(
            "Error: Obtained negative staffing value!");
    }

    return staff;
  }

  /**
   * Returns the average sum of rPlus over the covered scenarios defined in
   * <code>sol</code>.
   * 
   * @param sol
   * @return 0 if {@code sol.getCoveredScenarios().size() < 1}
   */
  public static double getAverageCoverRPlus(StochSolution sol) {
    int i;
    double sum = 0;
    // Each covered index selects a scenario column of rPlus[group][scenario]. Its total over all
    // groups is added.
    for (Integer integer : sol.getCoveredScenarios()) {
      i = integer;

      int[][] rPlus = sol.getRPlus();

      for (int g = 0; g < rPlus.length; ++g)
        sum += rPlus[g][i];
    }

    // Checked after the loop. An empty list would otherwise give 0/0, which is NaN.
    if (sol.getCoveredScenarios().size() < 1)
      return 0;

    return sum / sol.getCoveredScenarios().size();
  }

  /**
   * Returns the standard deviation of rPlus over the covered scenarios defined
   * in <code>sol</code>.
   * 
   * @param sol
   * @return 0 if {@code sol.getCoveredScenarios().size() < 1}
   */
  public static double getStdCoverRPlus(StochSolution sol) {
    // One observation per covered scenario: its total rPlus over all groups.
    Tally t = new Tally();

    int i;
    for (Integer integer : sol.getCoveredScenarios()) {
      i = integer;

      int sum = 0;
      int[][] rPlus = sol.getRPlus();

      for (int g = 0; g < rPlus.length; ++g)
        sum += rPlus[g][i];

      t.add(sum);
    }

    // With no observation, 0 is returned instead of the tally's result.
    if (t.numberObs() < 1)
      return 0;

    return t.standardDeviation();
  }

  /**
   * Returns the average sum of rMinus over the covered scenarios defined in
   * <code>sol</code>.
   * 
   * @param sol
   * @return 0 if {@code sol.getCoveredScenarios().size() < 1}
   */
  public static double getAverageCoverRMinus(StochSolution sol) {
    // Same computation as getAverageCoverRPlus, on rMinus.
    int i;
    double sum = 0;
    for (Integer integer : sol.getCoveredScenarios()) {
      i = integer;

      int[][] rMinus = sol.getRMinus();

      for (int g = 0; g < rMinus.length; ++g)
        sum += rMinus[g][i];
    }

    if (sol.getCoveredScenarios().size() < 1)
      return 0;

    return sum / sol.getCoveredScenarios().size();
  }

  /**
   * Returns the standard deviation of rMinus over the covered scenarios defined
   * in <code>sol</code>.
   * 
   * @param sol
   * @return 0 if {@code sol.getCoveredScenarios().size() < 1}
   */
  public static double getStdCoverRMinus(StochSolution sol) {
    // Same computation as getStdCoverRPlus, on rMinus.
    Tally t = new Tally();

    int i;
    for (Integer integer : sol.getCoveredScenarios()) {
      i = integer;

      int sum = 0;
      int[][] rMinus = sol.getRMinus();

      for (int g = 0; g < rMinus.length; ++g)
        sum += rMinus[g][i];

      t.add(sum);
    }

    if (t.numberObs() < 1)
      return 0;

    return t.standardDeviation();
  }

  /**
   * Returns an array corresponding to the column <code>column</code> of matrix
   * <code>mat</code>.
   * 
   * @param mat
   * @param column
   * @return
   */
  public static int[] getColumn(int[][] mat, int column) {
    // One entry per row, and every row needs more than column entries. Used to extract one
    // scenario's recourse from [group][scenario] arrays.
    int[] a = new int[mat.length];
    for (int i = 0; i < mat.length; ++i)
      a[i] = mat[i][column];

    return a;
  }

  /**
   * Returns an array corresponding to the column <code>column</code> of matrix
   * <code>mat</code>.
   * 
   * @param mat
   * @param column
   * @return
   */
  public static double[] getColumn(double[][] mat, int column) {
    double[] a = new double[mat.length];
    for (int i = 0; i < mat.length; ++i)
      a[i] = mat[i][column];

    return a;
  }

  /**
   * Returns the objective cost of the solution.
   * 
   * @param staffing
   * @param rPlus
   * @param rMinus
   * @param staffCost
   * @return
   */
  public static double computeCost(int[] staffing, int[][] rPlus,
      int[][] rMinus, double[] staffCost, ScenariosParams scenParams,
      List<Integer> coveredScenario) {
    // Covered scenarios only. For each covered scenario m, the sum over groups of staffing cost +
    // rPlus cost - rMinus cost is weighted by m's probability. The staffing term is weighted too,
    // so it counts in proportion to the total covered probability. Example: one group, staffing 10
    // at cost 1, rPlus 2 at cost 1.5, no rMinus, probability 0.5 gives (10 + 3) * 0.5 = 6.5.
    int m;
    double[] rPlusCost = UtilStochCP.getRecoursePlusCost(scenParams, staffCost);
    double[] rMinusCost =
        UtilStochCP.getRecourseMinusCost(scenParams, staffCost);

    double cost = 0;
    final int numGroups = staffing.length;
    // A duplicated index would be counted twice.
    for (Integer integer : coveredScenario) {
      m = integer;

      for (int g = 0; g < numGroups; ++g)
        cost +=
            (staffing[g] * staffCost[g] + rPlus[g][m] * rPlusCost[g] - rMinus[g][m]
                * rMinusCost[g])
                * scenParams.getScenarioList().get(m).getProbability();
    }

    return cost;
  }

  /**
   * Returns the objective cost of the solution. Uses all scenarios to compute
   * the expected cost.
   * 
   * @param staffing
   * @param rPlus
   * @param rMinus
   * @param staffCost
   * @return
   */
  public static double computeCost(int[] staffing, int[][] rPlus,
      int[][] rMinus, double[] staffCost, ScenariosParams scenParams) {

    // Same formula, but over every scenario from 0 to numScenarios - 1.
    double[] rPlusCost = UtilStochCP.getRecoursePlusCost(scenParams, staffCost);
    double[] rMinusCost =
        UtilStochCP.getRecourseMinusCost(scenParams, staffCost);

    double cost = 0;
    final int numGroups = staffing.length;
    for (int m = 0; m < scenParams.numScenarios; ++m) {

      for (int g = 0; g < numGroups; ++g)
        cost +=
            (staffing[g] * staffCost[g] + rPlus[g][m] * rPlusCost[g] - rMinus[g][m]
                * rMinusCost[g])
                * scenParams.getScenarioList().get(m).getProbability();
    }

    return cost;
  }

  /**
   * Returns <code>true</code> if <code>sl</code> has all service level value
   * reaching the targets defined in <code>cc</code>. The argument
   * <code>sl</code> has the format given by
   * {@link CallCenterSim#getSLResultCum()}.
   * 
   * @param cc
   * @param sl
   * @param period
   * @return
   */
  public static boolean isSLFeasible(CallCenter cc, DoubleMatrix2D sl,
      int period) {
    // Rows 0 to numTypes-1 are per contact type and the last row is global. Only column 0 is read,
    // and period only selects the targets.
    final int numTypes = cc.getNumContactTypes();

    // The global target is at index numTypes. The 1e-10 tolerance lets a value equal to its
    // target, up to floating error, pass.
    if (sl.get(sl.rows() - 1, 0) < cc.getServiceLevelParams(0).getTarget(
        numTypes, period) - 1e-10)
      return false;

    for (int i = 0; i < numTypes; ++i) {
      // A NaN entry is skipped and cannot make the result false.
      if (Double.isNaN(sl.get(i, 0)))
        continue;

      if (sl.get(i, 0) < cc.getServiceLevelParams(0).getTarget(i, period)
          - 1e-10)
        return false;
    }

    return true;
  }

  /**
   * Increase the length of the simulation defined in <code>simParams</code> by
   * the factor <code>factor</code>. If the length comes as a number of batches,
   * it simply increases <code>BatchSize</code> by <code>factor</code>.
   * 
   * @param simParams
   * @param factor
   */
  public static void increaseSimLength(SimParams simParams, double factor,
      boolean verbose) {
    // simParams is changed in place. For batches, only the batch duration is scaled and the batch
    // count is kept, e.g. 30 minutes with factor 10 gives 300 minutes.
    if (simParams instanceof BatchSimParams) {
      Duration d = ((BatchSimParams) simParams).getBatchSize();
      d = d.multiply(BigDecimal.valueOf(factor));
      ((BatchSimParams) simParams).setBatchSize(d);

      if (verbose)
        System.out.println("New sim batchSize: " + d);
    } else {
      if (simParams instanceof RepSimParams) {
        int minRep = ((RepSimParams) simParams).getMinReplications();
        // Rounded up, e.g. 3 replications with factor 1.5 gives 4.5, which becomes 5.
        minRep = (int) Math.ceil(minRep * factor);
        ((RepSimParams) simParams).setMinReplications(minRep);

        if (verbose)
          System.out.println("New sim minReplications: " + minRep);
      } else
        throw new IllegalStateException(
            "Unknown SimParams class. Cannot increase sim length!");
    }
  }

  /**
   * Increase the length of the simulation defined in <code>sim</code>.
   * 
   * @param sim
   * @param factor
   */
  public static void increaseSimLength(CallCenterSim sim, double factor,
      boolean verbose) {
    // Changes the SimParams object held by the simulator's logic in place.
    SimParams simParams = sim.getSimLogic().getSimParams();

    increaseSimLength(simParams, factor, verbose);
  }

  /**
   * Executes in parallel the simulation of <code>simList</code>. Needs an
   * operating system with multiple CPUs to reduce the simulation time.
   * 
   * @param simList
   * @param numCPU
   */
  public static void multiSim(final List<? extends CallCenterSim> simList,
      final int numCPU) {
    // numCPU must be at least 1, or Executors throws IllegalArgumentException. Each list entry
    // runs on its own task, so one simulator should not appear twice.
    ExecutorService executor = Executors.newFixedThreadPool(numCPU);

    class Worker implements Runnable {
      final CallCenterSim sim;

      Worker(CallCenterSim sim) {
        this.sim = sim;
      }

      @Override
      public void run() {
        sim.eval();
      }
    }

    List<Worker> workList = new ArrayList<Worker>(simList.size());
    for (CallCenterSim sim : simList) {
      workList.add(new Worker(sim));
    }

    for (Worker work : workList) {
      executor.execute(work);
    }
    // No new tasks are accepted, but the queued ones still run.
    executor.shutdown();

    // wait for all simulations to be over
    try {
      // Blocks until every task ends or 9999 minutes pass.
      executor.awaitTermination(9999, TimeUnit.MINUTES);
    } catch (InterruptedException ex) {
      // An interrupt ends the whole program with status 1.
      Logger.getGlobal().log(Level.SEVERE,
          "Error while simulating in parallel", ex);
      System.exit(1);
    }
  }

  /**
   * Executes in parallel the simulation of <code>simList</code>. Needs an
   * operating system with multiple CPUs to reduce the simulation time. Use the
   * solution <code>sol</code> to simulate the system for the scenario defined
   * in <code>simList</code>. See
   * {@link #getEffectiveStaffing(int[], int[], int[])}.
   * 
   * @param simList
   * @param numCPU
   */
  public static void multiSimSolution(
      final List<? extends CallCenterSim> simList, StochSolution sol,
      final int numCPU) {
    ExecutorService executor = Executors.newFixedThreadPool(numCPU);

    class Worker implements Runnable {
      final CallCenterSim sim;

      Worker(CallCenterSim sim) {
        this.sim = sim;
      }

      @Override
      public void run() {
        sim.eval();
      }
    }

    List<Worker> workList = new ArrayList<Worker>(simList.size());
    CallCenterSim sim;
    // Only covered scenarios are simulated. simList is indexed by scenario number, so it needs an
    // entry for every scenario.
    for (int m : sol.getCoveredScenarios()) {
      // Use the effective staffing given by the solution
      int[] effStaffing =
          getEffectiveStaffing(sol.getStaffing(),
              getColumn(sol.getRPlus(), m), getColumn(sol.getRMinus(), m));

      sim = simList.get(m);
      // Changes the staffing of the simulator passed in, so it keeps this staffing afterwards.
      sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, effStaffing);

      workList.add(new Worker(sim));
    }

    for (Worker work : workList) {
      executor.execute(work);
    }
    executor.shutdown();

    // wait for all simulations to be over
    try {
      executor.awaitTermination(9999, TimeUnit.MINUTES);
    } catch (InterruptedException ex) {
      Logger.getGlobal().log(Level.SEVERE,
          "Error while simulating in parallel", ex);
      System.exit(1);
    }
  }

  /**
   * Returns a nice one-line string representing the service levels argument
   * <code>sl</code> in the format defined by
   * {@link CallCenterSim#getSLResultCum()}.
   * 
   * @param sl
   * @param period
   * @return
   */
  public static String formatSL(DoubleMatrix2D sl, int period) {
    // The capacity is only a size hint. With 3 rows the output reads like "SL: 0.812, 0.790,
    // global: 0.801", taken from column period.
    StringBuilder sb = new StringBuilder(20 + sl.rows() * 5);
    DecimalFormat df = new DecimalFormat("0.000");

    sb.append("SL: ");
    for (int i = 0; i < sl.rows() - 1; ++i) {
      sb.append(df.format(sl.get(i, period))).append(", ");
    }

    sb.append("global: ").append(df.format(sl.get(sl.rows() - 1, period)));

    return sb.toString();
  }

}
