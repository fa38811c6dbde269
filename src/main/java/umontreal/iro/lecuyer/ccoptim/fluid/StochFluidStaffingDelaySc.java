package umontreal.iro.lecuyer.ccoptim.fluid;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import umontreal.iro.lecuyer.ccoptim.util.Solver;
import umontreal.iro.lecuyer.ccoptim.util.SolverException;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Builds and solves a scenario-based staffing model. Binary b_s marks each sampled arrival-rate
 * scenario as fully served, and at least numScenario*(1-delayTarget) of them must be. The integer
 * staffing is then passed to BalanceFluidRouting.
 */
public class StochFluidStaffingDelaySc {
	private DelayScenarioGenerator scenarioGenerator = null; 
	
	CallCenter cc = null;
	boolean verbose = true;
	
	/** Number of agent groups. */
	int numGroups = -1;
	
	/** Number of call types. */
	int numTypes = -1;
	
	/** Arrival rate of call type i. */
	double[] arrivalRates = null;
	
	/** Service rate of type i call. */
	double[] serviceRates = null;
	
	/** Number of agents in agent group j. */
	int[] numAgents = null;
	
	/** Staffing cost for agent group j. */
	double[] agentCosts = null;
	
	/** Objective value */
	double objValue = -1;
	
	/** Optimal staffing vector */
	int[] optStaffing = null;
	
	/** Optimal objective */
	double optObjective = 0.0;
	
	/** Optimal call allocation weight for each scenario. */
	double[][][] optCallGroupAlloc = null;
	
	/** Binary value of lambda for different scenarios (satisfy the target or not). */
	int[] optBinaryScenario = null;
	
	/**
	 * Indexed [agent group][call type]; true when the router lets group g serve type k.
	 */
	boolean[][] canServe = null;
	
	/** Class of the solver used to solve the optimization model. */
	Class defaultSolverClass = null;
	/**
	 * Rebuilt by setInitialLoadConstr; its variable order must match varIndexMap.
	 */
	Solver solver = null;
	/**
	 * Count of model variables; equals varIndexMap.size() once the model is built.
	 */
	int totalVar = -1;
	
	/** Solver class name. */
	String solverClassName = "umontreal.iro.lecuyer.ccoptim.util.Cplex12Solver";
	
	/** Skill link penalty. */
	double skillCost = 0.1;
	/** Number of skills for each agent group. */
	int[] skillCount = null;
	
	/** If solve IP or solve LP */
	boolean solveIP = true;
	
	double[] callCoeffs = {1,1,1,1,1,1,1};
	/**
	 * Indexed [call type]; lists the groups that can serve that type, in increasing group order.
	 */
	int[][] groupSets = null;
	
	double minGeneralistCoeff = 1.0;
	/**
	 * Lower bound on the sum of staffing variables; never negative.
	 */
	int minTotalAgents = -1;
	
	/** Number of scenario in the algorithm. */
	int numScenario = 50;
	
	/** Index map. */
	HashMap<String, Integer> varIndexMap = null;
	
	/**
	 * Indexed [call type][scenario]; filled by the scenario generator in init.
	 */
	double[][] scenarioLambda = null;
	
	/** Target delay. */
	double delayTarget = -1.0;

	public StochFluidStaffingDelaySc(CallCenter cc, 
			 int numScenario,
			 double delayTarget,
			 DelayScenarioGenerator scenGen) {
		
		// These three fields must be set before init, which uses them to generate scenarios and
		// the minimum agent bound.
		this.numScenario = numScenario;
		this.delayTarget = delayTarget;
		this.scenarioGenerator = scenGen;
		
		init(cc);
	}
	
	/**
	 Arguments : <call center file> <number of scenarios> <delay target> <scenario mode>
	 
	 Scenario modes :
	 1 :  independent scenario generator
	 2 :  erlang C algorithm
	 3 :  erlang A algorithm
	 
	 * @param args command line arguments
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		
		if(args.length < 4) {
			System.err.println("Must enter: <call center file> <number of scenarios> <delay target> <scenario mode>");
			System.exit(-1);
		}
		
		// Specify the MSKCC parameter file
		String mskParamsFilename = args[0];
		
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		CallCenterParams mskccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskParamsFilename));
	
		// Create the call center from the parameter file
		CallCenter cc = new CallCenter(mskccParams);
		cc.create();

		DecimalFormat df = new DecimalFormat("#.#");
	    df.setMinimumFractionDigits(2);
	    df.setMaximumFractionDigits(2);
	    
	    // The mode is checked before any generator is created, so an unknown mode fails before
	    // optimization starts.
	    int scenarioMode = Integer.parseInt(args[3]);
	    if(scenarioMode <1 || scenarioMode > 3) {
	    	throw new IllegalArgumentException("Error : Scenario Mode not available : " + scenarioMode);
	    }
	    
	    DelayScenarioGenerator scenGen = null;
	    if(scenarioMode == 1) {
	    	scenGen = new DelayIndepScenarioGen(cc);
	    }
	    else if(scenarioMode == 2) {
	    	scenGen = new DelayErlangCScenarioGen(cc);
	    }
	    else if(scenarioMode == 3) {
	    	scenGen = new DelayErlangAScenarioGen(cc);
	    } 
		
	    StochFluidStaffingDelaySc fluid = null; 
	    
	    int numScen = Integer.parseInt(args[1]);
	    double delay = Double.parseDouble(args[2]);
	    System.out.println("Delay scenario mode : " + scenarioMode);
	    System.out.println("Target delay : " + delay);
	    System.out.println("Number of scenarios : " + numScen);
	    fluid = new StochFluidStaffingDelaySc(cc, numScen, delay, scenGen);
	    
	    fluid.optimize();
	    double cost = fluid.getOptimalObjective();
	    int[] staffing = fluid.getOptimalStaffing();
	    
	    System.out.print("\nstaffing = [");
	    for (int i = 0; i < staffing.length; i++) 
	      System.out.printf("%d%s", staffing[i], (i < staffing.length - 1) ? ", " : "]\n");
	    System.out.println("cost : " + cost);
	}
	
	
	public Solver generateSolver () {
		try {
			// On failure the JVM exits with code -2. The final return is reached only if
			// System.exit returns.
			return (Solver) defaultSolverClass.newInstance();
		} catch (IllegalAccessException e) {
			System.err.println("Error while instantiating new default Solver !");
			e.printStackTrace();
			System.exit(-2);
		} catch (InstantiationException e) {
			System.err.println("Error while instantiating new default Solver !");
			e.printStackTrace();
			System.exit(-2);
		}
		return null;
	}
	
	public void setDefaultSolver (Class c) {
		this.defaultSolverClass = c;
	}
	
	/**
	 * Order matters: canServe and groupSets must exist before the model is built. scenarioLambda
	 * and minTotalAgents must be set before initWithNetworkEquation reads them.
	 */
	public void init (CallCenter cc) {
		Class solverClass = null;
		
		// Load the default solver class
		try {
			solverClass = Class.forName(solverClassName);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(10);
		}
	     if (solverClass == null)
	        throw new IllegalArgumentException ("Couldn't initialize the solver !");
	     
	    setDefaultSolver(solverClass);
	    this.cc = cc;
		
		numGroups = cc.getNumAgentGroups();
		numTypes = cc.getNumInContactTypes();
		
		Router router = cc.getRouter();
		// Create the agent skill matrix
		canServe = new boolean[numGroups][numTypes];
		skillCount = new int[numGroups];
		
		for (int i = 0; i < numGroups; i++) {
			int count = 0;
			for (int k = 0; k < numTypes; k++) {
				if (router.canServe(i, k)) {
					canServe[i][k] = true;
					count++;
				} else
					canServe[i][k] = false;
			}
			skillCount[i] = count;
		}

		// Create the agent set for each type of call. 
		groupSets = new int[numTypes][];
		for (int i = 0; i < numTypes; i++) {
			int count = 0;
			for (int g = 0; g < numGroups; g++)
				if (canServe[g][i])
					count++;
			groupSets[i] = new int[count];
			int c = 0;
			for (int g = 0; g < numGroups && c < count; g++)
				if (canServe[g][i])
					groupSets[i][c++] = g;
		}
		
		// Optimal solution, default is zero if infeasible
		optStaffing = null;
		optObjective = 0.0;
		optCallGroupAlloc = null;
		
		numAgents = new int[numGroups];
		
		// Initialize the call arrival rate for different call type
		arrivalRates = new double[numTypes];
		for (int i = 0; i < numTypes; i++) {
			arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB(1);
		}
		// Initialize the call service rate for different call type
		serviceRates = new double[numTypes];
		for (int i = 0; i < numTypes; i++) {
			MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimeGen();
			// Service rate is the inverse of the mean service time, so a mean of 0.5 gives a rate
			// of 2.
			serviceRates[i] = 1.0 / sr.getMean(1);
		}
		// Initialize the agent cost
		agentCosts = new double[numGroups];
		for (int i = 0; i < numGroups; i++) {
			// Use the default or the user specified staffing cost
			if(cc.getCallCenterParams().getAgentGroups().get(i).getBusyCost() > 0.0)
				agentCosts[i] = cc.getCallCenterParams().getAgentGroups().get(i).getBusyCost(); 
			else
				agentCosts[i] = 1.0 + skillCost * (skillCount[i] - 1);
		}

		varIndexMap = new HashMap<String, Integer>();
		
		// Generate the arrival rate scenarios.
		scenarioLambda =  scenarioGenerator.generateScenario(numScenario, delayTarget); 

		// Lower bound on the total number of agents
		minTotalAgents = Math.max(scenarioGenerator.findMinServerDelay(delayTarget) - 1, 0);
		System.out.println("Minimum total agents : " + minTotalAgents);
		
		initWithNetworkEquation();
	}
	
	protected double[] solverSolve() throws SolverException {
		solver.solve();
		objValue = solver.getObjValue();
		if(verbose)
			System.out.printf("%sObjective value : %f\n", solveIP? "[IP]" : "[LP]", objValue);
		return solver.getSolution();
	}
	
	/*
	 * Optimization
	 */
	public void optimize() {
		optObjective = 0.0;
		
		long startTime = System.currentTimeMillis();
		double[] solution = optimizeLP();
		optStaffing = new int[numGroups];
		// Staffing variables sit at indices 0..numGroups-1, so solution[i] is the staffing of
		// group i.
		for(int i =0; i<numGroups; ++i)
			optStaffing[i] = (int)Math.ceil(solution[i] - 1e-5); //staff subproblem solution
		
		optObjective = getStaffingCost(optStaffing);
		//flow allocation for each scenarios optimal values are stored in optCallGroupAlloc
		optCallGroupAlloc = new double[numTypes][numGroups][numScenario];
		for(int i =0; i<numTypes; ++i){
			for ( int j = 0; j < groupSets[i].length; ++j){
				for(int s =0; s< numScenario; ++s){
					optCallGroupAlloc[i][groupSets[i][j]][s] = solution[getHashMapFlowIndex(i, groupSets[i][j], s)];
				}
			}
		}
		//Binary value for each scenario that determine with scenario the target delay will be satisfied
		//(Only 1 for those scenario that satisfy the target) 
		//optimal values are stored in optBinaryScenario
		optBinaryScenario = new int[numScenario];
		for(int s = 0; s<numScenario; ++s){
			// Binary values come back as doubles near 0 or 1, so rounding recovers the 0/1 choice.
			optBinaryScenario[s] = (int)Math.round(solution[getHashMapBinLambdaIndex(s)]);
		}
		
		if(verbose) {
			System.out.println("Objective value with integer number of agents : " + getStaffingCost(optStaffing));
			printNumAgents(optStaffing);
		}

		System.out.println("\nOptimization time : " + ((System.currentTimeMillis() - startTime) * 1e-3) + " sec");
		
		/*
		 * Details on the flow allocations. 
		 */
		// Get the average allocation weight for all scenarios.
		// [type] [agent group] :
		double[][] alloc = getAvgCallGroupAlloc(getOptimalFlowAllocation());
		
		System.out.println("\n[Call, Group] average agent allocation : ");
		for(int i=0; i<numTypes; ++i){
			System.out.print("[Call " + i + "] : ");
			for(int g = 0; g < numGroups; ++g){
				if(alloc[i][g] > 0.0)
					System.out.printf("%.1f ", alloc[i][g]);
				else
					System.out.printf("0 ");
			}
			System.out.println();
		}
		
		//Compute call allocation ratio for each call type :
		double[][] callGroupRatio = getCallGroupAllocRatio(alloc);
		System.out.println("\n[Call, Group] average agent allocation ratio : ");
		for(int i=0; i<numTypes; ++i){
			System.out.print("[Call " + i + "] : ");
			for(int g = 0; g < numGroups; ++g){
				if(callGroupRatio[i][g] > 0.0)
					System.out.printf("%.3f ", callGroupRatio[i][g]);
				else
					System.out.printf("0     ");
			}
			System.out.println();
		}
		
		//Compute the fluid ratio of call for each group :
		double[][] groupCallRatio = getGroupCallAllocRatio(alloc);
		System.out.println("\n[Group, Call] average calls per agent group ratio : ");
		for(int g0=0; g0<numGroups; ++g0){
			System.out.print("[Group " + g0 + "] : ");
			for(int i = 0; i < numTypes; ++i){
				if(groupCallRatio[g0][i] > 0.0)
					System.out.printf("%.3f ", groupCallRatio[g0][i]);
				else
					System.out.printf("0     ");
			}
			System.out.println();
		}
		
		/*
		 * Balance the routing
		*/
		Set<Integer> goodScenSet = new HashSet<Integer>();
		// Only scenarios the model chose to serve fully (b_s = 1) are passed on for routing
		// balance.
		for(int s =0; s< numScenario; ++s){
			if(optBinaryScenario[s] == 1) {
				goodScenSet.add(s);
			}
		}
		//Optimize the call distribution balance.(w)
		BalanceFluidRouting bfr = new BalanceFluidRouting(cc, optStaffing, goodScenSet, scenarioLambda);
		
		System.out.println("========================================");
		System.out.println("\nBalance the fluid routing 1 : ");
		System.out.println("NO penalty cost on occupancy difference for individual scenario");
		bfr.setAvgOccuPenalty(1000.0);
		bfr.setBadScenarioPenalty(10.0);
		bfr.setUseScenOccuPenalty(false);
		bfr.optimize();
		
		System.out.println("========================================");
		System.out.println("\nBalance the fluid routing 2 : ");
		System.out.println("WITH penalty cost on occupancy difference for individual scenario");
		// The same bfr is reused, so the average-occupancy and bad-scenario penalties from the
		// first run still apply.
		bfr.setUseScenOccuPenalty(true);
		bfr.setScenOccuPenalty(100.0);
		bfr.optimize();
	}
	
	/**
	 * Return the average allocation for agent pool for each call type. 
	 * @param flowAllocation [type, group, scenario]
	 * @return [type, group]
	 */
	public static double[][] getAvgCallGroupAlloc(double[][][] flowAllocation) {
		// Assumes at least one type, group and scenario. With zero scenarios each average becomes
		// NaN.
		int numTypes1 = flowAllocation.length;
		int numGroups1 = flowAllocation[0].length;
		int numScenario1 = flowAllocation[0][0].length;
		
		double[][] alloc = new double[numTypes1][numGroups1];
		for(int i=0; i<numTypes1; ++i){
			for(int g = 0; g < numGroups1; ++g){
				double avg = 0.0;
				for(int s = 0; s < numScenario1; ++s){
					avg += flowAllocation[i][g][s];
				}
				alloc[i][g] = avg/numScenario1;
			}
		}
		return alloc;
	}
	
	/**
	 * Compute the ratio of allocations for each call type to agent group pair. 
	 * @param callGroupAlloc [type, group]
	 * @return [type, group]
	 */
	public static double[][] getCallGroupAllocRatio(double[][] callGroupAlloc) {
		int numTypes1 = callGroupAlloc.length;
		int numGroups1 = callGroupAlloc[0].length;
		
		double[][] ratio = new double[numTypes1][numGroups1];
		for(int i = 0; i< numTypes1; ++i){
			
			double sum = 0.0;
			for(int g=0; g<numGroups1; ++g){
				sum += callGroupAlloc[i][g];
			}
			
			// A type with no allocation keeps a row of zeros instead of dividing by zero.
			if(sum>0.0){
				for (int g = 0; g < numGroups1; ++g) {
					ratio[i][g] = callGroupAlloc[i][g]/sum;
				}
			}
		}
		return ratio;
	}	
	
	/**
	 * Compute the ratio of allocations for each agent group to all different call types.
	 * @param callGroupAlloc [type, group]
	 * @return [group, type]
	 */
	public static double[][] getGroupCallAllocRatio(double[][] callGroupAlloc) {
		int numTypes1 = callGroupAlloc.length;
		int numGroups1 = callGroupAlloc[0].length;
		
		double[][] ratio = new double[numGroups1][numTypes1];
		for(int g=0; g<numGroups1; ++g){
			double sum = 0.0;
			for(int i = 0; i< numTypes1; ++i){
				sum += callGroupAlloc[i][g];
			}
			
			// A group with no allocation keeps a row of zeros.
			if(sum>0.0){
				for(int i=0; i < numTypes1; ++i){
					ratio[g][i] = callGroupAlloc[i][g]/sum;
				}
			}
		}
		return ratio;
	}
	
	protected double[] optimizeLP() {
		double[] solution = solverSolve();
		if(verbose) {
			System.out.print("Num Agents (no round) : [");
			for(int i=0; i<numGroups-1; ++i) {
				System.out.print(solution[i] + " , ");
			}
			System.out.println(solution[numGroups-1] + "]");
			
			double bCount = 0;
			System.out.print("bin variables: ");
			for(int s=0; s<numScenario; ++s) {
				System.out.print(Math.round(solution[getHashMapBinLambdaIndex(s)]) + ", ");
				bCount+=solution[getHashMapBinLambdaIndex(s)];
			}
			// Prints the percentage of scenarios with b_s = 1; for 40 of 50 it prints 80.0.
			System.out.println(" : b = " + (bCount/numScenario * 100.0));
		}
		return solution;
	}
		
	/*
	 * Provide the initial network equation
	 */
	private void initWithNetworkEquation() {
		setInitialLoadConstr();
	}
	
	/**
	 * Builds the variables, objective and constraints of the model in a new solver.
	 */
	private void setInitialLoadConstr() {
		//initialize hashmap
		varIndexMap.clear();
		// Index layout: staffing [0, numGroups), binaries [numGroups, numGroups+numScenario), then
		// flows, then scenario lambdas. The solver's initVar/initIntVar calls below must follow
		// this same order.
		totalVar = 0;
		//Staffing variables.
		for (int i = 0; i < numGroups; ++i) {
			setHashMapStaffingIndex(i, totalVar++);
		}
		
		for(int s =0; s<numScenario; ++s){
			setHashMapBinLambdaIndex(s, totalVar++);
		}
		//Call Flow allocation variables for each scenario.
		for (int i = 0; i < numTypes; ++i) {
			for (int j = 0; j < groupSets[i].length; j++){
				for(int s =0; s< numScenario; ++s){
					setHashMapFlowIndex(i, groupSets[i][j], s, totalVar++);
				}
			}
		}
		
		for(int i = 0; i < numTypes; ++i){
			for(int s =0; s<numScenario; ++s){
				setHashMapLambdaIndex(i, s, totalVar++);
			}			
		}
		assert totalVar == varIndexMap.size();
		
		System.out.println("Total number of variables: " + totalVar);
		
		//Create the solver.
		solver = generateSolver();
		
		// The b_s variables are binary, so an LP-only solver cannot be used.
		if(!solver.canSolveIP()) throw new IllegalArgumentException("This solver class cannot solve IP problem !");
		
		//staffing variables are continuous and non-negative
		double[] lb = new double[numGroups];
		double[] ub = new double[numGroups];
		for(int i=0; i< numGroups; ++i){
			lb[i] = 0;
			ub[i] = Double.POSITIVE_INFINITY;
		}
		solver.initVar(lb, ub);
		
		//scenario variables are binary
		int numInt = numGroups+numScenario;
		// Holds one bound per scenario binary, since numInt - numGroups equals numScenario.
		int[] tempILB = new int[numInt - numGroups];
		int[] tempIUB = new int[numInt - numGroups];
		for(int i=0; i< tempILB.length; ++i) {
			tempILB[i] = 0;
			tempIUB[i] = 1; 
		}
		solver.initIntVar(tempILB, tempIUB);
		
		// Covers the flow and scenario lambda variables, all continuous and non-negative.
		double[] tempDLB = new double[totalVar - numInt];
		double[] tempDUB = new double[totalVar - numInt];
		for(int i=0; i< tempDLB.length; ++i){
			tempDLB[i] = 0;
			tempDUB[i] = Double.POSITIVE_INFINITY; 
		}
		solver.initVar(tempDLB, tempDUB);
		
		//First goal : minimize staffing 
		double[] obj = new double[totalVar];
		for(int i=0; i<numGroups; ++i){
			obj[getHashMapStaffingIndex(i)] = agentCosts[i];
		}
		
		//Second goal : maximize the flow allocaiton
		for (int i = 0; i < numTypes; ++i) {
			for (int j = 0; j < groupSets[i].length; j++){
				for(int s =0; s< numScenario; ++s){
					// A small negative weight pushes flows up without letting them outweigh an
					// agent's cost, which is at least about 1 by default.
					obj[getHashMapFlowIndex(i, groupSets[i][j], s)] = -1e-4;
				}
			}
		}
		
		solver.addMinimize(obj);

		// Conservation constraints
		double[] coeff = null;
		// For each scenario and type, the total flow to eligible groups must cover lambda(i,s).
		for(int s =0; s<numScenario; ++s){
			for(int i=0; i<numTypes; i++){
				if(verbose&&s==0) System.out.println("Init. Constr["+i+"] : ");
				coeff = new double[totalVar];
				boolean first = true;
				for(int j=0;j<groupSets[i].length; ++j){
					coeff[getHashMapFlowIndex(i, groupSets[i][j], s)] = 1.0;
					if(verbose&&s==0) System.out.printf("%sw(%d,%d)", first?"":" + ", 
							i, groupSets[i][j]);
					first = false;
				}
				coeff[getHashMapLambdaIndex(i, s)] = -1.0;
				if(verbose&&s==0) System.out.printf(" - lambda(%d) ", i);
				
				double rhs = 0;
				solver.addGe(coeff, rhs);
				if(verbose&&s==0) System.out.print(" >= " + rhs + "\n");
			}
		}
		// Maximum Allocation constraints
		coeff = null;
		for(int s =0; s<numScenario; ++s){
			for(int i=0; i<numTypes; ++i){
				coeff = new double[totalVar];
				for (int j = 0; j < groupSets[i].length; ++j) {
					coeff[getHashMapFlowIndex(i, groupSets[i][j], s)] = 1.0;
				}
				// Flow for a type may not exceed that scenario's arrival rate. Together with the
				// lower bounds below, this forces served scenarios to route exactly their rate.
				double rhs = scenarioLambda[i][s];
				solver.addLe(coeff, rhs);
			}
		}
		// Correlating lambda_is with b_s
		for (int i=0; i<numTypes; ++i) {
			for(int s =0; s<numScenario; ++s){
				coeff = new double[totalVar];
				coeff[getHashMapLambdaIndex(i, s)] = 1.0;
				// Gives lambda(i,s) >= b_s * scenarioLambda[i][s]. When b_s = 1 the full rate must
				// be routed; when b_s = 0 lambda may be 0.
				coeff[getHashMapBinLambdaIndex(s)] = -1.0*scenarioLambda[i][s];
				solver.addGe(coeff,0.0);
			}
		}		
		// Delay constraints
		coeff = new double[totalVar];
		for(int s =0; s<numScenario; ++s) {
			coeff[getHashMapBinLambdaIndex(s)] = 1.0;
		}
		// With 50 scenarios and delayTarget 0.2, at least 40 scenarios must have b_s = 1.
		double rhs = numScenario*(1.0-delayTarget);
		solver.addGe(coeff, rhs);
		
		// Capacity constraints
		for(int s =0; s< numScenario; ++s){
			// Relies on staffing variable of group i being at index i, per the layout above.
			double [][] cArray = new double[numGroups][totalVar];
			for (int i = 0; i < numGroups; i++) {
				cArray[i][i] = -1.0;
			}
			for (int i = 0; i < numTypes; i++) {
				for (int j = 0; j < groupSets[i].length; j++){
					// Each group's row sums the flows of all types it serves, so per scenario the
					// total flow to g is at most x_g.
					cArray[groupSets[i][j]][getHashMapFlowIndex(i, groupSets[i][j], s)] = 1.0;
				}
			}
			for (int i = 0; i < numGroups; i++) {
				solver.addLe(cArray[i], 0);
			}
		}
		
		// Minimum total number of agents
		coeff = new double[totalVar];
		for(int i=0; i< numGroups; ++i){
			// Again uses index i as the staffing variable of group i.
			coeff[i] = 1.0;
		}
		double min = minTotalAgents;
		solver.addGe(coeff, min);
		
		System.out.println("Minimum total agents : " + min);
	}
	

	/**
	 * 
	 * @return The staffing for each agent group [agent group]
	 */
	public int[] getOptimalStaffing() {
		return optStaffing;
	}
	
	/**
	 * Get the total staffing cost for an optimal, feasible staffing solution. 
	 */
	public double getOptimalObjective() {
		return optObjective;
	}
	
	/**
	 * Get the allocation for all calls on all agent groups
	 * @return The allocation weights share ([type, agent, scenario])
	 */
	public double[][][] getOptimalFlowAllocation() {
		return optCallGroupAlloc;
	}
	
	/**
	 * Calculate the total staffing cost
	 * @param staffing Staffing for all groups
	 * @return The total cost
	 */
	public double getStaffingCost(int[] staffing){
		double totalCost = 0;
		for(int i=0; i< numGroups; i++) {
			totalCost += agentCosts[i] * staffing[i];
		}
		return totalCost;
	}


	/*
	 * Get / Set Hashmap method
	 */
	
	/**
	 * [Staffing variables]. Indicate the number of agents in agent group.
	 */
	protected int getHashMapStaffingIndex(int group){
		// Returns -1 when the key is absent, so a lookup made before setInitialLoadConstr gives
		// -1.
		String s = "staff:" + group;
		if(varIndexMap.containsKey(s)) {
			return varIndexMap.get(s);
		}
		else 
			return -1;
	}
	protected boolean setHashMapStaffingIndex(int group, int index){
		String s = "staff:" + group;
		// The first index set for a key is kept; a repeat returns false and changes nothing.
		if (!varIndexMap.containsKey(s)) {
			varIndexMap.put(s, index);
			return true;
		} else
			return false;
	}
	
	/**
	 * [Fluid allocation variables]. Each call is covered with weight by one
	 * agent group.
	 */
	protected int getHashMapFlowIndex(int type, int group, int scenario){
		// Commas separate the parts so keys such as (1,23,s) and (12,3,s) stay distinct.
		String s = "flow:" + type + "," + group + "," + scenario;
		if(varIndexMap.containsKey(s)) {
			return varIndexMap.get(s);
		}
		else 
			return -1;
	}
	protected boolean setHashMapFlowIndex(int type, int group, int scenario, int index){
		String s = "flow:" + type + "," + group + "," + scenario;
		if (!varIndexMap.containsKey(s)) {
			varIndexMap.put(s, index);
			return true;
		} else
			return false;
	}

	/**
	 * [Scenario lambda variable] 
	 */
	protected int getHashMapLambdaIndex(int type, int scenario){
		String s = "lambda:" + type + "," + scenario;
		if(varIndexMap.containsKey(s)) {
			return varIndexMap.get(s);
		}
		else 
			return -1;
	}
	protected boolean setHashMapLambdaIndex(int type, int scenario, int index){
		String s = "lambda:" + type + "," + scenario;
		if (!varIndexMap.containsKey(s)) {
			varIndexMap.put(s, index);
			return true;
		} else
			return false;
	}

	/**
	 * [Scenario binary lambda variable] 
	 */
	protected int getHashMapBinLambdaIndex(int scenario){
		String s = "binlambda:" + scenario;
		if(varIndexMap.containsKey(s)) {
			return varIndexMap.get(s);
		}
		else 
			return -1;
	}
	protected boolean setHashMapBinLambdaIndex(int scenario, int index){
		String s = "binlambda:" + scenario;
		if (!varIndexMap.containsKey(s)) {
			varIndexMap.put(s, index);
			return true;
		} else
			return false;
	}
	
	/*
	 * Export the LP to a local file
	 */
	private boolean exportLP(String filename) {
		try {
			solver.writeLP(filename);
		} catch (IOException e) {
			System.err.println("Warning : Couldn't write model to file !");
			return false;
		}
		return true;
	}
	
	protected void printNumAgents(int[] staffing){
		printNumAgents(staffing, verbose);
	}
	
	protected void printNumAgents(int[] staffing, boolean print){
		if(!print) return;
		System.out.print("\nNumber of agents = [ ");
		for(int j=0; j < staffing.length-1; j++){
			// Starts a new line before every tenth entry. A staffing array of length 0 would fail
			// at the last-element print.
			if(j % 10 ==0)
				System.out.println();
			System.out.printf(staffing[j] + " , ");
		}
		System.out.println(staffing[staffing.length-1] + " ]\n");
	}
	
}
