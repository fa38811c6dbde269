/*
 * Adds a random relocation step to the inherited descent. manualRelocation tries a few random
 * values for each of the first maxWeightsIndex entries of the current solution, always with the
 * opposite sign to that entry, and evaluates each through the inherited func. It keeps the best
 * single-entry change and also builds a hybrid vector holding each entry's best value. The hybrid
 * is then evaluated, and the better of the two is recorded and returned only if it beats the
 * current score.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import umontreal.iro.lecuyer.ccoptim.util.FiniteGradientDescent;
import umontreal.iro.lecuyer.ccoptim.util.MultiDimNumFunction;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

public class GradientDescentWeightRouting extends FiniteGradientDescent
{
   protected RandomStream randStream = null;
   /**
    * Random candidates tried for each relocated entry.
    */
   protected int numRandomTest = 3;
   
   /**
    * Number of leading parameters in the routing parameter vector that are tested during manual relocation
    */
   public int maxWeightsIndex = 1;
   
   /**
    * Upper bound on the magnitude of a relocated value; with the defaults each candidate has
    * magnitude between 0 and 1/60.
    */
   protected double maxRelocationValue = 1.0/60.0;
   protected double minRelocationValue = 0.0;
   
   public GradientDescentWeightRouting(MultiDimNumFunction f, double startDistMult, int maxIt, double relTol)
   {
      super(f, startDistMult, maxIt, relTol);
      // Without a supplied stream, each instance gets its own new MRG32k3a stream.
      randStream = new MRG32k3a();
   }
   
   public GradientDescentWeightRouting(MultiDimNumFunction f, double startDistMult, int maxIt, double relTol, RandomStream rand)
   {
      super(f, startDistMult, maxIt, relTol);
      randStream = rand;
   }   
   
   public void setMaxWeightsIndex(int m)
   {
      this.maxWeightsIndex = m;
   }
   
   public void setMaxRelocationValue(double max)
   {
      if(max < 0)
      {
         throw new IllegalArgumentException("Error while setting max relocation value : cannot be negative !");
      }
      
      this.maxRelocationValue = max;
   }
   
   public double getMaxRelocationValue()
   {
      return maxRelocationValue;
   }
   
   public void setMinRelocationValue(double min)
   {
      if(min < 0)
      {
         throw new IllegalArgumentException("Error while setting min relocation value : cannot be negative !");
      }
      
      this.minRelocationValue = min;
   }
   
   public double getMinRelocationValue()
   {
      return minRelocationValue;
   }
   
   /**
    * Try to perform relocation of the current flow control parameter vector elements to see if a better solution can be reached
    * 
    * @param currSolution
    * @param currScore
    * @param currBestSol
    * @return new solution, or null if no such solution different than the current one is found
    */
   @Override
   protected Results manualRelocation(double[] currSolution, double currScore, Results currBestSol)
   {
      System.out.println("\nExecuting manual relocation of solution ...");
      
      // Swaps the bounds in the fields themselves, so reversed settings stay corrected for later
      // calls.
      if(maxRelocationValue < minRelocationValue)
      {
         double temp = this.maxRelocationValue;
         maxRelocationValue = minRelocationValue;
         minRelocationValue = temp;
      }
      
      // Working copy; only one entry differs from currSolution at a time, so each score measures a
      // single change.
      double x[] = new double[currSolution.length];
      for(int i=0;i<x.length;i++)
      {
         x[i] = currSolution[i];
      }         
      
      double score = currScore;      
      double bestX[] = new double[x.length];
      // Starts at infinity so the first candidate below currScore is taken.
      double bestScore = Double.POSITIVE_INFINITY;
      
      double hybridX[] = currSolution.clone();
      
      // Throws unless the solution length is a multiple of 3.
      if(x.length % 3 > 0)
      {
         throw new IllegalStateException("Error : solution vector size is a multiple of 3 !");
      }
      
      for(int i=0;i<maxWeightsIndex;i++)
      {
         // Each entry's hybrid value must beat currScore, not another entry's best.
         double hybScore = currScore;
         hybridX[i] = currSolution[i];
         
         for(int j=0;j<this.numRandomTest;j++)
         {   
            // Generate a new parameter between [minRelocationValue , maxRelocationValue]
            double rand = randStream.nextDouble() * (maxRelocationValue-minRelocationValue) + minRelocationValue;               
            
            // Reduce parameter
            if(currSolution[i] >= 0)
            {
               // Flips the sign against the current entry: with the range [0, 1/60], a draw of 0.5
               // gives 1/120, and a current value of 0.2 makes the candidate -1/120.
               rand *= -1;
            }
            
            x[i] = rand;
            score = this.func.eval(x);
            
            System.out.println("Testing dimension : " + i + " with weight : " + rand + ", score = " + score);               
           
            // Better individual solution than the previous one
            if(score < bestScore && score < currScore)
            {
               // Only changes that beat both the running best and currScore are kept.
               bestScore = score;
               
               for(int k=0;k<bestX.length;k++)
               {
                  bestX[k] = x[k];
               }                  
            }
            
            // Better hybrid solution than the previous one
            if(score < hybScore)
            {
               hybScore = score;
               // The hybrid keeps each entry's best value, although those values were scored
               // separately and never together.
               hybridX[i] = rand;
            }
         }
         // Restores the entry before the next dimension is tested.
         x[i] = currSolution[i];
      }
      
      System.out.println("Simulate hybrid solution ... ");
      // The hybrid must be scored as a whole, since the per-entry scores do not predict the score
      // of the combination.
      double hybScore = this.func.eval(hybridX);
      
      if(hybScore < currScore || bestScore < currScore)
      {
         System.out.printf("Found better score : %f\n",(hybScore<bestScore)?hybScore:bestScore);
         
         // On a tie the single-change vector wins.
         if(hybScore < bestScore)
         {
            this.updateBestResults(hybridX, hybScore);
            return new Results(hybridX, hybScore);
         }
         else
         {
            this.updateBestResults(bestX, bestScore);
            return new Results(bestX, bestScore);
         }
      }
      
      System.out.println("Could not find better solution than current score with manual relocation !");
      
      // Null tells the caller that no relocated vector beat currScore.
      return null;
   }
}
