package umontreal.iro.lecuyer.ccoptim.fs;

import ilog.concert.IloException;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Deterministic fluid staffing problem of one period with a work-ratio
 * formulation: the single-scenario counterpart of
 * {@link umontreal.iro.lecuyer.ccoptim.stochcp.FluidRatioCCProblem}. It
 * minimizes the staffing cost <tt>sum_g c_g y_g</tt> subject to, for each call
 * type k, <tt>sum_g mu_{k,g} w_{k,g} &gt;= (1 - abanRatio_k) lambda_k</tt>
 * (and the same over all types with the overall ratio when given), and
 * <tt>w_{k,g} &lt;= workRatio_{k,g} y_g</tt>, where <tt>w_{k,g}</tt> is the
 * number of agents of group g serving type k. The problem is built but not
 * solved.
 */
public class FluidRatioProblem {

  protected final CallCenter cc;
  protected final int numTypes;
  protected final int numGroups;
  protected final boolean solveIP;
  protected final double[] staffCost;
  protected final int currPeriod;
  protected IloCplex cplex = null;
  protected IloNumVar[] yVar = null;
  protected HashMap<String, IloNumVar> flowVarMap = null;

  /**
   * @param cc
   *            the call center description for the fluid model
   * @param staffCost
   *            the unit staffing cost for each group of agents
   * @param currentPeriod
   *            the current period
   * @param solveIP
   *            true if the staffing variables are integer, false if they
   *            are continuous
   */
  public FluidRatioProblem(CallCenter cc, double[] staffCost,
      int currentPeriod, boolean solveIP) {
    this.cc = cc;
    this.numTypes = cc.getNumInContactTypes();
    this.numGroups = cc.getNumAgentGroups();
    this.staffCost = staffCost;
    this.currPeriod = currentPeriod;
    this.solveIP = solveIP;
  }

  /**
   * Formulates the problem.
   * 
   * @param arrivalRates
   *            the arrival rate of each call type
   * @param abanRatio
   *            the maximum abandonment ratio of each call type, with an
   *            optional extra element for all types together
   * @param workRatio
   *            the maximum fraction of the agents of group g serving type
   *            k, indexed [k][g]
   * @return the CPLEX model
   */
  public IloCplex buildProblem(double[] arrivalRates, double[] abanRatio,
      double[][] workRatio) throws IloException {
    return buildProblem(arrivalRates, abanRatio, workRatio, null);
  }

  /**
   * Formulates the problem with the constraints
   * <tt>y_g &gt;= lowerBound[g]</tt>.
   */
  public IloCplex buildProblem(double[] arrivalRates, double[] abanRatio,
      double[][] workRatio, int[] lowerBound) throws IloException {
    if (arrivalRates.length != numTypes)
      throw new IllegalArgumentException(
          "The number of arrival rates does not match the number of call types.");

    cplex = new IloCplex();
    cplex.setName("Fluid.staffing");

    yVar = new IloNumVar[numGroups];
    for (int g = 0; g < numGroups; g++) {
      int lb = lowerBound == null ? 0 : lowerBound[g];
      if (solveIP)
        yVar[g] = cplex.intVar(lb, Integer.MAX_VALUE, "y(" + g + ")");
      else
        yVar[g] = cplex.numVar(lb, Double.POSITIVE_INFINITY, "y(" + g + ")");
    }

    // Flow variables for the call types and agent groups that can be matched
    final Router r = cc.getRouter();
    flowVarMap = new HashMap<String, IloNumVar>();
    List<List<Integer>> groupSetList = new ArrayList<List<Integer>>(numTypes);
    double[][] serviceRates = new double[numTypes][numGroups];
    for (int k = 0; k < numTypes; k++) {
      List<Integer> l = new LinkedList<Integer>();
      for (int g = 0; g < numGroups; g++) {
        if (r.canServe(g, k)) {
          l.add(g);
          flowVarMap.put("w:" + k + "," + g, cplex.numVar(0,
              Double.POSITIVE_INFINITY, "w(" + k + "," + g + ")"));
          // Get the service time parameters (per group).
          final MultiPeriodGen sr = cc.getCallFactory(k).getServiceTimesManager().getServiceTimeGen(g);
          if (sr != null && sr.getMean(currPeriod + 1) > 1e-10)
            serviceRates[k][g] = 1.0 / sr.getMean(currPeriod + 1);
        }
      }
      groupSetList.add(l);
    }

    // Abandonment ratio constraints per call type
    for (int k = 0; k < numTypes; k++) {
      if (abanRatio[k] >= 1 - 1e-5) // no reneging constraint when theta_k = 1
        continue;
      IloLinearNumExpr expr = cplex.linearNumExpr();
      int countTerm = 0;
      for (int g : groupSetList.get(k)) {
        if (serviceRates[k][g] <= 0.)
          continue;
        expr.addTerm(serviceRates[k][g], flowVarMap.get("w:" + k + "," + g));
        countTerm++;
      }
      if (countTerm == 0)
        throw new IllegalStateException("Warning: no group can serve call type " + k);
      cplex.addGe(expr, (1 - abanRatio[k]) * arrivalRates[k]);
    }

    // Constraint on the overall abandonment ratio
    if (numTypes > 1 && abanRatio.length == numTypes + 1 && abanRatio[numTypes] < 1 - 1e-5) {
      double sumArrivalRates = 0.0;
      IloLinearNumExpr expr = cplex.linearNumExpr();
      for (int k = 0; k < numTypes; k++) {
        sumArrivalRates += arrivalRates[k];
        for (int g : groupSetList.get(k)) {
          if (serviceRates[k][g] <= 0.)
            continue;
          expr.addTerm(serviceRates[k][g], flowVarMap.get("w:" + k + "," + g));
        }
      }
      cplex.addGe(expr, (1 - abanRatio[numTypes]) * sumArrivalRates);
    }

    // For each type, a group does not provide more than its work ratio of its staffing
    for (int k = 0; k < numTypes; k++) {
      for (int g : groupSetList.get(k)) {
        IloLinearNumExpr expr = cplex.linearNumExpr();
        expr.addTerm(1.0, flowVarMap.get("w:" + k + "," + g));
        expr.addTerm(-1.0 * workRatio[k][g], yVar[g]);
        cplex.addLe(expr, 0); // 'w[k,g] <= workRatio[k,g] * y[g]'
      }
    }

    IloLinearNumExpr objExpr = cplex.linearNumExpr();
    for (int g = 0; g < numGroups; g++)
      objExpr.addTerm(staffCost[g], yVar[g]);
    cplex.addMinimize(objExpr);
    return cplex;
  }
}
