/*
 * Sizes agent staffing for a multi-skill call center with a scenario-based linear program over
 * sampled arrival rates, then rounds the staffing up. The constructor reads the model, works out
 * which groups can serve which call types, derives costs and service rates, samples arrival-rate
 * scenarios and builds the whole LP in the solver. optimize() then solves it and rounds staffing
 * up; the getters expose the results. The columns are staffing, per-scenario flows, violations and
 * surpluses, and varIndexMap maps string keys to those column numbers so constraint building and
 * result extraction agree. optimize() must run before the getters return anything but null.
 */
package umontreal.iro.lecuyer.ccoptim.fluid;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;

import umontreal.iro.lecuyer.ccoptim.util.Solver;
import umontreal.iro.lecuyer.ccoptim.util.SolverException;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.probdist.PoissonDist;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Holds the model, the sampled scenarios, the solver and the last optimal results; a single
 * instance is built for one CallCenter.
 */
public class StochFluidStaffing {
	CallCenter cc = null;
	ContactCenterEval eval = null;// TODO : not implemented
	boolean verbose = true;

	/**
	 * Both counts stay at -1 until init reads them from the model.
	 */
	int numGroups = -1;
	int numTypes = -1;
	double[] arrivalRates = null;
	/**
	 * serviceRates[i][j] is indexed by position j in groupSets[i], not by group number.
	 */
	double[][] serviceRates = null;
	int[] numAgents = null;
	double[] agentCosts = null;
	double objValue = -1.0;

	int[] optStaffing  = null;
	/**
	 * Cost of the rounded staffing, which can exceed the LP objective.
	 */
	double optObjective = 0.0;
	/**
	 * Indexed [type][group][scenario]; entries for groups that cannot serve a type stay 0.
	 */
	double[][][] optCallGroupAlloc = null;
	boolean[][] canServe = null;

	/**
	 * Instantiated by reflection in generateSolver, so the class needs an accessible no-argument
	 * constructor.
	 */
	Class defaultSolverClass = null;
	Solver solver = null;
	/**
	 * Number of LP columns, counted while keys are registered in setInitialLoadConstr.
	 */
	int totalVar = -1;
	String solverClassName = "umontreal.iro.lecuyer.ccoptim.util.Cplex9Solver";

	/**
	 * Used when a group has no positive busy cost: a group with 3 skills costs 1 + 0.1 * 2 = 1.2.
	 */
	double skillCost = 0.1;
	int[] skillCount = null;

	/**
	 * When true, the staffing columns are declared integer and the solver must support IP.
	 */
	boolean solveIP = false;

	double[] callCoeffs = {1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0};
	int[][] groupSets = null;
	double minGeneralistCoeff = 1.0;

	// Stochastic programming fields
	int numScenario = 200;
	/**
	 * The average violation of a type over all scenarios may be at most this fraction of its mean
	 * sampled arrival rate.
	 */
	double violationTargetRatio = 0.02;
	/**
	 * Keys look like "staff:g", "flow:type,group,scenario", "violation:type,scenario" and
	 * "surplus:type,scenario".
	 */
	HashMap<String, Integer> varIndexMap = null;
	// Random numbers to scenario's means arrival rates
	double[][] scenarioLambda = null;


	/**
	 * The whole LP is built here, so fields changed after construction do not affect the model
	 * already in the solver.
	 */
	public StochFluidStaffing (CallCenter cc) {
		this.init (cc);
	}

	public static void main (String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println ("Must enter: [call center file] ");
			System.exit (-1);
		}
		String mskParamsFilename = args[0];
		// The parameter file is read into params, then the model objects are created before the
		// optimizer uses them.
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter ();
		CallCenterParams mskccParams =
				(CallCenterParams) cnvCC.unmarshalOrExit (new File (mskParamsFilename));
		CallCenter cc = new CallCenter (mskccParams);
		cc.create ();
		DecimalFormat df = new DecimalFormat ("#.#");
		df.setMinimumFractionDigits (2);
		df.setMaximumFractionDigits (2);

		StochFluidStaffing fluid = new StochFluidStaffing (cc);

		fluid.optimize ();
		double cost = fluid.getOptimalObjective ();
		int[] staffing = fluid.getOptimalStaffing ();
		System.out.print ("staffing = [");
		for (int i = 0; i < staffing.length; i++)
			System.out.printf ("%d%s", staffing[i], i < staffing.length - 1 ? ", " : "]\n");
		System.out.println ("cost : " + cost);

	}

	/**
	 * Default method for Solver instantiation. Should be overriden if a custom Solver is used.
	 * @return The instance of a Solver object, or null if a problem occurred during solver
	 *         instantiation.
	 */
	public Solver generateSolver () {
		// On either reflection failure the message is printed and the JVM exits with status -2.
		try{
			return (Solver) defaultSolverClass.newInstance ();
		}catch (IllegalAccessException e){
			System.err.println ("Error while instantiating new default Solver !");
			e.printStackTrace ();
			System.exit (-2);
		}
		catch (InstantiationException e){
			System.err.println ("Error while instantiating new default Solver !");
			e.printStackTrace ();
			System.exit (-2);
		}
		return null;
	}

	public void setDefaultSolver (Class c) {
		defaultSolverClass = c;
	}

	/**
	 * Order matters: the solver class must be set before the LP is built, canServe before
	 * groupSets, arrival rates before scenarios, and groupSets before service rates.
	 */
	public void init (CallCenter cc) {
		Class solverClass = null;

		try{
			// A missing or unloadable class ends the program with status 10.
			solverClass = Class.forName (solverClassName);
		}catch (Exception e){
			e.printStackTrace ();
			System.exit (10);
		}

		if (solverClass == null)
			throw new IllegalArgumentException ("Couldn't initialize the solver !");
		setDefaultSolver (solverClass);

		this.cc = cc;
		numGroups = cc.getNumAgentGroups ();
		numTypes = cc.getNumInContactTypes ();
		Router router = cc.getRouter ();


		// Determine group sets for each inContactType
		canServe = new boolean[numGroups][numTypes];
		skillCount = new int[numGroups];
		for (int i = 0; i < numGroups; i++) {
			int count = 0;
			for (int k = 0; k < numTypes; k++) {
				if (router.canServe (i, k)) {
					canServe[i][k] = true;
					count++;
				} else
					canServe[i][k] = false;
			}
			skillCount[i] = count;
		}

		// Lists, in ascending order, the groups able to serve each type; if groups 0 and 2 serve
		// type 1, groupSets[1] is {0, 2}.
		groupSets = new int[numTypes][];
		for (int i = 0; i < numTypes; i++) {
			int count = 0;
			for (int g = 0; g < numGroups; g++)
			 if (canServe[g][i])
			 		count++;

			groupSets[i] = new int[count];

			// A second pass fills the array sized by the count from the first pass.
			int c = 0;
			for (int g = 0; g < numGroups && c < count; g++)
			 if (canServe[g][i]) {
					groupSets[i][c++] = g;
			}

		}


		optStaffing = null;
		optObjective = 0.0;
		optCallGroupAlloc = null;

		numAgents = new int[numGroups];
		arrivalRates = new double[numTypes];

		for (int i = 0; i < numTypes; i++)
		 arrivalRates[i] = cc.getArrivalProcess (i).getExpectedArrivalRateB (0);

		agentCosts = new double[numGroups];
		for (int i = 0; i < numGroups; i++) {
			// A positive busy cost from the parameters wins; otherwise the skill-based cost
			// applies.
			if (((AgentGroupParams) cc.getCallCenterParams ().getAgentGroups ().get (i)).getBusyCost () > 0.0)
				agentCosts[i] = ((AgentGroupParams) cc.getCallCenterParams ().getAgentGroups ().get (i)).getBusyCost ();
			else
				agentCosts[i] = 1.0 + skillCost * (skillCount[i] - 1);

		}

		// The map must exist before the LP builder registers columns in it.
		varIndexMap = new HashMap<String, Integer> ();
		generateScenario (numScenario);

		initWithNetworkEquation ();
	}


	/**
	 * Returns the solution vector indexed by the column numbers held in varIndexMap, and records
	 * the objective value.
	 */
	protected double[] solverSolve () throws SolverException {
		solver.solve ();
		objValue = solver.getObjValue ();
		if (verbose)
			System.out.printf ("%sObjective value : %f\n", solveIP ? "[IP]" : "[LP]", objValue);

		return solver.getSolution ();
	}

	/**
	 * Resets the results, solves, and writes the model to test.lp in the working directory,
	 * exiting with status 1 if writing throws.
	 */
	public void optimize () {
		optStaffing = new int[numGroups];
		optObjective = 0.0;
		optCallGroupAlloc = new double[numTypes][numGroups][numScenario];

		optimizeCP ();

		if (verbose) {
			System.out.println ("Objective value with integer number of agents : " +
					getStaffingCost (optStaffing));
			printNumAgents (optStaffing);
		}
		try{
			solver.writeLP ("test.lp");
		}catch (Exception e){
			e.printStackTrace ();
			System.exit (1);
		}

	}


	/**
	 * Staffing columns are 0 to numGroups-1, so solution[i] is the fractional staffing of group i.
	 */
	protected int[] optimizeCP () {
		double[] solution = solverSolve ();
		if(verbose){
		System.out.print ("Num Agents (no round) : [");
		for (int i = 0; i < numGroups - 1; i++)
			System.out.print (solution[i] + " , ");
		System.out.println (solution[numGroups - 1] + "]");
		}

		// Rounds up so each group gets at least its LP amount: 3.2 agents becomes 4.
		for (int i = 0; i < numGroups; i++)
		 optStaffing[i] = (int) Math.ceil (solution[i]);

		optObjective = getStaffingCost (optStaffing);

		optCallGroupAlloc = new double[numTypes][numGroups][numScenario];

		for (int i = 0; i < numTypes; i++) {
			for (int j = 0; j < groupSets[i].length; j++) {
				// Reads the flow of each serving group per scenario through the same keys used to
				// build the model.
				for (int s = 0; s < numScenario; s++)
				 optCallGroupAlloc[i][groupSets[i][j]][s] = solution[getHashMapFlowIndex (i, groupSets[i][j], s)];
			}
		}

		return optStaffing;
	}

	/**
	 * Each service rate is 1 over the period-0 mean service time; with no generator the rate stays
	 * 0, so that group's flow adds no capacity for the type.
	 */
	private void initWithNetworkEquation () {
		// TODO : By definition, this rate will be always lower or equal to the real one (variation reason).
		// How to deal with that ? Use simulation ?

		serviceRates = new double[numTypes][];
		for (int i = 0; i < numTypes; i++) {
			serviceRates[i] = new double[groupSets[i].length];
			for (int j = 0; j < groupSets[i].length; j++)	{
					MultiPeriodGen sr =
							cc.getCallFactory (i).getServiceTimesManager ().getServiceTimeGen (
									groupSets[i][j]);
					if (sr != null)
						serviceRates[i][j] = 1.0 / sr.getMean (0);
			}
		}

		setInitialLoadConstr ();
	}

	/******************************************
	 ************ Constraints (general) *******************
	 ****************************************/

	/***************************
	 ******** Initial load constraint ***********
	 **********************/

	// Builds the variables, the objective and the constraints of the scenario-based LP:
	// staffing, per-scenario flows, violations and surpluses.
	private void setInitialLoadConstr () { // TODO : Now it's quite similar with constructor.
		// Columns go staffing, then flows by type, group and scenario, then violations, then
		// surpluses: with 2 groups, 1 type served by both and 200 scenarios, flows take 2..401,
		// violations 402..601 and surpluses 602..801, so 802 columns.
		varIndexMap.clear ();
		totalVar = 0;
		for (int i = 0; i < numGroups; i++)
			setHashMapStaffingIndex (i, totalVar++);


		for (int i = 0; i < numTypes; i++) {
			for (int j = 0; j < groupSets[i].length; j++) {
				for (int s = 0; s < numScenario; s++)
				 setHashMapFlowIndex (i, groupSets[i][j], s, totalVar++);
			}
		}
		for (int i = 0; i < numTypes; i++) {
			for (int s = 0; s < numScenario; s++)
			 setHashMapViolationIndex (i, s, totalVar++);
		}

		for (int i = 0; i < numTypes; i++) {
			for (int s = 0; s < numScenario; s++)
			 setHashMapSurplusIndex (i, s, totalVar++);
		}


		// Holds only while every key registered is distinct.
		assert totalVar == varIndexMap.size ();
		System.out.println ("Total number of variables: " + totalVar);
		solver = generateSolver ();
		// Types of variables
		if (solveIP) {
			if (!solver.canSolveIP ())
				throw new IllegalArgumentException ("This solver class cannot solve IP problem !");

			int[] tempILB = new int[numGroups];
			int[] tempIUB = new int[numGroups];
			for (int i = 0; i < numGroups; i++) {
				tempILB[i] = 0;
				tempIUB[i] = Integer.MAX_VALUE;
			}

			solver.initIntVar (tempILB, tempIUB);

			double[] tempDLB = new double[totalVar - numGroups];
			double[] tempDUB = new double[totalVar - numGroups];
			for (int i = 0; i < tempDLB.length; i++) {
				tempDLB[i] = 0;
				tempDUB[i] = Double.POSITIVE_INFINITY;
			}

			solver.initVar (tempDLB, tempDUB);

		} else {
			double[] lb = new double[totalVar];
			double[] ub = new double[totalVar];
			for (int i = 0; i < totalVar; i++) {
				lb[i] = 0;
				ub[i] = Double.POSITIVE_INFINITY;
			}

			solver.initVar (lb, ub);
		}

		// Staffing is charged at agent cost; violations have no cost and are limited by their own
		// constraint.
		double[] obj = new double[totalVar];
		for (int i = 0; i < numGroups; i++)
		 obj[getHashMapStaffingIndex (i)] = agentCosts[i];


		for (int i = 0; i < numTypes; i++) {
			for (int s = 0; s < numScenario; s++)
			 obj[getHashMapSurplusIndex (i, s)] = -1.0e-7;
		}

		solver.addMinimize (obj);

		double[] coeff = null;

		// Assign
		coeff = null;
		// In each scenario, the flow sent to a group cannot exceed its staffing
		for (int s = 0; s < numScenario; s++) {
			// For group g in scenario s: sum over types of flow(type, g, s) minus staff_g <= 0;
			// column i is the staffing of group i because staffing columns come first.
			double[][] cArray = new double[numGroups][totalVar];
			for (int i = 0; i < numGroups; i++)
			 cArray[i][i] = -1.0;
			for (int i = 0; i < numTypes; i++) {
				for (int j = 0; j < groupSets[i].length; j++) {
					cArray[groupSets[i][j]][getHashMapFlowIndex (i, groupSets[i][j], s)] = 1.0;
				}
			}

			for (int i = 0; i < numGroups; i++)
			 solver.addLe (cArray[i], 0.0);

		}

		// Inflow constraint
		for (int s = 0; s < numScenario; s++) {
			for (int i = 0; i < numTypes; i++) {
				coeff = new double[totalVar];
				for (int j = 0; j < groupSets[i].length; j++) {
					coeff[getHashMapFlowIndex (i, groupSets[i][j], s)] = serviceRates[i][j];
				}
				coeff[getHashMapSurplusIndex (i, s)] = -1.0;
				coeff[getHashMapViolationIndex (i, s)] = 1.0;
				solver.addEq (coeff, scenarioLambda[i][s]);
			}
		}

		// Violation constraints
		if (violationTargetRatio > 0.0) {
			double n = 1.0 / (double) numScenario;
			for (int i = 0; i < numTypes; i++) {
				coeff = new double[totalVar];
				double meanArrival = 0.0;
				for (int s = 0; s < numScenario; s++) {
					meanArrival += scenarioLambda[i][s];
					coeff[getHashMapViolationIndex (i, s)] = n;
				}

				meanArrival /= numScenario;
				// With a mean of 100 and ratio 0.02, the average violation over scenarios may be
				// at most 2.
				double rhs = meanArrival * violationTargetRatio;
				System.out.println ("Call type " + i + " : Mean arrival = " + meanArrival);

				solver.addLe (coeff, rhs);
			}
		}

		// At least one agent in total
		coeff = new double[totalVar];
		// Indices 0 to numGroups-1 are the staffing columns, so this requires at least one agent
		// in total.
		for (int i = 0; i < numGroups; i++)
		 coeff[i] = 1;
		solver.addGe (coeff, 1.0);
	}


	/******************************************
	 ************ Getters ***********************
	 ***************************************/

	public int[] getOptimalStaffing () {
		return optStaffing;
	}

	public double getOptimalObjective () {
		return optObjective;
	}

	public double[][][] getOptimalFlowAllocation () {
		return optCallGroupAlloc;
	}

	/**
	 * The array must have at least numGroups entries; extra entries are ignored.
	 */
	public double getStaffingCost (int[] staffing) {
		double totalCost = 0.0;
		for (int i = 0; i < numGroups; i++)
		 totalCost += agentCosts[i] * staffing[i];
		return totalCost;
	}

	/******************************************
	 ************ Tools **************************
	 ***************************************/

	private boolean exportLP (String filename) {
		// Unlike optimize, a write failure only warns and returns false.
		try{
			solver.writeLP (filename);
		}catch (IOException e){
			System.err.println ("Warning : Couldn't write model to file !");
			return false;
		}
		return true;
	}

	protected void printNumAgents(int[] staffing){
		printNumAgents(staffing,verbose);
	}

	/**
	 * Breaks the line before entries 0, 10, 20 and so on; the last entry is printed separately, so
	 * the array needs at least one entry.
	 */
	protected void printNumAgents (int[] staffing, boolean print) {
		if(!print)
			return;
		System.out.print ("\nNumber of agents = [ ");
		for (int j = 0; j < staffing.length - 1; j++) {
			if (j % 10 == 0)
				System.out.println ();
			System.out.printf (staffing[j] + " , ");
		}
		System.out.println (staffing[staffing.length - 1] + " ]" + "\n");
	}



	/**
	 * Returns -1 when the key was never registered.
	 */
	protected int getHashMapStaffingIndex (int group) {
		String s = "staff:" + group;
		if (varIndexMap.containsKey (s))
			return varIndexMap.get (s).intValue ();

		return -1;

	}

	/**
	 * The first registration wins; a duplicate leaves the map unchanged and returns false.
	 */
	protected boolean setHashMapStaffingIndex (int group, int index) {
		String s = "staff:" + group;
		if (!varIndexMap.containsKey (s)) {
			varIndexMap.put (s, index);
			return true;
		}

		return false;
	}




	/**
	 * The key joins type, group and scenario, so each flow triple gets its own column.
	 */
	protected int getHashMapFlowIndex (int type, int group, int scenario) {
		String s = "flow:" + type + "," + group + "," + scenario;
		if (varIndexMap.containsKey (s))
			return varIndexMap.get (s).intValue ();

		return -1;

	}


	/**
	 * Same first-wins rule as for staffing keys.
	 */
	protected boolean setHashMapFlowIndex (int type, int group, int scenario, int index) {
		String s = "flow:" + type + "," + group + "," + scenario;
		if (!varIndexMap.containsKey (s)) {
			varIndexMap.put (s, index);
			return true;
		}

		return false;
	}


	/**
	 * Returns -1 for an unregistered type and scenario pair.
	 */
	protected int getHashMapViolationIndex (int type, int scenario) {
		String s = "violation:" + type + "," + scenario;
		if (varIndexMap.containsKey (s))
			return varIndexMap.get (s).intValue ();

		return -1;

	}

	protected boolean setHashMapViolationIndex (int type, int scenario, int index) {
		String s = "violation:" + type + "," + scenario;
		if (!varIndexMap.containsKey (s)) {
			varIndexMap.put (s, index);
			return true;
		}

		return false;
	}


	/**
	 * Returns -1 for an unregistered type and scenario pair.
	 */
	protected int getHashMapSurplusIndex (int type, int scenario) {
		String s = "surplus:" + type + "," + scenario;
		if (varIndexMap.containsKey (s))
			return varIndexMap.get (s).intValue ();

		return -1;

	}

	protected boolean setHashMapSurplusIndex (int type, int scenario, int index) {
		String s = "surplus:" + type + "," + scenario;
		if (!varIndexMap.containsKey (s)) {
			varIndexMap.put (s, index);
			return true;
		}

		return false;
	}


	/**
	 * Generate scenario/sample of arrival rates from Poisson distribution with confidence interval
	 * (NOT EFFICIENT)
	 * @param numScenario
	 */
	protected void generateScenario (int numScenario) {
		// Draws each rate by Poisson inversion around the period-0 mean, then clamps it to mean
		// plus or minus two standard deviations, with the lower bound floored at 0. For a mean of
		// 100 the range is [80, 120], so a draw of 125 becomes 120.
		scenarioLambda = new double[numTypes][numScenario];
		for (int i = 0; i < numTypes; i++) {
			// A new stream is created for each type and moved to its next substream before
			// drawing.
			RandomStream rs = new MRG32k3a ();
			rs.resetNextSubstream ();
			double mean = arrivalRates[i]; // TODO : computed from simulation exaluation

			double std = Math.sqrt (mean); // Standard deviation for Poisson
			double max = mean + 2.0 * std; // TODO : This value must be set by user !
			double min = Math.max (mean - 2.0 * std, 0.0); // TODO : This value must be set by user !
			for (int s = 0; s < numScenario; s++) {
				// inverseF returns an integer count, and the 1e-8 floor keeps a zero draw strictly
				// positive before the clamp.
				scenarioLambda[i][s] = Math.max (PoissonDist.inverseF (mean, rs.nextDouble ()), 1e-8);// TODO : This value(1e-8) must be set by user !

				// Make sure that the scenario lambda are in some confidence interval to
				// avoid unwilling scenarios generated
				// TODO : this must be improved by choosing the confidence interval with some significance
				if (scenarioLambda[i][s] > max)
					scenarioLambda[i][s] = max;
				else if (scenarioLambda[i][s] < min)
					scenarioLambda[i][s] = min;
			}
		}
	}
}
