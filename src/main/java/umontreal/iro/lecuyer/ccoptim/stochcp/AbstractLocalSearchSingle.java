package umontreal.iro.lecuyer.ccoptim.stochcp;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * An abstract base class for performing local search around a given solution on
 * a fixed point (responsible of computing the cost and service level) associated
 * to a given staffing vector.
 * 
 */
public abstract class AbstractLocalSearchSingle implements LocalSearchSingle {

  /**
   * True when staffing + rPlus - rMinus is non-negative in every group. For example, staffing 2,
   * rPlus 0, rMinus 3 gives -1, so the result is false. rPlus and rMinus must be at least as long
   * as staffing.
   */
  protected static boolean isStaffingNonNegative(int[] staffing, int[] rPlus,
      int[] rMinus) {
    for (int g = 0; g < staffing.length; g++) {
      if (staffing[g] + rPlus[g] - rMinus[g] < 0)
        return false;
    }
    return true;
  }

  /** Boolean switch to enable printed results */
  protected boolean verbose = true;

  /**
   * Print the found solution (i.e. staffing vector) as well as its cost.
   *
   * @param staffing
   *          the staffing vector
   * @param rPlus
   *          vector of number of agent added
   * @param rMinus
   *          vector of number of agent removed
   * @param cost
   *          the equivalent cost of the optimal point.
   */
  public void printSolution(int[] staffing, int[] rPlus, int[] rMinus,
      double cost) {
    // When verbose is off, nothing is printed.
    if (!verbose)
      return;

    System.out.println("Solution:");
    System.out.println("Staffing: " + Arrays.toString(staffing));
    System.out.println("rPlus: " + Arrays.toString(rPlus));
    System.out.println("rMinus: " + Arrays.toString(rMinus));
    System.out.println("Cost: " + cost);
  }

  /** The best solution found */
  protected Solution bestSolution = null;

  /** Call center to evaluate */
  protected final CallCenter cc;

  /** Current period */
  protected final int currPeriod;

  /**
   * The simulation factor when increasing from the fixed point (higher values
   * ensure better accuracy in selecting better staffing vector)
   */
  protected double incrSimFactor = 1.2;

  /** Number of times we increase the number of replications of SL estimate */
  protected int maxIncrSim = 5;

  /** Number of agent groups */
  protected final int numGroups;

  /** Number of contact types */
  protected final int numTypes;

  /** Matrix of the service rates */
  protected final double[][] serviceRates;

  /** Simulation engine */
  protected final CallCenterSim sim;

  /** Set of contact types served by each agent group */
  protected final List<Set<Integer>> skillSetList;

  /** Set of agent groups able to serve each call type */
  protected final List<Set<Integer>> callGroups;

  /** Staffing price vector */
  protected final double[] staffCost;

  /** Staffing price for temporary absence vector */
  protected final double[] rMinusCost;

  /** Staffing price for skill transfer vector */
  protected final double[] rPlusCost;

  /**
   * Construct a local search instance that tries to optimize the solution on a
   * single fixed point. to improve the results. On a fixed point that must be
   * <b>integer</b>.
   * 
   * @param sim
   *          the call center simulation
   * @param staffCost
   *          the costs associated with the regular staff.
   * @param rPlusCost
   *          the cost of the skills transferred to the agent
   * @param rMinusCost
   *          the cost of the temporary loss of each skills
   */
  public AbstractLocalSearchSingle(final CallCenterSim sim,
      final double[] staffCost, final double[] rPlusCost,
      final double[] rMinusCost) {
    this.sim = sim;
    cc = sim.getCallCenter();

    this.staffCost = staffCost;
    this.rPlusCost = rPlusCost;
    this.rMinusCost = rMinusCost;

    numTypes = cc.getNumContactTypes();
    numGroups = cc.getNumAgentGroups();

    // skillSetList is indexed by agent group and holds the call types it can serve. callGroups is
    // the reverse mapping, indexed by call type.
    Router r = cc.getRouter();
    skillSetList = new ArrayList<Set<Integer>>(numGroups);
    for (int g = 0; g < numGroups; g++) {
      Set<Integer> set = new TreeSet<Integer>();
      for (int k = 0; k < numTypes; k++)
        if (r.canServe(g, k)) {
          set.add(k);
        }
      skillSetList.add(set);
    }

    callGroups = new ArrayList<Set<Integer>>(numTypes);
    for (int i = 0; i < numTypes; i++) {
      Set<Integer> list = new TreeSet<Integer>();
      for (int j = 0; j < numGroups; j++) {
        if (r.canServe(j, i)) {
          list.add(j);
        }
      }
      // Every call type must be servable by at least one group, otherwise construction fails.
      if (list.isEmpty()) {
        throw new IllegalArgumentException(
            "Error: No groups have the skill to serve call type " + i);
      }
      callGroups.add(list);
    }

    // Only staffCost is checked here. computeCost also reads rPlusCost and rMinusCost for each of
    // the numGroups groups.
    if (staffCost.length != numGroups)
      throw new IllegalArgumentException(
          "Error: Cost vector size is not equal to the number of agent groups!");

    // Batch simulation carries its own current period. Replication simulation is only accepted
    // with one main period, which is then period 0.
    SimParams simp = sim.getSimLogic().getSimParams();
    if (simp instanceof BatchSimParams) {
      currPeriod = ((BatchSimParams) simp).getCurrentPeriod();
    } else if (simp instanceof RepSimParams) {
      currPeriod = 0;
      if (cc.getNumMainPeriods() > 1)
        throw new IllegalArgumentException(
            "Error: The call center must have only 1"
                + " period when using RepSimParams!");
    } else
      currPeriod = 0;

    // Rates stay 0 for group/type pairs the router does not allow.
    serviceRates = new double[numTypes][numGroups];
    for (int k = 0; k < numTypes; k++) {
      for (int g = 0; g < numGroups; g++) {
        if (r.canServe(g, k)) {
          MultiPeriodGen gen = cc.getCallFactory(k).getServiceTimesManager()
              .getServiceTimeGen(g);
          // If the group has no specific service-time generator, the call type's default generator
          // is used.
          if (gen == null)
            gen = cc.getCallFactory(k).getServiceTimeGen();

          // The rate is the inverse of the mean service time; a mean of 4 gives a rate of 0.25.
          // The generator's periods are indexed one past currPeriod.
          serviceRates[k][g] = 1.0 / gen.getMean(currPeriod + 1);
        }
      }
    }
  }

  /**
   * Compute the staffing cost of a solution.
   * 
   * @param staffing
   *          the staffing vector
   * @param rPlus
   *          vector of number of agent added
   * @param rMinus
   *          vector of number of agent removed
   * @return the total cost associated with the solution
   */
  @Override
  public double computeCost(int[] staffing, int[] rPlus, int[] rMinus) {
    // rMinus lowers the cost. For example, with staffCost 10, rPlusCost 2, rMinusCost 3 and
    // staffing 5, rPlus 1, rMinus 2, the cost is 50 + 2 - 6 = 46.
    double cost = 0;
    for (int g = 0; g < numGroups; g++) {
      cost += staffing[g] * staffCost[g] + rPlus[g] * rPlusCost[g]
          - rMinus[g] * rMinusCost[g];
    }
    return cost;
  }

  /**
   * Evaluates the service levels of the point and returns the matrix
   * containing the CI half-width information to solve simulation trade-off
   * problem.
   * 
   * @param realStaffing
   *          the real staffing vector of the fixed point
   * @return the matrix containing the means and the synthesized CI HW.
   */
  @Override
  public DoubleMatrix2D evalSL(int[] realStaffing) {
    // This sets the staffing on the shared simulator before evaluating, so it changes the
    // simulator's state for later calls.
    sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, realStaffing);
    sim.eval();
    return sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
  }

  /**
   * @copydoc evalSL(int[]) Evaluates the service levels of the point and
   *        returns the matrix containing the CI half-width information to solve
   *        simulation trade-off problem to the obtained staffing vector.
   * 
   * @param staffing
   *          the staffing vector
   * @param rPlus
   *          vector of number of agent added
   * @param rMinus
   *          vector of number of agent removed
   * @return the matrix containing the means and half-width information to solve
   *         simulation trade-off problem.
   */
  @Override
  public DoubleMatrix2D evalSL(int[] staffing, int[] rPlus, int[] rMinus) {
    // The simulation runs on the effective staffing derived from the three vectors.
    return evalSL(UtilStochCP.getEffectiveStaffing(staffing, rPlus, rMinus));
  }

  @Override
  public Solution getBestSolution() {
    return bestSolution;
  }

  /**
   * Feasibility with no tolerance: every measured SL must reach its target.
   */
  protected boolean isFeasible(DoubleMatrix2D sl) {
    return isFeasible(sl, 0.0);
  }

  protected boolean isFeasible(DoubleMatrix2D sl, double tol) {
    // With more than one call type, row numTypes holds the aggregate SL. With a single type, row 0
    // serves as both the aggregate and the per-type value.
    int maxTypes = numTypes > 1 ? numTypes : 0;
    // tol loosens each target, and the extra 1e-10 absorbs rounding so an SL equal to its target
    // passes. A NaN SL never makes the point infeasible, since the comparison is false.
    if (sl.get(maxTypes,
        0) < cc.getServiceLevelParams(0).getTarget(maxTypes, currPeriod) - tol
            - 1e-10)
      return false;

    for (int i = 0; i < numTypes; i++) {
      // Per-type rows that are NaN are skipped. Targets always come from service-level parameter
      // set 0 at the current period.
      if (!Double.isNaN(sl.get(i,
          0)) && sl.get(i, 0) < cc.getServiceLevelParams(0).getTarget(i,
              currPeriod) - tol - 1e-10)
        return false;
    }
    return true;
  }

  @Override
  public abstract Solution optimize(final int[] staffing, final int[] rPlus,
      final int[] rMinus, final int numInitReplication,
      final int numCorrectionReplication);

  /**
   * Method that activate or de-activates the debug message printed.
   * 
   * @param verbose
   *          boolean value to activate or deactivate the debug message.
   */
  @Override
  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  @Override
  public boolean getVerbose() {
    return verbose;
  }

  protected void verbosePrint(String s) {
    if (verbose) {
      System.out.print(s);
    }
  }

  protected void verbosePrintln(String s) {
    if (verbose) {
      System.out.println(s);
    }
  }

}
