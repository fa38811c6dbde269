/*
 * Builds and solves a linear fluid model that picks how many agents each group needs and how the
 * load of every call type is split among the groups able to serve it. The constructor reads group
 * skills from the router, arrival rates, service-time means and agent costs, then builds the whole
 * model at once in a solver created by reflection. Variables 0 to numGroups-1 are group staffing
 * levels, and the flow variables of each type follow them in one block. optimize() must run before
 * the getters return anything but null; it solves, rounds each level up and records the cost and
 * flows.
 */
package umontreal.iro.lecuyer.ccoptim.fluid;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import umontreal.iro.lecuyer.ccoptim.util.Solver;
import umontreal.iro.lecuyer.ccoptim.util.SolverException;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;

public class FluidStaffing {

	CallCenter cc = null;
	ContactCenterEval eval = null;
	/** if true print verbose messages */
	boolean verbose = true;
	int numGroups = -1;
	int numTypes = -1;
	double[] arrivalRates = null;
	/**
	 * serviceRates[k][j] is the service rate of type k at group groupSets[k][j], the inverse of
	 * the mean service time; it stays 0 when that pair has no service time generator.
	 */
	double[][] serviceRates = null;
	int[] numAgents = null;
	double[] agentCosts = null;
	/**
	 * Objective of the last solve, taken before staffing is rounded up, so it can be lower than
	 * optObjective.
	 */
	double objValue = -1.0;

	int[] optStaffing = null;
	/**
	 * Cost of the rounded-up staffing, not the solver objective.
	 */
	double optObjective = 0.0d;
	/**
	 * Indexed by call type and agent group; entries for groups that cannot serve a type stay 0.
	 */
	double[][] optCallGroupAlloc = null;

	boolean[][] canServe = null;

 	Class defaultSolverClass = null;
	Solver solver = null;
	int totalVar = -1;

	String solverClassName = "umontreal.iro.lecuyer.ccoptim.util.Cplex12Solver";
	
	/** Cost of each additional skill for an agent */
	double skillCost = 0.05d;
	/**
	 * skillCount[g] is the number of call types group g can serve; 1 marks a specialist group,
	 * more than 1 a generalist.
	 */
	int[] skillCount = null;
	
	/** if true, the integer problem is solved
	 * otherwise only the LP 
	 */
	boolean solveIP = false;
	
	
	/**
	 * Multiplies each type's required capacity: types 0 and 1 need 10% more, so an arrival rate of
	 * 50 gives a right-hand side of 55; types past the array's end use 1.0.
	 */
	double[] callCoeffs = {1.1d,1.1d,1.0d, 1.0d, 1.0d, 1.0d, 1.0d, 1.0d, 1.0d, 1.0d};


	/** groupSets[k][j] = index of the j-th agent group that can serve
	 * call type k
	 */
	int[][] groupSets = null;

	/** flowIndex[k][j] = index of the variable corresponding to the flow 
	 * of call of type k to group groupSets[k][j]*/
	int[][] flowIndex = null;
	
	/** Minimum Coefficient y(j) to ensure that a group benefit his generalists 
	 * (a group with generalist and specialists).
	 * 
	 */
	double minGeneralistCoeff = 5.0d;


	public FluidStaffing(CallCenter cc) {
		this.init(cc);
	}

	/**
	 * Each call returns a fresh instance of the class set by setDefaultSolver; on a reflection
	 * failure it prints the trace and ends the program with status -2.
	 */
	public Solver generateSolver() {
		try {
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

	public void setDefaultSolver(Class c) {
		defaultSolverClass = c;
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Must enter: [call center file] ");
			System.exit(-1);
		}
		String mskParamsFilename = args[0];
		
		CallCenterParamsConverter cnvCC 	= new CallCenterParamsConverter();
		CallCenterParams mskccParams 		= (CallCenterParams)cnvCC.unmarshalOrExit(new File(mskParamsFilename));
		CallCenter cc = new CallCenter(mskccParams);
		
		cc.create();
		
		DecimalFormat df = new DecimalFormat("#.#");
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		
		FluidStaffing fluid = new FluidStaffing(cc);
		fluid.optimize();
		
		
		double cost 			= fluid.getOptimalObjective();
		int[] staffing 		= fluid.getOptimalStaffing();
		
		System.out.print("staffing = [");
		for (int i = 0; i < staffing.length; i++) {
			System.out.printf("%d%s", staffing[i], (i < staffing.length - 1) ? ", " : "]\n");
		}
		System.out.println("cost : " + cost);
		
		
		double[][] flow 		= fluid.getOptimalFlowAllocation();
		for(int i = 0; i < flow.length; ++i){
			System.out.println("\nFlow for call type : " + i);
			for(int j = 0; j < flow[i].length; ++j){
				if(flow[i][j] > 0)
					System.out.printf("flow[%d][%d] = %.2f\n", i, j, flow[i][j]);
			}
		}
	}


	/**
	 * Order matters: skills first, then groupSets from them, then rates and costs, and the model
	 * last, since initWithNetworkEquation reads all of these.
	 */
	public void init(CallCenter cc) {
		Class solverClass = null;
		try{
			solverClass = Class.forName(solverClassName);
		}catch(Exception e){
			e.printStackTrace();
			System.exit(10);
		}
		
		if(solverClass == null){
			throw new IllegalArgumentException("Couldn't initialize the solver !");
		}else{
			this.setDefaultSolver(solverClass);
		}
		
		this.cc = cc;
		
		numGroups = cc.getNumAgentGroups();
		numTypes = cc.getNumInContactTypes();		
		
		Router router = cc.getRouter();
		
		canServe = new boolean[numGroups][numTypes];
		skillCount = new int[numGroups];
		
		for(int i = 0; i < numGroups; ++i){
			int count = 0;
			for (int k = 0; k < numTypes; k++) {
				if(router.canServe(i,k)){
					canServe[i][k] = true;
					++count;
				}else{
					canServe[i][k] = false;
				}
			}
			skillCount[i] = count;
		}
		
		groupSets = new int[numTypes][];
		for (int i = 0; i < numTypes; i++) {
			int count  = 0;
			for (int g = 0; g < numGroups; g++) {
				if(canServe[g][i]){
					++count;
				}
			}
			groupSets[i] = new int[count];

			// Second pass fills the row sized by the first pass, so groupSets[i] lists groups in
			// increasing index order.
			for(int g = 0, c = 0; g < numGroups && c < count; ++g){
				if(canServe[g][i])
					groupSets[i][c++] = g;
			}
		}
		
		optStaffing = null;
		optObjective = 0.0d;
		optCallGroupAlloc = null;
		numAgents = new int[numGroups];
		arrivalRates = new double[numTypes];
		
		
		for (int i = 0; i < numTypes; i++) {
			// Uses the expected arrival rate that the arrival process returns for period index 1.
			arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB(1); 
		}
		


		agentCosts = new double[numGroups];
		for(int i = 0; i < numGroups; ++i){
			// A positive busy cost in the parameters overrides the skill-based cost.
			if(((AgentGroupParams)cc.getCallCenterParams().getAgentGroups().get(i)).getBusyCost() > 0.0d){
				agentCosts[i] = (((AgentGroupParams)cc.getCallCenterParams().getAgentGroups().get(i)).getBusyCost()); 
			}else{
				// Each skill past the first adds skillCost; a group serving 3 types costs 1 + 0.05
				// * 2 = 1.10.
				agentCosts[i] = 1.0d + skillCost * (skillCount[i] - 1); 
			}
		}
		
		// The model is fixed here, so later changes to solveIP, minGeneralistCoeff, callCoeffs or
		// skillCost take effect only if init runs again.
		this.initWithNetworkEquation();
	}

	protected double[] solverSolve() throws SolverException{
			solver.solve();
			objValue = solver.getObjValue();
			if(verbose){
				System.out.printf("%sObjective value : %f\n", solveIP ? "[IP]" : "[LP]", objValue);
			}
			return solver.getSolution();
	}

	public void optimize() {
		
		optStaffing = new int[numGroups];
		optObjective = 0.0d;
		optCallGroupAlloc = new double[numTypes][numGroups];

		this.optimizeCP();

		if(verbose) {
			
			System.out.println("Objective value with integer number of agents : "
					+ getStaffingCost(optStaffing));
			printNumAgents(optStaffing);
		}
	}


	protected int[] optimizeCP(){
		// Indices 0 to numGroups-1 of the solution are staffing levels, and flowIndex maps each
		// type and group pair to its flow value.
		double[] solution = this.solverSolve();

		if(verbose){
			System.out.print("Num Agents (no round) : [");
			for(int i = 0; i < numGroups - 1; ++i){
				System.out.print(solution[i] + " , ");
			}
			System.out.println(solution[numGroups - 1] + "]");
		}

		//Number of agents in solution for each agent group
		for(int i = 0; i < numGroups; ++i){
			// The fractional solution is rounded up per group, so 3.2 agents become 4; the result
			// may cost more than objValue.
			optStaffing[i] = (int)Math.ceil(solution[i]);
		}
		
		optObjective = getStaffingCost(optStaffing);
		
		optCallGroupAlloc = new double[numTypes][numGroups];
		for(int i = 0; i < numTypes; ++i){
			for(int j = 0; j < groupSets[i].length; ++j){
				// Scatters each type's compact flow list into a full row indexed by group number.
				optCallGroupAlloc[i][groupSets[i][j]] = solution[flowIndex[i][j]];
			}
		}
		
		return optStaffing;
	}

	private void initWithNetworkEquation(){
		serviceRates = new double[numTypes][];
		for (int i = 0; i < numTypes; i++) {
			serviceRates[i] = new double[groupSets[i].length];

			for(int j = 0; j < groupSets[i].length; ++j ){
				MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimesManager().getServiceTimeGen(groupSets[i][j]);
				if(sr != null){
					serviceRates[i][j] = 1d/sr.getMean(0);
				}
			}
		}
		
		setInitialLoadConstr();
	}
	
	/**
	 * The flow variables hold the number of agents of a group devoted to a call type, since the
	 * demand constraints multiply them by a service rate.
	 */
	private void setInitialLoadConstr(){
		flowIndex = new int[numTypes][];
		int[] partVar = new int[numTypes];

		// Flow variables start right after the numGroups staffing variables; with 2 groups and
		// types served by 2 and 1 groups, flows get indices 2, 3 and 4.
		totalVar = numGroups;
		
		for(int i = 0; i < numTypes; ++i){
			partVar[i] = totalVar;
			flowIndex[i] = new int[groupSets[i].length];

			for(int j = 0; j < groupSets[i].length; ++j ){
				flowIndex[i][j] = totalVar;
				totalVar++;
			}
		}
		
		solver = generateSolver();

		if(solveIP){
			if(!this.solver.canSolveIP())
				throw new IllegalArgumentException("This solver class cannot solve IP problem !");

			// In IP mode the integer staffing variables are declared before the continuous flow
			// variables, the same order as the index layout.
			int[] tempILB = new int[numGroups];
			int[] tempIUB = new int[numGroups];

			for(int i = 0; i < numGroups; ++i){
				tempILB[i] = 0;
				tempIUB[i] = Integer.MAX_VALUE;
			}

			this.solver.initIntVar(tempILB, tempIUB);

			double[] tempDLB = new double[totalVar - numGroups];
			double[] tempDUB = new double[totalVar - numGroups];
			for(int i = 0; i < tempDLB.length; ++i){
				tempDLB[i] = 0.0d;
				tempDUB[i] = Double.POSITIVE_INFINITY;
			}

			this.solver.initVar(tempDLB, tempDUB);
		}else{
			double[] lb = new double[totalVar];
			double[] ub = new double[totalVar];
			for(int i = 0; i < totalVar; ++i){
				lb[i] = 0.0d;
				ub[i] = Double.POSITIVE_INFINITY;
			}

			this.solver.initVar(lb, ub);	
		}
		
		// Only staffing variables carry cost; flows have coefficient 0 in the objective.
		double[] obj = new double[totalVar];
		for(int i = 0; i < numGroups; ++i){
			obj[i] = agentCosts[i];
		}
		this.solver.addMinimize(obj);
		
		double[] coeff = null;
		boolean first = true;
		
		//Constraints for load conservation by type 
		for(int i = 0; i < numTypes; ++i){
			if(this.verbose){
				System.out.println("Init. Constr[" + i + "] : ");
			}
			coeff = new double[totalVar];
			first = true;
				for(int j = 0; j < groupSets[i].length; ++j ){
					// Pairs with no service rate are left out of the demand constraint, so they
					// add no capacity.
					if(serviceRates[i][j] > 0){
						coeff[partVar[i] + j] = serviceRates[i][j];
						if(this.verbose){
							System.out.printf("%s%.3f*w(%d,%d)", first ? "" : " + ",  serviceRates[i][j], i, groupSets[i][j]);

						}
						first = false;
					}
				}
				// Demand constraint: the sum of service rate times agents devoted must cover the
				// scaled arrival rate.
				double rhs = arrivalRates[i] * (i < callCoeffs.length ? callCoeffs[i] : 1.0d);
				this.solver.addGe(coeff, rhs);
				if(this.verbose){
					System.out.print(" >= " + rhs + "\n");
				}

		}

		coeff = null;

		// Balance rows: for every group, minus staffing plus all flows into it equals 0, so
		// staffing is the total agents devoted across types.
		double[][] cArray = new double[numGroups][totalVar];
		for (int i = 0; i < numGroups; i++) {
			cArray[i][i] = -1.0;
		}

		for (int i = 0; i < numTypes; i++) {
			for (int j = 0; j < groupSets[i].length; ++j) {
				cArray[groupSets[i][j]][partVar[i] + j] = 1.0;
			}
		}

		for(int i = 0; i < numGroups; ++i){
			this.solver.addEq(cArray[i] ,0.0);
		}
		
		cArray = null;

		// For a type served by both specialist and generalist groups, generalists must hold at
		// least a share ratio of all agents devoted to that type; types with zero arrivals are
		// skipped.
		if(minGeneralistCoeff > 0.0d){
			System.out.println("Minimum generalists contraints: ");
			for(int i = 0; i < numTypes; i++){
				if(arrivalRates[i] == 0.0){
					continue;
				}
				
				boolean specialist = false;
				boolean generalist = false;
				
				//Check if there is a generalist and a specialist 
				for (int j = 0; j < groupSets[i].length; ++j) {
					if(skillCount[groupSets[i][j]] == 1){
						specialist = true;
					}else if(skillCount[groupSets[i][j]] > 1){
						generalist = true;
					}
				}
				
				if(specialist && generalist){
					// The ratio equals minGeneralistCoeff divided by the square root of the rate;
					// with coefficient 5 and rate 100, generalists must hold at least 0.5 of the
					// type's agents.
					double ratio = Math.sqrt(arrivalRates[i]) / arrivalRates[i] * minGeneralistCoeff;
					
					coeff = new double[totalVar];
					first = true;
					
					for (int j = 0; j < groupSets[i].length; ++j) {
						if(skillCount[groupSets[i][j]] > 1 && serviceRates[i][j] > 0){
							coeff[flowIndex[i][j]] = 1.0d;
							
							if(this.verbose){
								System.out.printf("%sw(%d,%d)", first ? "" : " + ",  i, groupSets[i][j]);
							}
							first = false;
						}
					}
					
					// Subtracting ratio from every flow, generalist ones included, gives the row
					// generalists minus ratio times total >= 0.
					for (int j = 0; j < groupSets[i].length; ++j) {
						if(serviceRates[i][j] > 0){
							coeff[flowIndex[i][j]] -= ratio;
							
							if(this.verbose){
								System.out.printf("%s%.3f*w(%d,%d)", first ? "" : " - ",  ratio, i, groupSets[i][j]);
							}
							
							first = false;
						}
					}
				

					double rhs = 0.0;
					this.solver.addGe(coeff, rhs);
			
					if(this.verbose){
						System.out.print(" >= " + rhs + "\n");
					}
				}
			}
		}

		// At least one agent in total must be staffed.
		coeff = new double[totalVar];
		for(int i = 0; i < numGroups; ++i){
			coeff[i] = 1.0;
		}
		this.solver.addGe(coeff, 1.0);
	}

	/** Return the optimal number of agents found,
	 * or null if no optimization was done
	 * 
	 * @return the optimal staffing
	 */
	public int[] getOptimalStaffing(){
		return optStaffing;
	}
	
	/** Return the optimal objective found
	 * 
	 * @return the optimal objective
	 */
	public double getOptimalObjective(){
		return optObjective;
	}
	
	/** Return the optimal flow allocation 
	 * or null if no optimization was done
	 * 
	 * @return the optimal flow allocation
	 */
	public double[][] getOptimalFlowAllocation(){
		return optCallGroupAlloc;
	}
	
	/**
	 * Returns the total busy cost for a staffing
	 * @param staffing
	 * @return the total cost
	 */
	public double getStaffingCost(int[] staffing){
		// Example: costs [1.0, 1.1] and staffing [3, 2] give 3.0 + 2.2 = 5.2; staffing must have
		// at least numGroups entries.
		double totalCost = 0.0d;
		
		for(int i = 0; i < numGroups; ++i){
			totalCost += agentCosts[i] * staffing[i];
		}
		
		return totalCost;
	}

	/**
	 * Returns false and prints a warning when the solver fails to write the file.
	 */
	private boolean exportLP(String filename){
		try {
			this.solver.writeLP(filename);
			return true;
		} catch (IOException e) {
			System.err.println("Warning : Couldn't write model to file !");
		}
		return false;
	}


	protected void printNumAgents(int[] staffing){
		this.printNumAgents(staffing, verbose);
	}
	
	protected void printNumAgents(int[] staffing, boolean print) {
		if(!print) return;

			System.out.print("\nNumber of agents = [ ");
			for(int j = 0; j < staffing.length - 1; ++j){
				// Starts a new line before entries 0, 10, 20 and so on; the last entry is printed
				// apart to close the bracket.
				if(j % 10 == 0)
					System.out.println();
				System.out.printf(staffing[j] + " , ");
			}
			System.out.println(staffing[staffing.length - 1] + " ]\n");

	}


}
