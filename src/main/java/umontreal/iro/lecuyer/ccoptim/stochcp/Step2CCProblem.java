package umontreal.iro.lecuyer.ccoptim.stochcp;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.ArrayList;
import java.util.List;

import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * Second-step problem with a chance constraint. Scenario m must be covered only when its selection
 * variable s_m is 1, and the selected scenarios must carry at least chanceConstraintProb of the
 * probability mass.
 */
public class Step2CCProblem extends Step2Problem {

	/**
	 * Big-M for z + M*s <= M. When s_m = 0, z is capped only by this value, so it must exceed any
	 * staffing y a solution can reach.
	 */
	protected static int LARGE_NUMBER = 1000000;
	
	protected ilog.concert.IloNumVar[] scenVar = null;
	protected ilog.concert.IloNumVar[][] zVar = null;

	public Step2CCProblem(CallCenter cc, ScenariosParams scenParams,
			List<ArrayList<Integer>> solList, double[] staffCost,
			boolean solveIP) {
		super(cc, scenParams, solList, staffCost, solveIP);
	}

	@Override
	public IloCplex buildProblem(List<ArrayList<Integer>> solList)
			throws IloException {

		// Check if the number of first solutions is equal to the number of
		// scenarios
		if (solList.size() != scenParams.getScenarioList().size())
			throw new IllegalArgumentException("Error: The number of Step-1 "
					+ "solutions does not match the number of scenarios!");

		// Create CPLEX object for the second step problem
		cplex = new IloCplex();
		cplex.setName("Stoch.staffing.step.2.cc");

		if (solveIP)
			initIP();
		else
			initLP();

		// =========================================================
		// Step 1: Add variables for the chance constraint
		zVar = new IloNumVar[numGroups][numScenarios];
		for (int i = 0; i < numGroups; i++) {
			for (int m = 0; m < numScenarios; m++) {
				// z(i,m) is bounded by y_i and is forced to 0 when scenario m is selected. It can
				// therefore be positive only in unselected scenarios.
				zVar[i][m] = cplex.numVar(0, Double.POSITIVE_INFINITY, "z("
						+ i + "," + m + ")");
			}
		}

		// Step 2: Add binary scenario-selection variables
		scenVar = new IloIntVar[numScenarios];
		for (int m = 0; m < numScenarios; m++) {
			scenVar[m] = cplex.boolVar("s(" + m + ")");
		}

		// =========================================================
		// Step 3: Add the regular chance constraints
		for (int i = 0; i < numGroups; i++) {
			for (int m = 0; m < numScenarios; m++) {
				if (useRecourse) {
					cplex.addLe(rMinusVar[i][m], yVar[i]);
				}
				// z <= y
				cplex.addLe(zVar[i][m], yVar[i]);
				// z + M*s <= M
				IloLinearNumExpr expr = cplex.linearNumExpr();
				expr.addTerm(1, zVar[i][m]);
				expr.addTerm(LARGE_NUMBER, scenVar[m]);
				// s_m = 1 gives z <= 0. s_m = 0 gives z <= M, which leaves only z <= y binding.
				cplex.addLe(expr, LARGE_NUMBER);
			}
		}

		// Step 4: Add the chance constraint
		IloLinearNumExpr ccExpr = cplex.linearNumExpr();
		for (int m = 0; m < numScenarios; m++) {

			// Sum_{m} p_{m} s_{m} >= chance constraint probability
			ccExpr.addTerm(((ScenarioDataParams) scenParams.getScenarioList()
					.get(m)).getProbability(), scenVar[m]);

		}
		// The small tolerance keeps floating-point rounding in the probability sum from rejecting
		// a selection that meets the target exactly.
		cplex.addGe(ccExpr, scenParams.chanceConstraintProb - 1.0E-10);

		// =========================================================
		// Add the constraints of the second step

		for (int m = 0; m < numScenarios; m++) {
			ArrayList<Integer> sol = solList.get(m);
			for (int g = 0; g < numGroups; g++) {
				IloLinearNumExpr lin = cplex.linearNumExpr();

				// y_{g} + r^{+}_{gm} - r^{-}_{gm} >= x_{gm} * s_{m} ; for all g,m
				lin.addTerm(1, yVar[g]);
				if (useRecourse) {
					lin.addTerm(1, rPlusVar[g][m]);
					lin.addTerm(-1, rMinusVar[g][m]);
				}
				// With s_m = 0 the right side becomes 0, so the step-1 staffing x_gm of an
				// unselected scenario imposes nothing.
				lin.addTerm(-1 * sol.get(g).intValue(), scenVar[m]);
				cplex.addGe(lin, 0);
			}

		}

		// =========================================================
		// Objective function: staffing cost minus recourse revenue.

		IloLinearNumExpr objExpr = cplex.linearNumExpr();
		for (int i = 0; i < numGroups; i++) {
			objExpr.addTerm(staffCost[i], yVar[i]);
			for (int m = 0; m < numScenarios; m++) {
				double probScen = ((ScenarioDataParams) scenParams
						.getScenarioList().get(m)).getProbability();
				if (useRecourse) {
					objExpr.addTerm(rPlusCost[i] * probScen, rPlusVar[i][m]);
					objExpr.addTerm(-1 * rMinusCost[i] * probScen,
							rMinusVar[i][m]);

					objExpr.addTerm((rMinusCost[i] - staffCost[i]) * probScen,
							zVar[i][m]);
				} else {
					// For a positive staffCost, the minimizer pushes z up to y in unselected
					// scenarios. This credits back their probability-weighted staffing cost.
					objExpr.addTerm(-1 * staffCost[i] * probScen, zVar[i][m]);
				}
			}
		}
		cplex.addMinimize(objExpr);

		return cplex;
	}
}
