package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.routing.GenCMuRouting;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLAbandon;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.ccoptim.util.RunTimeLimit;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.randvar.NormalGen;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.stat.Tally;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;

/**
 * This class implements a multi-Gaussian algorithm to execute an optimization of
 * the routing parameters of a generalized-CMu agent selection.
 */
public class MGAGenCMu implements RunTimeLimit
{
   // Min of normal distribution standard deviation
   public double normalDistMinStd = 1e-6;

   // Simulations
   protected CallCenterSim sim = null;
   protected CallCenter cc = null;
   protected GenCMuRouting.GenCMuRouter router = null;
   protected RoutingObjectiveFunc objFunc = null;
   protected int numTypes = 0;
   protected int numGroups = 0;

   // Groups which can serve the type
   protected boolean[][] canServe = (boolean[][]) null;

   // Number of dims of the solution
   protected int numDimensions = 0;

   // Parameters count per function
   protected int[] paramsCount = null;

   // Best results storer
   protected Results bestResults = null;

   // Random stream
   protected RandomStream rs = null;

   // Fraction of replications when executing short simulation
   protected double simRepRatio = 1 / 4f;

   // Default number of solutions subjected to normal number of simulation
   // replications as a ratio of the best solutions
   protected double numNormalRatio = 2f;

   // Enable cross-entropy smoothing and its ratio
   protected boolean ceSmoothing = true;
   protected double ceSmoothingRatio = .5;

   // Max opt run-time (sec), last run time (sec)
   protected int lastRunTimeSec = 0;
   protected int optTimeLimitSec = Integer.MAX_VALUE;

   // No negative parameters, enabled by default
   protected boolean noNegativeParams = true;

   // Parameters to indicate that the initialize std deviation will be reduces
   // since the initial solution is already good
   protected boolean initLocalSearch = false;
   protected double initLocalSearchStdRatio = .2;

   /**
    * Constructs an optimizer for generalized-CMu parameters.
    * 
    * @param sim
    *           the simulator
    * @param objFunc
    *           the objective function
    */
   public MGAGenCMu (CallCenterSim sim, RoutingObjectiveFunc objFunc)
   {
      this.sim = sim;
      this.objFunc = objFunc;
      cc = sim.getCallCenter ();
      numTypes = cc.getNumInContactTypes ();
      numGroups = cc.getNumAgentGroups ();
      canServe = new boolean [numGroups] [numTypes];
      boolean emptyGroup[] = new boolean [numGroups];

      // Detect agent group that have no staffing
      for (int g = 0; g < numGroups; g++) {
         emptyGroup[g] = true;
         for (int p = 0; p < cc.getNumMainPeriods (); p++) {
            if (cc.getAgentGroupManager (g).getEffectiveStaffing (p) > 0) {
               emptyGroup[g] = false;
               break;
            }
         }

         if (emptyGroup[g]) {
            System.out.println ("Group " + g + " is empty. " +
                  "Do no optimize the parameters related to this group.");
         }
      }

      // The router must be a generalized-CMu router, or this cast fails.
      router = (GenCMuRouting.GenCMuRouter) cc.getRouter ();
      for (int i = 0; i < numTypes; i++) {
         for (int g = 0; g < numGroups; g++) {
            // A group with no staffing in any main period is treated as unable to serve any type.
            if (router.canServe (g, i) && !emptyGroup[g]) {
               canServe[g][i] = true;
            }
            else {
               canServe[g][i] = false;
            }
         }
      }

      // Get the number of parameters per dimensions
      double[][] params = router.getDerFuncParams ();
      // Here numDimensions is the number of functions. paramsCount keeps each function's length so
      // a flat solution can be reshaped for the router.
      numDimensions = params.length;
      paramsCount = new int [numDimensions];
      for (int i = 0; i < numDimensions; i++) {
         paramsCount[i] = params[i].length;
      }

      // This default generator is used unless setRandomStream replaces it before optimize.
      rs = new MRG32k3a ();
   }

   /**
    * No or allow negative parameters set/get
    * 
    * @param b
    *           true to enable no negative parameters
    */
   public void setNoNegativeParams (boolean b)
   {
      noNegativeParams = b;
   }
   
   /**
    * Get no negative parameters
    * @return true if enable no negative parameters
    */
   public boolean getNoNegativeParams ()
   {
      return noNegativeParams;
   }

   /**
    * Sets the stream used to draw normal variates.
    * 
    * @param s
    *           the stream
    */
   public void setRandomStream (RandomStream s)
   {
      rs = s;
   }

   /**
    * Gets the stream used to draw the random variates.
    * 
    * @return the value
    */
   public RandomStream getRandomStream ()
   {
      return rs;
   }

   /**
    * Sets the percentage of replications for short simulations to a value less
    * than the minimal number of replications for normal simulations.
    * 
    * @param r
    *           the ratio
    */
   public void setSimRepRatio (double r)
   {
      simRepRatio = r;
   }

   /**
    * Gets the default ratio of short simulation replications.
    * 
    * @return the value
    */
   public double getSimRepRatio ()
   {
      return simRepRatio;
   }

   /**
    * Set the default number of solutions subjected to normal number of
    * simulation replications as a ratio of the best solutions.
    * 
    * @param r
    *           the ratio
    */
   public void setNumNormalRatio (double r)
   {
      // A ratio below 1 would re-evaluate fewer solutions than the popKeep elites read later.
      if (r < 1) {
         throw new IllegalArgumentException (
               "Error : numNormalRatio cannot be less than 1 !");
      }

      numNormalRatio = r;
   }

   /**
    * Get the default number of solutions subjected to normal number of
    * simulation replications as a ratio of the best solutions.
    * 
    * @return the value
    */
   public double getNumNormalRatio ()
   {
      return numNormalRatio;
   }

   /**
    * Sets whether to enable cross-entropy smoothing.
    * 
    * @param s
    *           true to enable
    */
   public void setCrossEntropySmoothing (boolean s)
   {
      ceSmoothing = s;
   }

   /**
    * Gets whether to enable cross-entropy smoothing.
    * 
    * @return the value
    */
   public boolean getCrossEntropySmoothing ()
   {
      return ceSmoothing;
   }

   /**
    * Sets the ratio used to smooth the contribution of current statistics to
    * the next mean and std. deviation. The ceSmoothingRatio must be a value
    * between 0 and 1 inclusively.
    * 
    * @param r
    *           the ratio
    */
   public void setCrossEntropySmoothingRatio (double r)
   {
      // Values 0 and 1 are accepted. A ratio of 1 keeps only the new elite statistics, and 0
      // freezes mean and std after the first iteration.
      if (!((r > 1) || (r < 0))) {
         ceSmoothingRatio = r;
      }
      else {
         throw new IllegalArgumentException (
               "The cross entropy smoothing ratio must be "
                     + "inclusively between 0 and 1!");
      }
   }

   /**
    * Gets the value used to smooth the cross entropy.
    * 
    * @return the value
    */
   public double getCrossEntropySmoothingRatio ()
   {
      return ceSmoothingRatio;
   }

   /**
    * Sets a time limit in seconds to run the optimization.
    * 
    * @param sec
    *           the max time in seconds
    */
   @Override
   public void setTimeLimitSec (int sec)
   {
      optTimeLimitSec = sec;
   }

   /**
    * Gets the maximum execution time in seconds. Default
    * value is Integer.MAX_VALUE.
    * 
    * @return the time in second, or {@code Integer.MAX_VALUE} if 
    * the optimization is not time-limited.
    */
   @Override
   public int getTimeLimitSec ()
   {
      return optTimeLimitSec;
   }

   /**
    * Gets the optimization run time in seconds. The time limit, if enabled, can
    * cause an early stop of the optimization.
    * 
    * @return the time in sec
    */
   @Override
   public int getLastRunTimeSec ()
   {
      return lastRunTimeSec;
   }

   /**
    * Sets whether to initialize with a neighbor of the initial solution rather
    * than a wide perturbation.
    * 
    * @param b
    *           true to enable initialization with neighbors
    */
   public void setInitLocalSearch (boolean b)
   {
      initLocalSearch = b;
   }

   public boolean getInitLocalSearch ()
   {
      return initLocalSearch;
   }

   /**
    * Sets the ratio used to execute the local search around the initial
    * solution. Each initial standard deviation is the absolute value of the
    * initial parameter multiplied by this ratio.
    * 
    * @param r
    *           The ratio > 0
    */
   public void setInitLocalSearchStdRatio (double r)
   {
      if (r <= 0)
         throw new IllegalArgumentException (
               "User-defined standard ratio must be greater than 0!");

      initLocalSearchStdRatio = r;
   }

   /**
    * Executes the optimization of generalized-CMu parameters.
    * 
    * @param popSize
    *           the number of solutions to generate at each iteration
    * @param popKeep
    *           the number of elitist solutions to keep for each iteration
    * @param maxIt
    *           the maximum number of iterations
    * @param maxNoImprIt
    *           the maximum number of iterations without quantile improvement
    * @param tol
    *           the convergence tolerance
    */
   public void optimize (int popSize, int popKeep, int maxIt, int maxNoImprIt,
         double tol)
   {
      if (popSize <= 0 || popKeep <= 0 || maxIt <= 0 || maxNoImprIt <= 0) {
         throw new IllegalArgumentException ("Pop size, Pop keep, max iter. "
               + "and max no impr. iter. must be positive numbers !");
      }

      long startTime = System.currentTimeMillis ();
      System.out.println ("Optimization parameters : ");
      System.out.println ("Pop size : " + popSize + " , popKeep : " + popKeep + " , maxIt : " + maxIt
            + " , maxNoImprIt : " + maxNoImprIt + " , tol : " + tol);
      System.out.println ("No negative parameters : " + noNegativeParams);
      System.out.println ("Initialize for local search : " + initLocalSearch);

      if (initLocalSearch) {
         System.out.println ("Init standard deviation ratio from mean : " + initLocalSearchStdRatio);
      }

      System.out.println ("Cross-entropy smoothing : " + ceSmoothing);
      if (ceSmoothing) {
         System.out.println ("Cross-entropy smoothing ratio : " + ceSmoothingRatio);
      }

      if (optTimeLimitSec < Integer.MAX_VALUE) {
         System.out.println ("Time limit : " + optTimeLimitSec + " sec");
      }
      else {
         System.out.println ("Time limit : no");
      }

      bestResults = null;

      // Add user defined params
      double[] initSol = convertMatrixToVector (router.getDerFuncParams ());

      // Overrite the number of dims from the current router parameters
      numDimensions = initSol.length;

      // Matrix of solutions
      double[][] x = new double [popSize] [];

      // Vector of objective function values
      double[] score = new double [popSize];

      // Assign initial means
      double[] mean = new double [numDimensions];

      // Assign the initial std
      double[] std = new double [numDimensions];
      // numDimensions now counts all scalar parameters, not functions as it did in the
      // constructor, and generateSolution sizes its vectors from it.
      for (int i = 0; i < numDimensions; i++) {
         mean[i] = initSol[i];

         // Use of local search means that the user-defined initial values
         // will probably give good results, so lower variance (default is 20% of
         // mean)
         if (initLocalSearch)
            std[i] = Math.max (Math.abs (initSol[i]) * initLocalSearchStdRatio, normalDistMinStd);
         else
            std[i] = Math.max (initSol[i], 10);
      }

      // Get the default and short number of replications for each solution
      RepSimParams repsim = (RepSimParams) sim.getSimLogic ().getSimParams ();
      int normalRep = repsim.getMinReplications ();
      // Rounded up, so a short run never gets zero replications while normalRep is positive. For
      // example, normalRep 10 and simRepRatio 0.25 give ceil(2.5) = 3.
      int shortRep = (int) Math.ceil (normalRep * simRepRatio);

      // Calculate number of normal simulation
      int numNormalSim = (int) Math.min (popKeep * numNormalRatio, popSize);
      // numNormalSim is capped at popSize. For example, popKeep 10 with ratio 2 gives 20 when
      // popSize is 100.
      System.out.println ("Normal replications : " + normalRep);
      System.out.println ("Short replications : " + shortRep);
      System.out.println ("number of normal sim : " + numNormalSim);

      // Save ratio using short replications
      double saveRatio = (((double) (popSize) * shortRep) + ((double) (numNormalSim) * normalRep))
            / (normalRep * (popSize));
      // The ratio above is the cost of one iteration relative to running every solution at
      // normalRep. For example, popSize 100, shortRep 3, numNormalSim 20 and normalRep 10 give
      // (300 + 200) / 1000 = 0.5.
      System.out.println ("Effective rep sim ratio : " + saveRatio);

      int numIt = 0;
      int noImprItCount = 0;
      double lowestQuantileCost = Double.POSITIVE_INFINITY;
      boolean finished = false;
      while (!finished) {
         numIt++;
         System.out.println ("\nExecuting iteration : " + numIt);
         System.out.println ("No improvement iteration count: " + noImprItCount + "/" + maxNoImprIt);
         System.out.println ("Generating population of size : " + popSize);
         System.out.println ("Means : " + Arrays.toString (mean));
         System.out.println ("Stds : " + Arrays.toString (std));

         // Save solution and default simulation result
         List<Diff<Integer, Double>> rList = new ArrayList<Diff<Integer, Double>> (popSize);

         // Set short simulation replications and run for all pop solutions
         repsim.setMinReplications (shortRep);
         // The replication count is set on the shared simulation parameters, so every eval in this
         // loop uses shortRep. It must be set back to normalRep before the elite pass below.
         System.out.println ("Executing short simulation ...");
         for (int i = 0; i < popSize; i++) {
            x[i] = generateSolution (mean, std);

            // Evaluate the generated solution
            score[i] = eval (x[i]);

            rList.add (new Diff<Integer, Double> (i, score[i]));
         }

         // Sort the solutions
         Object[] objects = rList.toArray ();
         // Index 0 is taken as the best and updateBestResults keeps lower scores, so this order
         // must put the lowest score first.
         Arrays.sort (objects);

         // Clear rList and make it contains top normal rep. solutions
         rList.clear ();

         // Set the default number of replications and execute the top solutions
         repsim.setMinReplications (normalRep);
         // Restoring normalRep here also means the simulator is left at the normal count when
         // optimize returns, because this is the last place the count is set.
         System.out.println ("Executing normal simulations for " + numNormalSim + " solutions ...");
         // Only the numNormalSim best short-run solutions are re-evaluated. Their entries in score
         // are replaced by normal-run estimates. The other entries keep short-run values, and only
         // rList feeds the steps below.
         for (int i = 0; i < numNormalSim; i++) {
            @SuppressWarnings("unchecked")
            Diff<Integer, Double> d = (Diff<Integer, Double>) objects[i];
            int idx = ((Integer) d.getEntity ()).intValue ();

            score[idx] = eval (x[idx]);
            rList.add (new Diff<Integer, Double> (idx, score[idx]));
         }

         // Sort the elite again
         objects = rList.toArray ();
         // A re-sort is needed because the longer runs can change the order. objects now holds
         // only numNormalSim entries, so popKeep must not exceed popSize, or the elite loops would
         // read past the end.
         Arrays.sort (objects);

         // Display sorted elites
         System.out.println ("\nSorted best solutions (idx : score) : ");
         for (int i = 0; i < popKeep; i++) {
            @SuppressWarnings("unchecked")
            Diff<Integer, Double> d = (Diff<Integer, Double>) objects[i];
            System.out.println (d.getEntity () + " : " + d.getValue ());
         }

         // Get the best solution index and update best results
         @SuppressWarnings("unchecked")
         int bestIdx = ((Integer)((Diff<Integer, Double>) objects[0]).getEntity ()).intValue ();
         if (updateBestResults (x[bestIdx], score[bestIdx])) {
            System.out.println ("Improved results, new solution : " + Arrays.toString (x[bestIdx]));
            System.out.println ("Improved results, new score : " + score[bestIdx]);
         }

         // Get the worst of the solutions simulated with normal replications
         @SuppressWarnings("unchecked")
         double quantileCost = (double) ((Diff<Integer, Double>)objects[objects.length - 1]).getValue ();
         // The last entry is the worst of the normal-run solutions, so it is the cost at the
         // numNormalSim/popSize quantile. Only a strict decrease resets the no-improvement
         // counter.
         if (lowestQuantileCost > quantileCost) {
            noImprItCount = 0;
            lowestQuantileCost = quantileCost;
         }
         else {
            noImprItCount++;
         }

         // Stopping criteria (max_iter)
         if (numIt >= maxIt) {
            System.out.println ("\nMax number of iterations reached !");
            finished = true;
         }
         // Stopping criteria when the quantile cost did not
         // improve for n-iterations
         else if (noImprItCount >= maxNoImprIt) {
            System.out.println ("\nReached the max number (" + maxNoImprIt + ") " + "of iterations without improving "
                  + "the quantile cost");
            finished = true;
         }

         // For each dimension, calculate mean and standard deviation of elites
         for (int i = 0; i < numDimensions; i++) {
            // The elite is the first popKeep entries of the re-sorted normal-run list. Their mean
            // and sample std set the next sampling distribution.
            Tally tally = new Tally ();
            for (int j = 0; j < popKeep; j++) {
               @SuppressWarnings("unchecked")
               Diff<Integer, Double> d = (Diff<Integer, Double>) objects[j];
               tally.add (x[((Integer) d.getEntity ()).intValue ()][i]);
            }

            // Smooth the distribution parameters
            if (numIt > 1 && ceSmoothing) {
               // Smoothing is skipped on the first iteration so the wide initial std is replaced
               // outright. For example, ratio 0.5, previous mean 10 and elite average 6 give 8.
               mean[i] = ceSmoothingRatio * tally.average () + (1 - ceSmoothingRatio) * mean[i];
               std[i] = ceSmoothingRatio * tally.standardDeviation () + (1 - ceSmoothingRatio) * std[i];
            }
            else {
               mean[i] = tally.average ();
               std[i] = tally.standardDeviation ();
            }
         }

         // Stopping criteria every element of std < tol (max-norm);
         double maxStd = -1;
         // This is the max-norm check: the run stops only when every dimension's std is below tol.
         // Because maxStd starts at -1, any non-negative std replaces it.
         for (int i = 0; i < numDimensions; i++) {
            if (maxStd < std[i]) {
               maxStd = std[i];
            }
         }
         if (maxStd < tol) {
            System.out.println ("\nStandard deviation reached stopping criteria !");
            finished = true;
         }

         // Stop criteria with time limit
         if (optTimeLimitSec < Integer.MAX_VALUE
               && ((System.currentTimeMillis () - startTime) * .001) > optTimeLimitSec) {
            // The clock is checked only at the end of an iteration, so the run can exceed the
            // limit by up to one full iteration.
            System.out.println ("\nTime limit (" + optTimeLimitSec + " sec) reached!");
            finished = true;
         }
      }

      // Display the best results
      System.out.println ("Optimization finished !");
      // At least one iteration always runs because maxIt is positive, so bestResults is set here.
      System.out.println ("Best solution : " + Arrays.toString (bestResults.getX ()));
      System.out.println ();

      // Display best results
      System.out.println ("Best score : " + bestResults.getValue ());

      // Calculate the program runtime
      lastRunTimeSec = (int) Math.round ((System.currentTimeMillis () - startTime) * .001);
      System.out.println ("\nExecution time: " + lastRunTimeSec + " sec");
   }

   /**
    * Generates a normally distributed solution; negative values are set to 0
    * when negative parameters are not allowed.
    */
   protected double[] generateSolution (double[] mean, double[] std)
   {
      double[] x = new double [numDimensions];
      for (int i = 0; i < numDimensions; i++) {
         // The floor keeps the normal draw valid when all elites agree on a value and the std
         // collapses to 0.
         double s = Math.max (std[i], normalDistMinStd);
         x[i] = NormalGen.nextDouble (rs, mean[i], s);
      }
      
      // Clamping happens after sampling, so negative draws land exactly on 0. The elite statistics
      // are then computed on these clamped values.
      if (noNegativeParams) {
         for (int i = 0; i < numDimensions; i++)
            if (x[i] < 0) {
               x[i] = 0;
            }
      }      

      return x;
   }

   /**
    * Evaluate the solution.
    * 
    * @param x
    *           the solution
    * @return the score
    */
   public double eval (double[] x)
   {
      // Set the function parameters in the router
      router.setDerFuncParams (getFuncParams (x));
      // Evaluating leaves the router holding the parameters of the last solution evaluated, not
      // the best one.
      sim.eval ();

      double score = objFunc.getScore ();

      return score;
   }

   /**
    * Update best results.
    * 
    * @param x
    *           the solution
    * @param score
    *           the score of the solution
    * @return true if results have improved
    */
   protected boolean updateBestResults (double[] x, double score)
   {
      // Only a strictly lower score replaces the stored best, so ties keep the earlier solution.
      if ((bestResults != null) && !(score < bestResults.getValue ())) {
         return false;
      }

      // New best results
      bestResults = new Results (x, score);
      return true;
   }

   /**
    * Get best results.
    * 
    * @return the results
    */
   public Results getBestResults ()
   {
      return bestResults;
   }

   public static class Results
   {
      // Best solution and evaluation
      private double f = Double.POSITIVE_INFINITY;
      private double[] x = null;

      /**
       * Constructs the results with the best solution and objective function
       * value
       * 
       * @param x
       *           the vector
       * @param f
       *           the value
       */
      public Results (double[] x, double f)
      {
         this.f = f;
         if (x != null) {
            // The copy means that later reuse of the caller's array cannot alter the stored best.
            this.x = new double [x.length];
            for (int i = 0; i < x.length; i++) {
               this.x[i] = x[i];
            }
         }
      }

      /**
       * Get x.
       * 
       * @return the vector
       */
      public double[] getX ()
      {
         // This returns the stored array itself, so writing into it changes the stored best. It is
         // null when the results were built with a null vector.
         return x;
      }

      /**
       * Get Value.
       * 
       * @return the value
       */
      public double getValue ()
      {
         return f;
      }
   }

   /**
    * Get the function params from the GA solution in a matrix.
    * 
    * @param x
    *           the params
    * @return the function params
    */
   public double[][] getFuncParams (double[] x)
   {
      // Rows are filled in order from the flat vector, so x must hold at least the sum of
      // paramsCount values. For example, counts {2,0,3} put x[0..1] in row 0, leave row 1 empty,
      // and put x[2..4] in row 2.
      double[][] params = new double [paramsCount.length] [];

      int c = 0;
      for (int i = 0; i < paramsCount.length; i++) {
         params[i] = new double [paramsCount[i]];
         if (paramsCount[i] > 0) {
            for (int j = 0; j < paramsCount[i]; j++) {
               params[i][j] = x[c];
               c++;
            }
         }
      }

      return params;
   }

   /**
    * converts 2D array into vector.
    * 
    * @param x
    *           the matrix
    * @return the vector
    */
   public double[] convertMatrixToVector (double[][] x)
   {
      // This flattens row by row, the same order getFuncParams reads. A matrix shaped like
      // paramsCount therefore survives a round trip through both.
      int c = 0;
      for (int i = 0; i < x.length; i++) {
         c += x[i].length;
      }
      double[] params = new double [c];
      c = 0;
      for (int i = 0; i < x.length; i++)
         for (int j = 0; j < x[i].length; j++) {
            params[c] = x[i][j];
            c++;
         }

      return params;
   }

   /**
    * Gets the best function parameters.
    * 
    * @return the parameters
    */
   public double[][] getBestFuncParams ()
   {
      if (bestResults == null) {
         throw new RuntimeException ("Routing has not yet been optimized! No solution available!");
      }

      return getFuncParams (bestResults.getX ());
   }

   /**
    * Gets the score of the best found solution.
    * 
    * @return the score
    */
   public double getBestScore ()
   {
      if (bestResults == null) {
         throw new RuntimeException ("Routing has not yet been optimized! No score available!");
      }

      return bestResults.getValue ();
   }

   /**
    * Export the best solution into a call center parameter properties in a xml
    * file compatible with callcenter simulator
    */
   public void exportSolution (String outputFn)
   {
      if (bestResults == null) {
         throw new IllegalStateException ("Cannot export solution : optimization has not been executed !");
      }

      // Get the router param in the call center params and update the
      // function parameters
      List<AbstractProperty> l = sim.getCallCenter ().getCallCenterParams ().getRouter ().getProperties ()
            .getPropertyList ();
      for (AbstractProperty p : l) {
         // Every property named funcParams is overwritten with the best parameters, and all other
         // router properties are left unchanged.
         if (p.getName ().equals ("funcParams")) {
            ((NumberArrayProperty) p).setValue (ArrayConverter.marshalArray (getBestFuncParams ()));
         }
      }

      CallCenterSim.write (cc.getCallCenterParams (), outputFn);
   }

   /**
    * Main method to initiate optimization of generalized-CMu parameters.
    * 
    * @param args
    *           the application parameters
    */
   public static void main (String args[]) throws Exception
   {
      // Print usage if the number of arguments is wrong
      if (args.length < 6 || args.length > 7) {
         // The call expects six arguments, or seven when an output file is given.
         System.out.println ("Must enter in arguments: [call center parameters][simulation parameters]" + "[max num iterations][pop size][pop keep][max no impr it]<[output XML]>");
         System.exit (2);
      }

      String mskParamsFilename = args[0];
      String simParamsFilename = args[1];
      int maxIt = Integer.parseInt (args[2]);
      int popSize = Integer.parseInt (args[3]);
      int popKeep = Integer.parseInt (args[4]);
      int maxNoImprIt = Integer.parseInt (args[5]);
      String outputXML = null;

      // Set output xml file
      if (args.length >= 7) {
         outputXML = args[6];
         if (!outputXML.endsWith (".xml") && !outputXML.endsWith (".XML")) {
            throw new IllegalArgumentException ("Output call center file must end with \".xml\" !");
         }
      }

      System.out.println ("Cross Entropy Generalized-CMu");

      // Load the call center model and simulation parameters
      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter ();
      CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit (new File (mskParamsFilename));

      SimParamsConverter cnvSim = new SimParamsConverter ();
      SimParams simParams = (SimParams) cnvSim.unmarshalOrExit (new File (simParamsFilename));

      // Add generalized-CMu router factory to the RouterManager
      RouterManager.addRouterFactory (new GenCMuRouting.GenCMuRouterFactory ());

      // The generalized-CMu factory is registered before this, so the model's router can be the
      // type the optimizer casts to.
      CallCenterSim sim = new CallCenterSim (ccParams, simParams);

      // Create routing objective function
      int numTypes = sim.getCallCenter ().getNumInContactTypes ();
      // With several types, s gets one extra last entry, which is then set to 0. For example, 3
      // types give {1, 1, 1, 0}, and a single type gives {1}.
      int maxTypes = numTypes > 1 ? numTypes + 1 : numTypes;
      double[] s = new double [maxTypes];
      Arrays.fill (s, 1.0);

      // Set cost of abandon to 0
      if (s.length > numTypes) {
         s[s.length - 1] = 0;
      }

      RoutingObjectiveFunc objFunc = new RoutObjFuncSLAbandon (sim, 1, 1, s, s);

      MGAGenCMu opt = new MGAGenCMu (sim, objFunc);

      // With local search, each initial std is 20% of its parameter's magnitude by default,
      // instead of at least 10.
      opt.setInitLocalSearch (true);

      // Start the optimization
      long startTime = System.currentTimeMillis ();
      opt.optimize (popSize, popKeep, maxIt, maxNoImprIt, .1);
      double optTimeSec = (System.currentTimeMillis () - startTime) * .001;

      // Retrieve the best results and simulate the solution
      GenCMuRouting.GenCMuRouter r = (GenCMuRouting.GenCMuRouter) sim.getCallCenter ().getRouter ();
      // The router still holds the last evaluated solution, so the best one is set again before
      // the final simulation.
      r.setDerFuncParams (opt.getBestFuncParams ());

      // Simulation statistics of best solution
      System.out.println ("Simulating best solution : ");
      // This runs at normalRep, since optimize leaves the replication count there.
      sim.eval ();
      System.out.println (sim.formatStatistics ());

      // Export the best solution
      if (outputXML != null) {
         opt.exportSolution (outputXML);
      }

      // Display the optimization time elapsed
      System.out.println ("\nOptimization time : " + optTimeSec + " sec");
   }

}
