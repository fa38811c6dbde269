/*
 * Builds a CPLEX model that picks staffing levels per agent group so that abandonment targets hold
 * in a set of demand scenarios whose probabilities sum to at least a required level. buildProblem
 * runs the inherited LP or IP setup, then adds the z and binary scenario-selection variables, the
 * flow variables, the constraints and the expected-cost objective. addFlowConstraints ties flow w
 * to the selected scenarios through per-type and overall abandonment bounds, and caps each type's
 * flow in a group at a work-ratio share of that group's staffing. All variables and the cplex
 * model are inherited fields, and addFlowVariables must run before addFlowConstraints.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Same as FluidCCProblem but with a work-ratio formulation.
 */
public class FluidRatioCCProblem extends FluidCCProblem {


   /**
    * All parameters go straight to the parent constructor; this subclass keeps no extra state.
    */
   public FluidRatioCCProblem (CallCenter cc, ScenariosParams scenParams,
                               double[] staffCost, int currentPeriod, boolean solveIP) {
      super (cc, scenParams, staffCost, currentPeriod, solveIP);
   }

   /**
    * Formulates the problem.
    */
   public IloCplex buildProblem (double[][] arrivalRates, double[][] abanThresholds, double[][][] workRatio)
           throws IloException {

      this.arrivalRates    = arrivalRates;
      this.abanThresholds  = abanThresholds;

      // A new model is created on every call, replacing the previous cplex field, so variables
      // from an earlier build are not reused.
      cplex = new IloCplex();
      cplex.setName ("Stoch.fluid.staffing.with.recourse.cc");

      // Analyse the call center parameters for solving the LP or the IP.
      if (solveIP)
         initIP();
      else
         initLP();
      
      // So that the objective has the extra term 'z(g,m) * (rMinusCost[g] - staffCost[g])'.
      
      zVar = new IloNumVar [numGroups][numScenarios];
      for (int g = 0; g < numGroups; g++) {
         for (int m = 0; m < numScenarios; m++) {
            // z(g,m) carries the staffing cost of group g in scenario m back into the objective,
            // but only when that scenario is not selected.
            zVar[g][m] = cplex.numVar(0.0, Double.POSITIVE_INFINITY, "z(" + g + "," + m + ")");
         }
      }

      scenVar = new IloIntVar [numScenarios];
      for (int m = 0; m < numScenarios; m++) {
         // s(m) is 1 when scenario m must satisfy the abandonment constraints.
         scenVar[m] = cplex.boolVar("s(" + m + ")");
      }

      // The w variables must exist before addFlowConstraints, which looks them up by key and
      // throws IllegalStateException if the map is null.
      addFlowVariables();

      // Constraints on z linearisation.
      for (int g = 0; g < numGroups; g++) {
         for (int m = 0; m < numScenarios; m++) {
            if (useRecourse) 
               cplex.addLe(rMinusVar[g][m], yVar[g]);
            cplex.addLe(zVar[g][m], yVar[g]);
            IloLinearNumExpr expr = cplex.linearNumExpr();
            expr.addTerm (1.0, zVar[g][m]);
            expr.addTerm(LARGE_NUMBER, scenVar[m]);
            // Together with z <= y this gives z <= LARGE_NUMBER * (1 - s), so z is forced to 0 in
            // a selected scenario and bounded only by y otherwise.
            cplex.addLe(expr, LARGE_NUMBER);
         }
      }
      IloLinearNumExpr ccExpr = cplex.linearNumExpr();
      for (int m = 0; m < numScenarios; m++) {
         ccExpr.addTerm(scenParams.getScenarioList().get(m).getProbability(), scenVar[m]);
      }
      // Selected scenarios must reach the required total probability; for example, with
      // probabilities 0.5, 0.3 and 0.2 and a target of 0.8, the first two scenarios are enough.
      cplex.addGe(ccExpr, scenParams.chanceConstraintProb - 0.00000000000000000001);

      addFlowConstraints(arrivalRates, abanThresholds, workRatio);

      IloLinearNumExpr objExpr = cplex.linearNumExpr();
      for (int g = 0; g < numGroups; g++) {
         objExpr.addTerm(staffCost[g], yVar[g]);
         for (int m = 0; m < numScenarios; m++) {
            final double probScen = scenParams.getScenarioList().get(m).getProbability();
            if (useRecourse) {
               objExpr.addTerm(rPlusCost[g] * probScen, rPlusVar[g][m]);
               objExpr.addTerm(-1.0 * rMinusCost[g] * probScen, rMinusVar[g][m]);
               objExpr.addTerm((rMinusCost[g] - staffCost[g]) * probScen, zVar [g][m]);
            } else
               objExpr.addTerm(-1.0 * staffCost[g] * probScen, zVar [g][m]);
         }
      }
      cplex.addMinimize(objExpr);
      return cplex;
   }

   /**
    * Adds the flow constraints with a work-ratio formulation.
    */
   protected void addFlowConstraints (double[][] arrivalRates, double[][] abanThresholds, double[][][] workRatio) throws IloException {

      if (arrivalRates.length != numTypes)
         throw new IllegalArgumentException ("The number of rows in the arrival rates matrix does not match the number of call types.");

      if (flowVarMap == null)
         throw new IllegalStateException ("The flow variables have not been initialized yet!");

      // Determine which groups [g] can serve which call types [k].
      double[][] serviceRates = new double[numTypes][numGroups];
      final Router r = cc.getRouter();
      List<List<Integer>> skillSetList = new ArrayList<> (numGroups);
      for (int g = 0; g < numGroups; g++) {
         List<Integer> l = new LinkedList<Integer>();
         for (int k = 0; k < numTypes; k++) {
            if (r.canServe (g, k))
               l.add(k);
         }
         skillSetList.add(l);
      }
      // Initialize 'groupSetList' which stores the reverse of 'skillSetList'.
      List<List<Integer>> groupSetList = new ArrayList<> (numTypes);
      for (int k = 0; k < numTypes; k++) {
         List<Integer> l = new LinkedList<Integer> ();
         for (int g = 0; g < numGroups; g++) {
            if (r.canServe(g, k))
               l.add(g);
         }
         groupSetList.add(l);
      }
      for (int k = 0; k < numTypes; k++) {
         for (int g : groupSetList.get(k)) {
            // Get the service time parameters (per group).
            final MultiPeriodGen sr = cc.getCallFactory(k).getServiceTimesManager().getServiceTimeGen(g);
            // Groups with no generator or a mean service time of 1e-10 or less keep a rate of 0
            // and are skipped below.
            if (sr != null && sr.getMean(currPeriod+1) > 1e-10)
               serviceRates[k][g] = 1.0 / sr.getMean(currPeriod+1);
         }
      }

      for (int m = 0; m < numScenarios; m++) {
         for (int k = 0; k < numTypes; k++) {
            // Each type constraint reads sum of mu*w >= (1 - theta) * lambda * s; for example,
            // with lambda = 100, theta = 0.2 and s = 1, the served rate must be at least 80, while
            // s = 0 relaxes it to >= 0.
            if (abanThresholds[k][m] >= 1 - 1e-5)   // no reneging constraint when theta_k = 1
               continue;
            IloLinearNumExpr expr = cplex.linearNumExpr();
            int countTerm = 0;
            for (int g: groupSetList.get(k)) {
               if (serviceRates[k][g] <= 0.)
                  continue;
               final String key = "w:" + k + "," + g + "," + m;

               IloNumVar w = flowVarMap.get(key);
               expr.addTerm(serviceRates[k][g], w);
               countTerm++;
            }
            // A type whose groups all have a zero service rate cannot meet its bound, so the build
            // stops here instead of adding an infeasible constraint.
            if (countTerm == 0)
               throw new IllegalStateException ("Warning: no group can serve call type " + k);
            expr.addTerm((abanThresholds[k][m] - 1) * arrivalRates[k][m], scenVar[m]);
            cplex.addGe (expr, 0);
         }
         // Constraint on the overall abandonment ratio.
         if (numTypes > 1 && abanThresholds.length == numTypes+1 && abanThresholds[numTypes][m] < 1 - 1e-5) {
            double sumArrivalRates = 0.0;
            IloLinearNumExpr expr = cplex.linearNumExpr();
            for (int k = 0; k < numTypes; k++) {
               sumArrivalRates += arrivalRates[k][m];
               for (int g: groupSetList.get(k)) {
                  if (serviceRates[k][g] <= 0.)
                     continue;
                  final String key = "w:" + k + "," + g + "," + m;
                  IloNumVar w = flowVarMap.get(key);
                  expr.addTerm(serviceRates[k][g], w);
               }
            }
            expr.addTerm((abanThresholds[numTypes][m] - 1) * sumArrivalRates, scenVar[m]);
            cplex.addGe (expr, 0);
         }

         // For each type, constrain a group to not provide more than its work ratio of its staffing.
         for (int g = 0; g < numGroups; g++) {
            for (int k : skillSetList.get(g)) {
               IloLinearNumExpr expr = cplex.linearNumExpr();

               final String key = "w:" + k + "," + g + "," + m;
               IloNumVar w = flowVarMap.get(key);
               expr.addTerm(1.0, w);  // w[k,g,scen]
               // With recourse the cap becomes w <= ratio * (y + r+ - r-); for example, ratio 0.4,
               // y = 10, r+ = 2 and r- = 0 give w <= 4.8.
               expr.addTerm(-1.0 * workRatio[k][g][m], yVar[g]);    // workRatio[k,g] * y[g]
               if (useRecourse) {
                  expr.addTerm(-1.0 * workRatio[k][g][m], rPlusVar[g][m]);    // workRatio[k,g] * r+[g,scen]
                  expr.addTerm(workRatio[k][g][m], rMinusVar[g][m]);
               }
               cplex.addLe(expr, 0);   // 'w[k,g,scen] <= workRatio[k,g] * y[g]'
            }
         }
      }   // end for scen
   }
}
