package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * This class implements the local search algorithm that is run at the end of the exact procedure,
 * described in {@link StochCP}, for solving the stochastic staffing problem with cutting planes,
 * with chance constraints.
 *
 */
public class LocalSearchStochImpl extends AbstractLocalSearchStoch {

   /**
    * Constructs a new object using the parameters defined
    * in <tt>scenParams</tt> and <tt>StochCP</tt>.
    *
    * @param scenParams  the object that stores the stochastic staffing parameters and scenarios.
    * @param simpList    the list of objects that stores the simulation parameters.
    * @param staffCost   the staffing cost vector for each call group.
    */
   public LocalSearchStochImpl (ScenariosParams scenParams, List<SimParams> simpList, double[] staffCost) {
      super (scenParams, simpList, staffCost);
   }

   /**
    * Constructs a new object using the parameters defined
    * in <tt>scenParams</tt> and <tt>StochCP</tt>.
    *
    * @param scenParams  the object that stores the stochastic staffing parameters and scenarios.
    * @param staffCost   the staffing cost vector for each call group.
    * @param simList     the list of call center simulation objects.
    */
   public LocalSearchStochImpl (ScenariosParams scenParams, double[] staffCost, List<? extends CallCenterSim> simList) {
      super (scenParams, staffCost, simList);
   }

   /**
    * Implements the local search algorithm that is run at the end
    * of the global search for a systematic search in the
    * neighborhood of the optimal multi-scenario solution.
    *
    * @param initSol      the initial solution in the optimization.
    * @param maxIter     the maximum number of iterations of each local search.
    * @param maxCPUSec     the overall time limit in seconds, shared among the parallel local searches.
    * @return             a solution with the optimal system staffing levels among
    *                     all the systematically visited solutions.
    */
   @Override
   public StochSolution optimize (StochSolution initSol, int maxIter, int maxCPUSec) {
      Clock clock = new RealTimeClock();
      bestSolution = initSol;
      List<LocalSearchWorker> workList = new ArrayList<LocalSearchWorker>();

      // Dividing the total budget by the number of waves gives each worker its own time. The pool
      // runs min(numCPU, covered) workers at once, so the searches run in about covered/numCPU
      // waves. Example: maxCPUSec=60, numCPU=4, 10 covered scenarios gives ceil(60*4/10)=24 sec
      // each. With no covered scenario, the cast gives 0 and no worker is created.
      double factor = Math.min (numCPU, initSol.getCoveredScenarios().size());
      int cpuTime   = (int) Math.ceil ((maxCPUSec * factor) / initSol.getCoveredScenarios().size()); // Adjust the number of CPU seconds for each local search.
      verbosePrintln ("Set CPU time for each local search worker: " + cpuTime + " sec.");

      // Only covered scenarios get a worker. The others keep the recourse of initSol unchanged.
      for (int scen: initSol.getCoveredScenarios())
         workList.add (new LocalSearchWorker (scen, simList.get (scen), initSol, maxIter, cpuTime));

      // Workers beyond numCPU wait in the pool queue until a thread frees up.
      ExecutorService executor = Executors.newFixedThreadPool (numCPU);

      verbosePrintln ("\nCreating a pool of " + numCPU + " threads.\n");

      for (LocalSearchWorker worker: workList)
         executor.execute (worker);

      // shutdown still runs the queued workers. awaitTermination blocks until all have finished or
      // the very long timeout expires.
      executor.shutdown();
      try
         { executor.awaitTermination (9999, TimeUnit.MINUTES); }
      catch (InterruptedException ex) {
         Logger.getLogger (this.getClass().getName())
               .log (Level.SEVERE, "Error while executing the local searches in parallel", ex);
         // An interrupted wait ends the whole process with exit status 5 instead of returning a
         // partial solution.
         System.exit (5);
      }
      verbosePrintln ("\nAll local searches finished!");

      // New arrays are filled so that the recourse matrices of initSol are never written to.
      int rPlus[][]  = new int[numGroups][numScenarios];
      int rMinus[][] = new int[numGroups][numScenarios];

      for (int g=0; g<numGroups; ++g) {
         // Copy the existing recourse vectors.
         System.arraycopy (initSol.getRPlus()[g], 0, rPlus[g], 0, numScenarios);
         System.arraycopy (initSol.getRMinus()[g], 0, rMinus[g], 0, numScenarios);
      }

      // Reading worker results is done only after awaitTermination, so the writes made inside each
      // worker's run are visible here. Each worker overwrites only its own scenario column, so the
      // order of the loop does not matter.
      for (LocalSearchWorker worker: workList) {
         // Get the best solution obtained for this scenario worker.
         LocalSearchSingle.Solution lsSol = worker.getBestSolution();
         for (int g=0; g<numGroups; ++g) {
            // Insert the optimized values in the specific scenario that was optimized.
            rPlus[g][worker.scenNum]  = lsSol.getRPlus()[g];
            rMinus[g][worker.scenNum] = lsSol.getRMinus()[g];
         }
      }

      // Compute cost with the resulting solution.
      double cost = UtilStochCP.computeCost (initSol.getStaffing(), rPlus, rMinus, staffCost, scenParams,
                                                                     initSol.getCoveredScenarios());
      bestSolution = new StochSolution (initSol.getStaffing(), rPlus, rMinus, cost, initSol.getCoveredScenarios());

      verbosePrintln ("\nStochastic staffing local search finished! Local search time: " + clock.getSeconds() + " sec. \n");

      return bestSolution;
   }


/** Worker class that is used for optimizing staffing vectors of each scenario. */
private class LocalSearchWorker implements Runnable {
   /**
    * Per-scenario task. One is created for each covered scenario and run once on a pool thread.
    */
   private final int                 scenNum;
   private final CallCenterSim                 sim;
   private final LocalSearchSingle         lss;
   private final StochSolution         initSol;
   private       int                   maxIt;
   private       int                   maxCPUSec;
   private       LocalSearchSingle.Solution  bestSolution = null;

  /**
   * Constructs a new <tt>LocalSearchWorker</tt> object,
   * storing all information needed to perform the local-search
   * of a given scenario.
   *
   * @param scenNum      the scenario number to optimize.
   * @param sim          the call center simulation under the current scenario.
   * @param initSol      the initial solution of the global problem.
   * @param maxIter      the maximum number of local search iterations, for this particular scenario.
   * @param maxCPUSec    the time limit in seconds of the local search.
   */
   private LocalSearchWorker (int scenNum, CallCenterSim sim, StochSolution initSol, int maxIter, int maxCPUSec) {
      this.scenNum       = scenNum;
      this.sim           = sim;
      // Each worker owns its LocalSearchSingleImpl, so parallel workers share no search state.
      this.lss           = new LocalSearchSingleImpl (sim, staffCost, rPlusCost, rMinusCost);
      // Output is silenced so that parallel workers do not interleave their log lines.
      lss.setVerbose(false);
      this.initSol       = initSol;
      this.maxIt         = maxIter;
      this.maxCPUSec     = maxCPUSec;
   }

   /**
    * Implements the local search for a single scenario, using
    * the starting solution from the best staffing of the previous
    * multi-scenario global search.
    */
   @Override
   public void run() {
      // Array of decision variables for a single scenario.
      int[] rPlus  = UtilStochCP.getColumn (initSol.getRPlus(), scenNum);
      int[] rMinus = UtilStochCP.getColumn (initSol.getRMinus(), scenNum);

      verbosePrintln ("Starting local search of scenario: " + scenNum);
      // The search starts from the global staffing and this scenario's recourse column. The result
      // is read back after the pool has terminated.
      bestSolution = lss.optimize (initSol.getStaffing(), rPlus, rMinus, maxIt, maxCPUSec);
      verbosePrintln ("Finished optimizing scenario: " + scenNum);
   }

  /**
   * Returns the best solution found in this object
   * when performing the local search.
   *
   * @return  the best solution found in the local search.
   */
   private LocalSearchSingle.Solution getBestSolution() {
      // Stays null until run has completed.
      return bestSolution;
   }

}

}
