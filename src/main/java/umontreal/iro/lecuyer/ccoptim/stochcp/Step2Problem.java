/*
 * Builds a CPLEX model for the second step of stochastic staffing. Given one staffing vector per
 * scenario from step one, it chooses a single staffing y per agent group. It can also use
 * per-scenario recourse variables rPlus (agents added) and rMinus (agents removed), so that y +
 * rPlus − rMinus covers each scenario's vector at minimum expected cost. The constructor fixes the
 * sizes from the call center and the scenario list and derives the recourse costs. buildProblem
 * creates a new IloCplex, calls initIP or initLP to create the variables, then adds the
 * constraints and the objective. Both the returned model and getCplexModel expose the result. The
 * useRecourse flag must be set before buildProblem, since it decides whether recourse variables
 * exist.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.ArrayList;
import java.util.List;

import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

public class Step2Problem {

	protected final CallCenter cc;
	protected final ScenariosParams scenParams;
	/**
	 * Fixed at construction; buildProblem rejects a step-one list whose size differs from the
	 * scenario count.
	 */
	protected final int numScenarios;
	protected final int numTypes;
	protected final int numGroups;
	protected final boolean solveIP;

	protected IloCplex cplex = null;
	/**
	 * Holds IloIntVar entries when built as an IP and continuous IloNumVar entries when built as
	 * an LP; indexed by agent group.
	 */
	protected IloNumVar[] yVar = null;
	/**
	 * Indexed [group][scenario]; null whenever the model was built with recourse off.
	 */
	protected IloNumVar[][] rPlusVar = null;
	protected IloNumVar[][] rMinusVar = null;

	/**
	 * Cost per agent group, indexed like yVar; the caller's array is kept by reference, not
	 * copied.
	 */
	protected double[] staffCost = null;
	protected double[] rPlusCost = null;
	protected double[] rMinusCost = null;
	protected double rMinusCostMult;
	protected double rPlusCostMult;

	/**
	 * Recourse is on unless setUseRecourse(false) is called before buildProblem; changing it
	 * afterwards does not alter a model already built.
	 */
	protected boolean useRecourse = true;

	public Step2Problem(CallCenter cc, ScenariosParams scenParams,
			List<ArrayList<Integer>> solList, double[] staffCost, boolean solveIP) {
		this.cc = cc;
		this.scenParams = scenParams;
		this.numScenarios = scenParams.getScenarioList().size();
		this.numTypes = cc.getNumInContactTypes();
		this.numGroups = cc.getNumAgentGroups();
		this.solveIP = solveIP;

		this.staffCost = staffCost;
		// Both recourse cost arrays are derived by UtilStochCP from the scenario parameters and
		// the staff costs.
		rPlusCost = UtilStochCP.getRecoursePlusCost(scenParams, staffCost);
		rMinusCost = UtilStochCP.getRecourseMinusCost(scenParams, staffCost);

	}

	public void setUseRecourse(boolean b) {
		useRecourse = b;
	}

	public boolean getUseRecourse() {
		return useRecourse;
	}

	public ilog.cplex.IloCplex buildProblem(List<ArrayList<Integer>> solList)
			throws IloException {

		// Check if the number of first solutions is equal to the number of
		// scenarios
		if (solList.size() != scenParams.getScenarioList().size())
			throw new IllegalArgumentException("Error: The number of Step-1 "
					+ "solutions does not match the number of scenarios!");

		// Create CPLEX object for the second step problem
		cplex = new IloCplex();
		cplex.setName("Stoch.staffing.step.2");

		// cplex is assigned first because both init methods throw IllegalStateException while it
		// is null.
		if (solveIP)
			initIP();
		else
			initLP();

		// =========================================================
		// Add the regular recourse constraints
		if (useRecourse) {
			for (int i = 0; i < numGroups; i++) {
				for (int m = 0; m < numScenarios; m++) {
					// An agent group cannot lose more agents in a scenario than y staffs, which
					// bounds the revenue from rMinus in the objective.
					cplex.addLe(rMinusVar[i][m], yVar[i]);
				}
			}
		}
		// =========================================================
		// Add the constraints of the second step

		for (int m = 0; m < numScenarios; m++) {
			ArrayList<Integer> sol = solList.get(m);
			for (int g = 0; g < numGroups; g++) {
				IloLinearNumExpr lin = cplex.linearNumExpr();

				// y_{g} + r^{+}_{gm} - r^{-}_{gm} >= x_{gm} ; for all g,m
				lin.addTerm(1, yVar[g]);
				if (useRecourse) {
					lin.addTerm(1, rPlusVar[g][m]);
					lin.addTerm(-1, rMinusVar[g][m]);
				}
				// With recourse, y=5 against a step-one value of 7 requires rPlus − rMinus ≥ 2 in
				// that scenario. Without recourse, y must meet every scenario, so step-one values
				// 7 and 4 force y ≥ 7.
				cplex.addGe(lin, sol.get(g).intValue());
			}
		}

		// =========================================================
		// Objective function: staffing cost minus recourse revenue.

		IloLinearNumExpr objExpr = cplex.linearNumExpr();
		// The objective is the sum of staffCost·y plus, for each scenario m, p_m·(rPlusCost·rPlus
		// − rMinusCost·rMinus). For example, p_m=0.5, rPlusCost=15 and rPlus=2 add 15 to the cost.
		for (int i = 0; i < numGroups; i++) {
			objExpr.addTerm(staffCost[i], yVar[i]);

			if (useRecourse) {
				for (int m = 0; m < numScenarios; m++) {

					objExpr.addTerm(rPlusCost[i]
							* ((ScenarioDataParams) scenParams.getScenarioList()
									.get(m)).getProbability(), rPlusVar[i][m]);
					objExpr.addTerm(-1
							* rMinusCost[i]
							* ((ScenarioDataParams) scenParams.getScenarioList()
									.get(m)).getProbability(), rMinusVar[i][m]);

				}
			}
		}
		cplex.addMinimize(objExpr);

		return cplex;
	}

	protected void initIP() throws IloException {
		if (cplex == null)
			throw new IllegalStateException("Cplex solver has not "
					+ "been initialized!");

		// /////////////////////////// IP model for the second step
		// Step 1: Add integer variables for staffing
		yVar = new IloIntVar[numGroups];
		for (int i = 0; i < numGroups; i++) {
			yVar[i] = cplex.intVar(0, Integer.MAX_VALUE, "y(" + i + ")");
		}

		// =========================================================
		// Step 2: Add regular decision variables for recourse
		rPlusVar = null;
		rMinusVar = null;

		if (useRecourse) {
			rPlusVar = new IloIntVar[numGroups][numScenarios];
			rMinusVar = new IloIntVar[numGroups][numScenarios];

			for (int i = 0; i < numGroups; i++) {
				for (int m = 0; m < numScenarios; m++) {
					rPlusVar[i][m] = cplex.intVar(0, Integer.MAX_VALUE, "rP("
							+ i + "," + m + ")");
					rMinusVar[i][m] = cplex.intVar(0, Integer.MAX_VALUE, "rM("
							+ i + "," + m + ")");
				}
			}
		}
	}

	protected void initLP() throws IloException {
		if (cplex == null)
			throw new IllegalStateException("Cplex solver has not "
					+ "been initialized!");

		// /////////////////////////// LP model for the second step
		// Step 1: Add variables for staffing
		yVar = new IloNumVar[numGroups];
		// Continuous nonnegative staffing, giving the LP relaxation of the IP model.
		for (int i = 0; i < numGroups; i++) {
			yVar[i] = cplex.numVar(0, Double.POSITIVE_INFINITY, "y(" + i + ")");
		}

		// =========================================================
		// Step 2: Add regular variables for recourse

		rPlusVar = null;
		rMinusVar = null;

		if (useRecourse) {
			rPlusVar = new IloNumVar[numGroups][numScenarios];
			rMinusVar = new IloNumVar[numGroups][numScenarios];

			for (int i = 0; i < numGroups; i++) {
				for (int m = 0; m < numScenarios; m++) {
					rPlusVar[i][m] = cplex.numVar(0, Double.POSITIVE_INFINITY,
							"rP(" + i + "," + m + ")");
					rMinusVar[i][m] = cplex.numVar(0, Double.POSITIVE_INFINITY,
							"rM(" + i + "," + m + ")");
				}
			}
		}
	}

	/**
	 * Returns null until buildProblem has run, and otherwise the model from the latest build.
	 */
	public ilog.cplex.IloCplex getCplexModel() {
		return cplex;
	}
}
