package umontreal.iro.lecuyer.ccoptim.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import umontreal.iro.lecuyer.randvar.NormalGen;
import umontreal.iro.lecuyer.randvarmulti.MultinormalPCAGen;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.stat.Tally;
import umontreal.iro.lecuyer.stat.TallyStore;
import umontreal.iro.lecuyer.stat.list.ListOfTallies;

/**
 * Class for minimizing a {@link MultiDimNumFunction multi dimensional
 * function} using a basic version of the Cross-Entropy Optimization algorithm.
 * <p>
 * Set minimization parameters can be set using
 * {@link BasicCrossEntropyOpt#setPopSize(int)},
 * {@link BasicCrossEntropyOpt#setElitePopSize(int)},
 * {@link BasicCrossEntropyOpt#setSmoothValue(double)},
 * {@link BasicCrossEntropyOpt#setUseCovariance(boolean)},
 * {@link BasicCrossEntropyOpt#setMaxItNoImpr(int)},
 * {@link BasicCrossEntropyOpt#setEpsilon(double)}, and
 * {@link BasicCrossEntropyOpt#setVerbose(boolean)}.
 * <p>
 * There are many stopping criteria; when one of them is reached, the algorithm
 * terminates.
 * 
 * @see MultiDimNumFunction
 * 
 */
public class BasicCrossEntropyOpt {

   private final MultiDimNumFunction func;
   private double smoothValue = 0.5;
   private int popSize = 1000;
   /**
    * The default elite is 5% of the default population. The two sizes are checked against each
    * other only in optimize, so the setters may be called in either order.
    */
   private int elitePopSize = 50;
   private boolean useCovariance = false;
   private int maxItNoImpr = 5;
   private double epsilon = 1.0E-10;
   private boolean verbose = true;

   /**
    * Constructor
    * 
    * @param func
    *           the function to minimize
    */
   public BasicCrossEntropyOpt(MultiDimNumFunction func) {
      this.func = func;
   }

   /**
    * Set the print output of the algorithm (default is <code>true</code>).
    * 
    * @param v
    *           true if verbose
    */
   public void setVerbose(boolean v) {
      this.verbose = v;
   }

   /**
    * @return true if the optimization is verbose
    */
   public boolean getVerbose() {
      return this.verbose;
   }

   /**
    * 
    * @return the multi dimensional function to minimize
    */
   public MultiDimNumFunction getFunction() {
      return this.func;
   }

   /**
    * Set the population size at each iteration.
    * 
    * @param s
    *           the population size
    */
   public void setPopSize(int s) {
      if (s < 1)
         throw new IllegalArgumentException("The size of the population must be at least" + " 1.");
      this.popSize = s;
   }

   /**
    * Returns the population size of each iteration.
    * @return pop size value
    */
   public int getPopSize() {
      return popSize;
   }

   /**
    * Set the population size of the elite at each iteration.
    * 
    * @param s
    *           the population size
    */
   public void setElitePopSize(int s) {
      if (s < 1)
         throw new IllegalArgumentException("The size of the elite population must be at least" + " 1.");
      this.elitePopSize = s;
   }

   /**
    * Returns the population size of the elite.
    * @return the value
    */
   public int getElitePopSize() {
      return elitePopSize;
   }

   /**
    * Set the smoothed update parameter lambda: <code>0.0<=lambda<=1.0</code>
    * Values close to zero decrease the probability of fixing previously
    * obtained solutions but increase the convergence difficulty while values
    * close to 1.0 increase the probability of repeating previously made
    * mistakes but facilitate convergence.
    * 
    */
   public void setSmoothValue(double v) {
      if (v < 0.0 || v > 1.0)
         throw new IllegalArgumentException("Smoothing value must be between 0 and 1," + " inclusively.");
      this.smoothValue = v;
   }

   /**
    * Returns the smooth value parameter.
    * @return parameter value
    */
   public double getSmoothValue() {
      return smoothValue;
   }

   /**
    * Allows the use of a multi-normal distribution instead of a normal
    * distribution. A full variance-covariance matrix for the input variates is
    * calculated at every optimization iteration.
    * 
    * @param b
    *           true if use covariance matrix
    */
   public void setUseCovariance(boolean b) {
      this.useCovariance = b;
   }

   /**
    * Check if the optimization uses a full covariance matrix for calculating
    * input variates.
    * @return boolean true if uses covariance matrix
    */
   public boolean getUseCovariance() {
      return useCovariance;
   }

   /**
    * Set the maximum number of consecutive iterations without improvement on
    * the quantile value allowed before terminating the algorithm.
    * 
    * @param m
    *           max number of consecutive iterations without improvement
    */
   public void setMaxItNoImpr(int m) {
      if (m < 1)
         throw new IllegalArgumentException("The maximum number of consecutive iterations"
               + " without improvement parameter cannot be smaller than 1.");
      this.maxItNoImpr = m;
   }

   /**
    * 
    * @return the max number of iterations without improvement allowed
    */
   public int getMaxItNoImpr() {
      return maxItNoImpr;
   }

   /**
    * Set the tolerance epsilon parameter. If a standard deviation obtained from
    * the current iteration according to the current elite solution population
    * is less then epsilon for all input variates, the algorithm is considered
    * to have converged and stops.
    * 
    * @param e
    *           the epsilon value
    */
   public void setEpsilon(double e) {
      // Not range checked. With zero, the standard deviation criterion fires only once no standard
      // deviation is above zero.
      this.epsilon = e;
   }

   /**
    * Returns the epsilon convergence value.
    * @return the epsilon convergence
    */
   public double getEpsilon() {
      return epsilon;
   }

   /**
    * Minimize the objective function using the Cross-Entropy method with given
    * initial normal distribution parameters.
    * 
    * @param initMean
    *           initial mean vector
    * @param initStd
    *           initial mean std vector
    * @param maxIt
    *           maximum number of iterations before stopping
    * @param maxCPUsec
    *           maximum cpu time (in seconds) before stopping
    * @return the minimal solution found
    */
   public Solution optimize(double[] initMean, double[] initStd, int maxIt, double maxCPUsec) {
      // Each initStd entry is used directly as the sigma of its dimension, and both vectors must
      // match the function's dimension.
      if (initMean.length != initStd.length || initMean.length != this.func.getNumDimensions()) {
         throw new IllegalArgumentException("Bad arguments: Initial mean and std vector must"
               + " be the same as the number of dimension in the function to be" + " optimized!");
      }
      // This check sits here and not in the setters, because either size may be changed after the
      // other.
      if (this.popSize < this.elitePopSize) {
         throw new IllegalArgumentException("Bad arguments: Population size cannot be less than"
               + " the elite population size!");
      }
      // Elapsed time for the maxCPUsec limit is measured from this point, so it includes every
      // function evaluation.
      Clock timer = new RealTimeClock();
      Solution bestSolution = null; // Initialize opt var
      int numDim = this.func.getNumDimensions();
      // The vectors are copied because the loop overwrites them with smoothed estimates, which
      // leaves the caller's arrays untouched.
      double[] normalMeans = new double[initMean.length];
      System.arraycopy(initMean, 0, normalMeans, 0, initMean.length);
      double[] normalStds = new double[initStd.length];
      System.arraycopy(initStd, 0, normalStds, 0, initStd.length);

      // Create full covariance matrix
      double[][] normalCovar = null;
      if (this.useCovariance) {
         // The starting covariance is diagonal with variances std^2. Off-diagonal entries keep
         // Java's default of zero.
         normalCovar = new double[numDim][numDim];
         for (int i = 0; i < numDim; i++) {
            // Set covariance to 0 for all except on diagonal (variances)
            normalCovar[i][i] = normalStds[i] * normalStds[i];
         }
      }

      // Every optimize call draws its population from a newly created stream.
      RandomStream rs = new MRG32k3a();

      int iter = 1;
      int iterNoImpr = 0;
      // This holds the worst elite value seen so far, the quantile. Starting at +infinity makes
      // the first iteration always count as an improvement.
      double bestQValue = Double.POSITIVE_INFINITY;
      boolean stop = false;
      printVerbose("Starting basic Cross-entropy algorithm.");
      printVerbose("Parameters:");
      if (this.verbose) {
         System.out.println("Parameters:");
         System.out.println("Init means: " + Arrays.toString(initMean));
         System.out.println("Init stds: " + Arrays.toString(initStd));
         System.out.println("Pop size: " + this.popSize);
         System.out.println("Elite pop size: " + this.elitePopSize);
         System.out.println("Max iterations: " + maxIt);
         System.out.println("Smooth value: " + this.smoothValue);
         System.out.println("Use covariance matrix: " + this.useCovariance);
         System.out.println("Epsilon: " + this.epsilon);
         System.out.println("Max CPU time: " + maxCPUsec + " seconds");
      }
      while (!stop) {
         printVerbose("\nIteration: " + iter);
         printVerbose("Normal mean vector: " + Arrays.toString(normalMeans));
         printVerbose("Normal std vector: " + Arrays.toString(normalStds));
         List<Solution> pop = new ArrayList<>(this.popSize);

         if (this.useCovariance) { // Generate population from multivariate
                                   // gaussian
            MultinormalPCAGen mng = new MultinormalPCAGen(new NormalGen(rs), normalMeans, normalCovar);
            for (int p = 0; p < this.popSize; p++) {
               double[] x = new double[numDim];
               mng.nextPoint(x);
               pop.add(new Solution(x, func.eval(x)));
            }
         } else { // Generate population from univariate gaussian
            for (int p = 0; p < this.popSize; p++) {
               double[] x = new double[numDim];
               for (int d = 0; d < numDim; d++) {
                  x[d] = NormalGen.nextDouble(rs, normalMeans[d], normalStds[d]);
               }
               pop.add(new Solution(x, func.eval(x)));
            }
         }
         // Sort population according to their function output value
         Collections.sort(pop);
         // Update best solution
         if (bestSolution == null) {
            // After the first pass bestSolution is never null, so the prints below and the final
            // return can dereference it.
            bestSolution = pop.get(0);
         } else if (pop.get(0).getValue() < bestSolution.getValue())
            bestSolution = pop.get(0);
         printVerbose("Best quantile value: " + bestQValue);
         printVerbose("Current best solution: " + Arrays.toString(bestSolution.getSolution()));
         printVerbose("Current best value: " + bestSolution.getValue());
         // Get the elite population
         List<Solution> elitePop = new ArrayList<>(this.elitePopSize);
         // The last elite entry is the quantile. For example, with popSize 1000 and elitePopSize
         // 50 it is the 50th lowest value, the 5% quantile.
         for (int i = 0; i < this.elitePopSize; i++) {
            elitePop.add(pop.get(i));
         }
         // The stop checks run in this order: iterations, no improvement, time, then standard
         // deviations. The distribution is not updated on the iteration that stops. With maxIt
         // 100, exactly 100 populations are evaluated, and maxIt of 1 or less still evaluates one.
         ++iter;
         if (iter > maxIt) { // Consider maximum iteration criterion
            printVerbose("Maximum number of iteration reached!" + " Terminate optimization.");
            stop = true;
            break;
         }

         // Consider no improvement criterion
         if (elitePop.get(elitePop.size() - 1).getValue() >= bestQValue) {
            // Ties count as no improvement. The counter resets only on a strictly lower quantile,
            // so with maxItNoImpr 5 the run stops on the fifth consecutive iteration without
            // improvement.
            ++iterNoImpr;
            if (iterNoImpr >= this.maxItNoImpr) {
               printVerbose("Elite population quantile value max no" + " improvement iterations reached!");
               stop = true;
               break;
            } else {
               printVerbose("Quantile value did not improve for: " + iterNoImpr + " iterations.");
            }
         } else {
            bestQValue = elitePop.get(elitePop.size() - 1).getValue();
            iterNoImpr = 0;
            printVerbose("Improved quantile value: " + bestQValue);
         }
         // Consider CPU time limit
         if (timer.getSeconds() > maxCPUsec) {
            // Time is checked only between iterations, so a run can exceed maxCPUsec by the time
            // of one population.
            printVerbose("CPU time up!");
            stop = true;
            break;
         }

         // Consider convergence on the standard deviation
         boolean stdStop = true;
         // These are the standard deviations used to draw the current population, since the update
         // comes below.
         for (double std : normalStds) {
            if (std > this.epsilon) { // There is still room for more
                                      // improvement
               stdStop = false;
               break;
            }
         }
         stop = stdStop;
         if (stop) {
            printVerbose("Reached standard deviation convergence!");
            break;
         }
         // Update normal distribution parameters using elite
         double cSmoothValue = 1.0 - this.smoothValue;
         // Smoothed update: new = lambda * elite + (1 - lambda) * old. With lambda 0.5, an old
         // mean of 10 and an elite mean of 4 give 7. Lambda 1 replaces the parameters with the
         // elite statistics, and lambda 0 never moves them.
         if (useCovariance) { // Update mean vector and covariance matrix
            // TallyStore keeps every observation, which covariance(i, j) needs in order to compute
            // cross terms between dimensions.
            ListOfTallies<TallyStore> tList = ListOfTallies.createWithTallyStore(numDim);
            // Get the observations
            for (Solution sol : elitePop) {
               tList.add(sol.getSolution());
            }
            double[] meanTallies = new double[numDim];
            tList.average(meanTallies);
            double[][] covarTallies = new double[numDim][numDim];
            for (int i = 0; i < numDim; i++) {
               for (int j = 0; j < numDim; j++) {
                  covarTallies[i][j] = tList.covariance(i, j);
               }
            }
            for (int i = 0; i < numDim; i++) {
               // Updating the mean vector
               normalMeans[i] = meanTallies[i] * this.smoothValue + normalMeans[i] * cSmoothValue;
               // Updating the covariance value
               for (int j = 0; j < numDim; j++) {
                  // The covariance is smoothed entry by entry. The standard deviations are then
                  // taken from its diagonal, so the epsilon test also works in covariance mode.
                  normalCovar[i][j] = covarTallies[i][j] * this.smoothValue + normalCovar[i][j] * cSmoothValue;
               }
               // Updating the std vector
               normalStds[i] = Math.sqrt(normalCovar[i][i]);
            }
         } else { // Update the mean and std vectors
            // Each dimension gets its own tally, so no correlation is estimated. The standard
            // deviation itself is smoothed, not the variance.
            for (int d = 0; d < numDim; d++) {
               Tally obs = new Tally();
               for (Solution sol : elitePop) {
                  obs.add(sol.getSolution()[d]);
               }
               // Updating mean values
               normalMeans[d] = cSmoothValue * normalMeans[d] + this.smoothValue * obs.average();
               // Updating standard deviations
               normalStds[d] = cSmoothValue * normalStds[d] + this.smoothValue * obs.standardDeviation();
            }
         }
      }
      printVerbose("\nOptimization time: " + timer.getSeconds() + " seconds");
      printVerbose("Best solution vector: " + Arrays.toString(bestSolution.getSolution()));
      printVerbose("Best value: " + bestSolution.getValue());
      return bestSolution;
   }

   // Method for printing if in verbose mode
   private void printVerbose(String s) {
      if (this.verbose)
         System.out.println(s);
   }

   /**
    * Class representing a solution.
    * 
    */

   public static class Solution implements
         Comparable<BasicCrossEntropyOpt.Solution> {
      private final double value;
      private final double[] x;

      /**
       * Constructor. Builds a solution.
       * 
       * @param sol
       * @param value
       */
      public Solution(double[] sol, double value) {
         // The argument is copied, so later changes to the caller's array do not alter this
         // solution.
         this.x = new double[sol.length];
         System.arraycopy(sol, 0, this.x, 0, x.length);
         this.value = value;
      }

      /**
       * Return the solution.
       * 
       * @return solution
       */

      public double[] getSolution() {
         return this.x;
      }

      /**
       * Return the function value of the solution.
       * 
       * @return function value
       */

      public double getValue() {
         return this.value;
      }

      /**
       * Compare two solutions.
       */

      @Override
      public int compareTo(BasicCrossEntropyOpt.Solution s) {
         // Orders by value ascending. A NaN value compares as equal to any value.
         if (this.value > s.getValue())
            return 1;
         else if (this.value < s.getValue())
            return -1;
         else
            return 0;
      }
   }

   /**
    * Main method containing example for 3 variate function minimization using
    * Cross-Entropy.
    * 
    */

   public static void main(String[] args) {
      MultiDimNumFunction f = new MultiDimNumFunction() {

         @Override
         public double eval(double[] x) {
            // Each term is a quadratic in one variable, with minima at x = (-10, -10, -2.5). The
            // value there is -200 - 1936 - 18.75 = -2154.75.
            return (2 * x[0] * (x[0] + 20) + 4 * (x[1] - 12) * (x[1] + 32) + 3 * (x[2] + 5) * x[2]);
         }

         @Override
         public int getNumDimensions() {
            return 3;
         }
      };
      BasicCrossEntropyOpt ce = new BasicCrossEntropyOpt(f);
      ce.setVerbose(true);
      double[] means = new double[f.getNumDimensions()];
      double[] stds = new double[f.getNumDimensions()];
      for (int i = 0; i < stds.length; i++) {
         // Means start at zero, and a spread of 100 covers the minimum at distance about 10 in
         // each dimension.
         stds[i] = 100;
      }
      int popSize = 100;
      int elitePopSize = 10;
      int maxIt = 100;
      int maxItNoImpr = 20;
      double epsilon = 1e-5;
      int maxCPUsec = 999999;
      ce.setPopSize(popSize);
      ce.setElitePopSize(elitePopSize);
      ce.setMaxItNoImpr(maxItNoImpr);
      ce.setEpsilon(epsilon);
      ce.setUseCovariance(false);
      Solution results = ce.optimize(means, stds, maxIt, maxCPUsec);
      System.out.println("\nResults :");
      System.out.println("Solution : " + Arrays.toString(results.getSolution()));
      System.out.println("Value : " + results.getValue());
   }

}
