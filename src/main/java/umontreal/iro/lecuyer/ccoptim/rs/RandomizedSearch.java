package umontreal.iro.lecuyer.ccoptim.rs;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.helpers.DefaultValidationEventHandler;

import umontreal.iro.lecuyer.ccoptim.approx.LossDelayApprox;
import umontreal.iro.lecuyer.ccoptim.approx.LossDelayParams;
import umontreal.iro.lecuyer.ccoptim.approx.MMc;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.NumFunction;
import umontreal.iro.lecuyer.ccoptim.util.PermutationGen;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.ccoptim.util.RootSolver;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterSim;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.probdist.ExponentialDist;
import umontreal.iro.lecuyer.randvar.ExponentialGen;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Implements a randomized search for a minimum-cost staffing vector of a multi-skill contact center. The search
 * is done with a loss-delay approximation and the solutions found are then corrected by simulation.
 * <p>This class can perform a multi-evaluation of a staffing vector. The {@link RandomizedSearchParams} contains
 * the details on the parameters that affect the run of the class. Each evaluation starts from an initial staffing
 * found with a given lowest cost ratio and initial SL target.
 * <p>The {@link SearchMode} indicates the searching technique used in the optimization process. The two given choices
 * are <tt>SEQ_REMOVE_SWITCH</tt>, a sequential procedure that first removes agents from the staffing vector and then
 * switches agents between groups, reducing the moved size when those moves fail, and <tt>MIX_REMOVE_SWITCH</tt>, in which
 * every iteration draws a size and either removes or switches agents of that size.
 * <p><b>Note</b>: see the main function in RandomizedSearch for an example of how the class is used.
 * @see RandomizedSearchParams
 */
public class RandomizedSearch {

	// Core objects
	private LossDelayApprox lda = null;
	private ContactCenterSim sim = null;
	private SimCorrector sc = null;
	private CallCenter cc = null;
	private RandomizedSearchParams rsp = null;

	// RS parameters
	private int numGroups;              // number of agent group
	private int numTypes;               // number of types of customers
	private double[] arrivalRates;      // use E[lambda]
	private double[][] serviceRates;    // use 1/E[service duration]
	private double[] patienceRates;     // use 1/E[patience]
	private double[] awt;               // acceptable waiting time.
	private double[] callSLTarget; 		// customer call service level target.
	private double globalSLTarget; 		// aggregate service level target.
	private double globalSL = -1;  		// aggregate service level.

	private double[] agentCosts;        // agent group cost
	private boolean[][] canServe = null;// feasibility constraints

	private PermutationGen permuGen = null;  // permutation generator.
	private RandomStream rand = null;	// random number generator
	private ExponentialGen expGen = null;   // exponential number generator
	private ExponentialDist expDist = null; // exponential distribution
	
	// Static variables
	private static final DecimalFormat df = new DecimalFormat("0.000");

	// Performance counters
	private long totalNumLD = 0;
	private long totalNumSim = 0;
	private long timeLDMsec = 0;
	private long timeGetLDFeasibleMsec = 0;
	private long timeLDRemoveMsec = 0;
	private long timeLDSwitchMsec = 0;
	private long timeLDRemoveSwitchMsec = 0;
	private long timeSimMsec = 0;

	/**
	 * The constructor for the randomized search object. 
	 * @param cc the contact center used by the optimizer.
	 * @param rsp the randomized search parameters.
	 * @param lda a loss-delay approximation used to evaluate a staffing vector.
	 * @param sim the simulator used to re-evaluate a staffing vector and its neighbours.
	 * @param rand the random stream used by the optimizer.
	 */
	public RandomizedSearch(CallCenter cc, RandomizedSearchParams rsp, LossDelayApprox lda, ContactCenterSim sim, RandomStream rand) {
		init(cc, rsp, lda, sim, rand);
	}

	/**
	 * Initializes the parameters of the randomized search procedure. It reads the information of
	 * the contact center used and initializes the counters.
	 * @param cc contact center object used to run the randomized search optimization procedure and its sub-methods.
	 * @param rsp randomized search parameters used to evaluate RS.
	 * @param lda a loss-delay approximation object used to run the optimizer.
	 * @param sim an class extending the abstract class representing a simulator to do the simulations for the solutions.
	 * @param rand a random stream used in the RS.
	 */
	private void init(CallCenter cc, RandomizedSearchParams rsp, LossDelayApprox lda, ContactCenterSim sim, RandomStream rand) {
		// Set up the system from the msk cc
		this.cc = cc;
		this.rsp = rsp;
		this.lda = lda;
		this.sim = sim;
		// Set up the random generator
		if (rand == null) {
			// The package seed only applies when no stream is passed in. It sets the seeds of
			// every MRG32k3a stream created after this call, including the one at 145.
			if (rsp.randomSeeds != null) {
				long[] seeds = new long[rsp.randomSeeds.length];
				for (int i = 0 ; i < seeds.length ; i++) {
					seeds[i] = rsp.randomSeeds[i];
				}
				MRG32k3a.setPackageSeed(seeds);
				if(rsp.verbose)
					System.out.println("Random seeds used by the optimizer: "+Arrays.toString(rsp.randomSeeds));
			}
			this.rand = new MRG32k3a();
		} else {
			this.rand = rand;
		}
		// SIMCORRECTION PARAMETERS : if input is negative, we do 1 simCorrection per seed search.
		if (rsp.numSimCorrection < 0) {
			// A negative count means one correction per run. For example, 3 SL targets and 2 cost
			// ratios give 6.
			rsp.numSimCorrection = rsp.initSLTarget.length * rsp.lowestCostRatio.length;
		}
		// Print info.
		if(rsp.verbose) {
			System.out.println("RS use simRemove: "+rsp.useSimRemove);
			System.out.println("RS use simSwitch: "+rsp.useSimSwitch);
			System.out.println("RS search mode: "+rsp.searchMode);
			System.out.println("RS simFeasiblePriority: "+rsp.simFeasiblePriority);
			System.out.println("RS maxRSCPUsec: "+rsp.maxRSCPUsec);
			System.out.println("RS costThresProportion: "+rsp.costThresProportion);
			System.out.println("RS numSimCorrection: "+rsp.numSimCorrection);
			System.out.println("Problem size: ");
			System.out.println("\t# active call type: "+lda.getNumActiveCallTypes());
			System.out.println("\t# active agent group: "+lda.getNumActiveAgentGroups());
			System.out.println("\ttotal skill count: "+lda.getSumSkillCount());
		}
		// Initialize the other attributes.
		permuGen = new PermutationGen(this.rand);
		expGen = null;
		expDist = new ExponentialDist();
		numGroups = cc.getNumAgentGroups();
		numTypes = cc.getNumInContactTypes();
		// Set period for which we compute.
		lda.setEvalOption(EvalOptionType.CURRENTPERIOD, rsp.currentPeriod);
		sim.setEvalOption(EvalOptionType.CURRENTPERIOD, rsp.currentPeriod);
		// Gather all the parameters for the staffing
		arrivalRates = new double[numTypes];
		serviceRates = new double[numTypes][numGroups];
		patienceRates = new double[numTypes];
		canServe = new boolean[numGroups][numTypes];
		// Get the routing matrix
		Router router = cc.getRouter();
		// Loop through each cell of the router.
		for (int i = 0 ; i < numGroups ; i++) {
			for (int j = 0 ; j < numTypes ; j++) {
				canServe[i][j] = router.canServe(i, j);
			}
		}
		// Looping through all call types and agent groups for the selected period.
		for (int i = 0 ; i < numTypes ; i++) {
			// The arrival, service and patience generators take rsp.currentPeriod+1, while the AWT
			// and targets below take rsp.currentPeriod as is. Keep both offsets in step when
			// changing the period.
			arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB(rsp.currentPeriod+1);
			for (int j = 0 ; j < numGroups ; j++) {
				// Compute the rates
				MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimesManager().getServiceTimeGen(j);
				// A type with no generator for a group keeps a service rate of 0. Later loops skip
				// zero rates.
				if (sr != null) {
					serviceRates[i][j] = 1.0 / sr.getMean(rsp.currentPeriod+1);
				}
			}
			// A mean patience of 0 or less gives an infinite rate, which counts as zero patience
			// time at 835.
			if (cc.getCallFactory(i).getPatienceTimeGen().getMean(rsp.currentPeriod+1) > 0) {
				patienceRates[i] = 1.0 / cc.getCallFactory(i).getPatienceTimeGen().getMean(rsp.currentPeriod+1);
			} else {
				patienceRates[i] = Double.POSITIVE_INFINITY;
			}
		}
		// get the Awt for each call type based on the selected period.
		awt = new double[numTypes];
		for (int i = 0 ; i < numTypes ; i++) {
			awt[i] = cc.getServiceLevelParams(0).getAwt(i, rsp.currentPeriod, cc.getDefaultUnit());
		}
		// get the service level targets
		callSLTarget = new double[numTypes];
		if (!rsp.useLDTargetSL) {
			// Index numTypes is the aggregate target. Indices 0 to numTypes-1 are the call types.
			globalSLTarget = cc.getServiceLevelParams(0).getTarget(numTypes, rsp.currentPeriod);
			for (int i = 0 ; i < numTypes ; i++) {
				callSLTarget[i] = cc.getServiceLevelParams(0).getTarget(i, rsp.currentPeriod);
			}
		} else {
			globalSLTarget = rsp.opGlobalTargetSL;
			for (int i = 0 ; i < numTypes ; i++) {
				// opTargetSL must hold at least numTypes values.
				callSLTarget[i] = rsp.opTargetSL[i];
			}
		}
		// Calculating agent costs
		agentCosts = new double[numGroups];
		if (rsp.useBusyCost) {
			for (int i = 0 ; i < numGroups ; i++) {
				agentCosts[i] = cc.getAgentGroupManager(i).getBusyCost();
			}
		} else {
			for (int i = 0 ; i < numGroups ; i++) {
				double skills = 0;
				Router r = cc.getRouter();
				for (int j = 0 ; j < numTypes ; j++) {
					if (r.canServe(i,j)) skills++;
				}
				// For example, 3 skills and skillCost 0.1 give 1.2. A group with one skill costs
				// 1.
				agentCosts[i] = 1.0 + (skills-1.0) * rsp.skillCost;
			}
		}
		// Creates a simulation corrector object kept through the RS.
		sc = new SimCorrector(sim, cc, agentCosts, rsp.currentPeriod);
		sc.setVerbose(rsp.verbose);
		// Set counters to 0
		totalNumLD = 0;
		totalNumSim = 0;
		timeLDMsec = 0;
		timeGetLDFeasibleMsec = 0;
		timeLDRemoveMsec = 0;
		timeLDSwitchMsec = 0;
		timeLDRemoveSwitchMsec = 0;
		timeSimMsec = 0;
	}

	/**
	 * The multi-evaluation method runs the optimizer for every lowest cost ratio and initial SL target of the rsp file.
	 * We put every staffing result in a list of {@link IncumbentSolution} which is a construct item composed of the staffingVector,
	 * the evaluated service level, the cost of the solution and the run index to keep track of which element is better. The list is
	 * then ranked by cost and by service level, simCorrection on k number of top staffings are done using the {@link SimCorrector} class 
	 * and the final solution is selected and the service levels are computed with a confidence interval.
	 * 
	 * @return the best staffing vector found after all the simCorrection.
	 * 
	 */
	public int[] multiOpt() { // optimize with simulation.
		Clock timer = new RealTimeClock();

		int[] bestStaffing = null;
		double bestCost = Double.POSITIVE_INFINITY;

		DoubleMatrix2D simSL = null;
		DoubleMatrix2D simconf[] = null;

		DoubleMatrix2D ldaSL = null;

		int[][] tempStaffing = new int[rsp.lowestCostRatio.length*rsp.initSLTarget.length][];
		LinkedList<IncumbentSolution> incumbentList= new LinkedList<IncumbentSolution>();

		//RS is run for all r=rho and beta==gamma at same time.
		if (rsp.verbose) System.out.println("\n[ Starting multi-evaluation ]");
		for (int i = 0 ; i < rsp.lowestCostRatio.length ; i++) {
			for (int j = 0 ; j < rsp.initSLTarget.length ; j++) {

				// Run k is indexed as j + i * initSLTarget.length. The same index is reported
				// later as the run number, plus 1.
				if (rsp.verbose) System.out.println("\n\n[ Starting evaluation [ "+(j+1+i*rsp.initSLTarget.length)+" / "+(rsp.lowestCostRatio.length * rsp.initSLTarget.length)+" ] after "+timer.toString()+" ]");
				tempStaffing[j+i*rsp.initSLTarget.length] = optimize(
						rsp.searchMode, 
						rsp.findInitialStaffing,
						rsp.lowestCostRatio[i], 
						rsp.initSLTarget[j],
						(rsp.maxRSCPUsec-(int)timer.getSeconds())/(rsp.initSLTarget.length*rsp.lowestCostRatio.length-(j+i*rsp.initSLTarget.length))
				);
			}
		}
		if (rsp.verbose) System.out.println("\n[ Finished randomized search after "+timer.toString()+" ]\n");

		// Now select incumbent solution, i.e., those with low cost 
		for (int i = 0 ; i < tempStaffing.length ; i++) {
			if (tempStaffing[i] != null) {
				// The simulation must run before its performance measure is read for this
				// staffing.
				simEval(tempStaffing[i]);
				incumbentList.add(
						new IncumbentSolution(
								tempStaffing[i], 
								sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL), 
								getTotalCost(tempStaffing[i]), 
								i));
			}
		}

		for (int i=0; i < incumbentList.size(); i++){ // print all run.
			IncumbentSolution tempSolution=incumbentList.get(i);
			if(rsp.verbose) System.out.println("run["+(i+1)+"] : cost="+df.format(tempSolution.getCost())+
					"\t , simGSl="+df.format(tempSolution.getGlobalSL())+
					"\t , maxSlackSL="+df.format(tempSolution.getMaxSlackSL()));
		}
		if(rsp.verbose) System.out.println();

		// Ranking incumbent solutions
		List<IncumbentSolution> testRankList=getTestRankList(incumbentList);

		int bestRank=-1;
		int bestRun=-1;
		for (int i=0; i < testRankList.size() ; i++){ // print test rank solution.
			IncumbentSolution tempSolution= testRankList.get(i);
			if(rsp.verbose) System.out.println("rank["+(i+1)+"]"+
					"run["+(tempSolution.getRunIndex()+1)+"] : cost="+df.format(tempSolution.getCost())+
					"\t , simGSL="+df.format(tempSolution.getGlobalSL())+
					"\t , maxSlackSL="+df.format(tempSolution.getMaxSlackSL()));
		}
		if (rsp.verbose) System.out.println("\nNumber to test : "+Math.min(rsp.numSimCorrection, testRankList.size())+"\n");

		// simCorrection from the top said number of test rank list.
		for (int i = 0 ; i < Math.min(rsp.numSimCorrection, testRankList.size()) ; i++) {
			// Fresh seeds before each correction keep it from reusing the random numbers of the
			// earlier evaluations.
			sim.newSeeds(); // will be different then any initial evaluation.

			IncumbentSolution tempSolution= testRankList.get(i);
			if(rsp.verbose){
				System.out.println("\n=========================================");
				System.out.println("rank["+(i+1)+"]"+
						" run["+(tempSolution.getRunIndex()+1)+"] : cost="+df.format(tempSolution.getCost())+
						"\t , simGSl="+df.format(tempSolution.getGlobalSL())+
						"\t , maxSlackSL="+df.format(tempSolution.getMaxSlackSL()));
				printStaffing(tempSolution.getStaffing());
			}

			int[] temp = simCorrection(tempSolution.getStaffing());
			// Only a strictly lower cost replaces the best, so on equal cost the better-ranked
			// solution is kept.
			if (getTotalCost(temp) < bestCost) {
				bestCost = getTotalCost(temp); 
				bestRank=i+1;
				bestRun=tempSolution.getRunIndex()+1;
				if (bestStaffing == null) {
					bestStaffing = new int[temp.length];
				}
				// remember to make a deep copy
				for (int k = 0 ; k < bestStaffing.length ; k++) {
					bestStaffing[k] = temp[k];
				}
			}
		}

		if (rsp.verbose) System.out.println("\n[ Finished multi-evaluation after "+timer.toString()+" ]");

		// Final evaluation of the results 
		if (bestStaffing != null) {
			ldEval(bestStaffing);
			ldaSL = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
			simEval(bestStaffing);
			simSL = sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
			simconf = sim.getConfidenceInterval(PerformanceMeasureType.SERVICELEVEL, 0.95);
			if (rsp.verbose) {
				System.out.println("\n=== Final Results ===\n");
				System.out.println("Current Period : "+rsp.currentPeriod);
				System.out.println("Best Run : "+ bestRun);
				System.out.println("Best Rank : "+bestRank);
				printStaffing(bestStaffing);
				System.out.println("Final Cost : " + getTotalCost(bestStaffing));
				if (ldaSL != null) {
					System.out.println("appx global SL : "+df.format(ldaSL.get(ldaSL.rows()-1,0)));
				}
				System.out.println("sim global SL : "+df.format(simSL.get(simSL.rows()-1,0))+
						" \t conf.int(95%):["+df.format(simconf[0].get(simconf[0].rows()-1,0))+" , "+
						df.format(simconf[1].get(simconf[1].rows()-1,0))+"]");
				for (int j = 0 ; j < simSL.rows()-1 ; j++) {
					System.out.print(df.format(simSL.get(j,0))+" , ");
				}
				System.out.println();
				System.out.println("\nTime spent in each function :");
				System.out.println("getLDFeasible : "+timeGetLDFeasibleMsec/1000+" sec");
				switch (rsp.searchMode) {
				case MIX_REMOVE_SWITCH :
					System.out.println("remove-switch : "+timeLDRemoveSwitchMsec/1000+" sec");
					break;
				case SEQ_REMOVE_SWITCH :
					System.out.println("remove : "+timeLDRemoveMsec/1000+" sec");
					System.out.println("switch : "+timeLDSwitchMsec/1000+" sec");
					break;
				default:
					break;
				}
				System.out.println("\nTime spent with simulation :");
				System.out.println("Sim-getFeasible : "+sc.getGetFeasibleTimeSec()+" sec");
				System.out.println("Sim-Remove : "+sc.getRemoveAgentsTimeSec()+" sec");
				System.out.println("Sim-switch : "+sc.getSwitchAgentsTimeSec()+" sec");
				System.out.println("\nTotal ldCall : "+totalNumLD+" ,\t total time(sec) spent : "+timeLDMsec/1000+" ,\t average(sec/LD) : "+df.format(timeLDMsec/1000.0/totalNumLD));
				System.out.println("Number of times LD non convergent : "+lda.getNonConvergentCount()+" ( "+df.format(((double)lda.getNonConvergentCount()/lda.getLDEvalCount())*100)+" % )\n");
				System.out.println("Total Simulation : "+(totalNumSim+sc.getTotalNumSim())+" ,\t total time(sec) spent : "+((sc.getSimTimeSec() + timeSimMsec/1000))+" ,\t average(sec/sim) : "+df.format((sc.getSimTimeSec()+timeSimMsec/1000.0)/(sc.getTotalNumSim()+totalNumSim))+"\n");
			}
		} else {
			// bestStaffing stays null when no run produced a staffing. That null is what is
			// returned.
			if (rsp.verbose) System.out.println("There are no solution !");
		}

		return bestStaffing;
	}

	/**
	 * Call the optimize function with the first initial parameters as given in the <tt>rsp</tt> file.
	 * @return the given optimized staffing vector.
	 */
	public int[] optimize() {
		// The first cost ratio and first SL target get the whole time budget.
		return optimize(rsp.searchMode, rsp.findInitialStaffing, rsp.lowestCostRatio[0], rsp.initSLTarget[0], rsp.maxRSCPUsec);
	}

	/**
	 * The optimize function takes choices for initial SL targets and lowest cost ratios so as to find multiple feasible
	 * solutions for a failing search.
	 * <p>The run works as follow : <br>
	 * <p/>
	 * <b>if</b> <tt>findInitialStaffing</tt> is turned <tt> TRUE </tt>, we use a separate search method to 
	 * find feasible solutions from infeasible ones called {@link getFeasible}, which works according to the given 
	 * 2 parameters : the SL approximation target and cost ratio choice.
	 * <br>
	 * <b> if</b> <tt>findInitialStaffing</tt> is turned <tt> FALSE </tt>, we use the staffing vector of the
	 * contact center, made feasible with getFeasible.
	 * <br>
	 * <b>final</b>: either remove then switch <tt>SEQ_REMOVE_SWITCH</tt>, or remove-switch <tt>MIX_REMOVE_SWITCH</tt> search.
	 * <p/> Depending on what <tt>SearchMode</tt> you use.
	 * 
	 * @param mode the search mode used by the LD procedure.
	 * 
	 * @param findInitialStaffing whether we use the getFeasible procedure to find initial feasible staffing.
	 * 
	 * @param cr the first lowest cost ratio used for the initial staffing to be found using {@link getFeasible} method.
	 * 
	 * @param initSLTarget the initial SL target used by the {@link getFeasible} method.
	 * 
	 * @param maxCPUsec the max CPU time allowed in seconds for this optimization.
	 * 
	 * @return the optimal staffing.
	 * 
	 * @see SearchMode
	 */
	public int[] optimize(SearchMode mode, boolean findInitialStaffing, double cr, double initSLTarget, int maxCPUsec) {
		return optimize(mode, findInitialStaffing, null, cr, initSLTarget, maxCPUsec);
	}

	/**
	 * The optimize function takes choices for initial SL targets and lowest cost ratios so as to find multiple feasible
	 * solutions for a failing search.
	 * <p>The run works as follow : <br>
	 * <p/>
	 * <b>if</b> <tt>findInitialStaffing</tt> is turned <tt>TRUE</tt>, we use a separate search method to find feasible 
	 * solutions from infeasible ones called {@link getFeasible}, which works according to the given 2 parameters : the SL approximation
	 * target and cost ratio choice.
	 * <br>
	 * <b>if</b> <tt>findInitialStaffing</tt> is turned <tt>FALSE</tt>, we use the given staffing vector, or the one of the
	 * contact center if none is given, made feasible with getFeasible.
	 * <br>
	 * <b>final</b>: either remove then switch <tt>SEQ_REMOVE_SWITCH</tt>, or remove-switch <tt>MIX_REMOVE_SWITCH</tt> search.
	 * <p/> Depending on what <tt>SearchMode</tt> you use.
	 * 
	 * @param mode the search mode used by the LD procedure.
	 * 
	 * @param findInitialStaffing whether we use the getFeasible procedure to find initial feasible staffing.
	 * 
	 * @param initStaffing the initial staffing to be used by the optimizer. <tt>=null</tt> if we wish to use only one of the 
	 * algorithms to find an initial staffing instead of reading one.
	 * 
	 * @param cr the first lowest cost ratio used for the initial staffing to be found using {@link getFeasible} method.
	 * 
	 * @param initSLTarget the initial SL target used by the {@link getFeasible} method.
	 * 
	 * @param maxCPUsec the max CPU time allowed in seconds for this optimization.
	 * 
	 * @return the optimal staffing.
	 * 
	 * @see SearchMode
	 */
	public int[] optimize(SearchMode mode, boolean findInitialStaffing, int[] initStaffing, double cr, double initSLTarget, int maxCPUsec) {

		// With no time at all, there is no staffing to return.
		if (maxCPUsec<=0) return null; // no time --> no run.

		Clock timer = new RealTimeClock();
		if(rsp.verbose)
		{
			System.out.println("\nlowest cost ratio = "+cr);
			System.out.println("initial SL target used = "+initSLTarget);
			System.out.println("LD Global SL = "+globalSLTarget);
		}

		int[] staffing = null;
		// Find initial feasible solution
		if (findInitialStaffing) { // use the RS algorithm to go fetch for feasibility if found an infeasible staffing to start with.
			if (rsp.verbose) System.out.println("Starting getLDFeasible after "+timer.toString());
			// Each later phase gets only the time left on this run's clock.
			staffing = getFeasible(cr, initSLTarget, (int)(maxCPUsec - timer.getSeconds()));
		} else if (initStaffing!=null) { // or use a given staffing vector and make it feasible
			if (initStaffing.length != numGroups) {
				System.err.println("Length passed to initStaffing in rsEval isn't equal to the number of numGroups !");
				return null;
			}
			staffing = new int[numGroups];
			for (int j = 0 ; j < numGroups ; j++) {
				staffing[j]=initStaffing[j];
			}
			staffing = getFeasible(staffing, (int)(maxCPUsec - timer.getSeconds()));
		} else { // use the contact center staffing
			staffing = new int[numGroups];
			for (int j = 0 ; j < numGroups ; j++) {
				staffing[j] = cc.getAgentGroupManager(j).getStaffing(rsp.currentPeriod);
			}
			staffing = getFeasible(staffing, (int)(maxCPUsec - timer.getSeconds()));
		}
		
		// optimize staffing cost
		switch (mode) {
		case MIX_REMOVE_SWITCH :
			if (rsp.verbose) System.out.println("Starting removeSwitch after "+timer.toString());
			// When the feasibility step used up the time, the next phase gets 0 or less and
			// returns its input unchanged.
			staffing = removeSwitch(staffing,maxCPUsec - (int)timer.getSeconds());
			if (rsp.verbose) {
				printStaffing(staffing);
				System.out.println("cost = " + getTotalCost(staffing));
				ldEval(staffing);
				double minSL = Double.POSITIVE_INFINITY;
				int minSLArg = -1;
				DoubleMatrix2D sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
				for (int i = 0 ; i < numTypes ; i++) {
					// With <= the last of several tied call types is reported.
					if (sl.get(i,0) <= minSL) {
						minSL = sl.get(i,0);
						minSLArg = i;
					}
				}
				System.out.println("\nAfter Remove-Switch :\nLD global SL = "+df.format(sl.get(sl.rows()-1,0))+" \tmin SL = "+df.format(minSL)+" (call type: "+minSLArg+")\n");
			}
			break;
		case SEQ_REMOVE_SWITCH :
			if (rsp.verbose) System.out.println("Starting remove after "+timer.toString());
			staffing = removeAgents(staffing,(int)(maxCPUsec-timer.getSeconds()));
			if (rsp.verbose) {
				printStaffing(staffing);
				System.out.println("cost = " + getTotalCost(staffing));
			}
			if (rsp.verbose)  System.out.println("Starting switchAgent after "+timer.toString());
			staffing = switchAgents(staffing,(int)(maxCPUsec-timer.getSeconds()));
			if (rsp.verbose) {
				printStaffing(staffing);
				System.out.println("cost = " + getTotalCost(staffing));
			}
			break;
		default:break;
		}
		if (rsp.verbose) {
			System.out.println("Finished optimization after "+timer.toString());
		}

		return staffing;
	}
	/**
	 * Corrects a staffing vector by simulation. The staffing is first made feasible with the simulation feasibility
	 * procedure of the {@link SimCorrector}.
	 * <br>
	 * <b>if</b> <tt>useSimRemove=TRUE</tt>, agents are then removed by simulation.
	 * <br>
	 * <b>if</b> <tt>useSimSwitch=TRUE</tt>, agents are then switched by simulation.
	 * @param staffing the staffing that is fed to simCorrection. This can come from a previous optimization or any 
	 * given staffing vector according to choice.
	 * @return the staffing after simCorrection.
	 */
	public int[] simCorrection(int[] staffing) { // from any staffing first use simFeasible then removeSwitchViaSim...

		Clock timer = new RealTimeClock();
		// The caller's array is copied before the corrector steps run on it.
		int[] numAgents = new int[staffing.length];

		for (int i = 0 ; i < staffing.length ; i++) {
			numAgents[i] = staffing[i];
		}

		if (rsp.verbose) {
			System.out.println("Starting simFeasible");
		}
		sc.setVerbose(rsp.verbose);
		// Feasibility by simulation comes first, so that the remove and switch steps start from a
		// staffing the simulation accepts.
		numAgents=sc.getFeasible(numAgents, rsp.simFeasiblePriority);
		if (rsp.verbose) {
			printStaffing(numAgents);
			System.out.println("cost = " + getTotalCost(numAgents));
		}

		if(rsp.useSimRemove){
			if (rsp.verbose) {
				System.out.println("Starting removeAgentViaSim after "+timer.toString());
			}
			
			numAgents = sc.removeAgents(numAgents);
			
			if (rsp.verbose) {
				printStaffing(numAgents);
				System.out.println("cost = " + getTotalCost(numAgents));
			}
		}

		if(rsp.useSimSwitch){
			if (rsp.verbose) {
				System.out.println("Starting switchAgentViaSim after "+timer.toString());
			}
			
			numAgents = sc.switchAgents(numAgents);
			
			if (rsp.verbose) {
				printStaffing(numAgents);
				System.out.println("cost = " + getTotalCost(numAgents));
				System.out.println("Finished SimCorrection after "+timer.toString());
			}
		}

		return numAgents;


	}

	/**
	 * Contains the sorting object for the incumbent solutions in the list used 
	 * sort in {@link getTestRankList} method.
	 * @see IncumbentSolution
	 */
	private class IncumbentSolItem implements Comparable<IncumbentSolItem>{
		
		private final IncumbentSolution sol; // incumbent solution.
		private final double value; // sort value used.
		/**
		 * Default constructor.
		 * @param sol an incumbent solution used by the randomized search procedure.
		 * @param value the sort value used to sort.
		 */
		private IncumbentSolItem(IncumbentSolution sol, double value){
			this.sol = sol;
			this.value = value;
		}
		/**
		 * Get method for the incumbent solution part of this sorting list item.
		 * @return the saved incumbent solution.
		 */
		private IncumbentSolution getIncumbentSolution(){
			return sol;
		}
		/**
		 * Get method for the sort value.
		 * @return the saved sort value.
		 */
		private double getValue(){
			return value;
		}
		/**
		 * Compares the sort values in increasing order.
		 * @param o another IncumbentSolItem to compare with
		 * @return -1 if lower; 1 if higher; 0 if equal.
		 */
		@Override
		public int compareTo(IncumbentSolItem o){
			// A NaN value is neither above nor below another value, so it compares as equal.
			if (value > o.getValue()) return 1;
			if (value < o.getValue()) return -1;
			return 0;
		}
	}
	/**
	 * This method takes a list of incumbent solutions, ranks them according to :
	 * <p><ol>
	 * <li> the cost criterion : eliminate solutions with too high costs.</li>
	 * <li> the service level criterion : rank according to decreasing service levels.</li>
	 * <li> both criteria : rank solutions with both 1 and 2 in increasing order.</li>
	 * <p><ol>
	 * @param l is the original list of incumbent solutions found.
	 * @return a re-ranked list of test solutions to run a simCorrection on according to the rank specified above.
	 */
	private List<IncumbentSolution> getTestRankList(List<IncumbentSolution> l){

		// This is reached when every run returned null, for example when the time budget was spent
		// before any run began.
		if (l.isEmpty()) throw new IllegalStateException("No incumbent solutions to sort! Randomized search has probably not been executed.");
		
		// define the sorting algorithm
		List<IncumbentSolItem> sortList=new ArrayList<IncumbentSolItem>(l.size());
		IncumbentSolution tempSolution;

		// put the incumbent solutions in the rank list depending on cost minimization first
		for (IncumbentSolution i : l){
			sortList.add(new IncumbentSolItem(i, i.getCost()));
		}
		Collections.sort(sortList);
		// The list is now sorted from min to max
		
		// Limit the number of solutions to keep according to rank cost threshold
		List<IncumbentSolution> testRankList = new ArrayList<IncumbentSolution>(sortList.size());
		// The list is sorted by cost, so the first entry is the cheapest and the loop can stop at
		// the first cost above the threshold. For example, a minimum cost of 100 and a proportion
		// of 1.05 keep every solution costing 105 or less. With positive costs, a proportion below
		// 1 keeps nothing.
		double threshold= sortList.get(0).getIncumbentSolution().getCost()*rsp.costThresProportion;
		Iterator<IncumbentSolItem> it= sortList.listIterator();
		int costRank=0;
		while (it.hasNext()){
			tempSolution=it.next().getIncumbentSolution();
			if (tempSolution.getCost() > threshold){
				break;
			}
			costRank++;
			tempSolution.setCostRank(costRank);
			testRankList.add(tempSolution);
		}
		sortList.clear();
		
		// Assign the SL rank
		for (IncumbentSolution i : testRankList){
			sortList.add(new IncumbentSolItem(i, i.getGlobalSL()));
		}
		Collections.sort(sortList);
		// The sort is ascending on aggregate SL, so the highest SL gets rank 1 and the lowest gets
		// rank size.
		int slRank=sortList.size();
		for (IncumbentSolItem i : sortList){
			tempSolution= i.getIncumbentSolution();
			tempSolution.setSLRank(slRank);
			slRank--;
		}
		sortList.clear();
		
		// Establish rank according to both criteria in increasing order
		for (IncumbentSolution i : testRankList){
			// The lowest sum of cost rank and SL rank comes first. Collections.sort is stable, so
			// ties keep the cost order. For example, costs 100, 102 and 104 with SL 0.82, 0.85 and
			// 0.81 give sums 1+2, 2+1 and 3+3. The first two tie at 3, and the cheaper one is
			// tested first.
			sortList.add(new IncumbentSolItem(i, i.getCostRank()+i.getSLRank()));
		}
		Collections.sort(sortList);
		
		// put everything in a solution according to sort. 
		// Here we want to sort according to min first, so already ok with the sort.
		testRankList.clear(); // we use it as a temp list.
		for (IncumbentSolItem i : sortList){
			tempSolution= i.getIncumbentSolution();
			testRankList.add(tempSolution);
		}

		return testRankList;

	}
	

	/**
	 * method that goes to find feasibility of a given staffing vector for a given SL target and cost ratio provided by the 
	 * {@link rsp} file.
	 * 
	 * @return staffing vector, integer array.
	 */
	public int[] getFeasible() {
		return getFeasible(rsp.lowestCostRatio[0], rsp.initSLTarget[0], rsp.maxRSCPUsec);
	}

	/**
	 * Method that tries to make a staffing feasible by adding agents one at a time.
	 * <p>
	 * The method uses <tt>ldEval</tt> to find the service level of the given staffing vector 
	 * <tt>staffing</tt>, and keeps iterating until the aggregated service level and every call type
	 * service level reach their targets, or until the time limit is reached. At each iteration, it chooses
	 * the agent group to increment taking into account agent costs.
	 * <p>
	 *
	 * @param staffing the original slightly infeasible, cost minimal staffing vector.
	 *
	 * @param maxCPUsec the max CPU time allowed in seconds.
	 *
	 * @return feasible vector for the given service level targets.
	 */
	public int[] getFeasible(int[] staffing, int maxCPUsec) {

		long ldCall=0;
		Clock timer = new RealTimeClock();

		int[] numAgents = new int[staffing.length];
		System.arraycopy(staffing, 0, numAgents, 0,  numAgents.length);

		// With no time left, the copy is returned unchanged and not evaluated.
		if (maxCPUsec<=0) return numAgents;

		LossDelayApprox.LDResults ldresults = ldEval(numAgents);
		DoubleMatrix2D sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);

		int it=1;
		int index;
		// One agent is added per pass until both the aggregate and every call-type target are met.
		// Time is checked after each addition, so the staffing can come back still infeasible.
		while (!checkFeasibility(sl)) {
			index = findNextAgentIncrementFeasible(ldresults, numAgents);
			numAgents[index]++;
			ldresults = ldEval(numAgents);
			ldCall++;
			sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
			if (rsp.verbose) System.out.println("it:"+it+" \ti="+index+" \tcost="+df.format(getTotalCost(numAgents))+" \tag#="+getTotalAgents(numAgents)+" \tgSL="+df.format(sl.get(sl.rows()-1, 0)));
			it++;

			if (maxCPUsec < timer.getSeconds()) break;
		}

		// The last aggregate SL is kept in the field that the remove and switch steps use as their
		// starting point.
		globalSL = sl.get(sl.rows()-1, 0);

		if (rsp.verbose) {
			System.out.println("getLDFeasible, ldCall = " + ldCall);
			System.out.println("Time spent in getLDFeasible = " + timer.toString());
		}

		timeGetLDFeasibleMsec += timer.getMilliSeconds();

		return numAgents;
	}

	/**
	 * Finds an initial staffing with Erlang-C formulas on a reduced model built from the given cost ratio
	 * and SL target, then makes it feasible with {@link getFeasible}.
	 * 
	 * @param cr is the cost ratio for the splitting of the calls to each available agent group that can serve it.
	 * 
	 * @param initSLTarget is the service level target for the LD approx feasibility search
	 * 
	 * @param maxCPUsec is maximum CPUsecond the user allows this feasibility search subroutine to run.
	 * 
	 * @return the staffing vector that is probably <tt>FEASIBLE</tt> but potentially not (due to LDapprox).
	 */
	public int[] getFeasible(double cr, double initSLTarget, int maxCPUsec) {

		Clock timer = new RealTimeClock();

		int[] numAgents = null;

		double[][] betaLambda = findBetaLambda(cr);
		double[] lamDelay = new double[numGroups];
		double[] muDelay = new double[numGroups];
		double[] aggAwt = new double[numGroups];
		double[] patRate = new double[numGroups];

		// Compute aggregate arrival rates for each agent group to each delay-call type.
		for (int i = 0 ; i < numGroups ; i++) {
			for (int j = 0 ; j < numTypes ; j++) {
				if (canServe[i][j]) {
					lamDelay[i] += betaLambda[i][j]; // arrival rates.
					// Each group's patience time is the arrival-weighted mean of the mean patience
					// times, later turned back into a rate. For example, 3 calls with mean
					// patience 2 and 1 call with mean patience 6 give (6 + 6) / 4 = 3, so the rate
					// is 1/3. An infinite patience rate adds 0 here.
					patRate[i] += betaLambda[i][j] / patienceRates[j]; // average patience rates.
				}
			}
			if (lamDelay[i] > 0) {
				patRate[i] = 1.0 / (patRate[i] / lamDelay[i]); // change the average patience time to a patience rate.
			}
		}

		// Compute each delay-call service rates and aggregate Awt for each agent group
		for (int i = 0 ; i < numGroups ; i++) {
			muDelay[i] = 0.0;
			for (int j = 0 ; j < numTypes ; j++) {
				if (canServe[i][j]) {
					// Mean service time and AWT are arrival-weighted in the same way. The service
					// time is then inverted into a rate at 852.
					muDelay[i]       += betaLambda[i][j] / lamDelay[i] / serviceRates[j][i];
					aggAwt[i]        += betaLambda[i][j] / lamDelay[i] * awt[j];
				}
			}
			if (muDelay[i] > 0) muDelay[i] = 1.0 / muDelay[i]; // change average service duration to a service rate.
		}
		// Compute erlang-c try results for first feasible staffing
		numAgents = new int[numGroups];
		for (int i = 0 ; i < numGroups ; i++) {
			// Each group is sized on its own reduced one-group queue. The result is then completed
			// by the LD-based getFeasible at 866.
			numAgents[i] = findMinAgent(lamDelay[i], muDelay[i],patRate[i],aggAwt[i], initSLTarget);
		}

		if (rsp.verbose) {
			System.out.println("after first find");
			printStaffing(numAgents);
			System.out.println("first cost = " + getTotalCost(numAgents));
		}
		// Complete the feasibility procedure using LD then.
		numAgents = getFeasible(numAgents, (int)(maxCPUsec - timer.getSeconds()));

		return numAgents;
	}

	/**
	 * A function that returns the cheapest agent group for each call type. 
	 * 
	 * @return for each call type, the index of the cheapest agent group that can serve it, or -1 if none.
	 */
	private int[] findMinAgentCost() {

		int[] minAgentCost = new int[numTypes];
		for (int i = 0 ; i < numTypes ; i++) {
			minAgentCost[i] = -1;
			double currentCost = Double.POSITIVE_INFINITY;
			for (int j = 0 ; j < numGroups ; j++) {
				// Strict comparison keeps the lowest index among groups of equal cost.
				if (canServe[j][i] && agentCosts[j] < currentCost) {
					minAgentCost[i] = j;
					currentCost=agentCosts[j];
				}
			}
		}
		return minAgentCost;

	}

	/**
	 * A method to define the routing policy used by the reduced model of the feasibility search.
	 * Split calls between the lowest cost group and the other groups using a split.
	 * A call type served by one group only is sent entirely to that group.
	 * 
	 * @param cr is the cost ratio used for splitting a particular call type to the agent group with lowest cost.
	 * 
	 * @return betaLambda the arrival rate of each call type sent to each agent group.
	 */
	private double[][] findBetaLambda(double cr) {

		double[][] betaLambda = new double[numGroups][numTypes];
		int[] minAgentCost = findMinAgentCost();
		int[] groupPerCall = new int[numTypes];

		for (int j = 0 ; j < numTypes ; j++) {
			for (int i = 0 ; i < numGroups ; i++) {
				if(canServe[i][j]) groupPerCall[j]++;
			}
		}

		for (int i = 0 ; i < numGroups ; i++) {
			for (int j = 0 ; j < numTypes ; j++) {
				// With several groups, the cheapest one gets a share cr of the arrivals and the
				// rest is split evenly over the other groups. For example, 10 calls, cr = 0.7 and
				// 3 able groups give 7, 1.5 and 1.5. A type with one able group sends it
				// everything. A type no group serves sends nothing. Each served type's shares add
				// up to its arrival rate.
				if (i == minAgentCost[j]) {
					if(groupPerCall[j]==1){
						betaLambda[i][j] = arrivalRates[j];
					} else {
						betaLambda[i][j] = cr * arrivalRates[j];
					}
				} else if (canServe[i][j]) {
					betaLambda[i][j] = (1.0 - cr) * arrivalRates[j] / (groupPerCall[j] - 1.0);
				}
			}
		}

		return betaLambda;
	}

	/**
	 * is a procedure used by the getFeasibility procedure.
	 * 
	 * @param lamDelay : arrival rate for calls for an agent group.
	 * 
	 * @param muDelay : service rate.
	 * 
	 * @param patRate : patience rate.
	 * 
	 * @param awt : acceptable waiting time.
	 * 
	 * @param initSLTarget : service level target.
	 * 
	 * @return an integer value of the minimum agent to satisfy the given parameters if it exists.
	 * 
	 * @see findBetaLambda and getFeasibility functions.
	 */
	private int findMinAgent(double lamDelay, double muDelay, double patRate, double awt,double initSLTarget) {

		// A group with no load needs no agent.
		if (lamDelay <= 0 ) { return 0; }

		NumFunction func = new numFErlangC(lamDelay/muDelay,muDelay,patRate,awt,initSLTarget);
		RootSolver rSolver = new RootSolver(func);
		// The root search starts a little above the load. For example, a load of 16 Erlangs starts
		// at 16 + 0.25 * 4 = 17.
		double esp = lamDelay/muDelay+0.25*Math.sqrt(lamDelay/muDelay);
		double root = rSolver.findRoot(esp);

		if (Double.isNaN(root)) {
			System.err.println ("Couldn't find the root of the ErlangC function!");
			return 1;
		}

		// Any group with load keeps at least one agent. A failed root search also gives 1.
		return (int) Math.max(1,Math.round(root));
	}

	/**
	 * Method to find the next agent group to be incremented.
	 * This function is only for the feasibility problem solver procedure. If the aggregated SL is below its target, it chooses
	 * the agent group with the largest ratio of (<i>service load</i>) over (number of agents for this group <tt>x</tt> cost of said agent group).
	 * Otherwise, it takes the call type with the largest SL slack and increments the group that can serve it and
	 * devotes the largest part of its load to that call type.
	 * <p>
	 * If the approximation is unstable, the unstable group is incremented.
	 *  
	 * @param ldresults are the loss-delay results as return by the previous LD approx. evaluation.
	 * 
	 * @return increment agent group index for the next feasibility iteration.
	 */
	private int findNextAgentIncrementFeasible(LossDelayApprox.LDResults ldresults, int[] staffing) {

		int index = 0; // some initialization

		// Compute next agent to increment
		if (ldresults.unstable < 0) { // everything stable

			DoubleMatrix2D sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
			DoubleMatrix2D served = lda.getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES);

			// While the aggregate SL is short, the group with the most work per agent-cost is
			// chosen. A group with 0 agents and positive work gives an infinite ratio and is taken
			// first.
			if (sl.get(sl.rows()-1, 0) < globalSLTarget) {
				// increment group with highest service load / addition will be best
				double maxRatio = -1;
				double ratio=0;

				for (int i = 0 ; i < numGroups ; i++) {
					// service load / additional agent cost
					ratio = 0;
					for (int j = 0 ; j < numTypes ; j++) {
						if (serviceRates[j][i] > 0) {
							ratio += served.get(j, i) / serviceRates[j][i];
						}
					}
					ratio /= (staffing[i] * agentCosts[i]);
					if (ratio > maxRatio) {
						maxRatio = ratio;
						index = i;
					}
				}
			} else {
				// increment an group that can solve the worst call (if possible) and leads to maximum reduction of load of that call
				// First, let's find the worst call (slack is max)
				int worstCall = -1;
				double slack = Double.NEGATIVE_INFINITY;
				double temp = 0;

				for (int i = 0 ; i < numTypes ; i++) {
					// The call type furthest below its target is chosen. The value compared is its
					// target minus its SL.
					temp = callSLTarget[i] - sl.get(i, 0);
					if (temp > slack) {
						worstCall = i;
						slack = temp;
					}
				}

				// then find group that can handle that call, non-zero staffing and group has max reduction of load for that call
				double ratio = -1;
				for (int i = 0 ; i < numGroups ; i++) {
					if (canServe[i][worstCall] && staffing[i] > 0) {
						temp = 0;
						for (int j = 0 ; j < numTypes ; j++) {
							if (serviceRates[j][i] > 0) {
								temp += served.get(j, i) / serviceRates[j][i];
							}
						}
						// This is the share of the group's work spent on the worst call type. Only
						// groups already staffed are considered, and index stays 0 if none
						// qualifies.
						temp = served.get(worstCall, i) / serviceRates[worstCall][i] / temp;
						if (temp > ratio) {
							ratio = temp;
							index = i;
						}
					}
				}
			}
		} else {
			if (ldresults.unstable > -1) {
				// some unstable --> use the most unstable
				index = ldresults.unstable;
			} else {
				// use most non-convergent
				index = ldresults.mostNonConvergent;
			}
		}
		return index;
	}

	/**
	 * Removes the number of agents from the original solution list to find the best neighbour according to the predefined parameters into {@link rsp}.
	 * 
	 * @param staffing takes the initial staffing to be evaluated for the optimization of the remove-agent procedure.
	 * 
	 * @return the staffing array of length equal to the number of groups after the removal procedures.
	 */
	public int[] removeAgents(int[] staffing) {
		return removeAgents(rsp.maxCand, rsp.delta, staffing, rsp.maxRSCPUsec);
	}

	/**
	 * Removes the number of agents from the original solution list to find the best neighbour.
	 * 
	 * @param staffing takes the initial staffing to be evaluated for the optimization of the remove-agent procedure.
	 * 
	 * @param maxCPUsec is maximum CPUsecond allowance of the remove-agent procedure.
	 * 
	 * @return the staffing array of length equal to the number of groups after the removal procedures.
	 */
	public int[] removeAgents(int[] staffing, int maxCPUsec) {
		return removeAgents(rsp.maxCand, rsp.delta, staffing, maxCPUsec);
	}

	/**
	 * Removes the number of agents from the original solution list to find the best neighbour.
	 * 
	 * @param maxCand the upper limit for the size of bag of neighbours. Used in case the neighbours returned by the procedure 
	 * exceed the anticipated threshold.
	 * 
	 * @param delta the fraction of the neighbours beyond <tt>maxCand</tt> that are compared in the first pass.
	 * 
	 * @param staffing takes the initial staffing to be evaluated for the optimization of the remove-agent procedure.
	 * 
	 * @param maxCPUsec is maximum CPUsecond allowance of the remove-agent procedure.
	 * 
	 * @throws IllegalArgumentException if {@link maxCand} < 1 or {@link delta} is not in range [0,1].
	 * 
	 * @return the staffing array of length equal to the number of groups after the removal procedures.
	 */
	public int[] removeAgents(int maxCand, double delta, int[] staffing, int maxCPUsec) {

		Clock timer = new RealTimeClock();
		long ldCall = 0;

		// Both bounds are needed by the first-pass size at 1135.
		if (delta < 0 || delta > 1) throw new IllegalArgumentException("Remove agents: delta must be [0, 1]");
		if (maxCand < 1) throw new IllegalArgumentException("Remove agents: invalid parameters : 1 <= maxCand");

		int[] numAgents = new int[staffing.length];
		System.arraycopy(staffing, 0, numAgents, 0,  numAgents.length);
		if (maxCPUsec<=0) return numAgents;

		ldEval(numAgents);
		DoubleMatrix2D sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
		globalSL = sl.get(sl.rows()-1, 0);
		int minIndex;
		int q = 0;

		for (int i = 0 ; i < numGroups ; i++)
			if (numAgents[i] > q) q = numAgents[i];

		int N1;
		int it = 1;
		// Removal size q starts at the largest group staffing and only ever goes down. It stays at
		// q after a success, so the same size is retried on the new staffing. The search stops
		// when q is 1 and no group can lose one agent, or on the time limit.
		findq: while (!(maxCPUsec < timer.getSeconds())) {

			N1 = -1;
			minIndex = -1; // stands for infinity in terms of index number
			// Find all groups which can handle current q
			ArrayList<Integer> listS = new ArrayList<Integer>(numGroups);
			for (int i = 0 ; i < numGroups ; i++) {
				// Only groups with at least q agents are candidates, so a count can reach 0 but
				// never goes negative.
				if (numAgents[i] >= q) listS.add(i);
			}

			if (listS.size() < 1) {
				if (q > 1) {
					q--;
					continue;
				} else {
					break;
				}
			}

			// When there are more candidates than maxCand, the first pass covers maxCand plus a
			// delta fraction of the rest. For example, maxCand = 5, delta = 0.2 and 15 candidates
			// give round(5 + 0.2 * 10) = 7.
			if (listS.size() > maxCand) {
				N1 = (int) Math.round(maxCand + delta * (listS.size() - maxCand));
			} else {
				N1 = listS.size();
			}

			int[] s = new int[listS.size()];
			for (int i = 0 ; i < s.length ; i++)
				s[i] = listS.get(i);

			// permute 's1'
			int[] s1 = permuGen.permute(s, 0, s.length - 1);
			// evaluate effect of removing one q agents from this group.
			double minRatio = Double.POSITIVE_INFINITY;
			double minGlobalSL = -1;
			for (int i = 0 ; i < N1 ; i++) {
				// The count is lowered, evaluated and restored, so the staffing is unchanged until
				// a choice is made at 1168.
				numAgents[s1[i]] -= q;
				ldEval(numAgents);
				ldCall++;
				numAgents[s1[i]] += q;
				sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
				if (checkFeasibility(sl)) // FEASIBLE ?
				{
					// The smallest drop of aggregate SL per unit of cost is chosen, so an
					// expensive group is favoured for the same drop. For example, a drop of 0.02
					// at cost 1 gives 0.02, while 0.03 at cost 2 gives 0.015, so the second is
					// chosen. A negative value means the SL rose.
					double temp = (globalSL - sl.get(sl.rows()-1, 0)) / agentCosts[s1[i]] ;
					if (temp < minRatio) {
						minIndex = s1[i];
						minRatio = temp;
						minGlobalSL = sl.get(sl.rows()-1, 0);
					}
				}
			}
			if (minIndex > -1) // IS A FEASIBLE SOLUTION ?
			{

				numAgents[minIndex] -= q;
				globalSL = minGlobalSL;

				if (rsp.verbose) System.out.println("it:"+it+" \tremove= "+minIndex+" \tsize="+q+" \tcost="+df.format(getTotalCost(numAgents))+" \tsumAgents#="+getTotalAgents(numAgents)+ " \tgSL="+df.format(globalSL));
				it++;
				continue;

			} else { // if not, take the first feasible among the remaining candidates
				// The second pass keeps the first feasible removal among the remaining candidates
				// and leaves it applied. A failing one is put back before the next is tried.
				for (int j = N1 ; j < s1.length ; j++) {
					numAgents[s1[j]] -= q;
					ldEval(numAgents);
					ldCall++;
					sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
					if (checkFeasibility(sl)) {
						globalSL = sl.get(sl.rows()-1, 0);
						if (rsp.verbose) System.out.println("it:"+it+" \tremove="+s1[j]+" \tsize="+q+" \tcost="+df.format(getTotalCost(numAgents))+" \tsumAgents#="+getTotalAgents(numAgents)+" \tgSL= "+df.format(globalSL));
						it++;
						continue findq;
					} else {
						numAgents[s1[j]] += q;
					}
				}
				// no feasible removal of size q: reduce q
				if (q > 1) {
					q--;
				} else {
					break;
				}
			}
		}
		if (rsp.verbose) System.out.println("Remove , ldCall = " + ldCall);
		if (rsp.verbose) System.out.println("Time spent in remove = " + timer.toString());

		timeLDRemoveMsec += timer.getMilliSeconds();

		return numAgents;
	}

	/**
	 * Switches the number of agents around and returns the new best {@link staffing} array, after calling the LDEval procedure.
	 * 
	 * @param staffing takes the initial staffing to be evaluated for the optimization of the switch-agent procedure.
	 * 
	 * @return the staffing array of length equal to the number of groups after the switch procedures.
	 */
	public int[] switchAgents(int[] staffing) {
		return switchAgents(rsp.maxCand, rsp.delta, staffing, rsp.maxRSCPUsec);
	}

	/**
	 * Switches the number of agents around and returns the new best {@link staffing} array.
	 * 
	 * @param staffing takes the initial staffing to be evaluated for the optimization of the switch-agent procedure.
	 * 
 	 * @param maxCPUsec is maximum CPUsecond allowance of the switch-agent procedure.
	 * 
	 * @return the staffing array of length equal to the number of groups after the switch procedures.
	 */
	public int[] switchAgents(int[] staffing, int maxCPUsec) {
		return switchAgents(rsp.maxCand, rsp.delta, staffing, maxCPUsec);
	}

	/**
	 * Switches the number of agents around and returns the new best {@link staffing} array.
	 * 
	  * @param maxCand the upper limit for the size of bag of neighbours. Used in case the neighbours returned by the procedure 
	 * exceed the anticipated threshold.
	 * 
	 * @param delta the fraction of the neighbours beyond <tt>maxCand</tt> that are compared in the first pass.
	 * 
	 * @param staffing takes the initial staffing to be evaluated for the optimization of the switch-agent procedure.
	 * 
	 * @param maxCPUsec is maximum CPUsecond allowance of the switch-agent procedure.
	 * 
	 * @return the staffing array of agents for each group to be minimized as a best neighbor.
	 * @throws IllegalArgumentException of either {@link maxCand} is smaller then 1 or {@link delta} is not in range [0,1].
	 */
	public int[] switchAgents(int maxCand, double delta, int[] staffing, int maxCPUsec) { 
		Clock timer = new RealTimeClock();
		long ldCall = 0;

		int N2;
		int pivot=-1;
		int minIndex=-1;
		double minGlobalSL = Double.POSITIVE_INFINITY;

		int Q;

		// Same bounds as removeAgents, used by the first-pass size at 1321.
		if (maxCand < 1) throw new IllegalArgumentException("maxCand must be greater than 0.");
		if (delta < 0 || delta > 1) throw new IllegalArgumentException("delta must be : 0 <= delta <= 1");

		int[] numAgents = new int[staffing.length];
		System.arraycopy(staffing, 0, numAgents, 0,  numAgents.length);
		if (maxCPUsec<=0) return numAgents;

		ldEval(numAgents);
		ldCall++;
		DoubleMatrix2D gblSL = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
		globalSL = gblSL.get(gblSL.rows()-1, 0);

		// sizes for which a pivot group could not be switched
		Map<Integer, Set<Integer>> infeasible = new TreeMap<Integer, Set<Integer>>();

		int it = 1;
		// Each pass draws a size Q and moves Q agents from a random pivot group to a strictly
		// cheaper group. An accepted move therefore always lowers the total cost. The loop ends on
		// the time limit, or when Q is 1 and no group is left as a candidate.
		findq: while(true) { // iterator counts number of moves

			if (timer.getSeconds() >= maxCPUsec) break;

			N2 = -1;
			minIndex=-1;
			Q = findNextQ(numAgents);
			List<Integer> C = new LinkedList<Integer>();

			for (int i = 0 ; i < numGroups ; i++) {
				if (numAgents[i] >= Q) C.add(i);
			}

			// A pivot that failed at any size up to Q is dropped as a candidate. For example, a
			// group recorded at size 2 is skipped for Q = 2, 3, 4 and so on, but stays a candidate
			// when Q is 1.
			for (int q = 1 ; q <= Q ; q++) {
				if (infeasible.containsKey(q)) {
					for (int k:infeasible.get(q)) {
						C.remove(Integer.valueOf(k));
					}
				}

			}

			if (!C.isEmpty()) {
				// The two-bound nextInt of the stream includes both ends, so this draws an index
				// from 0 to size-1.
				pivot = C.get(rand.nextInt(0, C.size()-1));

				List<Integer> S = new LinkedList<Integer>();
				double pivotCost = agentCosts[pivot];

				for (int i = 0 ; i < numGroups ; i++) {
					if (i != pivot) {
						if (agentCosts[i] < pivotCost)
							S.add(i);
					}
				}

				// A pivot with no cheaper group can never be switched, so it is recorded as
				// failing at this Q.
				if (S.isEmpty()) {

					if (infeasible.containsKey(Q)) {
						infeasible.get(Q).add(pivot);
					} else {
						Set<Integer> newSet = new HashSet<Integer>();
						newSet.add(pivot);
						infeasible.put(Q, newSet);
					}
					continue findq;

				} else {

					if (S.size() > maxCand) {
						N2 = (int) Math.round(maxCand + (S.size() - maxCand) * delta);
					} else {
						N2 = S.size();
					}

					// Permute the groups of 'S'. Let 's1' hold this group.
					int[] s = new int[S.size()];
					for (int i = 0 ; i < s.length ; i++)
						s[i] = S.get(i);

					int[] s1 = permuGen.permute(s, 0, s.length - 1);

					double minRatio = Double.POSITIVE_INFINITY;
					minGlobalSL = -1;

					// The pivot loses Q agents once for the whole first pass. Each candidate then
					// gains Q, is evaluated, and loses them again. The pivot is only restored at
					// 1383, when no candidate was accepted.
					numAgents[pivot] -= Q;

					for (int i = 0 ; i < N2 ; i++) {

						numAgents[s1[i]] += Q;
						ldEval(numAgents);
						ldCall++;
						numAgents[s1[i]] -= Q;
						final DoubleMatrix2D sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
						if (checkFeasibility(sl)) {
							// The divisor is always positive because S holds only strictly cheaper
							// groups. The smallest loss of aggregate SL per unit of cost saved
							// wins. For example, a drop of 0.01 for a cost gap of 0.2 gives 0.05.
							// A drop of 0.02 for a cost gap of 0.5 gives 0.04, so the second move
							// is chosen.
							final double temp = (globalSL - sl.get(sl.rows()-1, 0)) / (agentCosts[pivot]-agentCosts[s1[i]]);
							if (temp < minRatio){
								minIndex = s1[i];
								minRatio = temp;
								minGlobalSL = sl.get(sl.rows()-1, 0);
							}
						}
					}

					if (minIndex > -1) {
						numAgents[minIndex] += Q; // move to the next solution
						globalSL = minGlobalSL; // update its global service level.
						// Any accepted move changes the staffing, so the failures recorded for the
						// old staffing are cleared.
						infeasible.clear();

						if(rsp.verbose) System.out.println("it:"+it+" \tfrom="+pivot+" \tto="+minIndex+" \tsize="+Q+" \tcost="+df.format(getTotalCost(numAgents))+" \tsumAgents="+getTotalAgents(numAgents)+" \tgSL="+df.format(globalSL)+" \ts="+s1.length);
						it++;

						continue findq;
					} else {

						// Second pass: the candidates left out of the first pass are tried in
						// their permuted order, and the first feasible one is kept without
						// comparing ratios.
						for (int j = N2 ; j < s1.length ; j++) {

							numAgents[s1[j]] += Q;
							ldEval(numAgents);
							ldCall++;
							final DoubleMatrix2D sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
							if (checkFeasibility(sl)) {
								globalSL = sl.get(sl.rows()-1, 0);
								infeasible.clear();
								
								if(rsp.verbose) System.out.println("it:"+it+" \tfrom="+pivot+" \tto="+s1[j]+" \tsize="+Q+" \tcost="+df.format(getTotalCost(numAgents))+" \tsumAgents#="+getTotalAgents(numAgents)+" \tgSL="+df.format(globalSL)+" \ts="+s1.length);
								it++;
								continue findq;
							} else 
								numAgents[s1[j]] -= Q;
						}
						// no feasible solution was found; record this then
						numAgents[pivot] += Q;
						if (infeasible.containsKey(Q)) {
							infeasible.get(Q).add(pivot);
						} else {
							Set<Integer> newSet = new HashSet<Integer>();
							newSet.add(pivot);
							infeasible.put(Q, newSet);
						}
						continue findq;

					}
				}
			} else {
				// An empty C with Q above 1 only means the drawn size was too large or blocked, so
				// a new Q is drawn. With Q at 1 no move of any size is possible, and the search
				// stops.
				if (Q >1) continue;
				else break findq;
			}
		}

		if (rsp.verbose) System.out.println("SwitchAgent, ldCall = " + ldCall);
		if (rsp.verbose) System.out.println("Time spent in switch = " + timer.toString());

		timeLDSwitchMsec+=timer.getMilliSeconds();

		return numAgents;
	}

	/**
	 * It finds next Q to be used by the {@link switchAgents} method by drawing from an exponential distribution
	 * whose mean is the median of the staffing vector.
	 * @param staffing the staffing used by the optimizer.
	 * @return the next size Q, at least 1.
	 */
	private int findNextQ(int[] staffing) {

		// A median below 1, such as for an all-zero staffing, is raised to 1 so that the rate
		// 1/median stays finite.
		int median = findStaffingMedian(staffing);
		if (median < 1) median = 1;
		// The rate is 1/median, so the drawn size has the staffing median as its mean. It is
		// rounded and raised to at least 1. For example, with median 8 a draw of 0.3 gives 1, and
		// a draw of 11.6 gives 12.
		expDist.setLambda(1.0/median);
		expGen = new ExponentialGen(rand,expDist);
		return (int) Math.max(1.0, Math.round(expGen.nextDouble()));
	}

	/**
	 * Used by the above {@link findNextQ} method, to get the median through the {@link quickSelect} method.
	 * @param staffing the staffing used by the optimizer.
	 * @return integer value of the median of the staffing vector.
	 */
	private int findStaffingMedian(int[] staffing) {

		List<Integer> staff = new LinkedList<Integer>();
		for (int i = 0 ; i < staffing.length ; i++) {
			staff.add(i);
		}

		// This is a 1-based rank, so an even length takes the lower median. For example, [4, 9, 2,
		// 7] gives rank 2, which is the value 4. An empty staffing has no element 0, and
		// quickSelect then throws.
		int medIndex = (int) Math.ceil(((double) staff.size()) / 2);
		return quickSelect(staff, medIndex, staffing);

	}

	/**
	 * QuickSelect algorithm : it selects the kth smallest staffing among the groups of the list staff.
	 * @param staff the indices of the groups to be evaluated.
	 * @param medIndex the rank of the value to find.
	 * @param staffing the staffing to be evaluated.
	 * @return the staffing value of that rank.
	 */
	private int quickSelect(List<Integer> staff, int medIndex, int[] staffing) {

		// The pivot value is taken from the first listed group. That group always lands in
		// "equal", so each recursive call works on a strictly smaller list and ends.
		int x = staffing[staff.get(0)];
		List<Integer> smaller = new LinkedList<Integer>();
		List<Integer> equal = new LinkedList<Integer>();
		List<Integer> higher = new LinkedList<Integer>();

		Iterator<Integer> it = staff.iterator();
		while(it.hasNext()){
			int index = it.next();
			if (staffing[index] == x){// special to compute the median
				equal.add(index);
			} else if (staffing[index] > x) {
				higher.add(index);
			} else if (staffing[index] < x) {
				smaller.add(index);
			}
		}

		// The rank is 1-based and is shifted by the smaller and equal counts when the search goes
		// into the upper part.
		if (medIndex <= smaller.size()) {
			return quickSelect(smaller, medIndex, staffing);
		} else if(medIndex > smaller.size() + equal.size()){
			return quickSelect(higher, medIndex - ( smaller.size() + equal.size()), staffing);
		} else {
			return x;
		}

	}

	/**
	 * This utility checks whether the given staffing vector is feasible or not by comparing the results of the LD approx used to compare with
	 * zero slack.
	 * @param sl the service level matrix for the contact center to be checked.
	 * @return <tt>TRUE</tt> if feasible and <tt>FALSE</tt> is feasibility is not found.
	 */
	private boolean checkFeasibility(DoubleMatrix2D sl) {
		return checkFeasibilityWithSlack(sl, 0);
	}

	private boolean checkFeasibilityWithSlack(DoubleMatrix2D sl, double slack) {

		// Row rows()-1 holds the aggregate SL and rows 0 to numTypes-1 hold the call types. Slack
		// raises each target part of the way to 1. For example, target 0.8 with slack 0.5 needs
		// 0.9. Only the aggregate threshold is capped at 1.0.
		if (sl.get(sl.rows()-1, 0) < Math.min(globalSLTarget+(1.0-globalSLTarget)*slack, 1.0)) return false;

		for (int i = 0 ; i < numTypes ; i++) {
			if (sl.get(i, 0) < (callSLTarget[i]+(1.0-callSLTarget[i])*slack)) return false;
		}

		return true;
	}

	/**
	 * This utility checks whether the given staffing vector is feasible or not by comparing the results of the simulator used
	 * with the targets of the contact center service level parameters.
	 * @param sl the service level matrix for the contact center solution to be checked.
	 * @return <tt>TRUE</tt> if feasible and <tt>FALSE</tt> is feasibility is not found.
	 */
	private boolean checkSimFeasibility(DoubleMatrix2D sl) {

		if (sl.get(sl.rows()-1, 0) < cc.getServiceLevelParams(0).getTarget(numTypes,rsp.currentPeriod)) return false;

		for (int i = 0 ; i < numTypes ; i++) {
			if (sl.get(i, 0) < cc.getServiceLevelParams(0).getTarget(i,rsp.currentPeriod)) return false;
		}

		return true;
	}

	/**
	 * Remove-switch method used by the LD called with info into the rsp parameters file.
	 * @param staffing the initial staffing vector to be optimized using LD.
	 * @return the final staffing vector after the remove-switch optimization.
	 */
	public int[] removeSwitch(int[] staffing) {
		return removeSwitch(rsp.maxCand, rsp.delta, staffing, rsp.maxRSCPUsec);
	}

	/**
	 * Remove-switch method used by the LD called with info into the rsp parameters file.
	 * @param staffing the initial staffing vector to be optimized using LD.
	 * @param maxCPUsec the max CPU time allocated to the run of the remove-switch method in seconds.
	 * @return the final staffing vector after the remove-switch optimization.
	 */
	public int[] removeSwitch(int[] staffing, int maxCPUsec) {
		return removeSwitch(rsp.maxCand, rsp.delta, staffing, maxCPUsec);
	}

	/**
	 * Remove-switch method used by the LD procedure. At each iteration a size Q is drawn, and the procedure
	 * either removes Q agents from a group or switches Q agents to a cheaper group, depending on the groups
	 * that can cover Q and on the sizes for which removing failed.
	 * @param maxCand the maximum size of candidates for neighbours.
	 * @param delta the fraction of the neighbours beyond <tt>maxCand</tt> that are compared in the first pass.
	 * @param staffing the initial staffing vector to be optimized using LD.
	 * @param maxCPUSec the max CPU time allocated to the run of the remove-switch method in seconds.
	 * @return the final staffing vector after the remove-switch optimization.
	 */
	public int[] removeSwitch(int maxCand, double delta, int[] staffing, int maxCPUSec) {

		if( delta < 0 || delta > 1) throw new IllegalArgumentException("Remove-switch: delta must be [0, 1]");
		if(maxCand < 1) throw new IllegalArgumentException("Remove-switch invalid parameter maxCand: must be greater than 0.");

		final Clock timer = new RealTimeClock();
		if (rsp.verbose) System.out.println("Remove-switch maxCPUsec: "+maxCPUSec+" sec");
		long itRemove = 0;
		long itSwitch = 0;
		long ldCall = 0;

		final int[] numAgents = new int[staffing.length];
		for (int i = 0 ; i < numAgents.length ; i++) {
			numAgents[i] = staffing[i];
		}
		if (maxCPUSec<=0) return numAgents;

		ldEval(numAgents);
		ldCall++;
		DoubleMatrix2D sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
		globalSL = sl.get(sl.rows()-1, 0);

		int N1;
		int Q = 0;
		int badQ = Integer.MAX_VALUE;
		final int METHOD_REMOVE=0;
		final int METHOD_SWITCH=1;
		int method;

		// set up infeasibility registry
		Map<Integer, Set<Integer>> infeasible = new TreeMap<Integer, Set<Integer>>();
		int N2;
		int pivot=-1;
		int minIndex;
		double minGlobalSL;
		ArrayList<Integer> listS = new ArrayList<Integer>(numGroups);

		// One draw per pass picks the method. Removal is tried while Q is below badQ and some
		// group has at least Q agents. Otherwise agents are switched. badQ is the smallest size at
		// which a full removal pass failed.
		findq: while(true) {  // iterator counts number of moves
			if (timer.getSeconds()>=maxCPUSec){
				break findq;
			}

			N1 = -1;
			minIndex = -1; // stands for infinity in terms of index number

			StringBuilder sb = new StringBuilder();
			for(int i=0; i<staffing.length; i++)
				sb.append(numAgents[i]).append( (i<numAgents.length-1)?",":"");
			sb.append("\n");

			listS.clear();
			Q = findNextQ(numAgents);

			// After removal failed at some size, every size at least that large goes straight to
			// switching, until any accepted move resets badQ.
			if (Q >= badQ){

				method = METHOD_SWITCH;

			}else {
				for (int i = 0 ; i < numGroups ; i++) {
					if (numAgents[i] >= Q) listS.add(i);
				}

				if (listS.size() < 1){ // no groups can cover then switch..
					method = METHOD_SWITCH;
				}else {
					method = METHOD_REMOVE;
				}
			}

			switch (method) {
			case METHOD_REMOVE: { // remove agents method
				// Same first-pass size rule as at 1134. For example, maxCand = 4, delta = 0.5 and
				// 10 groups give 4 + 0.5 * 6 = 7.
				if (listS.size() > maxCand) {
					N1 = (int) Math.round(maxCand + delta * (listS.size() - maxCand));
				} else {
					N1 = listS.size();
				}

				final int[] s = new int[listS.size()];
				for (int i = 0 ; i < s.length ; i++)
					s[i] = listS.get(i);

				// permute 's1'
				final int[] s1 = permuGen.permute(s, 0, s.length - 1);

				minIndex = -1;

				double minRatio = Double.POSITIVE_INFINITY;
				minGlobalSL = -1;

				for (int i = 0 ; i < N1 ; i++) {
					// Time is checked before the count is changed, so leaving here returns the
					// last accepted staffing.
					if (timer.getSeconds()>maxCPUSec){
						break findq;
					}

					numAgents[s1[i]] -= Q;
					ldEval(numAgents);
					ldCall++;
					numAgents[s1[i]] += Q;
					sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
					if (checkFeasibility(sl)) // FEASIBLE ?
					{
						final double temp = (globalSL - sl.get(sl.rows()-1, 0)) / agentCosts[s1[i]] ;
						if (temp < minRatio) {
							minIndex = s1[i];
							minRatio = temp;
							minGlobalSL = sl.get(sl.rows()-1, 0);
						}
					}
				}

				if (minIndex > -1) { // If true a feasible solution has been found
					numAgents[minIndex] -= Q;
					globalSL = minGlobalSL;
					itRemove++;
					if(rsp.verbose) System.out.println("itRem:"+itRemove+" \tremove="+minIndex+" \tsize="+Q+" \tcost="+df.format(getTotalCost(numAgents))+" \tsumAgents="+getTotalAgents(numAgents)+" \tgSL="+df.format(globalSL));

					badQ = Integer.MAX_VALUE;
					continue findq;

				} else { // if all candidate neighbours are infeasible, take the first feasible among the remaining ones.
					for (int j = N1 ; j < s1.length ; j++) {

						if (timer.getSeconds()>maxCPUSec){
							break findq;
						}

						numAgents[s1[j]] -= Q;
						ldEval(numAgents);
						ldCall++;
						sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
						if (checkFeasibility(sl)) {
							globalSL = sl.get(sl.rows()-1, 0);
							itRemove++;
							if(rsp.verbose) System.out.println("itRem:"+itRemove+" \tremove="+s1[j]+" \tsize="+Q+" \tcost="+df.format(getTotalCost(numAgents))+" \tsumAgents="+getTotalAgents(numAgents)+" \tgSL="+df.format(globalSL));

							// reset switch
							badQ = Integer.MAX_VALUE;

							continue findq;
						} else {
							numAgents[s1[j]] += Q;
						}
					}
					// removing Q agents failed: switch for sizes of at least Q
					if (Q < badQ){
						badQ = Q;
					}
				}

				// This break leaves only the switch statement. The outer loop goes on and draws a
				// new Q.
				break;
			}

			case METHOD_SWITCH: {
				List<Integer> C = new LinkedList<Integer>();

				for (int i = 0 ; i < numGroups ; i++) {
					if (numAgents[i] >= Q) C.add(i);
				}

				for (int i = 1 ; i <= Q ; i++) {
					if (infeasible.containsKey(i)) {
						for (int k:infeasible.get(i)) {
							C.remove(Integer.valueOf(k));
						}
					}

				}

				if (!C.isEmpty()) {
					// pick group pivot = C[random] from C
					pivot = C.get(rand.nextInt(0, C.size()-1));

					// compute subset S := {i | 1 <= i <= n, c_i < c_pivot
					List<Integer> S = new LinkedList<Integer>();
					double pivotCost = agentCosts[pivot];
					for (int i = 0 ; i < numGroups ; i++) {
						if (i != pivot) {
							if (agentCosts[i] < pivotCost) {
								S.add(i);
							}
						}
					}

					if (S.isEmpty()) { // Registering infeasibility and checking for new C and Q..
						if (infeasible.containsKey(Q)) {
							infeasible.get(Q).add(pivot);
						} else {
							Set<Integer> newSet = new HashSet<Integer>();
							newSet.add(pivot);
							infeasible.put(Q, newSet);
						}
						continue findq;
					} else {
						if (S.size() > maxCand) {
							N2 = (int) Math.round(maxCand + (S.size() - maxCand) * delta);
						} else {
							N2 = S.size();
						}

						// Permute the groups of 'S'. Let 's1' hold this group.
						final int[] s = new int[S.size()];
						for (int i = 0 ; i < s.length ; i++)
							s[i] = S.get(i);

						final int[] s1 = permuGen.permute(s, 0, s.length - 1);

						// Any value below 0 means no candidate was accepted, so -2 behaves like -1
						// in the test at 1776.
						minIndex = -2;
						double minRatio = Double.POSITIVE_INFINITY;
						minGlobalSL = -1;
						numAgents[pivot] -= Q;

						for (int i = 0 ; i < N2 ; i++) {
							// The pivot already lost Q agents, so it is restored before leaving.
							// The returned staffing is then the last accepted one.
							if (timer.getSeconds()>maxCPUSec){
								numAgents[pivot] += Q;
								break findq;
							}

							numAgents[s1[i]] += Q;
							ldEval(numAgents);
							ldCall++;
							numAgents[s1[i]] -= Q;
							sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
							if (checkFeasibility(sl)) {
								final double temp = (globalSL - sl.get(sl.rows()-1, 0)) / (agentCosts[pivot]-agentCosts[s1[i]]);
								if (temp < minRatio){
									minIndex = s1[i];
									minRatio = temp;
									minGlobalSL = sl.get(sl.rows()-1, 0);
								}
							}
						}

						if (minIndex > -1) {
							numAgents[minIndex] += Q;
							globalSL = minGlobalSL;
							infeasible.clear();
							// A successful switch changes the staffing, so removal is allowed
							// again at every size.
							badQ = Integer.MAX_VALUE;
							itSwitch++;

							if(rsp.verbose) System.out.println("itSw:"+itSwitch+
									" \tfrom="+pivot+" \tto="+minIndex+" \tsize="+Q+ 
									" \tcost="+df.format(getTotalCost(numAgents))+
									" \tsumAgents="+getTotalAgents(numAgents)+" \tgSL="+df.format(globalSL));

							continue findq;
						} else {
							for (int j = N2 ; j < s1.length ; j++) {
								if (timer.getSeconds()>maxCPUSec){
									// Same restore as at 1757, for the second pass.
									numAgents[pivot] += Q;
									break findq;
								}

								numAgents[s1[j]] += Q;
								ldEval(numAgents);
								ldCall++;
								sl = lda.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
								if (checkFeasibility(sl)) {
									globalSL = sl.get(sl.rows()-1, 0);
									infeasible.clear();
									badQ = Integer.MAX_VALUE; // reset
									itSwitch++;

									if(rsp.verbose) System.out.println("itSw:"+itSwitch+" \tfrom="+pivot+" \tto="+s1[j]+" \tsize="+Q+" \tcost="+df.format(getTotalCost(numAgents))+" \tsumAgents="+getTotalAgents(numAgents)+" \tgSL="+df.format(globalSL));

									continue findq;
								} else {
									numAgents[s1[j]] -= Q;
								}
							}

							// no feasible solution was found; record this then
							numAgents[pivot] += Q;
							if (infeasible.containsKey(Q)) {
								infeasible.get(Q).add(pivot);
							} else {
								Set<Integer> newSet = new HashSet<Integer>();
								newSet.add(pivot);
								infeasible.put(Q, newSet);
							}
							continue findq;
						}
					}
				} else { // empty C
					if (Q >1) continue;
					else break findq;
				}
			}
			}
		}

		if (rsp.verbose) System.out.println("Remove-switch, LD calls = "+ldCall+" , remove = "+itRemove+" , switch = "+itSwitch);
		if (rsp.verbose) System.out.println("Time spent in remove-switch = " + timer.toString());

		timeLDRemoveSwitchMsec+=timer.getMilliSeconds();

		return numAgents;
	}

	/**
	 * A specially tuned, general loss-delay approximation module.
	 * Takes an array specifying no. of agents and evaluates the contact center
	 * then returns the results of the 'LossDelayApprox' evaluation.
	 *
	 * @param staffing takes the input staffing vector the SL has to be evaluated for.
	 * @return LossDelayApprox.Results object to get the results returned by the evaluation performed.
	 */
	private LossDelayApprox.LDResults ldEval(int[] staffing) {

		Clock timer = new RealTimeClock();
		// The evaluation reads the staffing set here, and the counters include the time of every
		// call.
		lda.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);                     // sets number of agents.
		lda.eval();

		totalNumLD++;
		timeLDMsec += timer.getMilliSeconds();

		return lda.getResults();
	}

	/**
	 * Method to evaluate the contact center with the simulator for a given staffing vector.
	 * 
	 * @param staffing the staffing vector to be simulated.
	 */
	private void simEval(int[] staffing) {

		Clock timer = new RealTimeClock();
		sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);
		sim.eval();

		totalNumSim++;
		timeSimMsec += timer.getMilliSeconds();

	}

	/**
	 * This prints the staffing vector to the console.
	 * @param staffing staffing vector to be printed
	 */
	protected static void printStaffing(int[] staffing) {
		System.out.print("staffing = [");
		for (int i = 0 ; i < staffing.length ; i++) {
			if (i < (staffing.length - 1)) {
				System.out.print(staffing[i] + ", ");
			} else {
				System.out.print(staffing[i] + "]\n");
			}
			// A line break follows every tenth value.
			if((i+1)%10 == 0) System.out.println();
		}
	}

	/**
	 * This function gets the total of all agents for a given staffing vector.
	 * @param staffing is staffing vector to get total number of agents
	 * @return the get total agents number as an <tt>integer</tt>.
	 */
	protected static int getTotalAgents(int[] staffing) {
		int total = 0;
		for (int i = 0 ; i < staffing.length ; i++) {
			total += staffing[i];
		}
		return total;
	}

	/**
	 * This method computes the total costs of the given staffing vector.
	 * @param staffing vector to have its total costs calculated.
	 * @return the total cost.
	 */
	public double getTotalCost(int[] staffing) {
		double cost = 0;
		for (int i = 0 ; i < staffing.length ; i++) {
			cost += staffing[i]*agentCosts[i];
		}
		return cost;
	}

	/**
	 * A function to abstract the agent costs vector returned for the agent groups.
	 * @return agentCosts array.
	 */
	public double[] getAgentCost(){
		// This returns the array held by this object, so changing it changes every later cost and
		// choice.
		return agentCosts;
	}

	/**
	 * gets total number of loss-delay runs.
	 * @return the total number of loss-delay evaluations.
	 */
	public long getTotalNumLD() {
		return totalNumLD;
	}

	/**
	 * gets total number of simulation runs.
	 * @return the total number of simulations done by this object.
	 */
	public long getTotalNumSim() {
		return totalNumSim;
	}

	/**
	 * These time getters return milliseconds as a double.
	 */
	public double getTimeLD() {
		return timeLDMsec;
	}

	public double getTimeSim() {
		return timeSimMsec;
	}

	public double getTimeGetLDFeasible() {
		return timeGetLDFeasibleMsec;
	}

	public double getTimeLDRemove() {
		return timeLDRemoveMsec;
	}

	public double getTimeLDSwitch() {
		return timeLDSwitchMsec;
	}

	public double getTimeLDRemoveSwitch() {
		return timeLDRemoveSwitchMsec;
	}

	public RandomStream getRandomStream()
	{
		return rand;
	}
	/**
	 * A wrapper class for Erlang-C function evaluation, used in the optimizer functions.
	 * 
	 * @see MMc.erlang-C MMc.erlang-CAb
	 */
	private static class numFErlangC implements umontreal.iro.lecuyer.ccoptim.util.NumFunction {
		private double load;
		private double svcRate;
		private double patRate;
		private double time;
		private double globalTargetSL;

		/**
		 * A default constructor.
		 * @param load offered load in erlangs for the call type to be served by that particular group.
		 * @param svcRate the service rate for that call type and agent group.
		 * @param patRate the customer patience time rate.
		 * @param time is acceptable-waiting-time for a call type.
		 * @param globalTargetSL the aggregate service level target.
		 * 
		 * @see MMc.erlang-C MMc.erlang-CAb
		 */
		private numFErlangC(double load, double svcRate, double patRate, double time, double globalTargetSL) {
			this.load = load;
			this.svcRate = svcRate;
			this.patRate = patRate;
			this.time = time;
			this.globalTargetSL = globalTargetSL;
		}

		/**
		 * The function to evaluate by the {@link RootSolver}.
		 * @param x the number of agents.
		 * @return 1 - globalTargetSL - res.pd
		 */
		@Override
		public double eval(double x) {
			MMc.ErlangCResults res;
			// Below 1% of the service rate, patience is ignored and the plain Erlang C formula is
			// used.
			if (patRate <= 0.01 * svcRate) {
				res = MMc.erlangC(x, load, svcRate, time, false);
			} else {
				// The integer argument is max(10, ceil(2 * sqrt(load) + load)). For example, a
				// load of 25 gives 35.
				res = MMc.erlangCAb(x, load * svcRate, 0, svcRate, patRate, time, (int) Math.max(10.0, Math.ceil(Math.sqrt(load)*2+load)), 0.0);
			}
			// The root is the agent count where res.pd equals 1 - target. For example, a target of
			// 0.8 gives pd = 0.2.
			return 1.0 - globalTargetSL - res.pd;
		}
	}
	/**
	 * private class holding a staffing vector found by the search with its service levels, cost and ranks.
	 */
	private class IncumbentSolution{ 
		private final int[] staffing;
		private final DoubleMatrix2D sl;
		private final double globalSL;
		private final double maxSLSlack; 
		private final double cost;
		private final int runIndex;
		private int costRank=-1;
		private int slRank=-1;

		/**
		 * Constructor.
		 * @param staffing
		 * @param sl
		 * @param cost
		 * @param runIndex
		 */
		private IncumbentSolution(int[] staffing, DoubleMatrix2D sl, double cost, int runIndex){
			this.sl = sl;
			this.staffing = staffing;
			// Row rows()-1 holds the aggregate SL.
			globalSL = sl.get(sl.rows()-1, 0);
			this.cost=cost;
			this.runIndex = runIndex;
			maxSLSlack=findMaxSLSlack();
		}
		/**
		 * Finds the service level of the call type with the largest slack to its target.
		 * @return that service level.
		 */
		private double findMaxSLSlack(){
			int index=-1;
			int maxArg=-1;
			double maxSlack=-100;
			for(int i=0; i<numTypes;i++){
				// The largest value of target minus SL picks the call type furthest below its
				// target. Its SL is what is kept.
				final double temp=cc.getServiceLevelParams(0).getTarget(i, rsp.currentPeriod)-sl.get(i, 0);
				if(temp>maxSlack) {
					maxSlack=temp;
					maxArg=i;
				}
			}
			return sl.get(maxArg,0);
		}
		/**
		 * Get the staffing vector of this incumbent solution instance.
		 * @return the staffing vector as an integer array.
		 */
		private int[] getStaffing(){
			return this.staffing;
		}
		/**
		 * Get the double value of the global service level. 
		 * @return the values of the global service level as a double.
		 */
		private double getGlobalSL(){
			return globalSL;
		}
		/**
		 * The cost value of this instance staffing vector.
		 * @return the double value of cost for the staffing vector of this incumbent solution.
		 */
		private double getCost(){
			return this.cost;
		}
		/**
		 * gets the index assigned to this particular solution from the list containing all the solutions from the multiSearch.
		 * @return the index of this solution integer format.
		 */
		private int getRunIndex(){
			return this.runIndex;
		}
		/**
		 * gets the service level of the call type with the maximum slack for this incumbent solution.
		 * @return the service level with max slack.
		 */
		private double getMaxSlackSL(){
			return this.maxSLSlack;
		}
		/**
		 * sets the rank value for this solution's cost.
		 * @param r the rank given to the incumbent solution.
		 */
		private void setCostRank(int r){
			this.costRank=r;
		}
		/**
		 * gets the rank value given to this solution based on ranked cost value.
		 * @return the rank obtained.
		 */
		private int getCostRank(){
			return this.costRank;
		}
		/**
		 * sets the Rank value obtained for the service level of this particular incumbent solution.
		 * @param r the rank obtained for this solution using the SLRank.
		 */
		private void setSLRank(int r){
			this.slRank=r;
		}
		/**
		 * gets the rank for the service level of this particular item.
		 * @return the rank for the service level of the incumbent solution.
		 */
		private int getSLRank(){
			return this.slRank;
		}
	}
	/**
	 * list of search methods implemented for RS.
	 * 
	 *<p>MIX_REMOVE_SWITCH
	 * <br>
	 *<p>SEQ_REMOVE_SWITCH
	 * <br>
	 */
	@XmlType(name = "searchMode")
	@XmlEnum
	public enum SearchMode{
		/**
		 * A mixture of the remove/switch with variable size of removed agents.
		 */
		@XmlEnumValue("MIX_REMOVE_SWITCH")
		MIX_REMOVE_SWITCH ("Mix method remove and switch"),
		@XmlEnumValue("SEQ_REMOVE_SWITCH")
		SEQ_REMOVE_SWITCH("Sequential method remove then switch");
		
		private String printName;
		
		SearchMode(String n){
			printName = n;
		}
		
		@Override
		public String toString(){
			// The printed name differs from the enum constant name.
			return printName;
		}
		
		public static SearchMode fromValue(String name)
		{
			// Only the constant name is matched, ignoring case. The text from toString is not
			// accepted.
			for (SearchMode m : values()) if (m.name().equalsIgnoreCase(name)) return m;
			throw new IllegalArgumentException("Search mode invalid: "+name);
		}
	}
	/**
	 * Main method to run the optimizer multi-search functions.
	 * Here is an example of the use of the optimizer.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.out.println("Arguments: <call center parameter file> <loss delay parameter file> <simulator parameter file> <randomized search parameter file>");
			System.exit(1);
		}
		
		String mskccFilename = args[0];
		String ldFilename = args[1];
		String simFilename = args[2];
		String rsFilename = args[3];
		
		// Read Call Center Parameters
		// Convert params from XML doc to Java Object 
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		CallCenterParams mskParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskccFilename));   
		
		// Read simulator parameters
		SimParamsConverter cnvSim = new SimParamsConverter();
		BatchSimParams batParams  = (BatchSimParams) cnvSim.unmarshalOrExit(new File(simFilename));
		
		// Create call centers and add call types to the contact centers
		CallCenter cc = new CallCenter(mskParams);
		cc.create();
		
		// Read Loss-Delay parameters
		JAXBContext context = JAXBContext.newInstance(LossDelayParams.class);
		Unmarshaller um = context.createUnmarshaller();
		LossDelayParams ldParams = (LossDelayParams) um.unmarshal(new FileReader(ldFilename));
		
		// Read Randomized Search parameters
		context = JAXBContext.newInstance(RandomizedSearchParams.class);
		um = context.createUnmarshaller();
		// This handler stops unmarshalling on the first validation error in the search parameters.
		um.setEventHandler(new DefaultValidationEventHandler());
		RandomizedSearchParams rsp = (RandomizedSearchParams) um.unmarshal(new FileReader(rsFilename));
		
		// print simulation start time
		final DateFormat dataf=DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		System.out.println("\nStart time : "+dataf.format(new Date()));
		
		// Simulation parameters
		System.out.println("Sim batchsize : "+batParams.getBatchSize());
		System.out.println("Sim minbatches : "+batParams.getMinBatches());
		System.out.println("Sim warmupbatches : "+batParams.getWarmupBatches());
		System.out.println("Sim CpuTimeLimit : "+batParams.getCpuTimeLimit());
		
		// Loss-Delay parameters
		System.out.println("Loss-Delay maxIteration : "+ldParams.maxIteration);
		System.out.println("Loss-Delay absErrorTolerance : "+ldParams.absErrorTolerance);
		System.out.println("Loss-Delay abandon : "+ldParams.queueAbandon);
		if (ldParams.queueAbandon) {
			System.out.println("Loss-Delay Abandon capacity : "+ldParams.queueCapacity);
			System.out.println("Loss-Delay Abandon delta : "+ldParams.delta);
		}
		
		// Define runnable objects
		LossDelayApprox lda = new LossDelayApprox(mskParams, ldParams);
		ContactCenterSim sim = new CallCenterSim(mskParams, batParams);
		// Create randomized search object as above
		RandomizedSearch rs = new RandomizedSearch(cc, rsp, lda, sim, null);
		
		// Optimize and correct by simulation
		rs.multiOpt();
	}

}
