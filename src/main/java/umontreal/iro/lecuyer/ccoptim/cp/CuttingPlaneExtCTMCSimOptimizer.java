package umontreal.iro.lecuyer.ccoptim.cp;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.CTMCRepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.ctmc.AbstractCallCenterCTMCSim;
import umontreal.iro.lecuyer.contactcenters.ctmc.BasicCallCenterCTMCSim;
import umontreal.iro.lecuyer.contactcenters.msk.AbstractCallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 *  The main flow is same as CuttingPlaneExtOptimizer. 
 *  However CTMC simulation is also used 
 *  in combination with the discrete-event simulation as follows:
 *  <p>A cutting plane feasibility test switch from CTMC to DE, 
 *  when the objective is satisfied w.r.t. both threshold parameters:
 *  <ul>
 *  <li>CTMCtoSimCall, where each call-type SL must be greater than or equal to
 *  its SL objective minus this value, prior to the evaluation by the discrete-event simulation.
 *  <li>CTMCtoSimGlobal, where the global SL must be greater than or equal 
 *  to the SL objective minus this value, prior to the evaluation by the discrete-event simulation.
 *  </ul>
 *  <p> Input parameters are:
 *  <ul>
 *  <li>cc, the call center
 *  <li>cutParams, the cutting-plane parameters
 *  <li>cpCTMCTest, the cutting-plane test using CTMC simulator
 *  <li>cpDETest, the cutting-plane test using discrete-event simulator
 *  <li>ctmcSim, the CTMC simulator
 *  <li>deSim, the discrete-event simulator
 *  <li>CTMCtoSimCall, the threshold where each call-type SL must be greater than or equal to
 *  its SL objective minus this value, prior to the evaluation by the discrete-event simulation
 *  <li>CTMCtoSimGlobal, the threshold where the global SL must be greater than or equal 
 *  to the SL objective minus this value, prior to the evaluation by the discrete-event simulation
 *  </ul>
 */

public class CuttingPlaneExtCTMCSimOptimizer extends CuttingPlaneExtOptimizer {
	/**
	 * Phase one uses ctmcSim and cpCTMCTest; deSim and cpDETest replace them once the switch test
	 * passes and for the local search.
	 */
	protected ContactCenterEval ctmcSim = null;
	protected AbstractCallCenterSim deSim = null;
	protected CuttingPlaneTest cpDETest = null;
	protected CuttingPlaneTest cpCTMCTest = null;
	
	/**
	 * Tolerances below the service level targets; the constructor always overwrites these
	 * defaults.
	 */
	public double CTMCtoSimGlobal = 0.1;
	public double CTMCtoSimCall = 0.1;
	
	public CuttingPlaneExtCTMCSimOptimizer(CallCenter cc, CuttingPlaneExtParams cutParams, 
			CuttingPlaneTest cpCTMCTest, CuttingPlaneTest cpDETest, 
			ContactCenterEval ctmcSim, AbstractCallCenterSim deSim, SimParams deSimParams, double CTMCtoSimGlobal, double CTMCtoSimCall){
		// The parent gets the CTMC test and evaluator but the discrete-event simulation
		// parameters.
		super(cc, cutParams, cpCTMCTest, ctmcSim, deSimParams);
		this.CTMCtoSimGlobal = CTMCtoSimGlobal;
		this.CTMCtoSimCall = CTMCtoSimCall;
		this.cutexParams = cutParams;
		this.ctmcSim = ctmcSim;
		this.deSim = deSim;
		this.cpCTMCTest = cpCTMCTest;
		this.cpDETest = cpDETest;
	}

	/**
	 * Two phases: cutting plane starting on the CTMC, then local search on the discrete-event
	 * model with whatever time is left of maxCPUSec.
	 */
	@Override
	public void optimize() throws OptimizerException{
		Clock timer = new RealTimeClock();
		// Reset so no solution from an earlier call survives.
		optSolution = null;
		
		// optimize with cutting-plane with CTMC
		eval = ctmcSim;
		optimizeCP();
		
		// optimize with local search with DE
		eval = deSim;
		// From here on cc is the discrete-event call center, not the CTMC model passed to the
		// constructor.
		cc = deSim.getCallCenter();
		// Remaining budget truncated to whole seconds, e.g. maxCPUSec 600 and 250.7 s elapsed
		// gives 349; it is negative if the cutting plane overran.
		optimizeLocalSearch((int)(cutexParams.maxCPUSec - timer.getSeconds()));
		
		// Re-evaluates the final staffing with the discrete-event model so the reported service
		// levels come from it.
		ccEval(optSolution.getSolution());
		DoubleMatrix2D sl = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
		
		if (verbose){
			System.out.println("Period : " + cutp.currentPeriod );
			TestSimulator.printServiceLevel(sl);
			System.out.println("Objective value with integer number of agents : " + getStaffingCost(optSolution.getSolution()));
			printNumAgents(optSolution.getSolution());
			System.out.println("Optimization finished after : " + timer.getSeconds() + " sec\n");
		}
		
		// get optimum global and call type service level 
		optSL = sl.get(sl.rows()-1, 0);
		// Rows 0 to numTypes-1 of column 0 hold the per-type service level; the last row, read
		// just above, is the global one.
		optSLPerCall = new double[numTypes];
		for (int i=0; i < numTypes; i++){
			optSLPerCall[i] = sl.get(i, 0);
		}
	}
	
	/*
	 * Solves the cutting-plane problem
	 * @return the solution 
	 * @throws OptimizerException	
	*/
	@Override
	protected StaffingSolution optimizeCP() throws OptimizerException{
		// Local timer, so maxCPCPUSec limits this phase alone and is measured from this call.
		Clock timer = new RealTimeClock();

		if (verbose){
			System.out.println("Max time for cutting-plane optimization: " + cutexParams.maxCPCPUSec + " sec\n");
		}
		// reset the heuristic cut data
		hCutData = null;
		SubgradientInfo subg;
		
		// The indices start at 0, so the first heuristic cut adjustment targets type 0.
		double minSLH = 0;
		double minSLS = 0;
		
		int minSLIndexH = 0;
		int minSLIndexS = 0;
		
		boolean optimal = false;
		// The switch to the discrete-event test happens at most once and is never undone.
		boolean bCTMCSim = true;
		boolean timeUp = false;
		// Ends when the test asks for no more cuts or the time budget is exceeded.
		while(!optimal && !timeUp){
					
			solverSolve();

			if (cutp.solveWithMaxFlowCut){
				solveMaxFlow();
			}
						
			// Checked after solving and before any simulation, so a long solve does not trigger
			// one more evaluation.
			if (isTimeUp((long)timer.getSeconds(), cutexParams.maxCPCPUSec)){
				timeUp = true;
				break;
			}
				
			// adjust the heuristic cut according to the current solution
			adjustHeuristicCut(minSLIndexH);
			
			// check whether it is time for switching to DE
			cpTest.setNumAgents(numAgents);
			// This evaluation runs on every iteration, also after the switch, when cpTest is the
			// discrete-event test.
			cpTest.evalNumAgents();
			DoubleMatrix2D tempsl = cpTest.getServiceLevel();
			// Both the global and the per-type tolerance must hold before switching; eval is
			// replaced too, so later cut generation uses the discrete-event model.
			if (bCTMCSim && satisfyGlobalTest(tempsl) && satisfyCallTest(tempsl)){
				if (verbose){
					System.out.println("\n--> Switching from CTMC to Sim!\n");
				}
				bCTMCSim = false;
				cpTest = cpDETest;
				eval = deSim;
			}
				
			// perform all tests to set the boolean and indicator variables
			cpTest.setNumAgents(numAgents);
			// numAgents is set again above because cpTest may have just been replaced.
			boolean needsCuts = cpTest.needsCuts();
			subg = cpTest.getSubgradientInfo();
			
			// Without a switch, optimality is judged by the CTMC test only.
			if (!needsCuts){
				optimal = true; // optimal solution is found
			}
			else {
				// Second check so no cut is generated after the budget ran out.
				if (isTimeUp((long)timer.getSeconds(), cutexParams.maxCPCPUSec)){
					timeUp = true;
					break;
				}
				
				// need further cuts
				DoubleMatrix2D sl = cpTest.getServiceLevel();
				
				// A negative index means no call type has a poor service level for that kind of
				// cut.
				minSLIndexH = cpTest.getMinSLIndexH();
				minSLIndexS = cpTest.getMinSLIndexS();
				minSLH = cpTest.getMinSLH();
				minSLS = cpTest.getMinSLS();
				
				// With no poor type, a subgradient cut is tried first; if that fails, a heuristic
				// cut on index numTypes with the global service level is the fallback.
				if (minSLIndexS < 0 && minSLIndexH < 0){
					/* no poor call type SL for both subgradient and heuristic cuts */
					if (verbose){
						System.out.println("Subgradient generation is successful. No poor SL by call type");
					}
					// generate subgradient cut
					if (!addSubGradientConstraint(subg)){
						// could not generate Subgradient cut => adding heuristic cut
						if (!addHeuristicCut(numTypes, sl.get(sl.rows() - 1, 0))){
							// Thrown when neither cut can be added, since the loop would otherwise
							// repeat the same solution.
							throw new OptimizerException("Error: could not add heuristic constraint!");
						}						
					}
				}
				else if (minSLIndexS >= 0 && minSLIndexH < 0){
					/* poor call type SL wrt subgradient cut, no poor SL wrt heuristic cut */
					if (verbose){
						System.out.println("Poor SL by call type wrt the subgradient base cut generation bound at type " + minSLIndexS);
					}
					if (!addSubGradientConstraint(subg)){
						// could not generate Subgradient cut => adding heuristic cut
						if (!addHeuristicCut(numTypes, sl.get(sl.rows() - 1, 0))){
							throw new OptimizerException("Error: could not add heuristic constraint!");
						}
					}
				}
				else if (minSLIndexS >= 0 && minSLIndexH >= 0){
					/* poor call type SL wrt subgradient and heuristic cuts*/
					if (verbose){
						System.out.println("Poor SL by call type wrt both subgradient and heuristic based cut generation bounds at types " + minSLIndexS + " and " + minSLIndexH + " respectively");
						System.out.println("However priority is on the heuristic based cut generation for individual call types");
					}
					//add cut per type
					if (!addHeuristicCut(minSLIndexH, minSLH)){
						// When both kinds flag a poor type, the heuristic cut for type minSLIndexH
						// takes priority and no subgradient cut is tried.
						throw new OptimizerException("Error: could not add heuristic constraint!");
					}
				}
				else if (minSLIndexS <0 && minSLIndexH >= 0){
					if (verbose){
						System.out.println("Poor SL by call type wrt the heuristic based cut generation bound at type " + minSLIndexH);
					}
					if (!addHeuristicCut(minSLIndexH, minSLH)){
						throw new OptimizerException("Error: could not add heuristic constraint!");
					}
				}
			}
		}

		if (verbose){
			System.out.println();
			if (optimal){
				System.out.println("OPTIMAL SOLUTION ACHIEVED !");
			}
			if (timeUp){
				System.out.println("WARNING : cutting-plane procedure not finished, Time UP !\n");
			}
			System.out.println("Time elapsed in cuts : " + timer.getSeconds() + " sec");
			System.out.println("Solver time : " + solverTimeSec + " sec");
			// Counts come from the test in use at the end, so after a switch they exclude the CTMC
			// evaluations.
			if (cpTest instanceof TestSimulator){
				System.out.println("Number of simulations : " + ((TestSimulator)cpTest).getEvalCount());
				System.out.println("Time spent in simulations : " + ((TestSimulator)cpTest).getEvalTimeSeconds() + " sec");
				System.out.println();
			}
		}
		// Built from the last staffing even when time ran out, in which case it may not meet the
		// service level targets.
		optSolution = new StaffingSolution(numAgents, getStaffingCost(numAgents));
		return optSolution;
	}

	/**
	 *  checks whether the service level is greater then the global service level objective minus the threshold
	 *  @return true if it is higher than the global service level objective minus the threshold, false otherwise 
	 */
	private boolean satisfyGlobalTest(DoubleMatrix2D sl){
		// Row sl.rows()-1 is the global service level, compared with target (numTypes, 0); e.g.
		// target 0.8, tolerance 0.1 and service level 0.72 passes because 0.72 + 0.1 >= 0.8.
		return (sl.get(sl.rows()-1, 0) + CTMCtoSimGlobal >= cc.getServiceLevelParams(0).getTarget(numTypes,0));
	}
	
	/**
	 *  checks whether the service level of each call type is greater then its service level objective minus the threshold
	 *  @return true if every call type is higher than its service level objective minus the threshold, false otherwise 
	 */
	private boolean satisfyCallTest(DoubleMatrix2D sl){
		// Stops at the first type below its target minus CTMCtoSimCall; with zero call types the
		// test passes.
		boolean test = true;
		for (int i = 0; i < numTypes; i++){
			if (sl.get(i, 0) + CTMCtoSimCall < cc.getServiceLevelParams(0).getTarget(i,0)){
				test = false;
				break;
			}
		}
		return test;
	}
	
	public static void main(String[] args) throws Exception{
		// Needs seven arguments; extra ones are ignored, and non-numeric tolerances make
		// parseDouble throw NumberFormatException.
		if (args.length < 7) {
			System.err.println("Must enter the <CTMC call center file> <CTMC sim file> <real call center file> <discrete-event sim file> <cutting-plane file> <CTMC to Sim global gap> <CTMC to Sim per call gap>");
			System.exit(-1);
		}
		String mskParamsFilename = args[0];
	    String simParamsFilename = args[1];
	    String mskLSParamsFilename = args[2];
	    String lsSimParamsFilename = args[3];
	    String cutParamsFilename = args[4];
	    double CTMCtoSimGlobal = Double.parseDouble(args[5]);
	    double CTMCtoSimCall = Double.parseDouble(args[6]);

	    // read call center parameters
	    CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
	    CallCenterParams mskccParams = 
	            (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskParamsFilename));
	    // Two call center files: the first builds the CTMC model and cc, the second the
	    // discrete-event model.
	    CallCenterParams mskccLSParams = 
	            (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskLSParamsFilename));

	    // read CTMC and discrete-event simulator parameters
	    SimParamsConverter cnvSim = new SimParamsConverter();
	    CTMCRepSimParams ctmcSimParams = 
	            (CTMCRepSimParams) cnvSim.unmarshalOrExit(new File(simParamsFilename));
	    // The discrete-event parameters may be batch or replication based; only batch parameters
	    // get the optimization period set.
	    SimParams deSimParams =
	            (SimParams) cnvSim.unmarshalOrExit(new File(lsSimParamsFilename));

	    // read cutting-plane extended parameters
	    JAXBContext context = JAXBContext.newInstance(CuttingPlaneExtParams.class);
	    Unmarshaller um = context.createUnmarshaller(); 
	    CuttingPlaneExtParams cutParams = 
	            (CuttingPlaneExtParams)um.unmarshal(new FileReader(cutParamsFilename));

	    //create call center for the x and beta estimation
	    CallCenter cc = new CallCenter(mskccParams);
	    // cc is built from the CTMC file; optimize later replaces it with the discrete-event call
	    // center.
	    cc.create();

	    new RealTimeClock();

	    DateFormat date = DateFormat.getDateTimeInstance( DateFormat.LONG, 
	            DateFormat.LONG ); 
	    System.out.println("\nStart time : " + date.format( new Date() ));
	    System.out.println("CP Sim timeHorizon : " +  ctmcSimParams.getTimeHorizon().toString());
	    System.out.println("CP Sim minReplications : " +  ctmcSimParams.getMinReplications());
	    System.out.println("CP Sim CpuTimeLimit : " +  ctmcSimParams.getCpuTimeLimit());
	    if (deSimParams instanceof BatchSimParams){
	    	System.out.println("Optimization period : " +  cutParams.currentPeriod);
	        System.out.println("DE Sim batchsize : " +  ((BatchSimParams)deSimParams).getBatchSize().toString());
	        System.out.println("DE Sim minbatches : " +  ((BatchSimParams)deSimParams).getMinBatches());
	        System.out.println("DE Sim warmupbatches : " +  ((BatchSimParams)deSimParams).getWarmupBatches());
	        ((BatchSimParams)deSimParams).setCurrentPeriod(cutParams.currentPeriod);
	    }
	    else if (deSimParams instanceof RepSimParams){
	        System.out.println("DE Sim minReplications : " +  ((RepSimParams)deSimParams).getMinReplications());
	    }
	    System.out.println("DE Sim CpuTimeLimit : " +  deSimParams.getCpuTimeLimit());
	    System.out.println();

	    // create CTMC simulator
	    AbstractCallCenterCTMCSim ctmcSim = new BasicCallCenterCTMCSim(mskccParams, ctmcSimParams, cutParams.currentPeriod);
	    // create cutting plane test with CTMC
	    CuttingPlaneTest cpCTMCTest = new TestSimulatorCTMCIncr(ctmcSim, cc, cutParams);
	    // create cutting plane test with discrete-event simulation
	    AbstractCallCenterSim deSim = new CallCenterSim(mskccLSParams, deSimParams);
	    // The discrete-event test uses the call center of its own simulator, not cc.
	    CuttingPlaneTest cpSimTest = new TestSimulator(deSim, ((CallCenterSim)deSim).getCallCenter(), cutParams);
	    // create cutting-plane optimizer
	    StaffingOptimizer optimizer = new CuttingPlaneExtCTMCSimOptimizer(cc, cutParams, cpCTMCTest, cpSimTest, ctmcSim, deSim, deSimParams, CTMCtoSimGlobal, CTMCtoSimCall);
	    optimizer.optimize();
	    // get optimum staffing and its cost
	    double cost = optimizer.getBestStaffingCost();
	    int[] staffing = optimizer.getBestStaffing();

	    // print optimum staffing and its cost
	    System.out.print("staffing = [");
	    for(int i = 0; i < staffing.length; i ++){
	      System.out.printf("%d%s",staffing[i], i < staffing.length - 1 ? ", " : "]\n");
	    }
	    System.out.println("cost : " + cost );
	}
}
