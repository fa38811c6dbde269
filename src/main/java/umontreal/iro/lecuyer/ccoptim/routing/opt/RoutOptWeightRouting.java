package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.routing.WeightRouting;
import umontreal.iro.lecuyer.ccoptim.routing.WeightRouting.WeightRouter;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLFeasible;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.ccoptim.util.FiniteGradientDescent;
import umontreal.iro.lecuyer.ccoptim.util.MultiDimNumFunction;
import umontreal.iro.lecuyer.ccoptim.util.RunTimeLimit;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.util.Pair;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.BooleanArray;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;

/**
 * Optimizes the constant weights, call coefficients and group coefficients of a Weight routing.
 * <p>
 * The routing uses three weights for each contact type/agent group pair.
 */
public class RoutOptWeightRouting implements MultiDimNumFunction, RunTimeLimit {

	// Finite gradient descent
	private GradientDescentWeightRouting fgd = null;

	// Bounds for the variables
	private double[] maxBounds = null;
	private double[] minBounds = null;

	// Call center simulation
	private CallCenterSim sim = null;
	private CallCenter cc = null;

	// Objective function
	private RoutingObjectiveFunc objFunc = null;

	// Number of contact types
	private int numTypes = 0;

	// Number of agent groups
	private int numGroups = 0;

	// Agent group/contact type matrix
	private boolean[][] canServe = null;

	// Index of weight coefficients used to solve the optimization problem
	private ArrayList<Pair<Integer, Integer>> weightIndexList = null;

	// Best solution vector found
	private double[] solutionVector = null;

	// Offset of call coefficients vector in the optimal solution
	private int offsetCallCoeffs = -1;

	// Offset of group coefficients vector in the optimal solution
	private int offsetGroupCoeffs = -1;

	// Call coefficients multiplier
	private double callCoeffsMult = 1000.0;

	// Group coefficients multiplier
	private double groupCoeffsMult = 1000.0;
	
	// Constant weights applied to the router. Each row represents a contact type and each column an agent group.
	private double[][] constWeights = null;

	// Call coefficients applied to the router. Each row represents a contact type and each column an agent group.
	private double[][] callCoeffs = null;

	// Group coefficients applied to the router. Each row represents an agent group and each column a contact type.
	private double[][] groupCoeffs = null;
	
	// Results
	private Results bestResults = null;

	// Number of dimensions
	private int numDimensions = -1;

	// Number of skills
	private int totalNumSkills = -1;

	// Weight router used in the call center
	private WeightRouter router = null;

	// Indicates to use manual relocation for all decisions variables or only for the skills.
	private boolean manualRelocationAll = false;

	/**
	 * This class contains the values of the best solution found by the optimization. It contains the score and the three
	 * matrices used to solve the optimization problem.
	 */
	public static class Results {

		// Matrix containg the constant weights
		private double[][] constWeights = null;

		// Matrix containing the call coefficients
		private double[][] callCoeffs = null;

		// Matrix containing the group coefficients
		private double[][] groupCoeffs = null;

		// Resulting score
		private double score = Double.POSITIVE_INFINITY;

		/**
		 * Creates a set of Results, containing the score and the three matrices of weights.
		 * 
		 * @param constWeights matrix of constant weights
		 * @param callCoeffs matrix of call coefficients
		 * @param groupCoeffs matrix of group coefficients
		 * @param score output score
		 */
		public Results(double[][] constWeights, double[][] callCoeffs, double[][] groupCoeffs, double score) {
			this.score = score;
			// The matrices are copied deeply, so later changes to the caller's arrays, such as the
			// reused fields used by eval, do not change the stored results.
			this.constWeights = new double[constWeights.length][];
			for (int i = 0; i < constWeights.length; i++) {
				this.constWeights[i] = new double[constWeights[i].length];
				for (int j = 0; j < constWeights[i].length; j++) {
					this.constWeights[i][j] = constWeights[i][j];
				}
			}

			this.callCoeffs = new double[callCoeffs.length][];
			for (int i = 0; i < callCoeffs.length; i++) {
				this.callCoeffs[i] = new double[callCoeffs[i].length];
				for (int j = 0; j < callCoeffs[i].length; j++) {
					this.callCoeffs[i][j] = callCoeffs[i][j];
				}
			}

			this.groupCoeffs = new double[groupCoeffs.length][];
			for (int i = 0; i < groupCoeffs.length; i++) {
				this.groupCoeffs[i] = new double[groupCoeffs[i].length];
				for (int j = 0; j < groupCoeffs[i].length; j++) {
					this.groupCoeffs[i][j] = groupCoeffs[i][j];
				}
			}
		}

		/**
		 * Returns the score of the results (value of the objective function).
		 * 
		 * @return the score (value of the objective function)
		 */
		public double getScore() {
			return score;
		}

		/**
		 * Returns the constant weight matrix of the results.
		 * 
		 * @return the constant weight matrix of the results
		 */
		public double[][] getConstWeights() {
			// The internal array is returned as is, so a caller that changes it also changes the
			// stored results.
			return constWeights;
		}

		/**
		 * Returns the call coefficient matrix of the results.
		 * 
		 * @return the call coefficient matrix of the results
		 */
		public double[][] getCallCoeffs() {
			return callCoeffs;
		}

		/**
		 * Returns the group coefficient matrix of the results.
		 * 
		 * @return the group coefficient matrix of the results
		 */
		public double[][] getGroupCoeffs() {
			return groupCoeffs;
		}
	}

	/**
	 * Creates a new Weight routing optimization problem object with the simulation and objective function.
	 * 
	 * @param sim call center simulator
	 * @param objFunc objective function
	 */
	public RoutOptWeightRouting(CallCenterSim sim, RoutingObjectiveFunc objFunc) {
		this.sim = sim;
		this.cc = sim.getCallCenter();
		this.objFunc = objFunc;

		init();
	}

	/**
	 * Initializes the object with the informations given in the constructor.
	 */
	public void init() {
		// Best results
		bestResults = null;

		// Retrieves number of types and groups
		numTypes = cc.getNumInContactTypes();
		numGroups = cc.getNumAgentGroups();

		// Gets router policy and init fields
		if (!cc.getCallCenterParams().getRouter().getRouterPolicy().equals("WEIGHTROUTING")) {
			throw new IllegalArgumentException("Error : Call center routing policy must be WEIGHTROUTING !");
		}
		if (!(cc.getRouter() instanceof WeightRouter)) {
			throw new IllegalArgumentException("Call center router is not WeightRouter !");
		}
		router = (WeightRouter) cc.getRouter();

		// Create agent group / contact type matrix
		RouterManager rm = cc.getRouterManager();
		if (!rm.getProperties().containsKey("canServeGT")) {
			throw new IllegalArgumentException("Routing policy WEIGHTROUTING is missing boolean array parameter : canServeGT !");
		}
		// The property is cast to BooleanArray without a type check, so a canServeGT of another
		// type fails with a ClassCastException.
		canServe = (boolean[][]) ArrayConverter.unmarshalArray((BooleanArray) rm.getProperties().get("canServeGT"));
		// The canServeGT matrix is indexed [group][type], so its rows must match the number of
		// groups and its columns the number of contact types. Only the first row's length is
		// compared with the number of types.
		if (canServe.length != numGroups || canServe[0].length != numTypes) {
			throw new IllegalArgumentException("Error : canServeGT matrix is incompatible !");
		}

		// Creates the list of weights to optimize
		weightIndexList = new ArrayList<Pair<Integer, Integer>>();
		// A group counts as empty only when its effective staffing is 0 in every main period.
		boolean[] emptyGroup = new boolean[numGroups];
		for (int g = 0; g < numGroups; g++) {
			emptyGroup[g] = true;
			for (int p = 0; p < cc.getNumMainPeriods(); p++) {
				if (cc.getAgentGroupManager(g).getEffectiveStaffing(p) > 0) {
					emptyGroup[g] = false;
					break;
				}
			}
			if (emptyGroup[g]) {
				System.out.println("Group " + g + " is empty. Do no optimize the parameters related to this group.");
			}
		}

		for (int k = 0; k < numTypes; k++) {
			for (int g = 0; g < numGroups; g++) {
				// Pairs are appended with the contact type in the outer loop, which fixes each
				// pair's index in the decision vector. For example, with 2 types and 2 groups that
				// all serve every type, the order is (0,0), (0,1), (1,0), (1,1). A pair is
				// optimized only if its group can serve the type and has staff in at least one
				// main period.
				if (canServe[g][k] && !emptyGroup[g]) {
					weightIndexList.add(new Pair<Integer, Integer>(k, g));
				}
			}
		}

		// Initialize fields
		numDimensions = 3 * weightIndexList.size();
		totalNumSkills = weightIndexList.size();
		offsetCallCoeffs = weightIndexList.size();
		offsetGroupCoeffs = 2 * weightIndexList.size();
		solutionVector = new double[numDimensions];
		constWeights = new double[numTypes][numGroups];
		callCoeffs = new double[numTypes][numGroups];
		// These matrices are reused by every call to eval. Entries for pairs that are not
		// optimized are never written, so they stay 0 in what is passed to the router.
		groupCoeffs = new double[numGroups][numTypes];

		// Set bounds (default)
		minBounds = null;
		// Calling init resets the bounds and the best results, and rebuilds the pair list from the
		// current staffing.
		maxBounds = null;
	}

	/**
	 * Sets the gradient descent to use for the optimization.
	 * 
	 * @param fgd finite gradient descent object
	 */
	public void setGradientDescentWeightRouting(GradientDescentWeightRouting fgd) {
		this.fgd = fgd;
	}

	/**
	 * Returns the gradient descent used for the optimization.
	 * 
	 * @return the gradient descent used for the optimization
	 */
	public GradientDescentWeightRouting getGradientDescentWeightRouting() {
		return fgd;
	}

	/**
	 * Sets the maximum and minimum bounds for each decision variable.
	 * 
	 * @param maxBounds array of maximum bounds for each decision variable
	 * @param minBounds array of minimum bounds for each decision variable
	 */
	public void setGradientDescentBounds(double[] maxBounds, double[] minBounds) {
		this.maxBounds = maxBounds;
		this.minBounds = minBounds;
	}

	/**
	 * Returns the array containing the maximum bounds of each decision variables.
	 * 
	 * @return the array containing the maximum bounds of each decision variables
	 */
	public double[] getMaxBounds() {
		return maxBounds;
	}

	/**
	 * Returns the array containing the minimum bounds of each decision variable.
	 * 
	 * @return the array containing the minimum bounds of each decision variable
	 */
	public double[] getMinBounds() {
		return minBounds;
	}

	/**
	 * Sets the multiplier used for the call coefficients. The given m, uses the following optimization variables internally:
	 * <p>
	 * cC<sub>j,g</sub> = m * cc<sub>j,g</sub>.
	 * 
	 * @param d positive constant multiplier for call coefficients
	 */
	public void setCallCoeffsMult(double d) {
		// The multiplier must be strictly positive because the initial values are divided by it.
		if (d <= 0) {
			throw new IllegalArgumentException("Call coefficients multiplier must be strictly positive !");
		}
		callCoeffsMult = d;
	}

	/**
	 * Returns the multiplier used for the call coefficients.
	 * 
	 * @return the multiplier used for the call coefficients
	 */
	public double getCallCoeffsMult() {
		return callCoeffsMult;
	}

	/**
	 * Sets the multiplier used for the group coefficients. The given m, uses the following optimization variables internally:
	 * <p>
	 * gC<sub>g,j</sub> = m * gc<sub>g,j</sub>.
	 * 
	 * @param d positive constant multiplier for group coefficients
	 */
	public void setGroupCoeffsMult(double d) {
		if (d <= 0) {
			throw new IllegalArgumentException("Group coefficients multiplier must be strictly positive !");
		}
		groupCoeffsMult = d;
	}

	/**
	 * Returns the multiplier used for the group coefficients.
	 * 
	 * @return the mutliplier used for the group coefficients
	 */
	public double getGroupCoeffsMult() {
		return groupCoeffsMult;
	}

	/**
	 * Sets the flag indicating if to use manual relocation for all the decision varibles or only for the skills. Use <b>false</b> for the skills only
	 * and <b>true</b> for all.
	 * 
	 * @param b <b>true</b> to use manual relocation for all the decision variables
	 */
	public void setManualRelocationAll(boolean b) {
		manualRelocationAll = b;
	}

	/**
	 * Returns the flag determining if to use manual relocation for all the decision variables.
	 * 
	 * @return the flag determining if to use manual relocation for all the decision variables
	 */
	public boolean getManualRelocationAll() {
		return manualRelocationAll;
	}

	@Override
	public void setTimeLimitSec(int sec) {
		// This method and the two below delegate to the gradient descent object, so it must have
		// been set before they are called.
		fgd.setTimeLimitSec(sec);
	}

	@Override
	public int getTimeLimitSec() {
		return fgd.getTimeLimitSec();
	}

	@Override
	public int getLastRunTimeSec() {
		return fgd.getLastRunTimeSec();
	}

	/**
	 * Executes the routing optimization with an initial vector equivalent to the values currently in the call center given at construction.
	 * 
	 * @return the optimal (minimum) value of the cost function
	 */
	public double optimize() {
		// The initial vector is taken from the routing parameters currently in the call center
		// parameters. These three properties must be present, and each is indexed like the matrix
		// it fills.
		double[] initVector = new double[numDimensions];

		RouterManager rm = cc.getRouterManager();
		if (!rm.getProperties().containsKey("constWeightsTG")) {
			throw new IllegalArgumentException("Routing policy WEIGHTROUTING is missing double array parameter : constWeightsTG !");
		}
		double[][] initConstWeights = (double[][]) ArrayConverter.unmarshalArray((DoubleArray) rm.getProperties().get("constWeightsTG"));
		if (!rm.getProperties().containsKey("callCoeffsTG")) {
			throw new IllegalArgumentException("Routing policy WEIGHTROUTING is missing double array parameter : callCoeffsTG !");
		}
		double[][] initCallCoeffs = (double[][]) ArrayConverter.unmarshalArray((DoubleArray) rm.getProperties().get("callCoeffsTG"));
		if (!rm.getProperties().containsKey("groupCoeffsGT")) {
			throw new IllegalArgumentException("Routing policy WEIGHTROUTING is missing double array parameter : groupCoeffsGT !");
		}
		double[][] initGroupCoeffs = (double[][]) ArrayConverter.unmarshalArray((DoubleArray) rm.getProperties().get("groupCoeffsGT"));

		for (int i = 0; i < weightIndexList.size(); i++) {
			Pair<Integer, Integer> p = weightIndexList.get(i);
			initVector[i] = initConstWeights[p.getFirst()][p.getSecond()];
			initVector[offsetCallCoeffs + i] = initCallCoeffs[p.getFirst()][p.getSecond()] / callCoeffsMult;
			// Group coefficients are stored [group][type], so the pair's indices are swapped here.
			// Each coefficient is divided by its multiplier so that eval, which multiplies it
			// back, hands the router the configured value. For example, with a multiplier of 1000,
			// a coefficient of 2.0 becomes the variable 0.002.
			initVector[offsetGroupCoeffs + i] = initGroupCoeffs[p.getSecond()][p.getFirst()] / groupCoeffsMult;
		}
		return optimize(initVector);
	}

	/**
	 * Executes the routing optimization with the given initial vector.
	 * <p>
	 * <b> Note : </b> The initial vector given must be formated as follows : x = [ w<sub>1</sub> , w<sub>2</sub> , ... , w<sub>n</sub> , cc<sub>1</sub> , cc<sub>2</sub> , ... , cc<sub>n</sub>, gc<sub>1</sub> , gc<sub>2</sub> , ... , gc<sub>n</sub> ] , where n is the number of contact type/agent group pairs to optimize.
	 * 
	 * @param initVector the initial decision value vector
	 * @return the optimal (minimum) value of the cost function
	 */
	public double optimize(double[] initVector) {
		System.out.println("Execute Finite Gradient Descent optimization : ");

		// Initialize gradient descent method
		if (fgd == null) {
			// The gradient descent must be set before optimizing; there is no default.
			throw new IllegalStateException("Error : Finite gradient descent object is missing !");
		}
		if (manualRelocationAll) {
			// The first totalNumSkills entries of the vector are the constant weights. With
			// manualRelocationAll off, only that first block is passed as the limit; with it on,
			// the whole vector is.
			fgd.setMaxWeightsIndex(numDimensions);
		} else {
			fgd.setMaxWeightsIndex(totalNumSkills);
		}

		// Null bounds are passed through unchanged, which is the default set by init.
		fgd.setBounds(maxBounds, minBounds);

		// Call gradient descent
		FiniteGradientDescent.Results results = fgd.optimize(initVector);

		// Save final solution
		solutionVector = results.getX();

		// Convert solution vector into matrices (True weights)
		double[][] bestConstWeights = new double[numTypes][numGroups];
		double[][] bestCallCoeffs = new double[numTypes][numGroups];
		double[][] bestGroupCoeffs = new double[numGroups][numTypes];
		for (int i = 0; i < weightIndexList.size(); i++) {
			Pair<Integer, Integer> p = weightIndexList.get(i);
			// These matrices are freshly allocated, so pairs that were not optimized come out as 0
			// in the results.
			bestConstWeights[p.getFirst()][p.getSecond()] = solutionVector[i];
			bestCallCoeffs[p.getFirst()][p.getSecond()] = solutionVector[offsetCallCoeffs + i] * callCoeffsMult;
			// The solution vector is turned back into true coefficients by multiplying by the
			// multipliers. The group matrix is again indexed [group][type].
			bestGroupCoeffs[p.getSecond()][p.getFirst()] = solutionVector[offsetGroupCoeffs + i] * groupCoeffsMult;
		}
		double bestScore = results.getValue();

		// Saves result
		bestResults = new Results(bestConstWeights, bestCallCoeffs, bestGroupCoeffs, bestScore);

		// Display results
		System.out.println("\nResults : ");
		System.out.println("Best constWeightsTG parameter : ");
		for (int k = 0; k < numTypes; k++) {
			System.out.println(Arrays.toString(bestConstWeights[k]));
		}
		System.out.println("Best callCoeffsTG parameter : ");
		for (int k = 0; k < numTypes; k++) {
			System.out.println(Arrays.toString(bestCallCoeffs[k]));
		}
		System.out.println("Best groupCoeffsGT parameter : ");
		for (int g = 0; g < numGroups; g++) {
			System.out.println(Arrays.toString(bestGroupCoeffs[g]));
		}
		System.out.println("Best score = " + bestScore);
		System.out.println("\nExecution time: " + fgd.getLastRunTimeSec() + " sec");

		return bestScore;
	}

	/**
	 * Returns the number of decision variables of the optimization (three per agent group/contact type pair).
	 * 
	 * @return the number of decision variables of the optimization
	 */
	@Override
	public int getNumDimensions() {
		return numDimensions;
	}

	/**
	 * Evaluates the cost function at vector <code>x</code>. <b>Note :</b> The vector x must be formated as follows : x = [ w<sub>1</sub> , w<sub>2</sub> , ... , w<sub>n</sub> , cc<sub>1</sub> , cc<sub>2</sub> , ... , cc<sub>n</sub>, gc<sub>1</sub> , gc<sub>2</sub> , ... , gc<sub>n</sub> ] , where n is the number of contact type/agent group pairs to optimize.
	 * 
	 * @param x vector of decision value to evaluate
	 * @return the output score of the given vector
	 */
	@Override
	public double eval(double[] x) {
		System.out.print("Simulating ... ");

		// Apply weights
		for (int i = 0; i < totalNumSkills; i++) {
			Pair<Integer, Integer> p = weightIndexList.get(i);
			constWeights[p.getFirst()][p.getSecond()] = x[i];
			callCoeffs[p.getFirst()][p.getSecond()] = x[offsetCallCoeffs + i] * callCoeffsMult;
			groupCoeffs[p.getSecond()][p.getFirst()] = x[offsetGroupCoeffs + i] * groupCoeffsMult;
		}
		// Each evaluation changes the router in place, so the router keeps the last evaluated
		// point and not necessarily the best one.
		router.setConstWeightsTG(constWeights);
		router.setCallCoeffsTG(callCoeffs);
		router.setGroupCoeffsGT(groupCoeffs);

		// Call center simulation and return output
		sim.eval();
		double score = objFunc.getScore();
		System.out.println(",\t score = " + score);
		return score;
	}

	/**
	 * Returns the results of the previous call to optimize.
	 * 
	 * @return the results of the previous call to optimize
	 */
	public Results getBestResults() {
		return bestResults;
	}

	/**
	 * Returns the constant weight matrix of the results of the last optimization.
	 * 
	 * @return the constant weight matrix of the results of the last optimization
	 */
	public double[][] getBestConstWeights() {
		// Each getBest method throws until optimize has completed at least once.
		if (bestResults == null) {
			throw new RuntimeException("Routing has not yet been optimized! No solution available!");
		}
		return bestResults.getConstWeights();
	}

	/**
	 * Returns the call coefficient matrix of the results of the last optimization.
	 * 
	 * @return the call coefficient matrix of the results of the last optimization
	 */
	public double[][] getBestCallCoeffs() {
		if (bestResults == null) {
			throw new RuntimeException("Routing has not yet been optimized! No solution available!");
		}
		return bestResults.getCallCoeffs();
	}

	/**
	 * Returns the group coefficient matrix of the results of the last optimization.
	 * 
	 * @return the group coefficient matrix of the results of the last optimization
	 */
	public double[][] getBestGroupCoeffs() {
		if (bestResults == null) {
			throw new RuntimeException("Routing has not yet been optimized! No solution available!");
		}
		return bestResults.getGroupCoeffs();
	}

	/**
	 * Returns the score of the previous optimization.
	 * 
	 * @return the score of the previous optimization
	 */
	public double getBestScore() {
		if (bestResults == null) {
			throw new RuntimeException("Routing has not yet been optimized! No score available!");
		}
		return bestResults.getScore();
	}

	/**
	 * Exports the solution (constant weight, call and group coefficients) found in the last optimization into a XML call center parameter file in the routing policy parameters.
	 * 
	 * @param outputFn output filename
	 */
	public void exportSolution(String outputFn) {
		// Copy best results into call center weights
		if (bestResults == null) {
			throw new IllegalStateException("Cannot export solution : optimization has not been executed !");
		}

		// Apply weights
		List<AbstractProperty> l = sim.getCallCenter().getCallCenterParams().getRouter().getProperties().getPropertyList();
		// Only properties that already exist under these names are overwritten. A missing one is
		// not added to the exported file.
		for (AbstractProperty p : l) {
			if (p.getName().equals("constWeightsTG")) {
				((NumberArrayProperty) p).setValue(ArrayConverter.marshalArray(bestResults.getConstWeights()));
			}
			if (p.getName().equals("callCoeffsTG")) {
				((NumberArrayProperty) p).setValue(ArrayConverter.marshalArray(bestResults.getCallCoeffs()));
			}
			if (p.getName().equals("groupCoeffsGT")) {
				((NumberArrayProperty) p).setValue(ArrayConverter.marshalArray(bestResults.getGroupCoeffs()));
			}
		}

		// The whole call center parameter set is written, with the three routing properties
		// replaced by the best solution.
		CallCenterSim.write(cc.getCallCenterParams(), outputFn);
	}

	public static void main(String[] args) throws Exception {
		// Read arguments
		if (args.length < 4 || args.length > 5) {
			System.out.println("Must enter in arguments: [call center parameters][simulation parameters][max num iterations][max time sec]<[output XML]>");
			System.exit(2);
		}
		String mskParamsFilename = args[0];
		String simParamsFilename = args[1];
		int maxIt = Integer.parseInt(args[2]);
		int maxTimeSec = Integer.parseInt(args[3]);
		String outputXML = null;

		if (args.length >= 5) {
			outputXML = args[4];
			// Only the lowercase and uppercase ".xml" suffixes are accepted.
			if (!outputXML.endsWith(".xml") && !outputXML.endsWith(".XML")) {
				throw new IllegalArgumentException("Output call center file must end with \".xml\" !");
			}
		}

		// Load parameters
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		CallCenterParams ccParams = cnvCC.unmarshalOrExit(new File(mskParamsFilename));
		SimParamsConverter cnvSim = new SimParamsConverter();
		SimParams simParams = cnvSim.unmarshalOrExit(new File(simParamsFilename));
		// The factory is registered before the simulator is built, so that a WEIGHTROUTING policy
		// can produce a WeightRouter, which init requires.
		RouterManager.addRouterFactory(new WeightRouting.WeightRouterFactory());

		// Create call center simulator
		CallCenterSim sim = new CallCenterSim(ccParams, simParams);

		// Objective function
		RoutingObjectiveFunc objFunc = new RoutObjFuncSLFeasible(sim);

		// Initialize optimization problem
		RoutOptWeightRouting opt = new RoutOptWeightRouting(sim, objFunc);

		// Set manual relocation
		opt.setManualRelocationAll(false);

		// Compute bounds for routing variable
		opt.setGradientDescentBounds(null, null);

		// Init finite gradient descent and set parameters
		int gradientMethod = 0;
		double startDistMult = 1.0;
		// These are the largest and smallest step distances passed to the gradient descent.
		double maxDist = 10;
		double minDist = 1e-15;
		double relTol = 1e-5;

		// Creation of finite gradient descent
		GradientDescentWeightRouting fgd = new GradientDescentWeightRouting(opt, startDistMult, maxIt, relTol);
		fgd.setDistances(maxDist, minDist);
		fgd.setGradientMethod(gradientMethod);
		fgd.setMaxItNoImprTol(8L);
		fgd.setMaxItNoImprCorrect(3);
		fgd.setUseManualRelocation(false);
		fgd.setMaxRelocationValue(2.0 / 12.0);
		fgd.setMinRelocationValue(0.0);
		fgd.setTimeLimitSec(maxTimeSec);

		// Set coefficient multiplier
		opt.setCallCoeffsMult(1.0);
		opt.setGroupCoeffsMult(1.0);

		// Set gradient descent
		opt.setGradientDescentWeightRouting(fgd);

		// Start optimization
		long startTime = System.currentTimeMillis();
		opt.optimize();
		// System.currentTimeMillis returns milliseconds; multiplying by 0.001 converts to seconds,
		// so 2500 ms gives 2.5 sec.
		double optTimeSec = (System.currentTimeMillis() - startTime) * 0.001;

		// Apply final solution
		WeightRouter r = (WeightRouter) sim.getCallCenter().getRouter();
		r.setConstWeightsTG(opt.getBestConstWeights());
		r.setCallCoeffsTG(opt.getBestCallCoeffs());
		r.setGroupCoeffsGT(opt.getBestGroupCoeffs());

		// Simulates and print final statistics
		System.out.println("Simulating best solution : ");
		// This extra simulation measures the statistics of the best solution. Its result is not
		// part of the optimization time printed below.
		sim.eval();
		System.out.println(sim.formatStatistics());
		
		// Export solution
		if(outputXML != null) {
			opt.exportSolution(outputXML);
		}
		
		System.out.println("\nOptimization time : " + optTimeSec + " sec");
	}
}
