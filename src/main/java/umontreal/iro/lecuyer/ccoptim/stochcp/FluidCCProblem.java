package umontreal.iro.lecuyer.ccoptim.stochcp;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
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
 * Implementation of a fluid two-stage stochastic
 * program with a chance constraint on the scenarios for staffing in call
 * centers. It uses a Cplex connection
 * to solve the problem after we effectively build the problem with the
 * information from the call center description and the linear constraints.
 * 
 */

public class FluidCCProblem {

	protected final CallCenter cc;
	protected final ScenariosParams scenParams;
	protected final int numScenarios;
	protected final int numTypes;
	protected final int numGroups;
	protected final boolean solveIP;
	protected IloCplex cplex = null;
	protected IloNumVar[] yVar = null;
	protected IloNumVar[][] rPlusVar = null;
	protected IloNumVar[][] rMinusVar = null;
	protected HashMap<String, IloNumVar> flowVarMap = null;
	protected double[] staffCost = null;
	protected double[] rPlusCost = null;
	protected double[] rMinusCost = null;
	protected double[][] abanThresholds = null;
	protected double[][] arrivalRates = null;
	protected int currPeriod;
	
	protected List<CallCenter> listCallCenter;

	protected boolean useRecourse = true;
	
	// Big-M constant linking the z variables to the scenario satisfaction
	// variables
	protected static int LARGE_NUMBER = 1000000;

	// Scenario satisfaction variables and z variables of the chance constraint
	protected IloNumVar[] scenVar = null;
	protected IloNumVar[][] zVar = null;

	/**
	 * 
	 * @param cc
	 *            the call center description for the fluid model
	 * @param scenParams
	 *            the scenarios parameters
	 * @param staffCost
	 *            the unit staffing cost for each group of agents
	 * @param currentPeriod
	 *            the current period
	 * @param solveIP
	 *            true if the staffing and recourse variables are integer,
	 *            false if they are continuous
	 */
	public FluidCCProblem(CallCenter cc, ScenariosParams scenParams,
			double[] staffCost, int currentPeriod, boolean solveIP) {
		this.cc = cc;
		this.scenParams = scenParams;
		// The count comes from the size of the scenario list.
		this.numScenarios = scenParams.getScenarioList().size();
		this.numTypes = cc.getNumInContactTypes();
		this.numGroups = cc.getNumAgentGroups();
		this.solveIP = solveIP;
		this.staffCost = staffCost;
		// Recourse costs are derived from staffCost by UtilStochCP, one entry per agent group.
		this.rPlusCost = UtilStochCP.getRecoursePlusCost(scenParams, staffCost);
		this.rMinusCost = UtilStochCP
				.getRecourseMinusCost(scenParams, staffCost);
		this.currPeriod = currentPeriod;
	}

	public void setUseRecourse(boolean b) {
		useRecourse = b;
	}

	public boolean getUseRecourse() {
		return useRecourse;
	}

	/**
	 * Build the fluid staffing problem within CPLEX in this method by filling
	 * in all details from the information that was given from the call center
	 * description and the given arrival rates and abandonment thresholds.
	 * 
	 * @param arrivalRates
	 *            the arrival rates per call type and scenario
	 * @param abanThresholds
	 *            the abandonment thresholds per call type and scenario; an
	 *            optional extra row gives the overall threshold
	 * @return the CPLEX model
	 * @throws IloException
	 */

	public IloCplex buildProblem(double[][] arrivalRates,
			double[][] abanThresholds) throws IloException {
		this.arrivalRates = arrivalRates;
		this.abanThresholds = abanThresholds;

		// Initialize the solver
		cplex = new IloCplex();
		cplex.setName("Stoch.fluid.staffing.with.recourse.cc");

		// initIP and initLP read useRecourse, so setUseRecourse must be called before
		// buildProblem.
		if (solveIP) {
			initIP();
		} else {
			initLP();
		}

		// Initialize the z variables
		zVar = new IloNumVar[numGroups][numScenarios];
		for (int g = 0; g < numGroups; g++) {
			for (int m = 0; m < numScenarios; m++) {
				zVar[g][m] = cplex.numVar(0, Double.POSITIVE_INFINITY, "z("
						+ g + "," + m + ")");
			}
		}

		// Initialize scenario satisfaction variables
		scenVar = new IloIntVar[numScenarios];
		for (int m = 0; m < numScenarios; m++) {
			scenVar[m] = cplex.boolVar("s(" + m + ")");
		}

		// Add flow variables in map 
		addFlowVariables();

		// Enforce that the recourse variables are still between 0 and y
		for (int g = 0; g < numGroups; g++) {
			for (int m = 0; m < numScenarios; m++) {
				if (useRecourse) {
					// Recourse can never remove more agents than the first-stage staffing y(g).
					cplex.addLe(rMinusVar[g][m], yVar[g]);
				}
				cplex.addLe(zVar[g][m], yVar[g]);

				// Chance constraints on scenarios
				IloLinearNumExpr expr = cplex.linearNumExpr();
				expr.addTerm(1.0, zVar[g][m]);
				expr.addTerm(LARGE_NUMBER, scenVar[m]);
				cplex.addLe(expr, LARGE_NUMBER);
			}
		}// for on g
		
		// Add constraint on chance constraint probability
		IloLinearNumExpr ccExpr = cplex.linearNumExpr();
		
		for (int m = 0; m < numScenarios; m++) {
			ccExpr.addTerm(scenParams.getScenarioList().get(m).getProbability(), scenVar[m]);
		}
		// The total probability of the satisfied scenarios must reach chanceConstraintProb.
		cplex.addGe(ccExpr, scenParams.chanceConstraintProb - 1e-20);

		// Add the other constraints
		addFlowConstraints(arrivalRates, abanThresholds);

		// Create objective function

		IloLinearNumExpr objExpr = cplex.linearNumExpr();

		for (int g = 0; g < numGroups; g++) {
			objExpr.addTerm(staffCost[g], yVar[g]);

			for (int m = 0; m < numScenarios; m++) {
				double probScen = scenParams.getScenarioList().get(m)
						.getProbability();
				if (useRecourse) {
					objExpr.addTerm(rPlusCost[g] * probScen, rPlusVar[g][m]);
					objExpr.addTerm(-1.0 * rMinusCost[g] * probScen,
							rMinusVar[g][m]);
					// Because of the big-M constraint, z is positive only in scenarios with s(m) =
					// 0. Its coefficient there is (rMinusCost - staffCost) * p.
					objExpr.addTerm(
							(rMinusCost[g] - staffCost[g]) * probScen,
							zVar[g][m]);
				} else {
					// Without recourse, z gives back part of the staffing cost in unsatisfied
					// scenarios. For example, staffCost 10 and probability 0.2 give coefficient -2
					// per unit of z.
					objExpr.addTerm(-1.0 * staffCost[g] * probScen,
							zVar[g][m]);
				}
			}

		}

		cplex.addMinimize(objExpr);

		return cplex;
	}// end of buildProblem

	protected void initIP() throws IloException {
		// Initializing the solver variables from model: y and r variables are
		// integer
		if (cplex == null) {
			throw new IllegalStateException(
					"Cplex solver has not been initialized!");
		}

		yVar = new IloIntVar[numGroups];
		for (int g = 0; g < numGroups; g++) {
			yVar[g] = cplex.intVar(0, Integer.MAX_VALUE, "y(" + g + ")");
		}

		// Reset so that no recourse arrays from an earlier build are kept when useRecourse is
		// false.
		rPlusVar = null;
		rMinusVar = null;
		if (useRecourse) {
			rPlusVar = new IloIntVar[numGroups][numScenarios];
			rMinusVar = new IloIntVar[numGroups][numScenarios];
			for (int g = 0; g < numGroups; g++) {
				for (int m = 0; m < numScenarios; m++) {
					rPlusVar[g][m] = cplex.intVar(0, Integer.MAX_VALUE, "rP("
							+ g + "," + m + ")");
					rMinusVar[g][m] = cplex.intVar(0, Integer.MAX_VALUE, "rM("
							+ g + "," + m + ")");
				}
			}
		}
	}

	protected void initLP() throws IloException {
		// Initializing the solver variables from model: all are real
		if (cplex == null) {
			throw new IllegalStateException(
					"Cplex solver has not been initialized!");
		}

		yVar = new IloNumVar[numGroups];
		for (int g = 0; g < numGroups; g++) {
			yVar[g] = cplex
					.numVar(0, Double.POSITIVE_INFINITY, "y(" + g + ")");
		}

		rPlusVar = null;
		rMinusVar = null;
		if (useRecourse) {
			rPlusVar = new IloNumVar[numGroups][numScenarios];
			rMinusVar = new IloNumVar[numGroups][numScenarios];
			for (int g = 0; g < numGroups; g++) {
				for (int m = 0; m < numScenarios; m++) {
					rPlusVar[g][m] = cplex.numVar(0, Double.POSITIVE_INFINITY,
							"rP(" + g + "," + m + ")");
					rMinusVar[g][m] = cplex.numVar(0, Double.POSITIVE_INFINITY,
							"rM(" + g + "," + m + ")");
				}
			}
		}
	}

	protected void addFlowVariables() throws IloException {
		// Initialize the flow variables in the CPLEX solver
		if (cplex == null) {
			throw new IllegalStateException("Cplex solver has not been initialized!");
		}

		// Initializing the flow variables in a HashMap.
		flowVarMap = new HashMap<String, IloNumVar>();
        Router r = cc.getRouter();

		for (int k = 0; k < numTypes; k++) {
			for (int g = 0; g < numGroups; g++) {

				// Initialize the flow variables only for those call types and
				// agent groups that can be matched
				if (r.canServe(g, k)) {
					for (int m = 0; m < numScenarios; m++) {
						// The key format "w:k,g,m" must match the lookups in addFlowConstraints.
						// Keys exist only for pairs where canServe is true.
						String key = "w:" + k + "," + g + "," + m;
						flowVarMap.put(key, cplex.numVar(0,
								Double.POSITIVE_INFINITY, "w(" + k + "," + g	+ "," + m + ")"));
					}
				}
			}
		}// end of for on k
	
	}// end of addFlowVariables
        
	protected void addFlowConstraints(double[][] arrivalRates,
			double[][] abanThresholds) throws IloException {
		// Add abandonment threshold constraints per call type and staffing
		// constraints per agent group

		if (arrivalRates.length != numTypes) {
			throw new IllegalArgumentException(
					"The number of rows in the arrival rates matrix does not match "
							+ "the number of call types.");
		}

		if (this.flowVarMap == null){
			throw new IllegalStateException("The flow variables have not been initialized yet!");
		}
		
		double[][] serviceRates = new double[numTypes][numGroups];
		Router r = cc.getRouter();
		
		// Get skillset for each agent group and call type
		List<List<Integer>> skillSetList = new ArrayList<List<Integer>>(
				numGroups);
		for (int g = 0; g < numGroups; g++) {
			List<Integer> l = new LinkedList<Integer>();
			for (int k = 0; k < numTypes; k++) {
				if (r.canServe(g, k)) {
					l.add(k);
				}
			}
			skillSetList.add(l);
		}
		List<List<Integer>> groupSetList = new ArrayList<List<Integer>>(numTypes);
		for (int k = 0; k < numTypes; k++) {
			List<Integer> l = new LinkedList<Integer>();
			for (int g = 0; g < numGroups; g++) {
				if (r.canServe(g, k)) {
					l.add(g);
				}
			}
			groupSetList.add(l);
		}

		// Get service rates in this period
		for (int k = 0; k < numTypes; k++) {
			for (Integer g : groupSetList.get(k)) {
				MultiPeriodGen sr = cc.getCallFactory(k)
						.getServiceTimesManager().getServiceTimeGen(g);
				// The period index passed to getMean is currPeriod + 1. A null generator or a mean
				// below 1e-10 leaves the rate at 0. For example, a mean of 0.5 gives rate 2.
				if (sr != null && sr.getMean(currPeriod + 1) > 1e-10) {
					serviceRates[k][g] = 1.0 / sr.getMean(currPeriod + 1);
				}
			}
		} // end of for on k

		// Add the constraints on abandonment threshold

		for (int m = 0; m < numScenarios; m++) {
			for (int k = 0; k < numTypes; k++) {

				// No need to add a staffing requirement if we accept all
				// abandonment
				if (abanThresholds[k][m] >= 1 - 1e-5)
					continue;

				IloLinearNumExpr expr = cplex.linearNumExpr();

				int countTerm = 0;
				for (Integer g : groupSetList.get(k)) {

					// Keep only terms that make sense: skillset is ok and
					// service rate is not zero
					if (serviceRates[k][g] <= 0.0)
						continue;

					String key = "w:" + k + "," + g + "," + m;
					IloNumVar w = flowVarMap.get(key);
					expr.addTerm(serviceRates[k][g], w);
					countTerm++;
				}// end of for on g

				// This throws, even though the message says "Warning", when no group has a
				// positive service rate for a type that still has a constraint.
				if (countTerm == 0) {
					throw new IllegalStateException(
							"Warning: no group can serve call type " + k);
				}

				// Gives sum of mu*w >= (1 - a) * lambda * s(m). For example, lambda 100 and a 0.1
				// require a served rate of at least 90 when s(m) = 1, and nothing when s(m) = 0.
				expr.addTerm((abanThresholds[k][m] - 1.0)
						* arrivalRates[k][m], scenVar[m]);
				cplex.addGe(expr, 0.0);
			} // end of for on k

			// The overall threshold is used only with several types and an extra row numTypes in
			// abanThresholds.
			if (numTypes > 1 && abanThresholds.length == numTypes + 1
					&& abanThresholds[numTypes][m] < 1 - 1e-5) {

				// Compute total arrival rate
				double sumArrivalRates = 0.0;
				IloLinearNumExpr expr = cplex.linearNumExpr();

				for (int k = 0; k < numTypes; k++) {

					sumArrivalRates += arrivalRates[k][m];
					for (Integer g : groupSetList.get(k)) {

						if (serviceRates[k][g] <= 0.0)
							continue;

						String key = "w:" + k + "," + g + "," + m;
						IloNumVar w = flowVarMap.get(key);
						expr.addTerm(serviceRates[k][g], w);
					}
				}
				expr.addTerm((abanThresholds[numTypes][m] - 1.0)
						* sumArrivalRates, scenVar[m]);
				cplex.addGe(expr, 0.0);

			} // end of if when we have to enforce overall abandonment
				// thresholds

			// Add staffing constraints
			for (int g = 0; g < numGroups; g++) {

				IloLinearNumExpr expr = cplex.linearNumExpr();

				// Every pair where canServe is true counts toward group capacity, including pairs
				// whose service rate was left at 0.
				for (Integer k : skillSetList.get(g)) {

					String key = "w:" + k + "," + g + "," + m;
					IloNumVar w = flowVarMap.get(key);
					expr.addTerm(1.0, w);

				} // int k

				// Gives sum of w <= y + rPlus - rMinus for each group in each scenario.
				expr.addTerm(-1.0, yVar[g]);
				if (useRecourse) {
					expr.addTerm(-1.0, rPlusVar[g][m]);
					expr.addTerm(1.0, rMinusVar[g][m]);
				}
				cplex.addLe(expr, 0.0);

				// End for on g
			}
		}// end of for on m

	}

	public IloCplex getCplexModel() {
		return this.cplex;
	}

}// end of FluidCCProblem
