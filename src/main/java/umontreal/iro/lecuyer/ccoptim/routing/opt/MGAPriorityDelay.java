/*
 * Loads a call center and simulation parameters from XML, builds a simulator, and runs
 * MGAPriorityDelayMin over router priorities and delays, with the minimum idle agents part turned
 * off. The best ranks and delays are written into the live router. One more simulation then prints
 * statistics with them, and the solution is optionally exported to an XML file. Timing covers only
 * the optimize call.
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

/**
 * Contact center optimization of router priorities and delays.
 */
public class MGAPriorityDelay 
{
    public static void main(String[] args) throws Exception
    {
    	// Five arguments are required and a sixth, the output XML path, is optional; any other
    	// count prints usage and exits with status 2.
    	if (args.length < 5 || args.length > 6) {
            System.out.println("Must enter in arguments: [call center params][sim params][max num iterations][pop size][pop elite]<[output xml]>");
            System.exit(2);
        }

        String mskParamsFilename = args[0];        
        String simParamsFilename = args[1];
        int maxIt = Integer.parseInt(args[2]);
        int popSize = Integer.parseInt(args[3]);
        int popEliteSize = Integer.parseInt(args[4]);
        
        String outputXML = null;
        
        if (args.length >= 6)
        {                
            outputXML = args[5];
            
            // The extension is checked before any loading or optimizing, so a bad name fails at
            // once; only all-lowercase or all-uppercase ".xml" passes.
            if (!outputXML.endsWith(".xml") && !outputXML.endsWith(".XML")) {
                throw new IllegalArgumentException("Output call center file must end with \".xml\" !");
            }
        }
        
        // Register new routers                 
        RouterManager.addRouterFactory(new MinIdleAgentsRouting.MinIdleAgentsRouterFactory());
        
        System.out.println("MGA priority delay routing");
        
        // Load parameters from XMLs
        
        CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
        CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskParamsFilename));        
        
        SimParamsConverter cnvSim = new SimParamsConverter();
        SimParams simParams = (SimParams) cnvSim.unmarshalOrExit(new File(simParamsFilename));        
        
        CallCenterSim sim = new CallCenterSim(ccParams, simParams);

        int numTypes = sim.getCallCenter().getNumInContactTypes();
                
        // Priority target percentiles :
        int maxTypes = (numTypes > 1) ? (numTypes + 1) : numTypes;
        int numGroups = sim.getCallCenter().getNumAgentGroups();
        
        // The weight vector has one entry per contact type, plus one more when there are several
        // types, and that extra last entry is zeroed. For example, 3 types give [1, 1, 1, 0],
        // while a single type gives just [1].
        double[] s = new double[maxTypes];
        Arrays.fill(s, 1.0);
        
        if (s.length > numTypes) {
            s[s.length - 1] = 0.0;     
        }
                        
        // Create the objective function
        RoutingObjectiveFunc objFunc = new RoutObjFuncSLFeasible(sim, s);     
                
        MGAPriorityDelayMin opt = new MGAPriorityDelayMin(sim, objFunc);   
      
        // Only priorities and delays are searched; because min idle agents stays off, the block
        // below that would apply them is skipped.
        opt.setOptimPriority(true);
        opt.setOptimDelay(true);
        opt.setOptimMinAgents(false);        
                
        long startTime = System.currentTimeMillis();
        
        // The last two arguments, 3 and 0.1, are fixed values passed to the optimizer.
        opt.optimize(popSize, popEliteSize, maxIt, 3, 1e-1);
                
        double optTimeSec = (System.currentTimeMillis() - startTime)*1e-3;
                        
        MGAPriorityDelayMin.Results res = opt.getBestResults();
        
        // Set the best ranks before running the sims :
        if (opt.getOptimPriority())
        {        
            double[][] bestRanksTG = res.getRanks().getRanksTG();
            double[][] bestRanksGT = res.getRanks().getRanksGT();
            
            // The router must be an AgentsPrefRouter or this cast throws ClassCastException;
            // setting the ranks here makes the final evaluation run with the best ranks found.
            AgentsPrefRouter apr = (AgentsPrefRouter) sim.getCallCenter().getRouter();        
            apr.setRanksTG(bestRanksTG);
            apr.setRanksGT(bestRanksGT);
        }
                
        // Set the best delays :
        if (opt.getOptimDelay())
        {                        
            // This cast requires the configured router to be an AgentsPrefRouterWithDelays.
            AgentsPrefRouterWithDelays apr = (AgentsPrefRouterWithDelays) sim.getCallCenter().getRouter();                            
            double[][] bestDelaysGT = res.getDelays().getDelaysGT();                                        
            apr.setDelaysGT(bestDelaysGT);                        
        }        
        
        // Set the best min agents :
        if (opt.getOptimMinAgents())
        {                        
            MinIdleAgentsRouting.MinIdleAgentsRouter minr = (MinIdleAgentsRouting.MinIdleAgentsRouter) sim.getCallCenter().getRouter();                            
            double[][] bestMinAgentsGT = res.getMinIdleAgents().getMinIdleAgentsGT();                                        
            minr.setMinIdleAgents(bestMinAgentsGT);                        
        }        
        
        // Run one final simulations to check objective function.
        sim.eval();
        // These statistics come from the sim.eval run just above, with the best settings applied.
        System.out.println(sim.formatStatistics());
                
        if (outputXML != null)
        {
            opt.exportSolution(outputXML);        
        }     
        
        System.out.println("\nOptimization time : " + optTimeSec + " sec");
    } 
}
