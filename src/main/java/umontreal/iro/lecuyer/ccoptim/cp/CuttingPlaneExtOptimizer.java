package umontreal.iro.lecuyer.ccoptim.cp;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.io.FileReader;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.ccoptim.rs.SimCorrector;
import umontreal.iro.lecuyer.ccoptim.util.CPUClock;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.ccoptim.util.SolverException;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterSim;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.CTMCRepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * This class implements an extended version of the cutting-plane
 * optimization procedure.
 * This extension provide some feature: 
 * 1) Termination condition add a max time for local search and cutting-plane algorithm execution 
 * 2) Heuristic cuts add and remove according to test simulator result
 * 3) Local search to refine the solution with simulation
 * 4) Possible heuristic adjustment if there is problem while optimizing  
 */
public class CuttingPlaneExtOptimizer extends CuttingPlaneOptimizer {
   
   //Cutting-plane parameter
   protected CuttingPlaneExtParams cutexParams = null;   // Optimizer simulation parameters
   /**
    * The local-search scaling below changes this object in place, so each iteration starts from
    * the values the previous one left.
    */
   protected SimParams lsSimParams = null;      // local search simulation parameters   

   /**
    * The same params object is kept both as the base parameters and as cutexParams, so the
    * extended limits can be read without casts.
    */
   public CuttingPlaneExtOptimizer (CallCenter cc, CuttingPlaneExtParams cutParams,CuttingPlaneTest cpTest,
                                    ContactCenterEval eval, SimParams lsSimParams) {
      super (cc, cutParams, cpTest, eval);
      this.cutexParams = cutParams;
      this.lsSimParams = lsSimParams;
   }

   //Verify if time is up
   protected static boolean isTimeUp (long elapsedTimeSec,int maxTimeSec){
      return (elapsedTimeSec >= maxTimeSec);
   }

   /**
    * This method optimizes the agent allocation using the cutting-plane method and local search.
    */
   @Override
   public void optimize () throws OptimizerException {
      // One wall-clock timer covers both phases, so local search gets only what is left of
      // maxCPUSec after the cutting-plane phase; a zero or negative remainder stops it before its
      // first iteration.
      Clock timer = new RealTimeClock ();
      optSolution = null;
      // first do cutting-plane optimization
      optimizeCP ();
     //Use local search if need
      if(cutp.useLocalSearch)
       optimizeLocalSearch ((int)(cutexParams.maxCPUSec - timer.getSeconds()));
      else if(cutp.verbose)
         System.out.println("\nNot executing the local search.\n");
            

      // compute service level with optimal staffing
      ccEval (optSolution.getSolution ());
      DoubleMatrix2D sl = eval.getPerformanceMeasure (PerformanceMeasureType.SERVICELEVEL);
      // print results
      if (verbose) {
         System.out.println ("Period: " + cutp.currentPeriod);
         TestSimulator.printServiceLevel ( sl);
         System.out.println ("Objective value with integer number of agents: "
                             + getStaffingCost (optSolution.getSolution ()));
         printNumAgents (optSolution.getSolution ());
         System.out.println ("Optimization finished after: " + timer.getSeconds () + " sec\n");
      }
      // Rows 0..numTypes-1 hold per-type service levels and the last row holds the aggregate; only
      // column 0 is read.
      optSL = sl.get (sl.rows () - 1, 0);
      optSLPerCall = new double[numTypes];
      for ( int i = 0; i < numTypes; i ++)
         optSLPerCall[i] = sl.get (i, 0);
   }
    
   @Override
   protected void solverSolve () throws SolverException {
      Clock timer = new RealTimeClock ();
      createSolverInstance ();
      // solve the model         
      solver.solve ();
      objValue = solver.getObjValue ();
      // Truncated to whole seconds, so a solve shorter than one second adds nothing to
      // solverTimeSec.
      solverTimeSec += (long)timer.getSeconds();
      if (verbose)// print results
         System.out.printf ("%sObjective value: %f\n",(cutp.solveIP?"[IP] ":"[LP] "), objValue);
      // retrieve solution
      double[] solution = solver.getSolution ();
      for ( int i = 0; i < numGroups; i++)
         numAgentsNoRound[i] = solution[getMapStaffingIndex (i)];
      // print results
      if (verbose) {
         System.out.print ("Staffing (not rounded): [");
         for ( int i = 0; i < numGroups - 1; i++)
            System.out.print (staffNoRoundDf.format (numAgentsNoRound[i]) + ", ");
         System.out.println (staffNoRoundDf.format (numAgentsNoRound[numGroups - 1]) + "]");
      }
      // Integer solutions are rounded to the nearest value to absorb small numeric deviations from
      // whole numbers.
      if (cutp.solveIP) {	
         for ( int i = 0; i < numGroups; i++)
            numAgents[i] = (int)Math.round (numAgentsNoRound[i]);
      }
      else {//Apply round to optimal solution
         // Rounds up only when the fractional part exceeds roundLPThreshold; with 0.3, 4.35
         // becomes 5 and 4.25 becomes 4; with 0 any fraction rounds up, and with 1 values are
         // always floored.
         for ( int i = 0; i < numGroups; i++)
            if (numAgentsNoRound[i] - Math.floor (numAgentsNoRound[i]) > cutexParams.roundLPThreshold)
               numAgents[i] = (int)Math.ceil (numAgentsNoRound[i]);
            else
               numAgents[i] = (int)Math.floor (numAgentsNoRound[i]);
      }
      if (verbose)
         System.out.println ("Cost of rounded staffing: " + getStaffingCost (numAgents));
   }

   /**
    * This method does the cutting-plane optimization algorithm.
    * Heuritic cutting-plane adjustment according to test simulator result
    * Terminate the optimization procedure if the max time is reached
    */
   @Override
   protected StaffingSolution optimizeCP () throws OptimizerException {
      // The time limit is checked only between steps, so a single solve or test can run past
      // maxCPCPUSec.
      Clock timer = new RealTimeClock ();
      if (verbose)
         System.out.println ("Max time for cutting-plane optimization: " + cutexParams.maxCPCPUSec + " sec\n");
      hCutData = null;
      DoubleMatrix2D sl;
      double minSLH = 0, minSLS = 0;
      int minSLIndexH = 0, minSLIndexS = 0;
      boolean optimal = false;
      boolean timeUp = false;
      while ( !optimal && !timeUp) {
         solverSolve ();
         if (cutp.solveWithMaxFlowCut)
            solveMaxFlow ();
         // On time-up the loop exits with the last rounded staffing, which has not been tested;
         // adjustHeuristicCut below receives the poor-type index from the previous iteration, 0 on
         // the first pass.
         if(isTimeUp ((long)timer.getSeconds (),cutexParams.maxCPCPUSec)){
            timeUp = true;
            break;
         }
         //Adjust heuristic
         adjustHeuristicCut (minSLIndexH);
         // test feasibility of the solution
         cpTest.setNumAgents (numAgents);
         boolean needsCuts = cpTest.needsCuts ();
         // first get the subgradient (not normalized)
         SubgradientInfo subg = cpTest.getSubgradientInfo ();
         // The subgradient is fetched before this check, so it is retrieved even when no cut is
         // needed.
         if ( !needsCuts) {
            optimal = true;
            continue;
         }
         if(isTimeUp ((long)timer.getSeconds (),cutexParams.maxCPCPUSec)){
            timeUp = true;
            break;
         }
         sl = cpTest.getServiceLevel ();
         minSLIndexH = cpTest.getMinSLIndexH ();
         minSLIndexS = cpTest.getMinSLIndexS ();
         minSLH = cpTest.getMinSLH ();
         // A negative index means no call type falls short for that bound; the four branches below
         // cover every sign combination, so exactly one runs.
         minSLS = cpTest.getMinSLS ();
         // No problem while getting the subgradient.
         // Add the subgradient constraint, or a heuristic cut on the overall SL if that fails.
         if (minSLIndexS < 0 && minSLIndexH < 0) {
            if (verbose)
               System.out.println ("Subgradient generation is successful. No poor SL by call type");
            // When the subgradient cut cannot be added, a heuristic cut on the overall service
            // level is tried, using index numTypes and the last row; if both fail the optimization
            // aborts.
            if (addSubGradientConstraint (subg) == false && // no poor SL by call type wrt. subgrad-based cut
               addHeuristicCut (numTypes, sl.get (sl.rows () - 1, 0)) == false)// no poor SL by call type wrt. heur-based cut
               throw new OptimizerException ("Error: could not add heuristic constraint!");
         }
         // Problem while getting subgradient, but no any problem getting heuristic target.
         // Add only the subgradient constraint.
         else if (minSLIndexS >= 0 && minSLIndexH < 0) {
            if (verbose)
               System.out.println ("Poor SL by call type wrt the subgradient base cut generation bound at type "
                                   + minSLIndexS);
            // Same cut logic as the first branch even though a call type is poor for the
            // subgradient bound.
            if (addSubGradientConstraint (subg) == false && // no poor SL by call type wrt. subgrad-based cut
               addHeuristicCut (numTypes, sl.get (sl.rows () - 1, 0)) == false)// no poor SL by call type wrt.heur-based cut
               throw new OptimizerException ("Error: could not add heuristic constraint!");
         }
         // Problem with both the subgradient and the heuristic target.
         // Add only the heuristic cut for the poor call type.
         else if (minSLIndexS >= 0 && minSLIndexH >= 0) {
            if (verbose) {
               System.out.println ("Poor SL by call type wrt both subgradient and heuristic based cut generation bounds at types "
                                   + minSLIndexS + " and " + minSLIndexH + " respectively");
               System.out.println ("However priority is on the heuristic based cut generation for individual call types");
            }
            // A per-type heuristic cut on the worst type takes priority over the subgradient cut
            // here.
            if (addHeuristicCut (minSLIndexH, minSLH) == false)
               throw new OptimizerException ("Error: could not add heuristic constraint!");
         }
         // Good subgradient generated, but still have a bad heustic target.
         // Keep the solution but still improve the heuristic target.
         else if (minSLIndexS < 0 && minSLIndexH >= 0) {
            if (verbose)
               System.out.println ("Poor SL by call type wrt the heuristic based cut generation bound at type "
                                   + minSLIndexH);
            if (addHeuristicCut (minSLIndexH, minSLH) == false)
               throw new OptimizerException ("Error: could not add heuristic constraint!");
         }
      }//End while
      if (verbose) {
         System.out.println ();
         if(optimal)
            System.out.println ("OPTIMAL SOLUTION ACHIEVED !");
         if(timeUp)
            System.out.println ("WARNING: cutting-plane procedure not finished, Time UP !\n");
         System.out.println ("Time elapsed in cuts: " + timer.getSeconds () + " sec");
         System.out.println("Solver time: " + solverTimeSec + " sec");
         if(cpTest instanceof TestSimulator){
            System.out.println("Number of simulations: "+((TestSimulator)cpTest).getEvalCount());
            System.out.println ("Time spent in simulations: " + ((TestSimulator)cpTest).getEvalTimeSeconds() + " sec");
            System.out.println();
         }
      }
      // Built from the last iteration's staffing whether the loop ended optimal or by time-up.
      optSolution = new StaffingSolution (numAgents, getStaffingCost (numAgents));
      return optSolution;
   }

   /**
    * This method does the local search algorithm to refine the staffing solution obtained
    * by the cutting-plane algorithm.
    */
   protected StaffingSolution optimizeLocalSearch (int maxCPUSec) {
      Clock timer = new RealTimeClock ();
      if (verbose) {
         System.out.println ("Max time for local search: " + maxCPUSec + " sec\n");
         if (cutexParams.numLocalSearchIter > 0)
            System.out.println ("Number of local search iteration to do: " + cutexParams.numLocalSearchIter);
         else
            System.out.println ("User set to not execute the local search.");
      }
      //return if no need to run local search
      if (cutexParams.numLocalSearchIter <= 0)
         return optSolution;
      // Iterations are counted from 1 so the first one runs with the simulation parameters as
      // given.
      boolean timeUp = false;
      for ( int k = 1; k <= cutexParams.numLocalSearchIter; k++) {
         if (isTimeUp ((long)timer.getSeconds (),maxCPUSec)){// stop if Time is up
            timeUp = true;
            break;
         }
         if (verbose) {
            System.out.println ("Starting local search iteration: " + k);
            System.out.println ("\nStaffing before local search:");
            printNumAgents (optSolution.getSolution ());
            System.out.println ("Integer cost before sim correction: " + getStaffingCost (optSolution.getSolution ()) + "\n");
         }
         // Later iterations scale simulation effort by localSearchSimIncrFactor, each change
         // followed by eval.reset().
         if (k > 1) {// no adjustment for first iteration
            if (lsSimParams instanceof BatchSimParams) {
               Duration d = ((BatchSimParams)lsSimParams).getBatchSize().multiply(BigDecimal.valueOf (cutexParams.localSearchSimIncrFactor));
               ((BatchSimParams)lsSimParams).setBatchSize (d);
               eval.reset ();
               if (verbose)
                  System.out.println ("Increase simulation batchSize to: " + d + "\n");
            }
            else if (lsSimParams instanceof RepSimParams) {
               // The product is truncated: with factor 1.5, 10 replications become 15, then 22; a
               // factor below 1 shrinks them.
               int minrep =(int) (((RepSimParams)lsSimParams).getMinReplications () * cutexParams.localSearchSimIncrFactor);
               ((RepSimParams)lsSimParams).setMinReplications (minrep);
               eval.reset ();
               if (verbose)
                  System.out.println ("Increase simulation minReplication to: " + minrep + "\n");
            }
            else if (lsSimParams instanceof CTMCRepSimParams) {
               int minrep = (int)(((CTMCRepSimParams)lsSimParams).getMinReplications ()* cutexParams.localSearchSimIncrFactor);
               ((CTMCRepSimParams)lsSimParams).setMinReplications (minrep);
               eval.reset ();
               if (verbose)
                  System.out.println ("Increase simulation minReplication to: " + minrep + "\n");
            }
         }
         // Each local search gets only the budget remaining from maxCPUSec, so later iterations
         // get less time.
         Clock localSTimer = new RealTimeClock ();
         // get integer staffing levels with simulation feasibility
         numAgents = localSearch (numAgents, (int)(maxCPUSec - timer.getSeconds()));
         // build the new solution and print its cost.
         optSolution = new StaffingSolution (numAgents, getStaffingCost (numAgents));
         if (verbose) 
            System.out.println ("Local search iteration " + k + " finished in: " + localSTimer.getSeconds () + " sec");
      }
      if (verbose){
         System.out.println ("\nLocal search procedure finished in: " + timer.getSeconds () + " sec\n");
         if(timeUp)
            System.out.println ("WARNING: local search procedure not finished, Time UP !\n");
      }
      return optSolution;
   }

   protected int[] localSearch (int[] staffing, int maxCPUSec) {
      int[] solution = null;
      Clock timer = new RealTimeClock ();
      switch ( cutp.localSearchMethod) {
         case SIM_CORRECTOR:
            if (verbose)
               System.out.println ("Do getSimFeasible & greedy descent:");
            SimCorrector sc = new SimCorrector (eval, cc, agentCosts, cutp.currentPeriod);
            sc.setVerbose (verbose);
            if (verbose) 
               System.out.println ("Starting simFeasible");
            // getFeasible gets the full budget; each later step gets what remains, measured from
            // this method's start.
            solution = sc.getFeasible (staffing, SimCorrector.SimFeasiblePriority.CALLTYPES, maxCPUSec);

            if (verbose) 
               System.out.println ("Starting removeAgentViaSim");
            solution = sc.removeAgents (solution, maxCPUSec - (int)timer.getSeconds ());

            if (verbose) 
               System.out.println ("Starting switchAgentViaSim");
            solution = sc.switchAgents (solution, maxCPUSec - (int)timer.getSeconds (), 3);

            if (verbose) {
               System.out.println ("Local search: number of evaluations: " + sc.getTotalNumSim ());
               System.out.println ("Local search: time spent by evaluations: " + sc.getSimTimeSec () + " sec");
               System.out.println ();
            }
            break;
         case SIMPLE_GREEDY_SEARCH:
            if (verbose)
               System.out.println ("Do simple local search:");
            // This method is not given maxCPUSec, so it runs without the time budget.
            SimpleGreedySearch sgs = new SimpleGreedySearch (cc, eval, agentCosts, cutp.currentPeriod);
            solution = sgs.search (staffing);
            if (verbose) {
               System.out.println ("Local search: number of evaluations: " + sgs.getEvalCount ());
               System.out.println ("Local search: time spent by evaluations: " + sgs.getEvalTimeSeconds () + " sec");
               System.out.println ();
            }
            break;
      }
      return solution;
   }

   /**
    * Returns cutting-plane optimizer specific parameters
    * @return the extended cutting-plane parameters
    */
   public CuttingPlaneExtParams getCuttingPlaneExtParams(){
      return cutexParams;
   }

   /**
    * This test program runs the cutting-plane extended optimization algorithm 
    * based on simulation on a given call center.
    * Arguments: call center file, simulation file, cutting-plane extended optimizer file.
    */
   public static void main (String[] args) throws Exception {
      if (args.length < 3) {
         // [call center file] [simulation file] [Cutting-plane extended optimizer file]
         System.err.println ("Arguments: <call center file> <simulation file> <cutting-plane extended optimizer file>");
         System.exit (-1);
      }
      // Read parameters

      String mskParamsFilename = args[0];
      String simParamsFilename = args[1];
      String cutParamsFilename = args[2];

      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter ();
      CallCenterParams mskccParams = (CallCenterParams)cnvCC.unmarshalOrExit (new File (mskParamsFilename));

      SimParamsConverter cnvSim = new SimParamsConverter ();
      SimParams simParams = (SimParams) cnvSim.unmarshalOrExit (new File (simParamsFilename));

      JAXBContext context = JAXBContext.newInstance (CuttingPlaneExtParams.class);
      Unmarshaller um = context.createUnmarshaller ();
      CuttingPlaneExtParams cutParams = (CuttingPlaneExtParams)um.unmarshal (new FileReader (cutParamsFilename));

      // Build state-space
      CallCenter cc = new CallCenter (mskccParams);
      cc.create ();

      new CPUClock ();
      DateFormat date = DateFormat.getDateTimeInstance (DateFormat.LONG, DateFormat.LONG);
      System.out.println ("\nStart time: " + date.format (new Date ()));
      
      // Only batch simulation is restricted to cutParams.currentPeriod; replication runs instead
      // require a single main period.
      if (simParams instanceof BatchSimParams) {
         System.out.println ("Optimization period: " + cutParams.currentPeriod);
         System.out.println ("Sim batchsize: " + ((BatchSimParams)simParams).getBatchSize ().toString ());
         System.out.println ("Sim minbatches: " + ((BatchSimParams)simParams).getMinBatches ());
         System.out.println ("Sim warmupbatches: " + ((BatchSimParams)simParams).getWarmupBatches ());
         ((BatchSimParams)simParams).setCurrentPeriod (cutParams.currentPeriod);
      }
      else if (simParams instanceof RepSimParams) {
         System.out.println ("Sim minReplications: " + ((RepSimParams)simParams).getMinReplications ());
         if (cc.getNumMainPeriods () > 1)
            throw new IllegalArgumentException ("Error: call center cannot have more than 1 period when using RepSimParams!");
      }
      System.out.println ("Sim CpuTimeLimit: " + simParams.getCpuTimeLimit ());
      System.out.println ();

      DecimalFormat df = new DecimalFormat ("#.#");
      DecimalFormatSymbols commaSymbol = new DecimalFormatSymbols ();
      commaSymbol.setDecimalSeparator ('.');
      df.setDecimalFormatSymbols (commaSymbol);
      df.setMinimumFractionDigits (2);
      df.setMaximumFractionDigits (2);

      // eval objects
      ContactCenterSim eval = new CallCenterSim (mskccParams, simParams);
      // The current-period option is set only for batch simulation, matching the check above.
      if(simParams instanceof BatchSimParams){
         eval.setEvalOption (EvalOptionType.CURRENTPERIOD, cutParams.currentPeriod);
      }

      // CP optimization object
      CuttingPlaneTest cptest = new TestSimulator (eval,cc, cutParams);
      // simParams is also passed as the local-search parameters, so the scaling in
      // optimizeLocalSearch modifies this same object.
      StaffingOptimizer optimizer = new CuttingPlaneExtOptimizer (cc, cutParams, cptest, eval, simParams);

      // evaluates the objective by running the msk call center simulator
      optimizer.optimize ();

      double cost = optimizer.getBestStaffingCost ();
      int[] staffing = optimizer.getBestStaffing ();
      System.out.print ("staffing = [");
      for ( int i = 0; i < staffing.length; i++)
         System.out.printf ("%d%s", staffing[i],i< staffing.length - 1 ? ", " : "]\n");
      System.out.println ("cost: " + cost);

   }
}
