/*
 * Searches for routing parameters of a simulated call center in two stages, using a service-level
 * feasibility objective. Call center and simulation parameters are read from XML and a simulation
 * is built on the min-idle-agents router. One MGAPriorityDelayMin optimizer is reused. First it
 * tunes only the priority ranks, and the best ranks are installed in the router. Then it tunes
 * only the min-idle-agent matrix, starting from the router's current matrix, and that result is
 * kept only if it lowers the stage-one score. The final solution is printed, simulated once more,
 * and can be written back to an XML file.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.routing.MinIdleAgentsRouting;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLFeasible;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.ccoptim.util.UtilFunctions;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;

/**
 * Class <tt>MGA2StagePriorityMin</tt> implements a simple heuristic that
 * first optimize priorities and then the min idle agent constraints.
 * 
 */
public class MGA2StagePriorityMin
{

   /**
    * Writes the given ranks and min-idle matrix into the call center's own router parameters,
    * changing them in place, and then saves the whole parameter set to outputFn.
    */
   public static void exportSolution (String outputFn, CallCenter cc, 
                                      double[][] ranksTG, double[][] ranksGT,
                                      double[][] minIdleAgentsGT)
   {
      // ranks TG
      RouterParams rp = cc.getCallCenterParams().getRouter();
      rp.setRanksTG (ArrayConverter.marshalArray (ranksTG));
      
      // ranks GT
      rp.setRanksGT (ArrayConverter.marshalArray (ranksGT));

      // min idle agents      
      List<AbstractProperty> l =
            cc.getCallCenterParams().getRouter().getProperties()
                  .getPropertyList();
      // The matrix is stored as a named router property, so an existing entry is updated rather
      // than duplicated. The cast assumes any property with that name is a NumberArrayProperty.
      boolean found = false;
      for (AbstractProperty p : l)
      {
         if (p.getName().equals ("minIdleAgentsGT"))
         {
            ((NumberArrayProperty) p).
                  setValue (ArrayConverter.marshalArray (minIdleAgentsGT));
            found = true;
            break;
         }
      }

      // When no such property exists yet, a new one is appended so the exported file still carries
      // the matrix.
      if (!found)
      {
         NumberArrayProperty p = new NumberArrayProperty();
         p.setName ("minIdleAgentsGT");
         p.setValue (ArrayConverter.marshalArray (minIdleAgentsGT));
         l.add (p);
      }

      // call center params
      CallCenterSim.write (cc.getCallCenterParams(), outputFn);
   }

   public static void main (String[] args) throws Exception
   {
      // Nine or ten arguments are required; any other count prints the usage and exits with status
      // 2.
      if (args.length < 9 || args.length > 10)
      {
         System.out
               .println ("Must enter in arguments: [call center params]"
                         + "[sim params][max iter priority][max iter minAgents][pop size]"
                         + "[pop elite][max no impr it][time sec priority][time sec minAgents]<[output xml]>");
         System.exit (2);
      }

      String mskParamsFilename = args[0];
      String simParamsFilename = args[1];
      int maxItPriority = Integer.parseInt (args[2]);
      int maxItMinAgent = Integer.parseInt (args[3]);
      int popSize = Integer.parseInt (args[4]);
      int popEliteSize = Integer.parseInt (args[5]);
      int maxNoImprIt = Integer.parseInt (args[6]);
      int maxTimePriority = Integer.parseInt (args[7]);
      int maxTimeMinAgent = Integer.parseInt (args[8]);
      String outputXML = null;
      // The tenth argument is optional; only the suffixes ".xml" and ".XML" pass, so a mixed case
      // like ".Xml" is rejected.
      if (args.length >= 10)
      {
         outputXML = args[9];
         if (!outputXML.endsWith (".xml") && !outputXML.endsWith (".XML"))
            throw new IllegalArgumentException (
                  "Output call center file must end with \".xml\" !");
      }

      // add router
      RouterManager.addRouterFactory (new MinIdleAgentsRouting.MinIdleAgentsRouterFactory());

      System.out
            .println ("MGA 2 stage priority minAgents routing");

      // Parse the XML parameter file
      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      CallCenterParams ccParams =
            (CallCenterParams) cnvCC.unmarshalOrExit (new File (
                  mskParamsFilename));
      SimParamsConverter cnvSim = new SimParamsConverter();
      SimParams simParams =
            (SimParams) cnvSim.unmarshalOrExit (new File (simParamsFilename));

      // create a call center and its simulation
      CallCenterSim sim = new CallCenterSim (ccParams, simParams);

      // create objective function
      int numTypes = sim.getCallCenter().getNumInContactTypes();
      // One extra weight slot is added only when there are several types. With 3 types, s becomes
      // {1, 1, 1, 0}; with 1 type, s is just {1}.
      int maxTypes = numTypes > 1 ? numTypes + 1 : numTypes;
      int numGroups = sim.getCallCenter().getNumAgentGroups();

      double[] s = new double[maxTypes];
      Arrays.fill (s, 1.0);

      if (s.length > numTypes)
         s[s.length-1] = 0.0;


      RoutingObjectiveFunc objFunc =
            new RoutObjFuncSLFeasible (sim, s);

      ////////////// 1. Optimize Priorities //////////////
      System.out.println ("\nStage 1 : Priority rules");
      MGAPriorityDelayMin opt =
         new MGAPriorityDelayMin (sim, objFunc);

      // Stage one enables only the priority search. The time limit set here applies to the
      // optimize call below.
      opt.setOptimPriority (true);
      opt.setOptimDelay (false);
      opt.setOptimMinAgents (false);
      opt.setPriorityEqualSlackProb (0.05);
      opt.setTimeLimitSec (maxTimePriority);

      long startTime1 = System.currentTimeMillis();

      // The last argument, 0.1, is the tolerance passed to optimize, alongside the population,
      // elite, iteration and no-improvement limits from the command line.
      opt.optimize (popSize, popEliteSize, maxItPriority, maxNoImprIt, 0.1);

      double optPriorityTimeSec =
            (System.currentTimeMillis() - startTime1) * 0.001;

      System.out
            .println ("\nPriority rules optimization time : "
                      + optPriorityTimeSec + " sec");
      
      // The cast below requires the call center parameters to select the min-idle-agents router;
      // any other router makes it fail.
      MGAPriorityDelayMin.Results res = opt.getBestResults();

      double bestScore = res.getValue();
      MinIdleAgentsRouting.MinIdleAgentsRouter apr =
            (MinIdleAgentsRouting.MinIdleAgentsRouter) sim.getCallCenter()
            .getRouter();
      // Captures the router's current matrix through UtilFunctions.duplicate. It is used both as
      // the stage-two starting point and as the fallback if stage two does not improve.
      double[][] bestMinAgentsGT = UtilFunctions.duplicate (apr.getMinIdleAgents());
      double[][] bestRanksTG = res.getRanks().getRanksTG();
      double[][] bestRanksGT = res.getRanks().getRanksGT();

      // The best ranks are installed before stage two, so the min-idle search is evaluated under
      // them.
      apr.setRanksTG (bestRanksTG);
      apr.setRanksGT (bestRanksGT);


      ////////////// 2. Optimize the agent constraints //////////////
      System.out.println("\nStage 2 : minAgents");
      
      // Stage two flips the flags so that only the min-idle matrix is searched, with its own time
      // limit.
      opt.setOptimPriority (false);
      opt.setOptimDelay (false);
      opt.setOptimMinAgents (true);
      opt.setTimeLimitSec (maxTimeMinAgent);
      
      opt.setInitMinIdleAgents (bestMinAgentsGT);
      
      long startTime2 = System.currentTimeMillis();
      
      opt.optimize (popSize, popEliteSize, maxItMinAgent, maxNoImprIt, 0.1);

      double optMinAgentsTimeSec =
            (System.currentTimeMillis() - startTime2) * 0.001;

      System.out
            .println ("\nDelays optimization time : "
                      + optMinAgentsTimeSec + " sec");

      // Only a strictly lower score replaces the stage-one result. A tie also restores the
      // captured matrix.
      if (opt.getBestScore() < bestScore)
      {
         res = opt.getBestResults();
         bestMinAgentsGT = UtilFunctions.duplicate (res.getMinIdleAgents()
               .getMinIdleAgentsGT());
         apr.setMinIdleAgents (bestMinAgentsGT);
         bestScore = res.getValue();
      }
      else
      {
         System.out.println ("Optimizing minAgents did not improved the score!");
         System.out.println ("Loading back the original minAgent matrix.");
         apr.setMinIdleAgents (bestMinAgentsGT);
      }
      
      
      System.out.println("\nBest solution:");
      
      System.out.println("Priority ranksTG :");
      // ranksTG is printed with one row per contact type; ranksGT and the min-idle matrix are
      // printed with one row per agent group.
      for (int j = 0; j < numTypes; j++)
         System.out.println(Arrays.toString (bestRanksTG[j]));
      System.out.println("Priority ranksGT :");
      for (int j = 0; j < numGroups; j++)
         System.out.println(Arrays.toString (bestRanksGT[j]));
      System.out.println("MinIdleAgentsGT :");
      for (int j = 0; j < numGroups; j++)
         System.out.println (Arrays.toString (bestMinAgentsGT[j]));

      System.out.println("Best score : " + bestScore);
      System.out.println();

      // print statistics
      sim.eval();
      // The statistics come from re-simulating with the router holding the final ranks and matrix.
      System.out.println (sim.formatStatistics());

      if (outputXML != null)
      {
         // Writing the file happens only after the final simulation, and only when an output name
         // was given.
         exportSolution (outputXML, sim.getCallCenter(), bestRanksTG, bestRanksGT, bestMinAgentsGT);
      }
      
      // The total covers the two optimize calls only, not parsing or the final simulation.
      System.out.println("\nTotal optimization time : " + 
            (optPriorityTimeSec + optMinAgentsTimeSec) + " sec");
   }
}
