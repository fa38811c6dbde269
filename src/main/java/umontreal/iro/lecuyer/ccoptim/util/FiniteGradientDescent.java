package umontreal.iro.lecuyer.ccoptim.util;

import java.util.Arrays;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.RealMatrix;

import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * The Finite Gradient Descent finds a local minimum vector
 * solution of a \(n\)-dimensional function employing the finite
 * gradient descent method. These methods are intended to find
 * solutions close to the starting points (provide in the <code>optimize()</code>
 * method). SimOpt provides the following algorithms :<p>
 *
 * Standard finite gradient descent<p>
 *
 * Quasi-Newton finite gradient descent<p>
 *
 * Simultaneous perturbation "SP" gradient descent<p>
 *
 * The class is set up by giving it the multi-dimensional function to minimize.
 * It is also required to set the maximum and minimum bounds of each dimension
 * (i.e. the range of realizations for each random variable) along
 * the <code>setBounds()</code> method. Once this is done, one can proceed to
 * optimize this function by invoking the <code>optimize()</code> method and
 * providing the starting point as parameter. This method will return a
 * solution which is a vector minimizing the provided function.
 * The parameters of the algorithm include :<p>
 *
 * The method to use for each algorithm. SimOpt currently supports the Standard, QuasiNewton and
 * Simultaneous Perturbation "SP" methods.
 *
 * The minimum and maximum bounds, which can be used and/or modified by the implementation.<p>
 *
 * <code>maxDistance</code> is the maximum distance moved while searching for a solution.
 * <code>minDistance</code> is the minimum distance moved while searching for a solution.
 *
 * <code>startDistMult</code> is a multplier for variable <code>distMult</code> that determines the
 * starting exaggeration of the domain of the function to estimate gradients. If that distance is too
 * tiny compared to the function, the gradient might be "flat" i.e. zero. Otherwise if the distance
 * is too large, it might "miss" important peaks or valleys in the numerical function. Finally
 * the algorithm employs a multiplier \((1/i) x \) to multiply distMult in each iteration to slowly
 * decrease the domain period as the solution get closer to regions of interest.
 *
 * <code>maxIterations</code> is the maximum  number of iterations allowed for the algorithm to execute
 * before termination regardless of the changes in the solution.
 *
 * <code>relTol</code> is the relative tolerance used to decide convergence.
 *
 * <code>maxItNoImprCorrect</code> is the maximum number of iterations allowed with no improvement to the incumbent solution before
 * beginning the correction. When this maximum is reached, the incumbent solution is reverted to the best found solution and distance length
 * (multiplier) is adjusted. <code>maxItNoImprTol</code> is the maximum number of iterations allowed for the class to run with no
 * improvement to the incumbent solution.
 * <p>
 */
public class FiniteGradientDescent implements RunTimeLimit {

   /**
    * Finite Gradient descent method.
    * Use function :  ( f(x_i + delta) - f(x_i - delta) ) / ( 2 delta ), clipped to the bounds
    */
   public static final int FINITE_GRADIENT_CENTRAL = 0;
   /**
    * Finite Gradient descent method.
    * Use function :  ( f(x_i + delta) - f(x_i) ) / delta
    */
   public static final int FINITE_GRADIENT_FORWARD = 1;
   /**
    * Finite Gradient descent method.
    * Use Simultaneous perturbation method to build gradient.
    */
   public static final int SIMUL_PERTURBATIONS = 2;

   public static final int OPTIM_METHOD_STANDARD = 0;
   public static final int OPTIM_METHOD_QUASINEWTON = 1;
   public static final int OPTIM_METHOD_SP = 2;

   protected int optimMethod = OPTIM_METHOD_STANDARD;

   protected int maxIterations = 100;
   protected double relTol = 0.0000000001;
   //increase this number if it seems the range is too small
   //decrease this number if the gradient looks constant
   protected double minDistance = 0.0001;
   protected double startDistMult = 1.0;
   /**
    * maxDistance caps the largest component move only in optimizeStd and optimizeSP. minDistance
    * floors the step in those two methods only.
    */
   protected double maxDistance = 10.0;

   // Set up the parameters for running/restarting iterations.
   protected long maxItNoImprTol = Long.MAX_VALUE; // Stop after X iterations with no
   // improvements to any solution.
   // After X iterations with no improvement to current best solution,
   // load current best solution back and reset dist
   protected int maxItNoImprCorrect = 5;

   // Set up number of iterations and restarts
   protected int maxNumRestart = 1;

   // Set up default bounds
   protected double[] maxBounds = null;
   protected double[] minBounds = null;

   protected Results bestResults = null; //track best solution found
   protected MultiDimNumFunction func = null;

   protected int gradientMethod = FINITE_GRADIENT_CENTRAL;

   /**
    * The default manualRelocation returns null, so this flag matters only in subclasses that
    * override it.
    */
   protected boolean useManualRelocation = true;  //manual reduction enabled by default.

   /* time and stopping criteria */
   protected int optTimeLimitSec = Integer.MAX_VALUE; //unlimitted
   protected int lastRunTimeSec = 0;

   /**
    * Constructs the finite gradient descent class with minimum parameters.
    * <code>startDistMult</code> is a multiplicative factor for
    * gradient search length.
    * @param f
    *     Numerical Function to minimize.
    * @param startDistMult
    *     Determines the starting exaggeration of the domain of the function
    *     to estimate gradients.
    * @param maxIt
    *     Maximum number of iterations
    * @param relTol
    *     Relative tolerance.
    */
   public FiniteGradientDescent(MultiDimNumFunction f,
   double startDistMult, int maxIt, double relTol){
      // init sets every bound to infinity and forgets any previous best, so setBounds must come
      // after any later init call.
      init(f, startDistMult, maxIt, relTol);
   }

   /**
    * Initializes the gradient descent object.
    * @param f
    * @param startDistMult
    * @param maxIt
    * @param relTol
    */
   public void init(MultiDimNumFunction f,
   double startDistMult, int maxIt, double relTol){
      this.func = f;
      //set starting parameters
      this.startDistMult = startDistMult;
      this.maxIterations = maxIt;
      this.relTol = relTol;

      //set up default bounds
      maxBounds = new double[f.getNumDimensions()];
      minBounds = new double[f.getNumDimensions()];
      for( int i=0; i<maxBounds.length;i++ ){
         maxBounds[i] = Double.POSITIVE_INFINITY;
         minBounds[i] = Double.NEGATIVE_INFINITY;
      }
      // start with a score worse than any solution, for minimization.
      this.bestResults = new Results(null, Double.POSITIVE_INFINITY);
   }

   public void setMaxDistance( double d ){
      this.maxDistance = d;
   }

   public double getMaxDistance(){
      return maxDistance;
   }

   public void setMinDistance( double d ){
      this.minDistance = d;
   }

   public double getMinDistance(){
      return minDistance;
   }

   /**
    * Sets the maximum distance to move and the minimum distance to move.
    * @param maxDist
    * @param minDist 
    */
   public void setDistances( double maxDist, double minDist ){
      this.maxDistance = maxDist;
      this.minDistance = minDist;
   }

   /**
    * Sets the number of times to restart the search at current best solution
    * after having converged or having reached maximal iterations.
    * @param num
    *     The number of times to restart the search.
    */
   public void setMaxNumRestart( int num )
   {
      this.maxNumRestart = num;
   }

   public int getMaxNumRestart()
   {
      return this.maxNumRestart;
   }

   /**
    * Sets the bounds for the algorithm search domains.
    * @param maxb
    *     Maximum bounds vector. For default, set null or leave default null.
    * @param minb
    *     Minimum bounds vector. For default, set null or leave default null.
    */
   public void setBounds( double[] maxb, double[] minb ){

      if( maxb==null ){
         //make a default big +max bound
         for( int i=0; i<maxBounds.length;i++ )
            maxBounds[i] = Double.POSITIVE_INFINITY;

      } else {
         // maxBounds is overwritten before minb and the max/min order are checked, so after an
         // exception the stored bounds may already hold the new values.
         if( maxb.length != func.getNumDimensions() ){
            throw new IllegalArgumentException("Error while setting maxBounds" +
            " : max bounds vector does not have the same dimension as the" +
            " function !");
         } else {
            for( int i=0;i<maxb.length;i++ ){
               maxBounds[i] = maxb[i];
            }
         }
      }

      if( minb==null ){
         //make default big -min bound
         for( int i=0; i<minBounds.length;i++ )
            minBounds[i] = Double.NEGATIVE_INFINITY;

      } else {
         if( minb.length != func.getNumDimensions() ){
            throw new IllegalArgumentException("Error while setting minBounds" +
            " : min bounds vector does not have the same dimension as the" +
            " function !");
         } else {
            for( int i=0;i<minb.length;i++ ){
               minBounds[i] = minb[i];
            }
         }
      }

      //check consistency
      if( maxb != null && minb != null ){
         for( int i=0;i<maxb.length;i++ ){
            if( maxb[i] < minb[i] ){
               throw new IllegalArgumentException("Error while setting max and" +
               " min bounds : max bound is smaller than min bound for variable" +
               " at index : " + i + " !");
            }
         }
      }
   }

   public double[] getMaxBounds(){
      return this.maxBounds;
   }

   public double[] getMinBounds(){
      return this.minBounds;
   }

   /**
    * Sets (maximum number of iterations with no improvement) before reverting
    * to current best solution and attempting degrading the distance length.
    * @param m
    */
   public void setMaxItNoImprCorrect( int m ){
      this.maxItNoImprCorrect = m;
   }

   public int getMaxItNoImprCorrect(){
      return this.maxItNoImprCorrect;
   }

   /**
    * Sets the maximum number of iterations with no improvement to the
    * incumbent solution before terminating.
    * @param t
    */
   public void setMaxItNoImprTol( long t ){
      this.maxItNoImprTol = t;
   }

   public long getMaxItNoImprTol(){
      return this.maxItNoImprTol;
   }

   /**
    * Sets the method to use to construct the gradient.
    * @see FiniteGradientDescent
    * @param m
    */
   public void setGradientMethod( int m ){
      if( !(m==FINITE_GRADIENT_CENTRAL
         || m==FINITE_GRADIENT_FORWARD
         || m==SIMUL_PERTURBATIONS )){
         throw new IllegalArgumentException("Gradient method : Unknown !");
      }
      this.gradientMethod = m;
   }

   public int getGradientMethod(){
      return this.gradientMethod;
   }

   public void setOptimizationMethod( int m ){
      if( !(m==OPTIM_METHOD_STANDARD
         || m==OPTIM_METHOD_QUASINEWTON
         || m==OPTIM_METHOD_SP ) )
         throw new IllegalArgumentException("Optimization method : Unknown !");

      this.optimMethod = m;
   }

   public int getOptimizationMethod(){
      return this.optimMethod;
   }

   @Override
   public void setTimeLimitSec( int sec ){
      this.optTimeLimitSec = sec;
   }

   @Override
   public int getTimeLimitSec(){
      return this.optTimeLimitSec;
   }

   @Override
   public int getLastRunTimeSec(){
      return this.lastRunTimeSec;
   }

   /**
    * Updates the best results known for this class.
    * @param x
    * @param score
    * @return boolean
    *     true if there was an update to the incumbent best results
    *     false if input x and score did not improve incumbent.
    */
   protected boolean updateBestResults( double[] x, double score ){

      // Strictly smaller only, so a tie keeps the first point found. A NaN score never replaces
      // the incumbent, because every comparison with NaN is false.
      if( score < bestResults.getValue() ){
         // Results copies x, so later in-place changes to the caller's array, such as the probes
         // in the gradient methods, do not alter the stored best.
         bestResults = new Results(x, score);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Optimizes the <code>func</code> function formerly given to the
    * <code>FiniteGradientDescent</code> class.
    * @param startPoint
    *    Where to start the search from. If startPoint is set to null, the
    *    search starts from the zero vector.
    * @return
    *    Results array
    */
   public Results optimize( double[] startPoint ){

      if( optimMethod == OPTIM_METHOD_STANDARD ){
         return optimizeStd( startPoint );

      } else if( optimMethod==OPTIM_METHOD_QUASINEWTON ){
         return optimizeQN( startPoint );

      } else if( optimMethod==OPTIM_METHOD_SP ){
         return optimizeSP( startPoint );

      } else {
         throw new IllegalArgumentException("Optimization method is invalid !");
      }
   }

   public Results optimizeStd( double[] startPoint ){

      long startTime = System.currentTimeMillis();
      // Integer.MAX_VALUE means no time limit. Every other value is checked at the end of each
      // iteration.
      if( this.optTimeLimitSec < Integer.MAX_VALUE ){
         System.out.println("Time limit : " + this.optTimeLimitSec + " sec");
      } else {
         System.out.println("Time limit : no");
      }

      //Initialize the solution vector, use given value in startPoint
      double[] x = new double[func.getNumDimensions()];
      if( startPoint != null ){
         if( startPoint.length != x.length ){
            throw new IllegalArgumentException("The starting vector for finite"
            + " gradient descent do not have the same dimension as the" +
            " numerical function !");
         }
         for( int i=0;i<x.length; i++ ){
            x[i] = startPoint[i];
         }
      }
      // A null startPoint means the zero vector, which must itself lie within the bounds.
      if (!checkInBounds(x)) throw new IllegalArgumentException(
      "Gradient Descent error : starting point is not within maximum and minimum bounds !");

      double distMult = startDistMult;
      double dist = 1.0;

      int numIt = 0;

      int numRestart = this.maxNumRestart;
      double lastRestartScore = Double.POSITIVE_INFINITY;

      boolean finished = false;

      //The current best solution
      System.out.println("Evaluating initial solution : " + Arrays.toString(x) );
      // The start is evaluated once and seeds the best results, so the result is never worse than
      // the starting point.
      double score = func.eval(x);
      System.out.println("Initial score : " + score );
      updateBestResults( x, score );

      System.out.println("Finite gradient method used : " + this.gradientMethod );

      // noImprCountCorr triggers reloading the best solution. noImprCount triggers termination
      // through maxItNoImprTol.
      int noImprCountCorr = 0; // how many iterations with no improvements it has been
      int noImprCount = 0;
      while (!finished)
      {
         // increase the iteration/time of total runs.
         numIt++;

         System.out.print("\nRound (" + (this.maxNumRestart-numRestart+1) + ")"
         + " ");
         System.out.println("Iteration : " + numIt + "" + " \t, current best" +
         " score : " + bestResults.getValue() );

         //Store the current best solution. If the best solutions has not changed after
         //all these steps then restart.
         double itStartBestScore = bestResults.getValue();

         double lastScore = score;
         double[] gradient = null;

         //Step 1: build gradient and determine direction to look for new solutions.

         //get the distance length by dividing distMult by itcounter
         dist = Math.max( (1.0/numIt) * distMult, this.minDistance );
         // gradDist keeps the pre-scaling step for the convergence test below, because dist is
         // rescaled and doubled further on.
         double gradDist = dist;
         System.out.println("Distance length : " + dist);

         //Build gradient vector.
         switch( this.gradientMethod ){
            case FiniteGradientDescent.FINITE_GRADIENT_CENTRAL:
               gradient = computeFiniteGradient2(x, dist );
               break;
            case FiniteGradientDescent.FINITE_GRADIENT_FORWARD:
               gradient = computeFiniteGradient(lastScore, x, dist );
               break;

            default:
               throw new IllegalArgumentException("Gradient method : Unknown !");
         }
         double gradientSearchScore = bestResults.getValue();

         //here the gradient is the search direction, with opposite sign
         System.out.println("Gradient : " + Arrays.toString(gradient) );

         //Limit the largest component move to maxDistance
         double maxMoveDist = 0.0;
         // The step is scaled so the largest single component move equals maxDistance. For
         // gradient [50, 2] and dist 0.5 the largest move is 25 > 10, so dist becomes 0.2 and the
         // moves become [10, 0.4].
         for( int i=0;i<x.length;i++ ){
            if( Math.abs(gradient[i]*dist) > maxMoveDist ){
               maxMoveDist = Math.abs(gradient[i]*dist);
            }
         }
         if( maxMoveDist > this.maxDistance ){
            dist *= (maxDistance/maxMoveDist);
         }
         System.out.println("Move distance length : " + dist);

         //Step 2: attempt to move to a new current best solution by
         //brute force guessing: x_r = x_i - d*v

         double maxDiff = 0.0;

         //Move the solution
         double[] newX = new double[x.length];
         for( int i=0;i<x.length;i++ ){
            newX[i] = x[i] - (gradient[i]*dist) ;
         }

         //Adjust new trial solution bounds if required
         adjustSolutionBounds(newX, this.maxBounds, this.minBounds);

         //take the max relative diff between new x and old x
         maxDiff = computeMaxDiffRatio(x, newX);
         System.out.println("Max diff : " + maxDiff);
         System.out.println("Evaluating new solution : " + Arrays.toString(newX) );

         score = func.eval(newX);
         System.out.println("Score : " + score );
         updateBestResults( newX, score );

         //Step 3: Search and make the modifications required, find the right dist to search over, write value of sum for each iteration
         if( score > lastScore ){
            System.out.println("Worse score, executing preliminary correction" +
            " on dist : " + dist );

            // Repeat dividing dist by 4, until we find
            // the right interval to search in.

            double minDist = 1e-50;
            // Quartering the step finds a distance that is not worse than the start. Each
            // quartering also multiplies distMult by 0.8, so later iterations start shorter. 1e-50
            // bounds the loop when no step along -gradient helps.
            while( score > lastScore && dist > minDist ){

               dist /= 4.0;
               distMult *= (0.8);

               //change new solution bounds
               for(int i=0;i<x.length;i++){
                  newX[i] = x[i] - gradient[i]*dist;
               }

               //make sure the above new solution do not violate user-given bounds.
               adjustSolutionBounds(newX,this.maxBounds,this.minBounds);

               //evaluate the score of newX after correction
               score = func.eval(newX);
               System.out.println("Reduced score : " + score + " , dist : " + dist);
               updateBestResults( newX, score );
            }

            if( dist <= minDist ){

               // stay at the original solution, leaving dist = 0.0.
               System.out.println("Reached min dist : " + dist);
               // No improving step exists along this direction, so x stays put. maxDiff then
               // becomes 0, which sends this iteration to the convergence test.
               dist = 0.0;
               for(int i=0;i<x.length;i++){
                  newX[i] = x[i];
               }
               score = lastScore;

            } else {

               //found a better dist, widen the interval before the golden section search
               dist *= 2.0;
               for(int i=0;i<x.length;i++){
                  newX[i] = x[i] - gradient[i]*dist;
               }
               adjustSolutionBounds(newX,this.maxBounds,this.minBounds);
               double tempScore = func.eval( newX );
               updateBestResults( newX, tempScore );
               if( tempScore < score ){
                  dist *= 2.0;
               }

               System.out.println("Executing golden section search correction" +
               " on dist interval : ]0, " + dist + "[");

               GoldenSearchFunction gsf = new GoldenSearchFunction(func, x, gradient);
               // The golden-section tolerance is 2% of the interval. For dist = 0.5 that is 0.01.
               double tol = dist*0.02;
               GoldenSectionSearch.Result res = GoldenSectionSearch.minimize(0.0, dist, gsf, tol);

               //move the new solution to the dist found by the line search algorithm
               for(int i=0;i<x.length;i++){
                  newX[i] = x[i] - gradient[i]*res.getX();
               }
               adjustSolutionBounds(newX,this.maxBounds,this.minBounds);

               //score after golden section search
               score = res.getValue();
            }

            //see the difference from start (x) with the new solution (newX)
            maxDiff = computeMaxDiffRatio(x, newX);
            System.out.println("Max diff : " + maxDiff);

            //Step 4: increase dist as long as the score improves
         } else {

            //score is better than last score, attempt to increase dist and see score improvement
            double extScore = score;
            double lastS = 0.0;
            // Each doubling that still lowers the score moves the bracket out. The loop ends at
            // the first step that does not improve, which becomes the upper end of ]0, dist[.
            // lastS is overwritten before it is read.
            do{
               //assume score worked for dist, apply extended search to find best possible score
               lastS = extScore;
               dist *= 2.0;
               for(int i=0;i<x.length;i++){
                  newX[i] = x[i] - gradient[i]*dist;
               }
               adjustSolutionBounds(newX,this.maxBounds,this.minBounds);
               extScore = func.eval(newX);
               System.out.println("Extended score : " + extScore);
               updateBestResults( newX, extScore );
            } while( extScore < lastS );

            System.out.println("Executing golden section search on dist" +
            " interval : ]0, " + dist + "[");
            //we found an interval which potentially include an optimal solution, use golden search method to scan this interval

            /*
            * Define the search interval and use golden search algorithm to
            * find the minimum of this function using another solver in order
            * to find an optimal gradient in the direction of minimization.
            */

            GoldenSearchFunction gsf = new GoldenSearchFunction(func, x, gradient);

            double tol = dist*0.02;
            GoldenSectionSearch.Result res = GoldenSectionSearch.minimize(0.0, dist, gsf, tol);

            // Attempt to create a new current best solution
            for(int i=0;i<x.length;i++){
               newX[i] = x[i] - gradient[i]*res.getX();
            }
            adjustSolutionBounds(newX,this.maxBounds,this.minBounds);

            //score after golden section search
            score = res.getValue();

            maxDiff = computeMaxDiffRatio(x, newX);
            System.out.println("Max diff : " + maxDiff);
         }

         // change the start and current solution to new solution
         for(int i=0;i<x.length;i++){
            x[i] = newX[i];
         }
         // This stores the line-search point only if it beats the probes evaluated during the
         // iteration.
         updateBestResults( x, score );

         //Step 5: see if we need to do another iteration, return our best score and arguments

         // If the total number of runs has exceeded maximum, then stop regardless
         // of what else happens.
         if( numIt >= this.maxIterations ){
            System.out.println("Reached maximum iterations !");
            finished = true;
         }

         // If the differences from start and current solutions is not greater
         // than the tolerance, then converged.
         // Except if solution got better since iteration start.
         boolean gradientNull = false;
         // Convergence needs both a tiny move and no gain in the best score during this iteration.
         // A gain found only by a probe or a line-search point still counts as progress.
         if( maxDiff < this.relTol && bestResults.getValue() >= itStartBestScore ){

            System.out.println("Reached convergence level !");
            // If the gradient distance is still large, reduce the
            // distance multiplier by factor 10 and keep searching.

            if( gradDist > Math.max(0.00001, this.minDistance) ){
               distMult *= 0.1;
               System.out.println("Reducing gradient Dist ( " + gradDist +
               " ) for next iteration.");
               gradientNull = true;

            } else {

               //attempt a "manual" relocation of the start point,
               //see manualRelocation( double[] currSolution, double currScore, Results currBestSol )
               Results res = (this.useManualRelocation) ? manualRelocation(x, score, this.bestResults ) : null;

               if( res == null ){
                  //no manual relocation
                  finished = true;
               } else {

                  //continue the search from the relocated solution
                  double[] relocateX = res.getX();

                  for( int i=0;i<x.length;i++ ){
                     x[i] = relocateX[i];
                  }
                  score = res.getValue();
                  System.out.println("Relocate solution : " + Arrays.toString(x) + " , score = " + score );
               }
            }
         }

         //Cases for a potential restart/termination :
         //case 1: if sol was NOT better at the end of the loop, then do a correction by loading the current best solution
         // and adjusting distMult.
         if( bestResults.getValue() >= itStartBestScore ){
            if( !gradientNull ){
               noImprCount++;

               // Case: No improvement but have reached number of iterations
               // allowed for revisions
               if( noImprCountCorr >= this.maxItNoImprCorrect ){

                  System.out.println("Max no improvement threshold reached !" +
                  " Load back incumbent best solution !");

                  //restart from best solution found during the entire optimization
                  noImprCountCorr = 0;

                  double[] bestX = bestResults.getX();
                  for( int i=0;i<x.length;i++ ){
                     x[i] = bestX[i];
                  }
                  score = bestResults.getValue();

                  //increase the distance multiplier, capped at its starting value
                  distMult = Math.min( distMult*2, startDistMult);

               } else {

                  //case 2: if sol was NOT BETTER and the threshold is not reached, then increase number of iterations with no improv.
                  noImprCountCorr++;
               }
            }
         } else {

            //at this point we have found a better solution, reset variables.
            System.out.println("Found better solution ! New score : " + bestResults.getValue());

            noImprCountCorr = 0;
            noImprCount = 0;

            // Equality means the best was set by a finite-difference probe and the move did not
            // beat it. x is then set to that probe point instead of the line-search result.
            if( bestResults.getValue() == gradientSearchScore ){
               System.out.println("Best solution found during gradient estimation, loading new solution.");
               double[] tempX = bestResults.getX();
               for( int i=0;i<x.length;i++ ){
                  x[i] = tempX[i];
               }
               score = bestResults.getValue();
            }
         }
         System.out.println("Incumbent solution : " + Arrays.toString(x) );

         //case 3: if the maximum allowed number of
         //iterations without improvement is reached, then terminate
         if( noImprCount >= this.maxItNoImprTol ){
            System.out.println("Reached maximum tolerance : no improvement for " + noImprCount + " consecutive iterations !");
            finished = true;
         }

         //check for time limit
         if( this.optTimeLimitSec<Integer.MAX_VALUE && ((System.currentTimeMillis() - startTime)*0.001 > this.optTimeLimitSec) ){
            System.out.println("\nTime limit (" + optTimeLimitSec + " sec) reached!");
            finished = true;
            numRestart = 0;
         }

         // if finished attempt to restart the search at the best solution.
         if( finished ){
            
            // A restart needs restarts left and a best score better than at the previous restart.
            // With maxNumRestart = 1 there are at most two rounds. lastRestartScore starts at
            // +infinity, so the first restart needs only a finite best.
            if( numRestart > 0 && bestResults.getValue() < lastRestartScore ) {
               numRestart--;
               lastRestartScore = bestResults.getValue();
               
               System.out.println("Restarting search at current best solution." + " Restart left : " + numRestart );
               numIt = 0;
               distMult = this.startDistMult;
               noImprCountCorr = 0;
               noImprCount = 0;
               score = bestResults.getValue();
               for( int i=0;i<x.length;i++ ){
                  x[i] = bestResults.getX()[i];
               }
               finished = false;
            }
         }
      }

      // The run time is rounded to the nearest second, so runs under half a second report 0.
      this.lastRunTimeSec = (int)Math.round((System.currentTimeMillis() - startTime)*0.001);

      return bestResults;
   }

   protected Results optimizeQN( double[] startPoint ){

      long startTime = System.currentTimeMillis();
      if( this.optTimeLimitSec < Integer.MAX_VALUE ){
         System.out.println("Time limit : " + this.optTimeLimitSec + " sec");
      } else {
         System.out.println("Time limit : no");
      }

      //Initialize the solution vector, use given value in startPoint
      double[] x = new double[func.getNumDimensions()];
      if( startPoint != null ){
         if( startPoint.length != x.length ){
            throw new IllegalArgumentException("The starting vector for finite" +
            " gradient descent do not have the same dimension as the numerical" +
            " function !");
         }
         for( int i=0;i<x.length; i++ ){
            x[i] = startPoint[i];
         }
      }
      if (!checkInBounds(x)) throw new IllegalArgumentException(
      "Gradient Descent error : starting point is not within maximum and minimum bounds !");

      double dist = 0.0;
      int numIt = 0;

      int numRestart = this.maxNumRestart;
      double lastRestartScore = Double.POSITIVE_INFINITY;

      boolean finished = false;

      //The current best solution
      System.out.println("Evaluating initial solution : " + Arrays.toString(x) );
      double score = func.eval(x);
      System.out.println("Initial score : " + score );
      updateBestResults( x, score );

      System.out.println("Finite gradient method used : " + this.gradientMethod );

      RealMatrix searchDir = null;
      // Array2DRowRealMatrix built from a double[] is an n x 1 column, so the transposes in the
      // update are rows. Wrapping x here takes a copy of its current values, and later in-place
      // writes to x do not reach xMatrix.
      Array2DRowRealMatrix xMatrix = new Array2DRowRealMatrix(x);
      Array2DRowRealMatrix prevXMatrix = null;
      RealMatrix matrixG = null;
      Array2DRowRealMatrix prevGradMatrix = null;
      RealMatrix hInv = null;


      double distMult = this.startDistMult;
      double[] gradient = null;
      //Compute initial gradient
      {
         dist = distMult;
         System.out.println("Compute initial gradeint with distance length : " + dist);
         //Build gradient vector.
         switch( this.gradientMethod ){
            case FiniteGradientDescent.FINITE_GRADIENT_CENTRAL:
               gradient = computeFiniteGradient2(x, dist );
               break;
            case FiniteGradientDescent.FINITE_GRADIENT_FORWARD:
               gradient = computeFiniteGradient(score, x, dist );
               break;
            default:
               throw new IllegalArgumentException("Gradient method : Unknown !");
         }
      }
      Array2DRowRealMatrix gradMatrix = new Array2DRowRealMatrix(gradient);
      System.out.println("Gradient : " + Arrays.toString(gradient) );


      while (!finished)
      {
         // increase the iteration/time of total runs.
         numIt++;
         System.out.print("\nRound (" + (this.maxNumRestart-numRestart+1) + ")"
         + " ");
         System.out.println("Iteration : " + numIt + "" + " \t, current best" +
         " score : " + bestResults.getValue() );

         //Store the current best solution. If the best solutions has not changed after
         //all these steps then restart.
         double itStartBestScore = bestResults.getValue();

         double lastScore = score;

         // hInv is null on the first iteration and after each restart, so the first direction is
         // just -g and the update needs no previous point.
         if( hInv == null ){
            //create unity matrix using dimension of x
            double[][] Z = new double[x.length][x.length];
            for( int i=0;i<Z.length;i++ )
               Z[i][i] = 1.0;
            // With copyArray false the matrix wraps Z directly. Z is local, so nothing else shares
            // it.
            hInv = new Array2DRowRealMatrix(Z, false);

         } else {
            // : h^{-1}_{k+1} = h^{-1}_k
            //    + ( 1 + (y^t_k * h^{-1}_k * y_k) / ( dx^t_k * dg_k )
            //    * (dx_k * dx^t_k) / (dx^t_k * dg_k)
            //    - (dx_k * y^t_k * h^{-1}_k + h^{-1}_k * dg_k * dx^t_k)
            //    / (dx^t_k * dg_k)

            //dg = g_k+1 - g_k
            RealMatrix deltaG = gradMatrix.subtract(prevGradMatrix);
            //dx = x_k+1 - x_k
            RealMatrix deltaX = xMatrix.subtract(prevXMatrix);

            RealMatrix deltaGt = deltaG.transpose();
            RealMatrix deltaXt = deltaX.transpose();

            //dg^t * hinv
            RealMatrix dGtZ = deltaGt.multiply(hInv);
            double dXtdG = deltaXt.multiply(deltaG).getEntry(0, 0);

            // This is the BFGS update of the inverse Hessian, with s = deltaX and y = deltaG.
            // Since the matrices are column vectors, deltaXt.multiply(deltaG) is 1x1 and
            // getEntry(0, 0) takes sᵀy as a scalar. When sᵀy is zero the update divides by zero.
            double coef = 1.0 + dGtZ.multiply(deltaG).getEntry(0, 0) / dXtdG;

            //(dx * dg^t * h^-1 + h^-1 * dg * dx^t) / (dx^t * dg)
            RealMatrix m1 = deltaX.multiply(deltaXt).scalarMultiply(coef/dXtdG);
            // This is the second BFGS term, (s yᵀH + H y sᵀ) / sᵀy. It reuses dGtZ = yᵀH from
            // above, so H stays symmetric when it starts symmetric.
            RealMatrix m2 = deltaX.multiply(dGtZ).add( hInv.multiply(deltaG).multiply(deltaXt) ).scalarMultiply(1.0/dXtdG);
            hInv = hInv.add( m1.subtract(m2) );
         }

         //Step 1: determine direction to look for new solutions.

         //searchDir = -H^-1.g
         searchDir = hInv.multiply(gradMatrix).scalarMultiply(-1.0);
         // Any NaN from the update is zeroed here, so that component simply does not move this
         // iteration.
         double[] sdir = searchDir.getColumn( 0 );
         for( int i=0;i<sdir.length;i++ ){
            if( Double.isNaN(sdir[i]) ) sdir[i] = 0;
         }
         System.out.println("sdir : " + Arrays.toString(sdir) );

         // Unlike optimizeStd and optimizeSP, this step has no minDistance floor and no
         // maxDistance cap.
         dist = (1.0/numIt) * distMult;

         //Step 2: attempt to move to a new current best solution by
         //brute force guessing: x_k+stepsize = x+ (dist) * sdir

         //Move the solution
         double[] newX = new double[x.length];
         for( int i=0;i<x.length;i++ ){
            newX[i] = x[i] + (sdir[i]*dist);
         }
         System.out.println("newX before adjustment : " + Arrays.toString(newX));

         //Adjust for new trial solution bounds if required
         adjustSolutionBounds(newX, this.maxBounds, this.minBounds);

         System.out.println("Original move distance : " + dist);
         System.out.println("Evaluating new solution : " + Arrays.toString(newX) );

         score = func.eval(newX);
         System.out.println("Score : " + score );
         updateBestResults( newX, score );

         //Step 3: Search and make the modifications required, find the
         //right dist to search over, write value of sum for each iteration
         if( score > lastScore && dist > 1e-10 ){
            System.out.println("Worse score, executing preliminary correction" +
            " on dist : " + dist );

            while( score > lastScore ){

               dist /= 4.0;
               distMult *= 0.9;

               //change new solution bounds
               for(int i=0;i<x.length;i++){
                  newX[i] = x[i] + sdir[i]*dist;
               }

               //make sure the above new solution do not violate user-given bounds.
               adjustSolutionBounds(newX,this.maxBounds,this.minBounds);

               score = func.eval(newX);
               System.out.println("Reduced score : " + score + "\t dist : " + dist );
               updateBestResults( newX, score );
            }

            dist *= 2.0;
            for(int i=0;i<x.length;i++){
               newX[i] = x[i] + sdir[i]*dist;
            }
            adjustSolutionBounds(newX,this.maxBounds,this.minBounds);
            double tempScore = func.eval( newX );
            updateBestResults( newX, tempScore );
            if( tempScore < score ){
               dist *= 2.0;
            }

         } else {

            //score is better than last score, attempt to increase dist and see score improvement
            double extScore = score;
            double lastS = 0.0;
            do{
               //assume score worked for dist, apply extended search to find best possible score
               lastS = extScore;
               dist *= 2.0;
               for(int i=0;i<x.length;i++){
                  newX[i] = x[i] + sdir[i]*dist;
               }
               adjustSolutionBounds(newX,this.maxBounds,this.minBounds);
               extScore = func.eval(newX);
               System.out.println("Extended score : " + extScore);
               updateBestResults( newX, extScore );
            } while( extScore < lastS);
         }

         //we found an interval which potentially include an optimal solution, use golden search method to scan this interval
         System.out.println("Executing golden section search on dist interval : ]0, " + dist + "[");

         /*
         * Define the search interval and use golden search algorithm to find the minimum of this function
         * using another solver in order to find an optimal gradient in the direction of minimization.
         */

         //need to change the sign of dependent variable since
         //GoldenSearchFunction class moves against the given direction.
         double[] sdir2 = new double[sdir.length];
         for( int i=0;i<sdir2.length;i++ ){
            sdir2[i] = -1.0*sdir[i];
         }
         GoldenSearchFunction gsf = new GoldenSearchFunction(func, x, sdir2);

         // A zero-length interval is widened to 1e-20 so GoldenSectionSearch always gets a
         // positive range.
         if( dist < 1e-20 ){
            dist = 1e-20; // min distance to apply golden section search
         }
         double tol = dist*0.02;
         GoldenSectionSearch.Result res = GoldenSectionSearch.minimize(0.0, dist, gsf, tol);

         // Attempt to create a new current best solution
         for(int i=0;i<x.length;i++){
            newX[i] = x[i] + sdir[i]*res.getX();
         }

         // res.getValue() was computed by GoldenSearchFunction on the clamped point. Clamping newX
         // below makes newX exactly the point that score belongs to.
         score = res.getValue();
         adjustSolutionBounds(newX,this.maxBounds,this.minBounds);

         double maxDiff = computeMaxDiffRatio(x, newX);
         System.out.println("Max diff : " + maxDiff);

         //change xMatrix to current solution
         prevXMatrix = xMatrix;
         xMatrix = new Array2DRowRealMatrix(newX);

         // assign the current solution start values to the new solution
         for(int i=0;i<x.length;i++){
            x[i] = newX[i];
         }
         updateBestResults( x, score );

         //compute the gradient at the new solution for the next iteration
         dist = (1.0/(numIt+1)) * distMult;
         System.out.println("Estimating next gradient, Distance length : " + dist);

         //Build gradient vector.
         switch( this.gradientMethod ){
            case FiniteGradientDescent.FINITE_GRADIENT_CENTRAL:
               gradient = computeFiniteGradient2(x, dist );
               break;
            case FiniteGradientDescent.FINITE_GRADIENT_FORWARD:
               gradient = computeFiniteGradient(score, x, dist );
               break;
            default:
               throw new IllegalArgumentException("Gradient method : Unknown !");
         }
         prevGradMatrix = gradMatrix;
         gradMatrix = new Array2DRowRealMatrix(gradient);

         System.out.println("Gradient : " + Arrays.toString(gradient) );

         //Step 5: see if we need to do another iteration, return our best score and arguments

         // If the total number of runs has exceeded maximum, then stop regardless
         // of what else happens.
         if( numIt >= this.maxIterations ){
            System.out.println("Reached maximum iterations !");
            finished = true;
         }

         // Converged if the score change, the solution change and the
         // gradient are all small.
         boolean stop = true;
         // Relative change is used only when lastScore ≥ relTol. Any zero or negative lastScore
         // falls back to absolute change. For example, 100 to 100.5 gives 0.005, while -3 to -3.5
         // gives 0.5.
         if( lastScore < this.relTol ){
            if( Math.abs(score - lastScore) >= this.relTol ){
               stop = false;
            }
         } else if( Math.abs((score - lastScore)/lastScore) >= this.relTol ) {
            stop = false;
         }
         if( stop && maxDiff >= this.relTol ) {
            stop = false;
         }
         if( stop ){
            for( int i=0;i<gradient.length;i++ ){
               // The gradient threshold is a fixed 1e-5, independent of relTol.
               if( Math.abs(gradient[i]) >= 0.00001 ){
                  stop = false;
                  break;
               }
            }
         }

         if( stop ){
            finished = true;
            System.out.println("Reached convergence level !");
         }

         // Jumping to the best point can move x away from xMatrix, which still holds the
         // line-search point used for the next update.
         if( bestResults.getValue() < itStartBestScore ){
            System.out.println("Found better solution ! New score : " + bestResults.getValue());
            double[] tempX = bestResults.getX();
            for( int i=0;i<x.length;i++ ){
               x[i] = tempX[i];
            }
            score = bestResults.getValue();
         } else {
            //no improvement, correct distMult for next iteration
            distMult *= 0.2;
         }
         System.out.println("Incumbent solution : " + Arrays.toString(x) );

         //check for time limit
         if( this.optTimeLimitSec<Integer.MAX_VALUE && ((System.currentTimeMillis() - startTime)*0.001 > this.optTimeLimitSec) ){
            System.out.println("\nTime limit (" + optTimeLimitSec + " sec) reached!");
            finished = true;
            numRestart = 0;
         }

         // if finished attempt to restart the search at the best solution.
         if( finished ){

            if( numRestart > 0 && bestResults.getValue() < lastRestartScore ){
               numRestart--;
               lastRestartScore = bestResults.getValue();
               
               System.out.println("Restarting search at current best solution." + " Restart left : " + numRestart );
               numIt = 0;
               score = bestResults.getValue();
               for( int i=0;i<x.length;i++ ){
                  x[i] = bestResults.getX()[i];
               }

               // reset the matrices
               xMatrix = new Array2DRowRealMatrix(x);
               hInv = null;

               //set the search distance length multiplier
               distMult = this.startDistMult;
               // After a restart the gradient is taken with the full startDistMult, like the first
               // one, and the previous gradient is dropped so hInv rebuilds from the identity.
               dist = distMult;
               //Compute initial gradient
               switch( this.gradientMethod ){
                  case FiniteGradientDescent.FINITE_GRADIENT_CENTRAL:
                     gradient = computeFiniteGradient2(x, dist );
                     break;
                  case FiniteGradientDescent.FINITE_GRADIENT_FORWARD:
                     gradient = computeFiniteGradient(score, x, dist );
                     break;
                  default:
                     throw new IllegalArgumentException("Gradient method : Unknown !");
               }
               prevGradMatrix = null;
               gradMatrix = new Array2DRowRealMatrix(gradient);
               finished = false;
            }
         }
      }

      this.lastRunTimeSec = (int)Math.round((System.currentTimeMillis() - startTime)*0.001);

      return this.bestResults;
   }

   public Results optimizeSP( double[] startPoint ){

      long startTime = System.currentTimeMillis();
      if( this.optTimeLimitSec < Integer.MAX_VALUE ){
         System.out.println("Time limit : " + this.optTimeLimitSec + " sec");
      } else {
         System.out.println("Time limit : no");
      }

      //Initialize the solution vector, use given value in startPoint
      double[] x = new double[func.getNumDimensions()];
      // The SP gradient is averaged over ceil(n*0.5) random directions, capped at 40. For example,
      // n = 10 gives 5 directions, and n = 100 gives 50, capped to 40.
      double subgRatio = 0.5;
      int subgMaxNum = 40;
      if( startPoint != null ){
         if( startPoint.length != x.length ){
            throw new IllegalArgumentException("The starting vector for finite gradient descent do not have the same dimension as the numerical function !");
         }
         for( int i=0;i<x.length; i++ ){
            x[i] = startPoint[i];
         }
      }
      if (!checkInBounds(x)) throw new IllegalArgumentException(
      "Gradient Descent error : starting point is not within maximum and minimum bounds !");

      double distMult = this.startDistMult;
      double dist = 1.0;

      int numIt = 0;

      int numRestart = this.maxNumRestart;
      double lastRestartScore = Double.POSITIVE_INFINITY;

      boolean finished = false;

      //RNG for the random perturbation directions.
      RandomStream rs = new MRG32k3a();

      //The current best solution
      System.out.println("Evaluating initial solution : " + Arrays.toString(x) );
      double score = func.eval(x);
      System.out.println("Initial score : " + score );
      updateBestResults( x, score );

      // This sets the field for good, not just for this call. optimizeStd and optimizeQN have no
      // case for SIMUL_PERTURBATIONS and throw, so call setGradientMethod before using them on
      // this object again.
      this.gradientMethod = FiniteGradientDescent.SIMUL_PERTURBATIONS;

      System.out.println("Finite gradient method used : " + this.gradientMethod );

      while (!finished)
      {
         // increase the iteration/time of total runs.
         numIt++;

         System.out.print("\nRound (" + (this.maxNumRestart-numRestart+1) + ")"
         + " ");
         System.out.println("Iteration : " + numIt + "" + " \t, current best" +
         " score : " + bestResults.getValue() );

         //Store the current best solution. If the best solutions has not changed after
         //all these steps then restart.
         double itStartBestScore = bestResults.getValue();

         double lastScore = score;
         double[] gradient = null;

         //Step 1: build gradient and determine direction to look for new solutions.

         //get the distance length by dividing distMult by itcounter
         dist = Math.max((1.0/numIt) * distMult, this.minDistance);
         System.out.println("Distance length : " + dist);

         //Build gradient vector.
         gradient = computeGradientSP(x, dist, rs, subgRatio, subgMaxNum );

         //here the gradient is the search direction, with opposite sign
         System.out.println("Gradient : " + Arrays.toString(gradient) );

         //Limit the largest component move to maxDistance
         double maxMoveDist = 0.0;
         for( int i=0;i<x.length;i++ ){
            if( Math.abs(gradient[i]*dist) > maxMoveDist ){
               maxMoveDist = Math.abs(gradient[i]*dist);
            }
         }

         if( maxMoveDist > this.maxDistance ){
            dist *= (this.maxDistance/maxMoveDist );
         }
         System.out.println("Move distance length : " + dist);

         //Step 2: attempt to move to a new current best solution by
         //brute force guessing: x_r = x_i - d*v

         //Move the solution
         double[] newX = new double[x.length];
         for( int i=0;i<x.length;i++ ){
            newX[i] = x[i] - (gradient[i]*dist) ;
         }

         //Adjust new trial solution bounds if required
         adjustSolutionBounds(newX, this.maxBounds, this.minBounds);

         System.out.println("Evaluating new solution : " + Arrays.toString(newX) );
         score = func.eval(newX);
         System.out.println("Score : " + score );
         updateBestResults( newX, score );

         //Step 3: Search and make the modifications required, find the right dist to search over, write value of sum for each iteration

         // check if all components of the gradient are = 0.
         boolean gradientNull = true;
         for( int i=0;i<gradient.length;i++ ){
            if( Math.abs(gradient[i]) >= 1e-20 ) {
               gradientNull = false;
               break;
            }
         }
         if( gradientNull ) System.out.println("Gradient is NULL, do not" +
         " perform line search.");
         if( !gradientNull ){

            if( score > lastScore ){
               System.out.println("Worse score, executing preliminary" +
               " correction on dist : " + dist );
               // distMult is halved once per worse first step, not once per quartering.
               distMult *= (0.5);

               while( score > lastScore && dist > 1e-10 ){

                  dist /= 4.0;

                  //change new solution bounds
                  for(int i=0;i<x.length;i++){
                     newX[i] = x[i] - gradient[i]*dist;
                  }

                  //make sure the above new solution do not violate user-given bounds.
                  adjustSolutionBounds(newX,this.maxBounds,this.minBounds);

                  score = func.eval(newX);
                  System.out.println("Reduced score : " + score + "\t dist : " + dist );
                  updateBestResults( newX, score );
               }
               dist *= 2.0;
               for(int i=0;i<x.length;i++){
                  newX[i] = x[i] - gradient[i]*dist;
               }
               adjustSolutionBounds(newX,this.maxBounds,this.minBounds);
               double tempScore = func.eval( newX );
               updateBestResults( newX, tempScore );
               if( tempScore < score ){
                  dist *= 2.0;
               }

            } else {

               //score is better than last score, attempt to increase dist and see score improvement
               double extScore = score;
               double lastS = 0.0;
               do{
                  //assume score worked for dist, apply extended search to find best possible score
                  lastS = extScore;
                  dist *= 2.0;
                  for(int i=0;i<x.length;i++){
                     newX[i] = x[i] - gradient[i]*dist;
                  }
                  adjustSolutionBounds(newX,this.maxBounds,this.minBounds);
                  extScore = func.eval(newX);
                  System.out.println("Extended score : " + extScore);
                  updateBestResults( newX, extScore );
               } while( extScore < lastS);
            }

            //we found an interval which potentially include an optimal solution, use golden search method to scan this interval
            System.out.println("Executing golden section search on dist interval : ]0, " + dist + "[");

            /*
            * Define the search interval and use golden search algorithm to find the minimum of this function
            * using another solver in order to find an optimal gradient in the direction of minimization.
            */

            GoldenSearchFunction gsf = new GoldenSearchFunction(func, x, gradient);

            // The floor here is 1e-10 and the tolerance below is 5% of the interval, both looser
            // than in the other two methods.
            if( dist < 1.0e-10 ){
               // min distance to apply golden section search
               dist = 1.0e-10;
            }
            double tol = dist*0.05;
            GoldenSectionSearch.Result res = GoldenSectionSearch.minimize(0.0, dist, gsf, tol);

            //Attempt to create a new current best solution
            for(int i=0;i<x.length;i++){
               newX[i] = x[i] - gradient[i]*res.getX();
            }

            //score after golden section search
            score = res.getValue();
            adjustSolutionBounds(newX,this.maxBounds,this.minBounds);

         }

         double maxDiff = computeMaxDiffRatio(x, newX);
         System.out.println("Max diff : " + maxDiff);

         // change the start and current solution to new solution
         for(int i=0;i<x.length;i++){
            x[i] = newX[i];
         }
         updateBestResults( x, score );

         //Step 4: see if we need to do another iteration, return our best score and arguments

         // If the total number of runs has exceeded maximum, then stop regardless
         // of what else happens.
         if( numIt >= this.maxIterations ){
            System.out.println("Reached maximum iterations !");
            finished = true;
         }

         // Converged if the score change, the solution change and the
         // gradient are all small.
         boolean stop = true;
         if( lastScore < this.relTol ){
            if( Math.abs(score - lastScore) >= this.relTol ){
               stop = false;
            }
         } else if( Math.abs((score - lastScore)/lastScore) >= this.relTol ) {
            stop = false;
         }
         if( stop && maxDiff >= this.relTol ) {
            stop = false;
         }
         if( stop ){
            for( int i=0;i<gradient.length;i++ ){
               if( Math.abs(gradient[i]) >= 0.00001 ){
                  stop = false;
                  break;
               }
            }
         }

         if( stop ){
            finished = true;
            System.out.println("Reached convergence level !");
         }

         if( bestResults.getValue() < itStartBestScore ){
            System.out.println("Found better solution ! New score : " + bestResults.getValue());
            double[] tempX = bestResults.getX();
            for( int i=0;i<x.length;i++ ){
               x[i] = tempX[i];
            }
            score = bestResults.getValue();
         } else {
            //no improvement, correct distMult for next iteration
            distMult *= 0.2;
         }
         System.out.println("Incumbent solution : " + Arrays.toString(x) );

         //check for time limit
         if( this.optTimeLimitSec<Integer.MAX_VALUE && ((System.currentTimeMillis() - startTime)*0.001 > this.optTimeLimitSec) ){
            System.out.println("\nTime limit (" + optTimeLimitSec + " sec) reached!");
            finished = true;
            numRestart = 0;
         }

         // if finished attempt to restart the search at the best solution.
         if( finished ){

            if( numRestart > 0 && bestResults.getValue() < lastRestartScore ){
               numRestart--;
               lastRestartScore = bestResults.getValue();
               
               System.out.println("Restarting search at current best solution." + " Restart left : " + numRestart );
               numIt = 0;
               distMult = this.startDistMult;
               score = bestResults.getValue();
               for( int i=0;i<x.length;i++ ){
                  x[i] = bestResults.getX()[i];
               }
               finished = false;
            }
         }
      }

      this.lastRunTimeSec = (int)Math.round((System.currentTimeMillis() - startTime)*0.001);

      return bestResults;
   }

   /**
    * Computes the maximum marginal % change in the components of the vectors
    * to report the maximum change, to determine termination of optimization
    * based on the tolerance specified.
    * @param oldX
    * @param newX
    * @return max real diff
    */
   private double computeMaxDiffRatio( double[] oldX, double[] newX ){

      double maxDiff = 0.0;
      double changeRatio = 0.0;
      for(int i=0;i<oldX.length;i++){
         // Components within 1e-30 of zero use absolute change, which avoids division by about
         // zero. For example, 2 to 2.5 gives 0.25, and 0 to 0.003 gives 0.003.
         if( oldX[i] < 1e-30
            && oldX[i] > -1e-30 ){
            changeRatio = Math.abs( newX[i] - oldX[i]);
         } else {
            changeRatio = Math.abs( (newX[i] - oldX[i])/oldX[i]);
         }

         if( changeRatio > maxDiff ) maxDiff = changeRatio;
      }

      return maxDiff;
   }

   /**
    * Clamps each component of the solution vector to the min and max bounds.
    * @param x
    *     solution vector to be adjusted, returned value
    * @param max
    *     maximum bound vector
    * @param min
    *     minimum bound vector
    * @return boolean
    *     true if vector will be modified flase if not
    */
   protected static boolean adjustSolutionBounds( double[] x,
   double[] max, double[] min ){

      boolean modified = false;

      for( int i=0;i<x.length; i++ ){

         // This assumes min[i] ≤ max[i], which setBounds enforces. The max test comes first, so a
         // value above max is never then compared with min.
         if( x[i]>max[i] ){
            x[i] = max[i];
            modified = true;
         } else if( x[i]<min[i] ){
            x[i] = min[i];
            modified = true;
         }
      }
      return modified;
   }

   /**
    * Adjust the search direction length of the decision variable.
    * @param x
    *     decision variable vector
    * @param dir
    *     search direction vector
    * @param max
    *      max bounds vector
    * @param min
    *      min bounds vector
    * @param length
    *      current added length applied in first search before adjustments
    * @return double
    *      the search length that will be applied so that the search remains
    *      within bounds.
    */
   protected static double adjustSearchDirLength( double[] x,
   double[] dir, double[] max, double[] min, double length ){

      if( length < 0.0 ) throw new IllegalArgumentException("Error in adjusting" +
      " search direction length : cannot have NEGATIVE move length !");

      // The method returns the largest step, no longer than length, that keeps every component in
      // bounds. For x = 1, dir = 2, max = 3 and length 5, the result is (3-1)/2 = 1.
      if( length < 1e-50 )
         return 0.0;

      double[] newX = new double[x.length];
      double maxLength = Double.POSITIVE_INFINITY;
      for(int i=0;i<x.length;i++){

         // The starting point must already be in bounds, otherwise the ratios could be negative.
         if( x[i]>max[i] || x[i]<min[i] ) throw new IllegalArgumentException(
         "Error while adjusting search length : solution is out of bound !" );

         newX[i] = x[i]+(dir[i]*length);

         if( newX[i] > max[i] ){
            double r = (max[i] - x[i])/dir[i];
            if( r < maxLength ) maxLength = r;
         } else if( newX[i] < min[i] ){
            double r = (min[i] - x[i])/dir[i];
            if( r < maxLength ) maxLength = r;
         }
      }

      if( maxLength < 0.0 ){
         //ERROR!
         System.out.println("\n\nERROR !!!!!!!!!!!");
      }

      if( maxLength < Double.POSITIVE_INFINITY ){
         return maxLength;
      } else {
         return length;
      }
   }

   /**
    * Hook allowing subclasses to relocate the search after the algorithm has
    * converged to a local minimum.<p>
    *
    * This method is used in the optimizeStd() method call. If it returns a
    * non-null result, the search continues from the returned solution;
    * otherwise the search finishes. The default implementation returns null.
    * @param currSolution
    *    The current solution.
    * @param currScore
    *    The score of currSolution.
    * @param currBestSol
    *    The best known solution, could differ from current solution.
    * @return The locatin of the relocated vector, and its score.
    */
   protected Results manualRelocation( double[] currSolution, double currScore, Results currBestSol ){
      return null;
   }

   public void setUseManualRelocation( boolean b ){
      this.useManualRelocation = b;
   }

   public boolean getUseManualRelocation(){
      return this.useManualRelocation;
   }

   /**
    * Check if the provided vector is within bounds.
    * @param x
    *    Vector to check.
    * @return
    *    Boolean.
    */
   public boolean checkInBounds( double[] x ){
      for( int i=0;i<x.length;i++ ){
         // A NaN component passes, since both comparisons are false.
         if( x[i] > this.maxBounds[i] ) return false;
         if( x[i] < this.minBounds[i] ) return false;
      }
      return true;
   }


   /**
    * Compute the maximum absolute difference of corresponding elements
    * of the two given vectors of the same dimension.
    * @param x1
    * @param x2
    * @return the maximum absolute difference.
    */
   public static double computeMaxAbsDiff( double[] x1, double[] x2 ){
      // Lengths must match; this is the only check here that throws for unequal lengths.
      if( x1.length != x2.length )
         throw new IllegalArgumentException("Error : Comparing vectors of" +
         " different lengths !");
      double max = 0.0;
      double t = 0.0;
      for( int i=0;i<x1.length;i++ ){
         t = Math.abs( x1[i] - x2[i] );
         if( t > max ) max = t;
      }
      return max;
   }


   /**
    * Compute the finite gradient with a forward difference, or a backward
    * difference when the forward point is near the max bound.
    * @param xScore
    *    Current score of x.
    * @param x
    *    The solution vector to derive gradient from.
    * @param delta
    *    The step size of variation in the solution vector.
    * @return gradient vector
    */
   protected double[] computeFiniteGradient( double xScore, double[] x,
   double delta ){

      if( delta <= 0.0 ) throw new IllegalArgumentException("Finite gradient" +
      " descent method : delta must greate > 0 !");

      double[] gradient = new double[x.length];

      double score = 0.0;
      for( int i=0;i<x.length; i++ ){

         // A variable fixed by equal bounds gets a zero gradient and costs no evaluation.
         if( this.maxBounds[i] == this.minBounds[i] ){
            //Neglect this variable
            gradient[i] = 0.0;

         } else {

            // A forward difference is used when x + delta stays strictly below the max bound.
            // xScore must be f(x) for this to be a valid difference.
            if( x[i] + delta < this.maxBounds[i] ){

               //Forward vector is withing bounds
               //Compute f(x+delta) - f(x)
               x[i] += delta;
               // Each probe is a full evaluation and may become the best result. x is changed in
               // place and restored, so no other code may read x during this call.
               score = func.eval(x);
               updateBestResults( x, score );
               x[i] -= delta;
               gradient[i] = (score - xScore)/delta;

            } else {

               //Forward vector reached bounds
               double delta2 = delta;

               // A backward difference is used when delta is below 1e-4 or when x is within 5% of
               // delta of the max bound. Otherwise the forward step is shortened to reach the
               // bound. For max 10 and delta 1, x = 9.8 steps forward by 0.2, while x = 9.99 steps
               // back by 1.
               if( delta < 0.0001 || x[i] + 0.05*delta > this.maxBounds[i] ){
                  //this means x is very near the max bound,
                  //use a backward difference instead
                  if( x[i] - delta < this.minBounds[i] ){
                     // The backward step is shortened so the probe stays at or above the min
                     // bound.
                     delta2 = x[i] - this.minBounds[i];
                  }

                  x[i] -= delta2;
                  score = func.eval(x);
                  updateBestResults( x, score );
                  x[i] += delta2;
                  gradient[i] = (xScore - score)/delta2;

               } else {

                  //go to the highest possible forward value while remaining inside the
                  //solution space as defined by the user defined maxBounds
                  delta2 = this.maxBounds[i] - x[i];

                  x[i] += delta2;
                  score = func.eval(x);
                  updateBestResults( x, score );
                  x[i] -= delta2;
                  gradient[i] = (score - xScore)/delta2;
               }
            }
         }
      }

      return gradient;
   }

   /**
    * Compute the finite gradient with a central difference, clipped to
    * the bounds.
    * @param x
    *    The solution vector to derive gradient from.
    * @param delta
    *    The step size of variation in the solution vector.
    * @return Gradient array
    */
   protected double[] computeFiniteGradient2( double[] x, double delta ){

      if( delta <= 0.0 ) throw new IllegalArgumentException("Finite gradient" +
      " descent method : delta must be > 0 !");

      double[] gradient = new double[x.length];

      double score1 = 0.0;
      double score2 = 0.0;
      for( int i=0;i<x.length; i++ ){

         if( this.maxBounds[i] == this.minBounds[i] ){
            //Neglect this variable
            gradient[i] = 0.0;

         } else {

            double x1 = Math.min(x[i] + delta, this.maxBounds[i]);
            double x2 = Math.max(x[i] - delta, this.minBounds[i]);
            // The clipped span is the divisor. For example, x = 9.5, max 10 and delta 1 give x1 =
            // 10, x2 = 8.5 and a divisor of 1.5, not 2.
            double realDist = x1 - x2;
            // The saved value restores x[i] exactly after the two probes.
            double tempX = x[i];

            x[i] = x1;
            score1 = func.eval(x);
            updateBestResults( x, score1 );

            x[i] = x2;
            score2 = func.eval(x);
            updateBestResults( x, score2 );

            //Return to original value of x[i]
            x[i] = tempX;

            gradient[i] = (score1 - score2)/realDist;
         }
      }

      return gradient;
   }

   /**
    * Compute the simultaneous perturbation gradient using a two-sided
    * approximation.
    * @param x
    *    The solution vector to derive gradient from.
    * @param delta
    *    The step size of variation in the solution vector.
    * @param rs
    * @param subgNumRatio
    * @param subgMaxNum
    * @return Gradient array
    */
   protected double[] computeGradientSP( double[] x, double delta,
   RandomStream rs, double subgNumRatio, int subgMaxNum ){

      if( delta <= 0.0 ) throw new IllegalArgumentException("Simultaneous perturbation" +
      " : delta must be > 0 !");

      if( subgNumRatio < 0.0 || subgNumRatio > 1.0 )
         throw new IllegalArgumentException("subgNumRatio must be in the" +
         " range ]0, 1] !");

      if( subgMaxNum < 1 )
         throw new IllegalArgumentException("subgMaxNum cannot be less than 1 !");

      // avgCount is ceil(n*subgNumRatio) capped at min(subgMaxNum, n). For n = 7 and ratio 0.5
      // this is ceil(3.5) = 4.
      int averNum = Math.min( subgMaxNum, x.length);
      int avgCount = (int)Math.ceil( x.length * subgNumRatio) ;

      if( avgCount>averNum ){
         //replace count with max num subg
         avgCount = averNum;
      }

      double[] gradient = new double[x.length];
      for( int i=0;i<gradient.length; i++ ){
         gradient[i] = 0.0;
      }

      double score1 = 0.0;
      double[] x1 = new double[x.length];
      double score2 = 0.0;
      double[] x2 = new double[x.length];

      double[] dir = new double[x.length];

      System.out.println("Compute the average of : " + avgCount + " gradients.");
      for( int k=0;k<avgCount;k++ ){

         double r=0.0;
         for( int i=0;i<dir.length;i++ ){
            r = rs.nextDouble();
            // Each component is perturbed by ±1 with equal chance, so every component moves
            // together.
            if( r<0.5 ) dir[i] = -1;
            else dir[i] = 1;
         }
         System.out.println("SP gradient direction : " + Arrays.toString(dir));

         for( int i=0;i<x.length; i++ ){
            x1[i] = x[i] + delta*dir[i];
            x2[i] = x[i] - delta*dir[i];
            // Both ends are clipped to the bounds, so the real span x1 - x2 can be shorter than
            // 2*delta*dir[i].
            if( x1[i]>this.maxBounds[i] ) x1[i]=this.maxBounds[i];
            else if( x1[i]<this.minBounds[i] ) x1[i] = this.minBounds[i];
            if( x2[i]>this.maxBounds[i] ) x2[i]=this.maxBounds[i];
            else if( x2[i]<this.minBounds[i] ) x2[i] = this.minBounds[i];
         }

         score1 = func.eval(x1);
         updateBestResults( x1, score1 );
         score2 = func.eval(x2);
         updateBestResults( x2, score2 );

         for( int i=0;i<x.length; i++ ){
            double diff = x1[i]-x2[i];
            // A component whose two ends clip to the same value adds no term, which avoids
            // dividing by zero.
            if( diff>1e-100
               || diff<-1e-100 )
               gradient[i] += (score1 - score2)/diff;

         }
      }
      //average
      for( int i=0;i<gradient.length; i++ ){
         // The sum is divided by avgCount even for components that added no term in some samples.
         gradient[i] /= (double)avgCount;
      }
      return gradient;
   }

   public Results getBestResults(){
      return this.bestResults;
   }

   /**
    * Results of the gradient descent calculations. The <code>Results</code> is
    * an array of decsision variables and the objective function value.
    */
   public static class Results {

      private double f = Double.POSITIVE_INFINITY;
      private double[] x = null;

      /**
       * The copy makes each Results independent of the array passed in. getX returns the internal
       * array, which callers only read element by element.
       */
      public Results( double[] x, double f ){
         this.f = f;
         if( x!=null ){
            this.x = new double[x.length];
            for( int i=0;i<x.length;i++ ){
               this.x[i] = x[i];
            }
         }
      }

      /**
       * Returns the decision variable vector.
       * @return x
       */
      public double[] getX(){
         return x;
      }

      /**
       * Returns the score or objective function value at the returned x vector.
       * @return double
       */
      public double getValue(){
         return f;
      }
   }//end of Results class


   /**
    * The golden search function is a single variable function defined to
    * provide values using the <code>multiDimNumFunction</code> variable and
    * a search direction vector <code>gradient</code>. The function will
    * evaluate x values for each line in the search vector and bound them
    * correspondingly if the limits have been reached.
    */
   private class GoldenSearchFunction implements NumFunction {

      MultiDimNumFunction func = null;
      double[] gradient = null;
      double[] solution = null;

      public GoldenSearchFunction( MultiDimNumFunction func,
      double[] solution, double[] gradient ){
         this.func = func;
         // This keeps a reference to the caller's x, not a copy. x must not change while
         // GoldenSectionSearch is running, and all callers rewrite x only after minimize returns.
         this.solution = solution;
         this.gradient = gradient;
      }

      @Override
      public double eval(double x){

         System.out.println("Golden search diff : " + x);
         double[] newSolution = new double[solution.length];
         for( int i=0;i<newSolution.length;i++){
            // This moves against the given direction, solution - t*gradient. optimizeStd and
            // optimizeSP pass the gradient itself; optimizeQN passes the negated search direction
            // so the step goes along +sdir.
            newSolution[i] = solution[i]-(x*gradient[i]);
            //bound each dimension
            if( newSolution[i] > maxBounds[i] ){
               newSolution[i] = maxBounds[i];
            } else if( newSolution[i] < minBounds[i] ){
               newSolution[i] = minBounds[i];
            }
         }
         //adjust all again to make sure satisfying bounds
         adjustSolutionBounds(newSolution,maxBounds,minBounds);
         return func.eval(newSolution);
      }
   }
}
