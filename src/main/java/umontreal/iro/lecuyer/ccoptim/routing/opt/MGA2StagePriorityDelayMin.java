/*
 * Loads call center and simulation parameters from XML, builds one simulation with a service-level
 * objective, and runs one MGAPriorityDelayMin optimizer twice over it. Stage 1 searches only the
 * priority ranks. Stage 2 searches delays and minimum idle agents together, starting from the
 * router's current matrices. The live router is changed between stages: the stage-1 ranks are
 * installed, then the stage-2 matrices are kept only if they beat the stage-1 score and the
 * snapshots are restored otherwise. A final simulation reports statistics for the installed
 * solution, and exportSolution optionally writes it to an XML file.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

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
import umontreal.iro.lecuyer.util.TimeUnit;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;

/**
 * Same as MGA2StagePriorityDelay, but also optimizes the min number of idle agents in stage 2, for the routers of class
 * {@link MinIdleAgentsRouting.MinIdleAgentsRouter}.
 * The router defined by the MSK XML file must be of this class to use this program.
 */
public class MGA2StagePriorityDelayMin {
   
   // Exports the given priority rules (ranksTG and ranksGT), delays (delaysGT)
   // and min numbers of idle agents (minIdleAgentsGT) to MSK call center
   // parameters and save these parameters in an XML call center parameter file.
   public static void exportSolution (String outputFn, CallCenter cc, double[][] ranksTG, double[][] ranksGT, double[][] delaysGT, double[][] minIdleAgentsGT)
   {
      // Writes into the parameter object held by cc, so the call center's in-memory parameters
      // change before the file is written; ranksTG has one row per contact type and ranksGT one
      // row per agent group.
      RouterParams rp = cc.getCallCenterParams().getRouter();
      rp.setRanksTG (ArrayConverter.marshalArray (ranksTG));
      rp.setRanksGT (ArrayConverter.marshalArray (ranksGT));

      int numTypes = ranksTG.length;
      int numGroups = ranksGT.length;
      // Delays are indexed [group][type] and converted from the call center's default time unit to
      // milliseconds, then truncated to whole milliseconds; for example 2.5 seconds gives 2500 ms,
      // while 0.0004 seconds gives 0.4 ms and then 0.
      Duration[][] delaysGTD = new Duration[numGroups][numTypes];
      try {
         DatatypeFactory df = DatatypeFactory.newInstance();
         for (int g = 0; g < numGroups; g++)
            for (int i = 0; i < numTypes; ++i) {
               double delaysMS = TimeUnit.convert (delaysGT[g][i], cc.getDefaultUnit(), TimeUnit.MILLISECOND);
               delaysGTD[g][i] = df.newDuration ((long) delaysMS);
            }
      } catch (DatatypeConfigurationException e) {
         // A factory configuration failure ends the export with an error before any file is
         // written.
         throw new IllegalAccessError();
      }
      rp.setDelaysGT (ArrayConverter.marshalArrayNonNegative (delaysGTD));

      // Looks for an existing minIdleAgentsGT entry among the router properties; the cast requires
      // that entry to be a NumberArrayProperty.
      List<AbstractProperty> l  = cc.getCallCenterParams().getRouter().getProperties().getPropertyList();
      boolean found = false;
      for (AbstractProperty p : l)
         if (p.getName().equals ("minIdleAgentsGT"))  {
            ((NumberArrayProperty)p).setValue (ArrayConverter.marshalArray (minIdleAgentsGT));
            found = true;
            break;
         }

      // If no entry was found, one is appended, so the written file carries the matrix in either
      // case.
      if (!found) {
         // Append minIdleAgentsGT property to list
         NumberArrayProperty p = new NumberArrayProperty();
         p.setName("minIdleAgentsGT");
         p.setValue (ArrayConverter.marshalArray (minIdleAgentsGT));
         l.add (p);
      }

      CallCenterSim.write (cc.getCallCenterParams(), outputFn);
   }

   public static void main(String[] args) throws Exception {
      // Exactly nine or ten arguments are accepted; any other count prints usage and exits with
      // status 2.
      if (args.length < 9 || args.length > 10) {
         System.out.println ("Must enter in arguments: [call center params][sim params][max iter priority][max iter delay-min][pop size][pop keep][max no impr it][time sec priority][time sec delay-min]<[output xml]>");
         System.exit(2);
      }
      String mskParamsFilename = args[0];
      String simParamsFilename = args[1];
      // Each numeric argument is parsed as an int, so non-numeric text throws
      // NumberFormatException.
      int maxItPriority = Integer.parseInt(args[2]);
      int maxItDelayMin = Integer.parseInt(args[3]);
      int popSize = Integer.parseInt(args[4]);
      int popKeep = Integer.parseInt(args[5]);
      int maxNoImprIt = Integer.parseInt(args[6]);
      int maxTimePriority = Integer.parseInt(args[7]);
      int maxTimeDelayMin = Integer.parseInt(args[8]);
      String outputXML = null;
      // The optional tenth argument must end in ".xml" or ".XML"; a mixed-case suffix such as
      // ".Xml" is rejected.
      if (args.length >= 10) {
         outputXML = args[9];
         if (!outputXML.endsWith (".xml") && !outputXML.endsWith (".XML"))
            throw new IllegalArgumentException ("Output call center file must end with \".xml\" !");
      }

      // The factory is registered before the simulation is built, so the call center can use the
      // min-idle-agents router class.
      RouterManager.addRouterFactory(new MinIdleAgentsRouting.MinIdleAgentsRouterFactory());
      System.out.println ("MGA 2-stage priority delay min routing");

      // Initialize XML params readers
      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      CallCenterParams ccParams = (CallCenterParams)cnvCC.unmarshalOrExit (new File (mskParamsFilename));
      SimParamsConverter cnvSim = new SimParamsConverter();
      SimParams simParams = (SimParams)cnvSim.unmarshalOrExit (new File (simParamsFilename));

      // Set up call center simulation and objective function (same for both stages)
      CallCenterSim sim = new CallCenterSim (ccParams, simParams);
      int numTypes = sim.getCallCenter().getNumInContactTypes();
      // With more than one contact type, one extra slot is added for abandons; for example 3 types
      // give 4 slots, while 1 type gives 1 slot.
      int maxTypes = numTypes > 1? numTypes + 1 : numTypes;  // Also account for abandons
      int numGroups = sim.getCallCenter().getNumAgentGroups();

      // Set up objective function
      double[] s = new double[maxTypes];
      Arrays.fill (s, 1.0);
      // The extra slot exists only when there are several types; its weight 0 keeps abandons out
      // of the service level, so 3 types give weights [1, 1, 1, 0].
      if (s.length > numTypes)
         s[s.length - 1] = 0.0; // Don't count abandons in service level.
      RoutingObjectiveFunc objFunc = new RoutObjFuncSLFeasible (sim, s);

      /////////////// PRIORITIES ///////////////////

      System.out.println ("\nStage 1 : Priority rules");

      // A single optimizer is reused for both stages; only its flags, time limit and starting
      // matrices change between the runs.
      MGAPriorityDelayMin opt = new MGAPriorityDelayMin (sim, objFunc);
      opt.setOptimPriority (true);
      opt.setOptimDelay(false);
      opt.setOptimMinAgents(false);
      opt.setPriorityEqualSlackProb (0.05);
      opt.setTimeLimitSec (maxTimePriority);

      long startTime1 = System.currentTimeMillis();
      opt.optimize (popSize, popKeep, maxItPriority, maxNoImprIt, 0.1);

      // Elapsed milliseconds are scaled to seconds; for example 12345 ms gives 12.345 sec.
      double optPriorityTimeSec = (System.currentTimeMillis() - startTime1) * 0.001;
      System.out.println ("\nPriority rules optimization time : " + optPriorityTimeSec + " sec");

      // The stage-1 best value is the baseline for the stage-2 comparison, where a lower value
      // counts as better.
      MGAPriorityDelayMin.Results res = opt.getBestResults();
      double bestScore = res.getValue();

      // Save current delays and min number of idle agents matrices of the router
      MinIdleAgentsRouting.MinIdleAgentsRouter apr = (MinIdleAgentsRouting.MinIdleAgentsRouter) sim.getCallCenter().getRouter();
      // Matrices are taken before stage 2 and serve as its starting point and as the fallback if
      // it does not improve.
      double[][] bestDelaysGT = UtilFunctions.duplicate (apr.getDelaysGT());
      double[][] bestMinAgentsGT = UtilFunctions.duplicate (apr.getMinIdleAgents());
      double[][] bestRanksTG = res.getRanks().getRanksTG();
      double[][] bestRanksGT = res.getRanks().getRanksGT();

      // Set the best ranks matrix
      apr.setRanksTG (bestRanksTG);
      // Installing the stage-1 ranks in the live router means stage 2 evaluates its candidates
      // under these ranks.
      apr.setRanksGT (bestRanksGT);

      /////////////// DELAYS ///////////////////

      System.out.println ("\nStage 2 : Delay-Min");

      // Ranks are frozen and only delays and minimum idle agents vary in this run.
      opt.setOptimPriority (false);
      opt.setOptimDelay (true);
      opt.setOptimMinAgents (true);
      opt.setTimeLimitSec (maxTimeDelayMin);
      // Stage 2 starts from the matrices the router held before any ranks were installed.
      opt.setInitDelays (bestDelaysGT);
      opt.setInitMinIdleAgents (bestMinAgentsGT);

      long startTime2 = System.currentTimeMillis();
      opt.optimize (popSize, popKeep, maxItDelayMin, maxNoImprIt, 0.1);

      double optDelayMinTimeSec = (System.currentTimeMillis() - startTime2) * 0.001;
      System.out.println ("\nDelay-Min optimization time : " + optDelayMinTimeSec + " sec");

      // The comparison is strict, so a tie keeps the stage-1 matrices.
      if (opt.getBestScore() < bestScore) {
         // Save best delay and min idle agents matrix
         res = opt.getBestResults();
         bestDelaysGT = UtilFunctions.duplicate (res.getDelays().getDelaysGT());
         bestMinAgentsGT = UtilFunctions.duplicate (res.getMinIdleAgents().getMinIdleAgentsGT());

         // Set the best delays and min idle agents matrix
         apr.setDelaysGT (bestDelaysGT);
         apr.setMinIdleAgents (bestMinAgentsGT);
         bestScore = res.getValue();
      } else {
         System.out.println ("Optimizing delay-min did not improved the score!");
         System.out.println ("Loading back original delay and min matrices.");
         // The stage-1 matrices are put back into the router so that the final simulation and the
         // export use them.
         apr.setDelaysGT (bestDelaysGT);
         apr.setMinIdleAgents (bestMinAgentsGT);
      }

      // Output best solution as text
      System.out.println ("\nBest solution:");
      System.out.println ("Priority ranksTG :");
      // The printing loops rely on ranksTG having numTypes rows and the other three matrices
      // having numGroups rows.
      for (int j = 0; j < numTypes; j++)
         System.out.println (Arrays.toString(bestRanksTG[j]));
      System.out.println ("Priority ranksGT :");
      for (int j = 0; j < numGroups; j++)
         System.out.println (Arrays.toString(bestRanksGT[j]));
      System.out.println ("DelaysGT :");
      for (int j = 0; j < numGroups; j++)
         System.out.println (Arrays.toString(bestDelaysGT[j]));
      System.out.println ("MinIdleAgentsGT :");
      for (int j = 0; j < numGroups; j++)
         System.out.println (Arrays.toString(bestMinAgentsGT[j]));
      System.out.println ("Best score : " + bestScore);
      System.out.println ();

      // Run a final simulation to confirm the solution and output statistics
      sim.eval();
      // The statistics come from a new evaluation of the installed solution.
      System.out.println (sim.formatStatistics());

      // Export best solution in MSK file
      if (outputXML != null)
         exportSolution(outputXML, sim.getCallCenter(), bestRanksTG, bestRanksGT, bestDelaysGT, bestMinAgentsGT);

      // The total counts only the two optimization stages, not the final simulation or the export.
      System.out.println ("\nTotal optimization time : " + (optPriorityTimeSec + optDelayMinTimeSec) + " sec");
   }
}
