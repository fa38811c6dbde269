package umontreal.iro.lecuyer.ccoptim.fluid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import umontreal.iro.lecuyer.ccoptim.util.Solver;
import umontreal.iro.lecuyer.ccoptim.util.SolverException;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Builds and solves a linear program that splits each call type's demand among the groups able to
 * serve it in every scenario, so that the groups' mean occupancies stay close. Unmet demand is
 * allowed only in scenarios outside the satisfied set.
 */
public class BalanceFluidRouting {
	
	CallCenter cc               = null; 
	boolean    verbose          = true;
	int        numGroups        = -1;      // Number of agent groups
	int        numTypes         = -1;      // Number of contact types
	int[]      numAgents        = null;    // Number of agents in each group
	
	// Last optimal value of the objective
	double  objValue = -1;
	
	// Balance metrics
	double optMaxOccuDiff = 0.0;
	double optOccuMax = 0.0;
	double optOccuMin = 0.0;
	
	// Optimal allocation of calls to groups in each scenario
	// [call type, group, scenario]
	double[][][]     optCallGroupAlloc = null;
	
	// Indicate whether a [group, call] combination is possible
	boolean[][]      canServe          = null;

	// Class of the default solver used to solve the optimization problems.
	Class           defaultSolverClass = null;
	// The actual solver used to solve the optimization problems.
	Solver          solver             = null;
	
	// Total number of variables in the optimization problem
	int             totalVar = -1;

	// Name of default solver
	String solverClassName = "umontreal.iro.lecuyer.ccoptim.util.Cplex12Solver";
	
	// List of groups that can serve call type i 
	int [][] groupSets = null;
	
	// Number of scenario included in the stochastic problem
	int numScenario = 50;
	
	// Maps a variable key (flow, violation, occuMax, occuMin) to its variable index
	HashMap<String, Integer> varIndexMap = null;

	// Set of good scenarios (the satisfied scenarios)
	HashSet<Integer> goodScenSet = null;
	// Set of bad scenarios (scenarios not in the good set)
	HashSet<Integer> badScenSet = null;

	// [type, scenario ]
	double[][] scenarioLambda = null;

	// Penalty weight for mean occupancy difference
	boolean useScenOccuPenalty =  true;  // Whether the scenario mean occupancies difference is included in the objective
	double  avgOccuPenalty  =  1000.0;  // Absolute average mean occupancy difference term in the objective
	double  scenOccuPenalty =  100.0;  // Scenario average mean occupancy difference term in the objective

	double badScenPenalty = 10.0;
	
	public BalanceFluidRouting(CallCenter cc, int[] staffing, Set<Integer> satisfiedScen, double[][] scenarioLambda ){
		init( cc, staffing, satisfiedScen, scenarioLambda );
	}
	
	public BalanceFluidRouting(CallCenter cc, Set<Integer> satisfiedScen, double [][] scenarioLambda ){
		init( cc, null, satisfiedScen, scenarioLambda );
	}
	
	private void init( CallCenter cc, 
			           int[] staffing, 
			           Set<Integer> satisfiedScen, 
			           double [][] scenarioLambda ) {
		
		// Set default solver
		Class solverClass= null;
		try {
			solverClass= Class.forName(solverClassName);	
		} catch(Exception e) {
			e.printStackTrace();
			System.exit( 10 );
		}
		if(solverClass == null)
			throw new IllegalArgumentException("Couldn't initialize the solver !");
		setDefaultSolver(solverClass);
		
		this.cc = cc;
		
		// Number of agent groups
		numGroups = cc.getNumAgentGroups();
		
		// Number of contact types
		numTypes = cc.getNumInContactTypes();
		
		Router router = cc.getRouter();
		
		// Encode which [group, call] combination is possible
		canServe = new boolean[ numGroups ][ numTypes ];
		for(int i=0 ; i<numGroups ; i++)
			for(int k=0 ; k<numTypes ; k++)
				if( router.canServe( i, k ) )
					canServe[i][k] = true;
				else
					canServe[i][k] = false;

		// Identify which agent groups can serve each type
		groupSets = new int[ numTypes ][];
		for( int i=0 ; i<numTypes; i++ ){
			// Count number of groups
			int count = 0; 
			for(int g=0; g < numGroups; g++)
				if( canServe[g][i] )
					count++;
			// create a vector
			groupSets[i] = new int[ count ];
			int c = 0;
			// The c < count test stops the scan once every serving group is recorded.
			for(int g=0; g < numGroups && c < count; g++)
				if( canServe[g][i] )
					groupSets[i][c++] = g;
		}
		
		// Stays -1 until optimize runs.
		optMaxOccuDiff = -1;
		optOccuMax     = -1;
		optOccuMin     = -1;
		
		optCallGroupAlloc = null;
		
		// Initialize the map from variable keys to variable indices
		varIndexMap = new HashMap<String, Integer>();
		
		// Number of agents in each group
		numAgents = new int[ numGroups ];
		// staffing must hold at least numGroups entries.
		if(staffing != null)
			// Using the specified staffing
			for(int g = 0; g < numGroups; g++)
				numAgents[g] = staffing[g];
		else{
			// Using the staffing in the Call Center
			int mainPeriod = 0;
			for(int g = 0; g < numGroups; g++)
				numAgents[g] = cc.getAgentGroupManager(g).getStaffing( mainPeriod );
		}
		
		System.out.print("Staffing : " + "[" );
		for(int g = 0; g < numGroups - 1; g++ )
			System.out.print( numAgents[g] + ", " );
		// Assumes at least one group, since numAgents[numGroups - 1] is read.
		System.out.println(  numAgents[numGroups - 1] + "]\n" );
		
		// Scenarios
		this.scenarioLambda = scenarioLambda;
		// Scenarios are the second index of scenarioLambda ([type][scenario]), so at least one
		// call type is required.
		numScenario = scenarioLambda[0].length;
		
		// Set good scenario set and bad scenario set
		goodScenSet = new HashSet<Integer>();
		// Indices in satisfiedScen must lie in 0..numScenario-1, or createProblem looks up a flow
		// variable that was never created and gets index -1.
		goodScenSet.addAll( satisfiedScen );
		badScenSet  = new HashSet<Integer>();
		// Every scenario not in the satisfied set goes into the bad set, so the two sets always
		// cover 0..numScenario-1.
		for(int s = 0; s < numScenario; s++)
			if(! goodScenSet.contains( s ) )
				badScenSet.add( s );
	}
	
	protected Solver generateSolver() {
		try{
			return (Solver) defaultSolverClass.newInstance();
		}
		catch(IllegalAccessException e) {
			System.err.println("Error while instantiating new default Solver!");
			e.printStackTrace();
			System.exit(-2);
		}
		catch(InstantiationException e) {
			System.err.println("Error while instantiating new default Solver!");
			e.printStackTrace();
			System.exit(-2);
		}
		// Only there for the compiler, since System.exit does not return.
		return null;	
	}
	
	/**
	 * Sets the type of {@link umontreal.iro.lecuyer.ccoptim.util.Solver} that
	 * the linear programming package will use by default. It must be a
	 * non-abstract class that implements {@link umontreal.iro.lecuyer.ccoptim.util.Solver}.
	 * @param c a class that implements {@link umontreal.iro.lecuyer.ccoptim.util.Solver}
	 */
	public void setDefaultSolver(Class c) {
		defaultSolverClass = c;
	}	
	
	/**
	 * Calls the solve method on solver and returns the solution. 
	 * Also stores the objective value in objValue.
	 * @return the solution returned by solver.
	 * @throws SolverException an exception happened while solving.
	 */
	protected double[] solverSolve() throws SolverException {
		solver.solve();
		objValue = solver.getObjValue();
		if( verbose )
			System.out.printf("Objective value : %f\n", objValue);
		
		return solver.getSolution();
	}
	
	/**
	 * Creates the balance routing problem. 
	 */
	private void createProblem() {
		System.out.println( "\nCreating balance routing problem" );
		System.out.println( "avgOccuPenalty : " + avgOccuPenalty );
		System.out.print( "useScenOccuPenalty : " + useScenOccuPenalty );
		if( useScenOccuPenalty )
			System.out.println( ",\t scenOccuPenalty : " + scenOccuPenalty );
		else
			System.out.println();
		System.out.println( "badScenPenalty : " + badScenPenalty );
		System.out.println();
		
		// We begin a new problem definition, 
		// so we must recompute what variables are needed in this case
		varIndexMap.clear();
		totalVar = 0;
		
		LinkedList<String> varNamesList = new LinkedList<String>();
		for(int i=0 ; i < numTypes ; i++){
			for(int j=0 ; j < groupSets[i].length; j++){
				for(int s = 0; s < numScenario ; s++){
					// Each index is taken with totalVar++ in the same step as its name is added,
					// so varNames stays aligned with the variable indices. The order is flows,
					// then violations, then occupancy bounds.
					setHashMapFlowIndex( i, groupSets[i][j], s, totalVar++);
					varNamesList.add( "Wc" + i + "g" + groupSets[i][j] + "s" + s );
				}
			}
		}
		
		for(int i = 0; i < numTypes; i++){
			for( int s : badScenSet ){
				setHashMapViolationIndex( i, s, totalVar++ );
				varNamesList.add( "Lc" + i + "s" + s );
			}
		}
		
		// Key numScenario holds the bounds over the scenario average. It never clashes with the
		// per-scenario keys 0..numScenario-1.
		setHashMapOccuMaxIndex( numScenario, totalVar++ );
		varNamesList.add( "OccuMax" );
		setHashMapOccuMinIndex( numScenario, totalVar++ );
		varNamesList.add( "OccuMin" );
		
		if( useScenOccuPenalty ){
			for(int s = 0; s < numScenario; s++){
				setHashMapOccuMaxIndex( s, totalVar++ );
				varNamesList.add( "OccuMaxs" + s );
				setHashMapOccuMinIndex( s, totalVar++ );
				varNamesList.add( "OccuMins" + s );
			}
		}
		
		// Frees the previous solver so that repeated optimize calls don't keep two models alive.
		if( solver != null ){
			solver.free();
		}
		solver = generateSolver();
		// Bounds on the flows
		double[] tempDLB = new double[totalVar];
		double[] tempDUB = new double[totalVar];
		
		String[] varNames = varNamesList.toArray( new String[0] );
		
		for(int i = 0; i < totalVar; i++ ) {
			tempDLB[i] = 0.0;
			// Every variable is nonnegative with no upper bound. Capacity is enforced only by the
			// constraints below.
			tempDUB[i] = Double.POSITIVE_INFINITY; 
		}
		
		solver.initVar(tempDLB, tempDUB, varNames);
		
		// The objective penalizes the spread between max and min mean occupancy and the violations in bad scenarios
		double[] obj = new double[totalVar];
		
		obj[getHashMapOccuMaxIndex( numScenario )] = avgOccuPenalty;
		// The negative weight means minimizing favors a higher OccuMin, so this term equals
		// avgOccuPenalty * (OccuMax - OccuMin).
		obj[getHashMapOccuMinIndex( numScenario )] = -1.0 * avgOccuPenalty;
		
		if(useScenOccuPenalty){
			for(int s = 0; s < numScenario; s++){
				obj[getHashMapOccuMaxIndex( s )] = scenOccuPenalty;
				obj[getHashMapOccuMinIndex( s )] = -1.0 * scenOccuPenalty;
			}
		}
		
		// Put the violation variables on objective
		for(int k = 0; k < numTypes; k++)
			for( int s : badScenSet )
				obj[ getHashMapViolationIndex( k, s) ] = badScenPenalty;
		
		solver.addMinimize(obj);
		double rhs;
		
		double[] coeff = null;
		
		// Equality constraints:  sum_{g} x_{kg}(w) = d_k(w), in good scenario
		for( int s : goodScenSet ) {
			for(int i = 0; i < numTypes; i++) {
				coeff = new double[totalVar];
				// Set coeff for different agent groups
				for(int j = 0; j < groupSets[i].length; j++)
					coeff[getHashMapFlowIndex(i, groupSets[i][j], s)] = 1.0;
				
				rhs = scenarioLambda[i][s];
				solver.addEq(coeff, rhs);
			}
		}

		//Inequality constraints:  sum_k x_kg <= S^g
		for(int s = 0; s < numScenario; s++){
			// Per scenario, the flow sent to a group cannot exceed its agent count.
			for(int g = 0; g < numGroups; g++ ) {
				coeff = new double[totalVar];
				for(int i = 0; i < numTypes; i++){
					if(canServe[g][i]){
						coeff[getHashMapFlowIndex(i,g,s)] = 1.0;
					}
				}
				rhs = numAgents[g];
				solver.addLe(coeff, rhs);
			}
		}

		
		//Inequality constraints:  sum_w sum_k x_kg(w)/(number of scenario * number of agents in group g) - max_num_busy_agents <= 0
		for(int g = 0; g < numGroups; g++){
			// Groups with no agents are skipped to avoid dividing by zero, so they take no part in
			// the max/min bounds. Their capacity row still forces their flows to 0.
			if(numAgents[g] > 0){
				coeff = new double[totalVar];
				for(int i = 0; i < numTypes; i++)
					if( canServe[g][i] )
						for(int s = 0; s < numScenario; s++)
							coeff[getHashMapFlowIndex(i, g, s)] = -1.0/(numScenario * numAgents[g]);
				coeff[getHashMapOccuMaxIndex( numScenario )] = 1;
				solver.addGe(coeff, 0.0);
			}
		}
		
		//Inequality constraints:  sum_w sum_k x_kg(w)/(number of scenario * number of agents in group g) - min_num_busy_agents >= 0
		for(int g = 0; g < numGroups; g++){
			if(numAgents[g] > 0){
				coeff = new double[totalVar];
				for(int i = 0; i < numTypes; i++)
					if( canServe[g][i] )
						for(int s = 0; s < numScenario; s++)
							coeff[getHashMapFlowIndex(i, g, s)] = -1.0/(numScenario * numAgents[g]);
				// With addLe, this row makes OccuMin <= each staffed group's mean occupancy.
				coeff[getHashMapOccuMinIndex( numScenario )] = 1;
				solver.addLe(coeff, 0.0);
			}			
		}

		if( useScenOccuPenalty ){
			//Inequality constraints:  sum_k x_kg(w)/(number of agents in group g) - max_num_busy_agents(w) <= 0, in each scenario
			for(int g = 0; g < numGroups; g++){
				if(numAgents[g] > 0){
					for( int s = 0; s < numScenario; s++){
						coeff = new double[totalVar];
						for(int i = 0; i < numTypes; i++){
							if( canServe[g][ i ] ){
								// Example: a flow of 8 into a group of 10 agents gives an
								// occupancy of 0.8 in that scenario.
								coeff[getHashMapFlowIndex(i, g, s)] = -1.0 / numAgents[g];
							}
						}
						coeff[getHashMapOccuMaxIndex( s )] = 1;
						solver.addGe(coeff, 0.0);
					}

					for( int s = 0; s < numScenario; s++){
						coeff = new double[totalVar];
						for(int i = 0; i < numTypes; i++){
							if( canServe[g][ i ] ){
								coeff[getHashMapFlowIndex(i, g, s)] = -1.0 / numAgents[g];
							}
						}
						coeff[getHashMapOccuMinIndex( s )] = 1;
						solver.addLe(coeff, 0.0);
					}
				}
			}
		}
		
		
		//Inequality constraints: sum_g x_kg(s) + l_{k}(s) >= d_k(s), in bad scenario
		for(int i = 0; i < numTypes; i++) {
			for( int s: badScenSet ){
				coeff = new double[totalVar];
				// Set coeff for different agent groups
				for(int j = 0; j < groupSets[i].length; j++)
					coeff[getHashMapFlowIndex(i, groupSets[i][j], s)] = 1.0;
				// The violation variable absorbs unmet demand in a bad scenario. Each unit costs
				// badScenPenalty.
				coeff[ getHashMapViolationIndex(i, s) ] = 1.0;
				rhs = scenarioLambda[i][s];
				solver.addGe(coeff, rhs);
			}
		}
	}

	public void optimize(){
		// Resets the metrics before a new solve.
		optMaxOccuDiff = 0.0;
		optOccuMax     = 0.0;
		optOccuMin     = 0.0;
		
		createProblem();
		
		// Time the optimization
		long startTime = System.currentTimeMillis();
		
		System.out.println( "\nExecuting routing optimization");
		double[] solution = solverSolve();
		optOccuMax = solution[getHashMapOccuMaxIndex( numScenario )];
		optOccuMin = solution[getHashMapOccuMinIndex( numScenario )];
		optMaxOccuDiff     = optOccuMax - optOccuMin;
		
		// Entries for groups that cannot serve a type are never written and stay 0.
		optCallGroupAlloc = new double[numTypes][numGroups][numScenario];
		for(int i = 0; i < numTypes; i++ )
			for(int j=0 ; j<groupSets[i].length; j++ )
				for(int s = 0; s < numScenario; s++){
					optCallGroupAlloc[i][groupSets[i][j]][s] = solution[getHashMapFlowIndex(i, groupSets[i][j], s)];
				}
		
		System.out.println("\nRouting Optimization time : " +(System.currentTimeMillis() - startTime) * 0.001 + " sec");

		System.out.println( "\nMax mean occupancy : " + optOccuMax );
		System.out.println( "Min mean occupancy : " + optOccuMin );
		System.out.println( "Max occupancy diff : " + optMaxOccuDiff );
		
		double[][] alloc = StochFluidStaffingDelaySc.getAvgCallGroupAlloc( getOptimalFlowAllocation() );
		System.out.println("\n[Call, Group] average agent allocation : ");
		for(int i = 0; i < numTypes; i++ ){
			System.out.print( "[Call " + i + "] : " );
			for( int g = 0; g < numGroups; g++ )
				if( alloc[i][g] > 0.0 ){
					System.out.printf( "%.1f ", alloc[i][g] );
				}
				else{
					System.out.printf( "0 " );
				}
			System.out.println();
		}
		
		double[][] callGroupRatio = StochFluidStaffingDelaySc.getCallGroupAllocRatio( alloc );
		System.out.println("\n[Call, Group] average agent allocation ratio : ");
		for(int i = 0; i < numTypes; i++ ){
			System.out.print( "[Call " + i + "] : " );
			for( int g = 0; g < numGroups; g++ )
				if( callGroupRatio[i][g] > 0.0 ){
					System.out.printf( "%.3f ", callGroupRatio[i][g] );
				}
				else{
					System.out.printf( "0     " );
				}
			System.out.println();
		}
		
		
		double[][] groupCallRatio = StochFluidStaffingDelaySc.getGroupCallAllocRatio( alloc );
		System.out.println("\n[Group, Call] average calls per agent group ratio : ");
		for(int g = 0; g < numGroups; g++ ){
			System.out.print( "[Group " + g + "] : " );
			for( int i = 0; i < numTypes; i++ )
				if( groupCallRatio[g][i] > 0.0 ){
					System.out.printf( "%.3f ", groupCallRatio[g][i] );
				}
				else{
					System.out.printf( "0     " );
				}
			System.out.println();
		}
	}

	// Methods to set and get the occupancy penalties
	public void setAvgOccuPenalty( double p ){
		this.avgOccuPenalty = p;
	}

	public double getAvgOccuPenalty(){
		return this.avgOccuPenalty;
	}

	public void setScenOccuPenalty( double p ){
		this.scenOccuPenalty = p;
	}

	public double getScenOccuPenalty(){
		return this.scenOccuPenalty;
	}
	
	// Method to set and get useScenOccuPenalty
	public void setUseScenOccuPenalty( boolean s ){
		this.useScenOccuPenalty = s;
	}
	
	public boolean getUseScenOccuPenalty(){
		return this.useScenOccuPenalty;
	}
	
	// Method to set penalty on each bad scenario
	public void setBadScenarioPenalty( double p ){
		this.badScenPenalty = p;
	}
	
	public double getBadScenarioPenalty(){
		return this.badScenPenalty;
	}
	
	public double[][][] getOptimalFlowAllocation(){
		return optCallGroupAlloc;
	}
	
	// id of violation
	protected int getHashMapViolationIndex( int type, int scenario){
		// The distinct key prefixes keep flow, violation and occupancy entries from colliding. An
		// unknown key returns -1, which makes any array write with it throw.
		String s = "violation:" + type + "," + scenario;
		if(varIndexMap.containsKey(s))
			return varIndexMap.get(s).intValue();
		return -1;
	}
	
	// set id of violation
	protected boolean setHashMapViolationIndex(int type, int scenario, int index) {
		String s = "violation:" + type + "," + scenario;
		// The first index registered for a key wins. A duplicate returns false and leaves the map
		// unchanged.
		if(!varIndexMap.containsKey(s)) {
			varIndexMap.put(s, Integer.valueOf(index));
			return true;
		}
		return false;
	}
	
	// id of flow  map (WclgS -> flowId)
	protected int getHashMapFlowIndex( int type, int group, int scenario){
		String s = "flow:" + type + "," + group + "," + scenario;
		if(varIndexMap.containsKey(s))
			return varIndexMap.get(s).intValue();
		return -1;
	}
	
	// set id of flow map
	protected boolean setHashMapFlowIndex(int type, int group, int scenario, int index) {
		String s = "flow:" + type + "," + group + "," + scenario;
		if(!varIndexMap.containsKey(s)){
			varIndexMap.put(s, Integer.valueOf(index));
			return true;
		}
		return false;
	}
	
	// id of occuMax map ( ->occMaxId)
	protected int getHashMapOccuMaxIndex( int scenario){
		String s = "occuMax:" + scenario;
		if(varIndexMap.containsKey(s))
			return varIndexMap.get(s).intValue();
		return -1;
	}
	
	// set id of occuMax map
	protected boolean setHashMapOccuMaxIndex(int scenario, int index) {
		String s = "occuMax:" + scenario;
		if(!varIndexMap.containsKey(s)){
			varIndexMap.put(s, Integer.valueOf(index));
			return true;
		}
		return false;
	}
	
	// id of occuMin map ( ->occMinId)
	protected int getHashMapOccuMinIndex( int scenario){
		String s = "occuMin:" + scenario;
		if(varIndexMap.containsKey(s))
			return varIndexMap.get(s).intValue();
		return -1;
	}
	   
	// set id of occuMin map
	protected boolean setHashMapOccuMinIndex(int scenario, int index) {
		String s = "occuMin:" + scenario;
		if(!varIndexMap.containsKey(s)){
			varIndexMap.put(s, Integer.valueOf(index));
			return true;
		}
		return false;
	}
	
}
