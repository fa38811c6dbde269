package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.routing.WeightRouting;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLAbandon;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.util.Pair;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;

/**
 * Genetic optimization of weight-routing parameters. With n = totalNumSkills, a solution x has 3n
 * entries: x[0..n) holds constant weights, x[n..2n) call coefficients and x[2n..3n) group
 * coefficients. Entry i of each block belongs to the (type, group) pair skillList.get(i). Group
 * coefficients are stored transposed, as [group][type].
 */
public class MGAWeightRouting extends AbstractMGAWeightRouting {

	// The router being optimized
	protected WeightRouting.WeightRouter router = null;
	
	// Initial standard deviation of parameters
	protected double initConstStd = 10.0; 
	// Same for coefficients
	protected double initCoefStd = 100.0;
	
	// If true : optimize only on non-negative time coefficients
	protected boolean positiveTimeCoeffs = false;
	
	// True ==> Constant weights must be positive!
	protected boolean positiveConstantWeights = false; // By default, weights can be any real
	
	/**
	 * setRouter runs after super, and it reads cc. It throws ClassCastException if the call center
	 * router is not a WeightRouter.
	 */
	public MGAWeightRouting(CallCenterSim sim, RoutingObjectiveFunc objFunc) {
		super(sim, objFunc);
		setRouter();
	}

	protected void setRouter() {
		
		// Get router from simulation object. Must be a router of the right type!
		router = (WeightRouting.WeightRouter)cc.getRouter();
	}
	
	// This method computes the number of dimensions of the problem
	protected int computeNumDimensions() {
		
		// Number of dimensions of the search space:
		// The same number as the number of parameters in the router.
		// 1 parameter for constant weights, +1 parameter for time coefficients, +1 parameter for group coefficients
		return totalNumSkills*3; // Cst weights, call coeffs, group coeffs
	}
			
	/**
	 * Set to true to restrict all constant weights to be positive
	 * @param b true ==> all weights are positive
	 */
	public void setPositiveConstantWeights(boolean b) {
		positiveConstantWeights = b;
	}
	
	/**
	 * Returns whether all constant weights are restricted to be positive
	 * @return whether all constant weights are restricted to be positive
	 */
	public boolean getPositiveConstantWeights() {
		return positiveConstantWeights;
	}
	
	/**
	 * Set to true to restrict all time dependent coefficients of agent weights to be positive.
	 * @param b whether to only accept positive dependent coefficients
	 */
	public void setPositiveTimeCoeffs(boolean b) {
		positiveTimeCoeffs = b;
	}
	
	/**
	 * Returns whether all time dependent coefficients of agent weights are restricted to be positive.
	 * @return whether all time dependent coefficients of agent weights are restricted to be positive
	 */
	public boolean getPositiveTimeCoeffs() {
		return positiveTimeCoeffs;
	}
	
	/**
	 * Sets the initial standard deviation to apply for every constant weight
	 * on the start of the genetic algorithm. Default is 10.
	 * @param s standard dev for constant weights
	 */
	public void setInitConstStd(double s) {
		// Zero is rejected as well as negative values, so every initial standard deviation is
		// strictly positive.
		if(s <= 0)
			throw new IllegalArgumentException("The initial standard deviation must be greater than zero!");
		initConstStd = s;
	}
	
	/**
	 * Returns initial standard deviation for constant weights parameters.
	 * This standard deviation will only be applied once at the start of the genetic algorithm
	 * optimization.
	 * @return initial standard deviation
	 */
	public double getInitConstStd() {
		return initConstStd;
	}
	
	/**
	 * Sets the initial standard deviation to apply for every time coefficient
	 * on the start of the genetic algorithm. Default is 100.
	 * @param s standard dev for time coefficients
	 */
	public void setInitCoefStd(double s) {
		if(s <= 0)
			throw new IllegalArgumentException("The initial standard deviation must be greater than zero!");
		initCoefStd = s;
	}
	
	/**
	 * Returns initial standard deviation for time dependent coefficients of the agent weights.
	 * This standard deviation will only be applied once at the start of the genetic algorithm
	 * optimization.
	 * @return initial standard deviation
	 */
	public double getInitCoefStd() {
		return initCoefStd;
	}
	
	protected void printExtraInitialParameters() {
		
		// Print extra initial parameters
		System.out.println("Number of dimensions : "+numDimensions);
		if(!initUserParams) {
			System.out.println("Init constant standard deviation : "+initConstStd);
			System.out.println("Init coefficient standard deviation : "+initCoefStd);
		}
		else {
			System.out.println("Using user-defined routing parameters as initial means.");
			System.out.println("Init standard deviation ratio from mean : "+initUserParamsStdRatio);
		}
		System.out.println("Minimum standard deviation : "+normalDistMinStd);
		System.out.println("Positive to constant weights : "+positiveConstantWeights);
		System.out.println("Restrict to positive time coefficients : "+positiveTimeCoeffs);
		System.out.println("Best solution population ratio : "+bestSolPopRatio);
	}
		
	protected double[] initializeMean() {

		double[] mean = new double[numDimensions];

		// Set all mean values of parameters to zero
		if(!initUserParams) {
			for (int i = 0; i < numDimensions; i++) {				
				mean[i] = 0;
			}
		}
		// Use user-defined initial routing parameters as initial means
		else {			
			
			RouterManager rm = cc.getRouterManager();
			
			// Read constant weights
			if(!rm.getProperties().containsKey("constWeightsTG"))
				throw new IllegalArgumentException("Routing policy WEIGHTROUTING is missing "
						+"double array parameter : constWeightsTG !");
			// The property must be a DoubleArray holding a two-dimensional array, or the casts
			// throw.
			double[][] initConstWeights = (double[][])ArrayConverter.unmarshalArray((DoubleArray)rm.getProperties().get("constWeightsTG"));
			
			// Read time coefficients
			if(!rm.getProperties().containsKey("callCoeffsTG"))
				throw new IllegalArgumentException("Routing policy WEIGHTROUTING is missing "
						+"double array parameter : callCoeffsTG !");
			double[][] initCallCoeffs = (double[][])ArrayConverter.unmarshalArray((DoubleArray)rm.getProperties().get("callCoeffsTG"));
			
			// Read group coefficients
			if(!rm.getProperties().containsKey("groupCoeffsGT"))
				throw new IllegalArgumentException("Routing policy WEIGHTROUTING is missing "
						+"double array parameter : groupCoeffsGT !");
			double[][] initGroupCoeffs = (double[][])ArrayConverter.unmarshalArray((DoubleArray)rm.getProperties().get("groupCoeffsGT"));
			
			// Compute mean vector
			int totalNumSkills2 = totalNumSkills*2;
			// Only (type, group) pairs in skillList are read, so any other cells of the user
			// arrays are ignored. Group coefficients are read as [group][type] to match the GT
			// layout.
			for (int i = 0; i < totalNumSkills; i++) {
				Pair<Integer, Integer> p = skillList.get(i);
				mean[i] = initConstWeights[p.getFirst()][p.getSecond()];
				mean[i + totalNumSkills] = initCallCoeffs[p.getFirst()][p.getSecond()];				
				mean[i + totalNumSkills2] = initGroupCoeffs[p.getSecond()][p.getFirst()];
			}			
		}
		
		return mean;
	}
	
	protected double[] initializeStd() {
				
		double[] std = new double[numDimensions];
		
		// Set standard deviation of all parameters
		if(!initUserParams) {
			// The first n dimensions (constant weights) get initConstStd, and the remaining 2n
			// (both coefficient blocks) get initCoefStd.
			for (int i = 0; i < totalNumSkills; i++) 
				std[i] = initConstStd;
			for (int i = totalNumSkills; i < numDimensions; i++)
				std[i] = initCoefStd;
		}
		// Set standard deviation to a proportion of the user-param values
		else {
			// The user-parameter means are read again, and each std is the ratio times |mean|,
			// bounded below by normalDistMinStd. Mean -50 with ratio 0.2 gives std 10. A mean of 0
			// gets normalDistMinStd, so it is still explored.
			double[] mean = initializeMean(); // Initial means of user-params
			for (int i = 0; i < mean.length; i++) {
				std[i] = Math.max(Math.abs(mean[i])*initUserParamsStdRatio, normalDistMinStd);
			}
		}
		
		return std;
	}
	
	protected void printOptimalSolution(double[] x) {
		
		double[][] bestConstWeights = getConstWeights(bestResults.getX());
		System.out.println("Best constWeightsTG parameter : ");
		for (int k = 0; k < numTypes; k++) {
			System.out.println(Arrays.toString(bestConstWeights[k]));
		}
		
		double[][] bestCallCoeffs = getCallCoeffs(bestResults.getX());
		System.out.println("Best callCoeffsTG parameter : ");
		for (int k = 0; k < numTypes; k++) {
			System.out.println(Arrays.toString(bestCallCoeffs[k]));
		}
		
		double[][] bestGroupCoeffs = getGroupCoeffs(bestResults.getX());
		System.out.println("Best groupCoeffsGT parameter : ");
		for (int g = 0; g < numGroups; g++) {
			System.out.println(Arrays.toString(bestGroupCoeffs[g]));
		}		
	}	
	
	/**
	 * Clamping is done after sampling, so every generated candidate respects the positivity flags
	 * before it is evaluated.
	 */
	protected double[] generateSolution(double[] mean, double[] std) {
		
		double x[] = super.generateSolution(mean, std);	
		
		// Convert solution to positive values if needed
		restrictToPositiveValues(x);
		
		return x;
	}
	
	// Restrict some parameters of a solution to positive values
	protected void restrictToPositiveValues(double[] x) {
		
		// Restrict constant weights to always be positive
		if(positiveConstantWeights) {
			// Negative values are set to 0, not made positive, so "positive" here means
			// non-negative.
			for (int i = 0; i < totalNumSkills; i++) {
				if(x[i] < 0)
					x[i] = 0;
			}
		}
		
		// Force all positive time dependent coefficients
		if(positiveTimeCoeffs) {			
			int n = totalNumSkills;
			int n2 = n*2;
			for (int i = 0; i < totalNumSkills; i++) {
				
				// Call coefficients
				if(x[i+n] < 0)
					x[i+n] = 0;
				
				// Group coefficients
				if(x[i+n2] < 0)
					x[i+n2] = 0;
			}	
		}
	}
		
	/**
	 * With positiveTimeCoeffs, generateSolution already clamps both coefficient blocks to zero or
	 * above, so no per-skill test is done.
	 */
	protected boolean isSolutionValid(double[] x) {
		
		// Feasible if time coefficients are positive
		if(positiveTimeCoeffs)
			return true;		

		// A feasible weight set has at least ONE non-negative weight coefficient for each skill
		// (its call coefficient or its group coefficient)
		int offset = 2*totalNumSkills;
		for (int i = 0; i < totalNumSkills; i++) {
			 // A skill is rejected only when both of its coefficients are negative. A zero in
			 // either one is enough to pass.
			 if(x[i+totalNumSkills] < 0 && x[i+offset] < 0) { // Both a call coeff and a group coeff < 0
				return false;	// Infeasible !
			}
		}
		
		return true;
	}
	
	// Returns the constant weights given a solution vector x
	public double[][] getConstWeights(double x[]){
		
		// Sanity check for parameter x
		if(x.length != numDimensions)
			throw new IllegalArgumentException("Vector x does not have the right dimension !");
		
		// Cells for (type, group) pairs not in skillList stay 0.
		double[][] w = new double[numTypes][numGroups];
		
		for (int i = 0; i < totalNumSkills; i++) {
			Pair<Integer,Integer> p = skillList.get(i);
			w[p.getFirst()][p.getSecond()] = x[i];
		}
		
		return w;
	}
	
	// Returns the time coefficients of the agent weights
	public double[][] getCallCoeffs(double x[]){

		// Sanity check for parameter x
		if(x.length != numDimensions)
			throw new IllegalArgumentException("Vector x does not have the right dimension !");
		
		double[][] c = new double[numTypes][numGroups];
		
		for (int i = 0; i < totalNumSkills; i++) {
			Pair<Integer,Integer> p = skillList.get(i);
			c[p.getFirst()][p.getSecond()] = x[i+totalNumSkills];
		}
		
		return c;
	}
	
	// Returns the group coefficients of the agent weights
	public double[][] getGroupCoeffs(double x[]){

		// Sanity check for parameter x
		if(x.length != numDimensions)
			throw new IllegalArgumentException("Vector x does not have the size dimension !");
				
		// The result is transposed relative to the other two: [group][type], as expected by
		// setGroupCoeffsGT.
		double[][] c = new double[numGroups][numTypes];
		
		int offset = 2*totalNumSkills;
		for (int i = 0; i < totalNumSkills; i++) {
			Pair<Integer,Integer> p = skillList.get(i);
			c[p.getSecond()][p.getFirst()] = x[i+offset];
		}
		
		return c;
	}

	// Returns the score of a candidate solution x.
	public double eval(double[] x) {
		
		// Set routing parameters
		router.setConstWeightsTG(getConstWeights(x));
		// All three parameter sets are put on the router before sim.eval, so the score comes from
		// a run with this candidate only.
		router.setCallCoeffsTG(getCallCoeffs(x));
		router.setGroupCoeffsGT(getGroupCoeffs(x));
		
		// Simulate
		sim.eval();
		
		// Evaluate objective function
		double score = objFunc.getScore();
		
		return score;
	}

	public double[][] getBestConstWeights(){
		// The best-solution getters throw until optimize has produced bestResults.
		if (bestResults == null) { throw new RuntimeException("Routing has not yet been optimized! No solution available!"); }
		return getConstWeights(bestResults.getX());
	}

	public double[][] getBestCallCoeffs(){
		if (bestResults == null) { throw new RuntimeException("Routing has not yet been optimized! No solution available!"); }
		return getCallCoeffs(bestResults.getX());
	}

	public double[][] getBestGroupCoeffs(){
		if (bestResults == null) { throw new RuntimeException("Routing has not yet been optimized! No solution available!"); }
		return getGroupCoeffs(bestResults.getX());
	}

	public void exportSolution(String outputFn) {

		if(bestResults == null)
			throw new IllegalStateException("Cannot export solution : optimization has not been executed !");		
		
		// Only properties already present by these names are overwritten. Missing ones are not
		// added to the output file.
		List<AbstractProperty> l = sim.getCallCenter().getCallCenterParams().getRouter().getProperties().getPropertyList();
		for(AbstractProperty p : l) {
			if(p.getName().equals("constWeightsTG")) {
				((NumberArrayProperty)p).setValue(ArrayConverter.marshalArray(getBestConstWeights()));
			}
			if(p.getName().equals("callCoeffsTG")) {
				((NumberArrayProperty)p).setValue(ArrayConverter.marshalArray(getBestCallCoeffs()));
			}
			if(p.getName().equals("groupCoeffsGT")) {
				((NumberArrayProperty)p).setValue(ArrayConverter.marshalArray(getBestGroupCoeffs()));
			}
		}

		CallCenterSim.write(cc.getCallCenterParams(), outputFn);
	}

	public static void main (String[] args) throws Exception {
		
		// Get program arguments :
		if(args.length < 5 || args.length > 6) {			

			System.out.println("Must enter in arguments: [call center parameters][simulation parameters][max num iterations][pop size][pop elite]<[output XML]>");
			System.exit(2);
		}

		// Input params
		String mskParamsFilename = args[0];
		String simParamsFilename = args[1];
		
		// MGA parameters
		int maxIt;
		maxIt = Integer.parseInt(args[2]);
		int popSize = Integer.parseInt(args[3]);
		int popEliteSize = Integer.parseInt(args[4]);

		String outputXML = null;
		if(args.length >= 6) {
			// Output filename
			outputXML = args[5];
			if(!outputXML.endsWith(".xml") && !outputXML.endsWith(".XML"))
				throw new IllegalArgumentException("Output call center file must end with \".xml\" !");
		}
				
		System.out.println("MGA Weight Routing");

		// Read call center params
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		CallCenterParams ccParams = cnvCC.unmarshalOrExit(new File(mskParamsFilename));
		// Read sim params
		SimParamsConverter cnvSim = new SimParamsConverter();
		SimParams simParams = cnvSim.unmarshalOrExit(new File(simParamsFilename));

		// Register new router type
  		RouterManager.addRouterFactory(new WeightRouting.WeightRouterFactory());

		// Construct simulation
		CallCenterSim sim = new CallCenterSim(ccParams, simParams);
		
		// Service levels
		int numTypes = sim.getCallCenter().getNumInContactTypes();
		// This is the same target vector as in the other runner: 1 per type, plus a trailing 0 for
		// the aggregate when there are several types.
		int maxTypes = numTypes > 1 ? numTypes+1 : numTypes;
		double[] s = new double[maxTypes];
		Arrays.fill(s, 1);
		if(s.length > numTypes)
			s[s.length-1] = 0; // 0 All contact types
		
		// Objective function
		RoutingObjectiveFunc objFunc = new RoutObjFuncSLAbandon(sim, 1, 1, s, s);
				
		MGAWeightRouting opt = new MGAWeightRouting(sim, objFunc);
		// These calls override the defaults (10 for constants, 100 for coefficients). Constant
		// weights start with std 1000.
		opt.setInitCoefStd(100);
		opt.setInitConstStd(1000);
		
		// Run optimization
		long startTime = System.currentTimeMillis();
		opt.optimize(popSize, popEliteSize, maxIt, 3, 0.1);
		double optTimeSec = (System.currentTimeMillis() - startTime)*0.001;
		
		// Set best weight solution to sim
		WeightRouting.WeightRouter r = (WeightRouting.WeightRouter)sim.getCallCenter().getRouter();
		// The best parameters are applied before the final simulation, since the router is left
		// holding whatever candidate was evaluated last.
		r.setConstWeightsTG(opt.getBestConstWeights());
		r.setCallCoeffsTG(opt.getBestCallCoeffs());
		r.setGroupCoeffsGT(opt.getBestGroupCoeffs());
		
		System.out.println("Simulating best solution : ");
		
		// Run simulation
		sim.eval();
		System.out.println(sim.formatStatistics());
		
		// Save best call center
		if(outputXML != null)
			opt.exportSolution(outputXML);
				
		System.out.println("\nOptimization time : "+optTimeSec+" sec");
	}
}
