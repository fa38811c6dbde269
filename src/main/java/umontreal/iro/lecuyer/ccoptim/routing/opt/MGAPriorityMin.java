/*
 * Command-line driver that optimizes a call-center routing policy by simulation. It reads the
 * call-center and simulation XML files, builds a CallCenterSim and runs MGAPriorityDelayMin over
 * routing ranks and minimum idle agents, leaving delays fixed. It then copies the best solution
 * into the simulator's live router, re-simulates it to print statistics, and can export it to XML.
 * The min-idle-agents router factory is registered before the simulator is built, so that the
 * routing policy named in the parameter file can be created.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.Arrays;

import umontreal.iro.lecuyer.ccoptim.routing.MinIdleAgentsRouting;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLFeasible;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouterWithDelays;

public class MGAPriorityMin {

	public static void main (String[] args) throws Exception {		
		
		// Get program arguments :
		if(args.length < 5 || args.length > 6) {			

			// Exactly five or six arguments are accepted; any other count prints this usage and
			// exits with status 2.
			System.out.println("Must enter in arguments: [call center params][sim params][max num iterations][pop size][pop elite]<[output xml]>");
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
			// Only the all-lowercase or all-uppercase extension passes, so a name ending in ".Xml"
			// is rejected.
			if(!outputXML.endsWith(".xml") && !outputXML.endsWith(".XML"))
				throw new IllegalArgumentException("Output call center file must end with \".xml\" !");
		}

		// Register new router
		RouterManager.addRouterFactory(new MinIdleAgentsRouting.MinIdleAgentsRouterFactory());

		System.out.println("MGA priority minAgents routing");

		// Read call center params
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		CallCenterParams ccParams = cnvCC.unmarshalOrExit(new File(mskParamsFilename));
		// Read sim params
		SimParamsConverter cnvSim = new SimParamsConverter();
		SimParams simParams = cnvSim.unmarshalOrExit(new File(simParamsFilename));


		// Construct simulation
		CallCenterSim sim = new CallCenterSim(ccParams, simParams);
		
		// Service levels
		int numTypes = sim.getCallCenter().getNumInContactTypes();
		// With more than one contact type, one extra slot holds the target for all types together;
		// for example, 3 types give s = {1, 1, 1, 0}.
		int maxTypes = numTypes > 1 ? numTypes+1 : numTypes;
		sim.getCallCenter().getNumAgentGroups();
		double[] s = new double[maxTypes];
		Arrays.fill(s, 1);
		if(s.length > numTypes)
			s[s.length-1] = 0; // 0 All contact types
		// Objective function
		RoutingObjectiveFunc objFunc = new RoutObjFuncSLFeasible(sim, s);
				
		MGAPriorityDelayMin opt = new MGAPriorityDelayMin(sim, objFunc);
		opt.setOptimPriority(true);
		opt.setOptimDelay(false);
		opt.setOptimMinAgents(true);
		
		// Run optimization
		long startTime = System.currentTimeMillis();
		opt.optimize(popSize, popEliteSize, maxIt, 3,  0.1);
		// The elapsed milliseconds are scaled to seconds, so 2500 ms prints as 2.5.
		double optTimeSec = (System.currentTimeMillis() - startTime)*0.001;
		
		// Get best solution
		MGAPriorityDelayMin.Results res = opt.getBestResults();
		// These flags return what was set just after construction, so the priority and min-agents
		// branches run and the delay branch is skipped.
		if(opt.getOptimPriority()) {
			double[][] bestRanksTG = res.getRanks().getRanksTG();
			double[][] bestRanksGT = res.getRanks().getRanksGT();
			// The same router object is cast here and again below to MinIdleAgentsRouter, so it
			// must be of both types or a ClassCastException is thrown.
			AgentsPrefRouter apr = (AgentsPrefRouter)sim.getCallCenter().getRouter();
			apr.setRanksTG(bestRanksTG);
			apr.setRanksGT(bestRanksGT);
		}
		if(opt.getOptimDelay()) {
			AgentsPrefRouterWithDelays apr = (AgentsPrefRouterWithDelays)sim.getCallCenter().getRouter();
			double[][] bestDelaysGT = res.getDelays().getDelaysGT();
			apr.setDelaysGT(bestDelaysGT);
		}
		if(opt.getOptimMinAgents()) {
			MinIdleAgentsRouting.MinIdleAgentsRouter minr = (MinIdleAgentsRouting.MinIdleAgentsRouter)sim.getCallCenter().getRouter();
			double[][] bestMinAgentsGT = res.getMinIdleAgents().getMinIdleAgentsGT();
			minr.setMinIdleAgents(bestMinAgentsGT);
		}

		// Run simulation
		sim.eval();
		// These statistics come from one more simulation run with the best ranks and minimum idle
		// agents installed.
		System.out.println(sim.formatStatistics());
		
		// Save best call center
		if(outputXML != null){
			// Writing happens only after optimize has produced the best results that are exported.
			opt.exportSolution(outputXML);
		}
				
		System.out.println("\nOptimization time : "+optTimeSec+" sec");
	}

}
