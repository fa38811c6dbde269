/*
 * Runs a cross-entropy search over weight-routing parameters, sampling from a multivariate normal
 * with a full covariance matrix instead of independent deviations. Each iteration draws popSize
 * valid candidates and screens them all with short simulations. The best of those are re-simulated
 * with the normal replication count, and the mean and covariance are refitted from the popKeep
 * elite. Optionally the refit is blended with the previous one, and weak correlations are zeroed.
 * Replication counts are changed by editing the shared simulation parameters in place, so the
 * order of short and normal runs matters. main builds the simulation, runs the search, installs
 * the best weights, reports statistics and can export the solution.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.routing.WeightRouting;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLFeasible;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.randvar.NormalACRGen;
import umontreal.iro.lecuyer.randvar.NormalGen;
import umontreal.iro.lecuyer.randvarmulti.MultinormalGen;
import umontreal.iro.lecuyer.randvarmulti.MultinormalPCAGen;
import umontreal.iro.lecuyer.stat.TallyStore;
import umontreal.iro.lecuyer.stat.list.ListOfTallies;

/**
 * Cross entropy method that considers the covariance matrix of the samples.
 * The normal distribution is now a multivariate distribution, and the
 * standard deviation refers to the covariance matrix.
 * 
 */
public class MGACovWeightRouting extends MGAWeightRouting
{

   /**
    * A value of 0 disables filtering. Otherwise, off-diagonal covariance pairs whose correlation
    * magnitude is below this value are zeroed after each refit.
    */
   protected double correlationThreshold = 0.0;

   public MGACovWeightRouting (CallCenterSim sim, RoutingObjectiveFunc objFunc)
   {
      super (sim, objFunc);
   }

   /**
    * Accepts only values in [0, 1].
    */
   public void setCorrelationThreshold (double t)
   {
      if (t<0.0 || t>1.0)
         throw new IllegalArgumentException (
               "The correlation threshold must be between 0 and 1, inclusively!");

      this.correlationThreshold = t;
   }

   public double getCorrelationThreshold()
   {
      return correlationThreshold;
   }

   /**
    * tol is compared in squared form against the largest covariance entry, so tol 0.1 stops the
    * search once every entry is below 0.01.
    */
   @Override
   public void optimize (int popSize, int popKeep, int maxIt,
                         int maxNoImprIt, double tol)
   {
      if (popSize <= 0 || popKeep <= 0 || maxIt <= 0 || maxNoImprIt <= 0)
         throw new IllegalArgumentException (
               "Pop size, Pop keep, max iter. and max no impr. iter. must be positive numbers !");

      long startTime = System.currentTimeMillis();

      System.out.println ("Optimization parameters : ");
      System.out.println ("Pop size : " + popSize + " , popKeep : " + popKeep
            + " , maxIt : " + maxIt + " , maxNoImprIt : " + maxNoImprIt
            + " , tol : " + tol);
      System.out.println ("Cross-entropy smoothing : " + mgaSmoothing);

      if (mgaSmoothing)
         System.out
               .println ("Cross-entropy smoothing ratio : " + mgaSmoothingRatio);

      printExtraInitialParameters();

      if (timeLimitSec < Integer.MAX_VALUE)
         System.out.println ("Time limit : " + timeLimitSec + " sec");
      else
         System.out.println ("Time limit : no");
      
      // Discards the best result of any earlier call before this run starts.
      bestResults = null;

      ////////////// Initialization of MGA /////////////////

      double[][] x = new double[popSize][];
      double score[] = new double[popSize];

      // Initialize mean
      double[] mean = initializeMean(); 

      // Only the length of the initial mean matters: the two loops below overwrite every entry
      // with 0.
      if (mean.length != numDimensions) 
         throw new IllegalArgumentException (
               "Error occured while initializing the mean vector, invalid dimension :" 
               + mean.length);

      // Initialize std deviation
      double[][] covar = new double[numDimensions][numDimensions];
      // The first totalNumSkills dimensions get variance initConstStd², and the rest get
      // initCoefStd². Off-diagonals stay 0, so the first draw has independent coordinates. With
      // main's settings this gives variances of 1e6 and 1e4.
      for (int i = 0; i < totalNumSkills; i++)
      {
         mean[i] = 0.0;
         covar[i][i] = initConstStd * initConstStd;
      }

      // initialize std deviation for the coefficients of eligible call types
      for (int i = totalNumSkills; i < numDimensions; i++)
      {
         mean[i] = 0.0;
         covar[i][i] = initCoefStd * initCoefStd;
      }

      // Number of replications for the different kind of simulations
      RepSimParams repsim = (RepSimParams) sim.getSimLogic().getSimParams();
      // For example, with normalRep 100 and simRepRatio 0.1, shortRep is ceil(10.0) = 10.
      // numNormalSim is truncated to an int and capped at popSize.
      int normalRep = repsim.getMinReplications();
      int shortRep = (int) Math.ceil (normalRep * simRepRatio);
      int numNormalSim =
            (int) Math.min (popKeep * numNormalRatio, popSize);
      int bestSolCount = (int) Math.ceil (popKeep * bestSolPopRatio);

      System.out.println ("Normal replications : " + normalRep);
      System.out.println ("Short replications : " + shortRep);
      System.out.println ("number of normal sim : " + numNormalSim);

      // This is the fraction of full-replication work actually spent per iteration. For popSize
      // 100, shortRep 10, numNormalSim 20 and normalRep 100, it is (1000 + 2000) / 10000 = 0.3.
      double saveRatio = ((double) popSize * shortRep + 
            (double) numNormalSim * normalRep) / (normalRep * popSize);
      System.out.println ("Effective rep sim ratio : " + saveRatio);

      // create generator
      NormalACRGen gen = new NormalACRGen (rs);
      MultinormalGen multiNormalGen = null;

      ////////////// Start of MGA //////////////

      int numIt = 0;
      int noImprItCount = 0;
      double lowestQuantileCost = Double.POSITIVE_INFINITY;
      // Squared because it is compared with covariance entries, which are in squared units.
      double covarTol = tol * tol;

      boolean finished = false;
      
      while (!finished)
      {
         numIt++;

         System.out.println ("\nExecuting iteration : " + numIt);
         System.out.println ("No improvement iteration count: "
               + noImprItCount + "/" + maxNoImprIt);

         System.out.println ("Generating population of size : " + popSize);
         System.out.println ("Means : " + Arrays.toString (mean));

         // Generate a population from the samples
         x = new double[popSize][];
         score = new double[popSize];

         // Sorted rank-score mappings
         List<Diff<Integer, Double>> rList =
                 new ArrayList<Diff<Integer, Double>>(popSize);

         // Execute short simulations
         repsim.setMinReplications (shortRep);
         // eval reads the replication count from repsim, so the short count must be set before
         // this batch. It is left at normalRep once the loop ends.
         System.out.println ("Executing short simulation ...");


         // The generator is rebuilt each iteration so it samples from the freshly updated mean and
         // covariance.
         MultinormalPCAGen gen1 = new MultinormalPCAGen((NormalGen) gen, mean, covar);
         
         int genCount = 0;
         
         // Each slot is redrawn until restrictToPositiveValues and isSolutionValid accept the
         // point. genCount counts every draw, so genCount - popSize is the number rejected.
         for (int i = 0; i < popSize; i++)
         {
            boolean isValid = false;
            double[] temp = new double[numDimensions];
            do
            {
               gen1.nextPoint (temp);
               
               restrictToPositiveValues (temp);
               isValid = isSolutionValid (temp);
               
               genCount++;
            } while (!isValid);

            // if solution is valid, eval with simulation
            x[i] = temp;
            score[i] = eval (x[i]);
            rList.add (new Diff<Integer, Double> (i, score[i]));
         }

         System.out.println ("Number of bad solutions avoided : " + (genCount - popSize));


         // sort replication list
         Object[] objects = rList.toArray();
         // The array is sorted by Diff's ordering; per the comment further down, objects[0] holds
         // the best, lowest, score.
         Arrays.sort (objects);
         rList.clear();

         // Simulate best rep sols with normal simulation and sort
         repsim.setMinReplications (normalRep);
         System.out.println ("Executing normal simulations for "
               + numNormalSim + " solutions ...");
         
         // Only the first numNormalSim short-run winners are re-simulated and put back in rList.
         // From here on, objects has numNormalSim entries, so popKeep must not exceed numNormalSim
         // or the loops below go out of bounds.
         for (int i = 0; i < numNormalSim; i++)
         {
            @SuppressWarnings("unchecked")
            Diff<Integer, Double> d = (Diff) objects[i];
            int idx = d.getEntity();
            score[idx] = eval (x[idx]);
            rList.add (new Diff<Integer, Double> (idx, score[idx]));
         }

         objects = rList.toArray();
         Arrays.sort (objects);

         // print the sorted best solutions
         System.out.println ("\nSorted best solutions (idx : score) : ");
         for (int i = 0; i < popKeep; i++)
         {

            @SuppressWarnings("unchecked")
            Diff<Integer, Double> d = (Diff) objects[i];
            System.out.println (d.getEntity() + " : " + d.getValue());
         }

         // Check if we got the best results (objects[0] is the best)
         int bestIdx = ((Diff<Integer, Double>) objects[0]).getEntity();

         if (updateBestResults (x[bestIdx], score[bestIdx]))
         {
            System.out.println ("Improved results, new solution : "
                  + Arrays.toString (x[bestIdx]));
            System.out.println ("Improved results, new score : "
                  + score[bestIdx]);
         }

         // The quantile cost is the worst score among the re-simulated candidates. An iteration
         // counts as improving only if it lowers the lowest value seen so far.
         double quantileCost = ((Diff<Integer, Double>) objects[objects.length - 1]).getValue();

         // Check if the quantile cost was improved
         if (lowestQuantileCost > quantileCost)
         {
            // Any improvement resets the counter; maxNoImprIt consecutive failures end the search.
            noImprItCount = 0;
            lowestQuantileCost = quantileCost;
         }
         else
            noImprItCount++;

         // Check stopping criteria
         if (numIt >= maxIt)
         {
            System.out.println ("\nMax number of iterations reached !");
            finished = true;
         }
         else if (noImprItCount >= maxNoImprIt)
         {
            System.out.println ("\nReached the max number (" + maxNoImprIt
                  + ") of iterations without improving the quantile cost");
            finished = true;
         }

         // Collect elite sample
         ListOfTallies<TallyStore> tList = 
               ListOfTallies.createWithTallyStore (numDimensions);
         // The best candidate is added bestSolCount times to weight the fit toward it. For
         // example, popKeep 10 and bestSolPopRatio 0.3 give ceil(3.0) = 3 copies, for 12 samples
         // in total.
         for (int j = 0; j < popKeep; j++)
         {
            @SuppressWarnings("unchecked")
            Diff<Integer, Double> d = (Diff) objects[j];

            if (j == 0)
            {
               // Add best sol multiple times
               for (int k = 0; k < bestSolCount; k++)
                  tList.add (x[d.getEntity()]);
            }
            else
               // Add to tallies list
               tList.add (x[d.getEntity()]);
         }

         // Compute mean, covariance and std dev of samples
         // or smooth them with last iteration
         if (numIt > 1 && mgaSmoothing)
         {
            // Smooth mean and std dev

            // Compute new mean and covar
            double[] meanTallies = new double[numDimensions];
            // The blend is new = ratio × elite + (1 − ratio) × old. With ratio 0.7, an old mean of
            // 5 and an elite mean of 10 give 8.5. The first iteration always takes the elite
            // statistics directly.
            tList.average (meanTallies);

            double[][] covarTallies = new double[numDimensions][numDimensions];
            for (int i = 0; i < numDimensions; i++)
               for (int j = 0; j < numDimensions; j++)
                  covarTallies[i][j] = tList.covariance (i, j);

            // smoothing
            double complSmoothingRatio = 1 - mgaSmoothingRatio;
            for (int i = 0; i < numDimensions; i++)
            {
               // smooth mean
               mean[i] = meanTallies[i] * mgaSmoothingRatio
                     + mean[i] * complSmoothingRatio;

               for (int j = 0; j < numDimensions; j++)
               {
                  covar[i][j] = covarTallies[i][j] * mgaSmoothingRatio
                        + covar[i][j] * complSmoothingRatio;
               }
            }
         }
         else
         {
            // Compute new mean and std dev
            tList.average (mean);

            // compute covar
            for (int i = 0; i < numDimensions; i++)
            {
               // Without smoothing, both mean and covariance are replaced outright by the elite
               // sample statistics.
               for (int j = 0; j < numDimensions; j++)
               {
                  covar[i][j] = tList.covariance (i, j);
               }
            }

         }

         // apply correlation threshold if >0 
         if (correlationThreshold > 0.0)
         {
            // convert to correlation matrix
            double[][] corrMatrix = convertCovarToCorr (covar);

            // apply threshold
            for (int i = 0; i < corrMatrix.length - 1; i++)
            {
               // Only the upper triangle is walked, but both mirror entries are zeroed to keep the
               // matrix symmetric. Diagonal variances are never touched.
               for (int j = i + 1; j < corrMatrix[i].length; j++)
               {
                  if (Math.abs (corrMatrix[i][j]) < correlationThreshold)
                  {
                     // set to 0 on upper/lower sides (the matrix is symmetric)
                     covar[i][j] = 0;
                     covar[j][i] = 0;
                  }
               }
            }
         }

         // find the max covariance
         double maxCovar = -1.0;

         // The scan covers off-diagonal entries too, starting from −1. Stopping therefore needs
         // every entry, not just the variances, below covarTol.
         for (int i = 0; i < numDimensions; i++)
         {
            for (int j = 0; j < numDimensions; j++)
            {
               if (maxCovar < covar[i][j])
                  maxCovar = covar[i][j];
            }
         }

         // check stopping criteria
         if (maxCovar < covarTol)
         {
            System.out.println ("\nStandard deviation reached stopping criteria !");
            finished = true;
         }

         // time limit reached
         if (timeLimitSec < Integer.MAX_VALUE)
         {
            // The limit is checked only after a full iteration, so a run can overshoot it by up to
            // one iteration.
            double executionTimeSec = (System.currentTimeMillis() - startTime) * 0.001;

            if (executionTimeSec > timeLimitSec)
            {
               System.out.println ("\nTime limit (" + timeLimitSec + " sec) reached!");
               finished = true;
            }
         }



      } // end of while


      System.out.println ("Optimization finished !");

      System.out.println ("Best solution : "
            + Arrays.toString (bestResults.getX()));

      System.out.println();
      printOptimalSolution (bestResults.getX());
      
      System.out.println ("Best score : "
            + bestResults.getValue());


      // Stored as whole seconds, rounded.
      lastRunTimeSec = 
            (int) Math.round ((System.currentTimeMillis() - startTime) * 0.001);

      System.out.println ("\nExecution time: "
            + lastRunTimeSec + " sec");
   }

   /**
    * Adds the correlation threshold to the settings printed by the parent.
    */
   @Override
   protected void printExtraInitialParameters()
   {
      super.printExtraInitialParameters();
      System.out.println("Correlation threshold : "+ correlationThreshold);
   }

   public void printMatrix (double[][] d)
   {
      for (int i = 0; i < d.length; i++)
      {
         System.out.println (Arrays.toString (d[i]));
      }
   }

   /**
    * Prints every value with exactly n decimals, tab-separated. Each row must have at least one
    * element, because the last one is printed separately.
    */
   public void printMatrix (double[][] d, int n)
   {
      DecimalFormat df = new DecimalFormat();
      df.setMaximumFractionDigits (n);
      df.setMinimumFractionDigits (n);

      for (int i = 0; i < d.length; i++)
      {
         System.out.print ("[");

         for (int j = 0; j < d[i].length - 1; j++)
            System.out.print (df.format (d[i][j]) + "\t");

         System.out.print (df.format(d[i][d[i].length-1]));

         System.out.println ("]");
      }
   }

   /**
    * Each off-diagonal entry is divided by the product of the two standard deviations, taken from
    * the diagonal, and the diagonal is set to 1. A zero variance yields an infinite or NaN entry.
    * NaN fails the threshold test, so such a pair is left unfiltered.
    */
   public double[][] convertCovarToCorr (double[][] covar)
   {
      if (covar == null || covar.length != covar[0].length)
         throw new IllegalArgumentException (
               "Covariance matrix is null or not the right size!");

      double[][] corr = new double[covar.length][covar.length];

      // get standard deviations
      double[] std = new double[covar.length];
      for (int i = 0; i < covar.length; i++)
         std[i] = Math.sqrt (covar[i][i]);

      for (int i = 0; i < covar.length; i++)
      {
         for (int j = 0; j < covar[i].length; j++)
         {
            if (i == j)
               corr[i][j] = 1.0;
            else
               corr[i][j] = covar[i][j] / (std[i] * std[j]);
         }
      }

      return corr;
   }



   /**
    * Takes five or six arguments. The no-improvement limit (3) and tolerance (0.1) are fixed here,
    * and the threshold 0 turns correlation filtering off.
    */
   public static void main (String[] args) throws Exception
   {

      if (args.length < 5 || args.length > 6)
      {
         System.out
               .println ("Must enter in arguments: [call center parameters]"
                         + "[simulation parameters][max num iterations][pop size][pop keep]<[output XML]>");
         System.exit (2);
      }

      String mskParamsFilename = args[0];
      String simParamsFilename = args[1];
      int maxIt = Integer.parseInt (args[2]);
      int popSize = Integer.parseInt (args[3]);
      int popKeep = Integer.parseInt (args[4]);

      String outputXML = null;
      if (args.length >= 6)
      {
         outputXML = args[5];
         if (!outputXML.endsWith (".xml") && !outputXML.endsWith (".XML"))
            throw new IllegalArgumentException (
                  "Output call center file must end with \".xml\" !");
      }

      System.out.println ("Cross Entropy version 4");

      // Parse the XML parameter file
      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      CallCenterParams ccParams =
            (CallCenterParams) cnvCC.unmarshalOrExit (new File (
                  mskParamsFilename));
      SimParamsConverter cnvSim = new SimParamsConverter();
      SimParams simParams =
            (SimParams) cnvSim.unmarshalOrExit (new File (simParamsFilename));

      // add router
      RouterManager.addRouterFactory (new WeightRouting.WeightRouterFactory());
      
      // create a call center and its simulation
      CallCenterSim sim = new CallCenterSim (ccParams, simParams);

      // create objective function
      int numTypes = sim.getCallCenter().getNumInContactTypes();
      // Same weight vector as in the two-stage program: one extra zero-weight slot only when there
      // are several types.
      int maxTypes = numTypes > 1 ? numTypes + 1 : numTypes;
      
      double[] s = new double[maxTypes];
      Arrays.fill (s, 1.0);
      if (s.length > numTypes)
         s[s.length-1] = 0.0;


      RoutingObjectiveFunc objFunc =
            new RoutObjFuncSLFeasible (sim, s);

      // create optimizer

      MGACovWeightRouting opt =
         new MGACovWeightRouting (sim, objFunc);
      
      opt.setInitCoefStd (100.0);
      opt.setInitConstStd (1000.0);
      opt.setCorrelationThreshold (0.0);

      long startTime = System.currentTimeMillis();

      // optimize (arguments)
      opt.optimize (popSize, popKeep, maxIt, 3, 0.1);


      double optTimeSec = (System.currentTimeMillis() - startTime) * 0.001;


      // set the optimal parameters in the weight router
      WeightRouting.WeightRouter r = (WeightRouting.WeightRouter)sim.getCallCenter().getRouter();
      r.setConstWeightsTG (opt.getBestConstWeights());
      r.setCallCoeffsTG (opt.getBestCallCoeffs());
      r.setGroupCoeffsGT (opt.getBestGroupCoeffs());

      // print statistics
      System.out.println ("Simulating best solution : ");
      sim.eval();
      System.out.println (sim.formatStatistics());


      if (outputXML != null)
      {
         // Export uses the optimizer's own exportSolution, invoked only when an output name was
         // given.
         opt.exportSolution (outputXML);
      }
      
      System.out.println("\nOptimization time : " + optTimeSec + " sec");

   }

}
