package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.ccoptim.util.RunTimeLimit;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.randvar.NormalGen;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.stat.Tally;
import umontreal.iro.lecuyer.util.Pair;

public abstract class AbstractMGAWeightRouting implements RunTimeLimit
{
   public double normalDistMinStd = 0.000001;
   
   protected boolean initUserParams = false;
   protected double initUserParamsStdRatio = 0.1;
   
   protected CallCenterSim sim = null;
   protected CallCenter cc = null;
   protected RoutingObjectiveFunc objFunc = null;

   protected int numTypes = 0;
   protected int numGroups = 0;
   protected boolean canServe[][] = null;   
   protected int numDimensions = 0;
   protected int totalNumSkills = 0;
   protected ArrayList<Pair<Integer,Integer>> skillList = null;

   protected Results bestResults = null;
   
   protected RandomStream rs = null;
   
   protected int popSize = -1;
   protected int popKeep = -1;
   protected double bestSolPopRatio = 0.3;
   protected int maxIt = -1;
   protected int maxNoImprIt = -1;
   protected double tol = 1E-10;

   // 0 < simRepRatio <= 1 = the ratio of minimum replications required to
   // reduce the simulation time
   protected double simRepRatio = 0.25;

   // MGA
   protected double numNormalRatio = 2;
   
   protected boolean mgaSmoothing = true;
   protected double mgaSmoothingRatio = 0.5;
   
   protected int lastRunTimeSec = 0;
   protected int timeLimitSec = Integer.MAX_VALUE;
   
   /**
    * Constructor
    * 
    * @param sim
    * @param objFunc
    */
   public AbstractMGAWeightRouting(CallCenterSim sim, RoutingObjectiveFunc objFunc)
   {
      this.sim = sim;
      this.objFunc = objFunc;
      cc = sim.getCallCenter();
      
      numTypes = cc.getNumInContactTypes();
      numGroups = cc.getNumAgentGroups();
      canServe = new boolean[numGroups][numTypes];
      
      // Check if the group is empty (no agents in any main period)
      boolean emptyGroup[] = new boolean[numGroups];
      for(int g=0;g<numGroups;g++)
      {
         emptyGroup[g] = true;
         for(int p=0;p<cc.getNumMainPeriods();p++)
         {
            if(cc.getAgentGroupManager(g).getEffectiveStaffing(p) > 0)
            {
               emptyGroup[g] = false;
               break;
            }
         }
         
         if(emptyGroup[g])
         {
            System.out.println("Group " + g + " is empty. Do no optimize the parameters related to this group.");
         }
      }
      
      Router router = cc.getRouter();      
      skillList = new ArrayList<Pair<Integer,Integer>>(numTypes * 3);
      
      for(int i=0;i<numTypes;i++)
      {         
         for(int g=0;g<numGroups;g++)
         {
            // Check if the group can serve the type
            if(router.canServe(g, i) && !emptyGroup[g])
            {
               canServe[g][i] = true;
               skillList.add(new Pair<Integer,Integer>(i,g));
            }
            else
            {
               canServe[g][i] = false;
            }
         }
      }
      
      totalNumSkills = skillList.size();
      
      numDimensions = computeNumDimensions();
      
      System.out.println("Total number of skills : " + totalNumSkills);
      
      rs = new MRG32k3a();
   }
   
   public void setInitUserParams(boolean s)
   {
      this.initUserParams = s;
   }
   
   public boolean getInitUserParams()
   {
      return initUserParams;
   }
   
   public void setInitUserParamsStdRatio(double ratio)
   {
      if(ratio <= 0)
         throw new IllegalArgumentException("User-defined standard ratio must be greater than 0!");
      
      this.initUserParamsStdRatio = ratio;
   }
   
   public double getInitUserParamsStdRatio()
   {
      return initUserParamsStdRatio;
   }
   
   public int getTotalNumSkills()
   {
      return totalNumSkills;
   }
   
   public List<Pair<Integer,Integer>> getSkillList()
   {
      return skillList;
   }
   
   /**
    * Returns the dimension of the solution to be optimized by MGA (dimension is different from the total number 
    * of skills). For example, in the case of instantaneous problem, the total number of variables is typically 
    * larger than the number of dimensions (there is dependency between variables).
    * 
    * @return dimension of the solution to be optimized
    */
   protected abstract int computeNumDimensions();
   
   /**
    * Sets the random stream.
    * 
    * @param s random stream
    */
   public void setRandomStream(RandomStream s)
   {
      this.rs = s;
   }
   
   public RandomStream getRandomStream()
   {
      return rs;
   }
   
   /**
    * Sets the ratio of the short replications
    * @param r
    */
   public void setSimRepRatio(double r)
   {      
      this.simRepRatio = r;
   }
      
   public double getSimRepRatio()
   {
      return this.simRepRatio;
   }
   
   /**
    * Sets the percentage of good solutions to run normal replications (100%, 200%, 300%) wrt popKeep
    * 
    * @param r
    */
   public void setNumNormalRatio(double r)
   {
      if(r < 1.0)
         throw new IllegalArgumentException("Error : numNormalRatio cannot be less than 1 !");
      
      this.numNormalRatio = r;
   }
   
   public double getNumNormalRatio()
   {
      return this.numNormalRatio;
   }
   
   /**
    * Sets the ratio of solutions parameters to use as the new mean and standard deviation of MGA
    * (this is the ratio with respect to the 'popKeep' parameter). For example if popKeep is 20 and
    * bestSolPopRatio is 0.4 then the 8 best solutions will be used to compute the new mean and standard
    * deviation.
    * @param r
    */
   public void setBestSolPopRatio(double r)
   {      
      if(r <= 0)
         throw new IllegalArgumentException("The bestSolPopRatio must be greater than 0!");
      
      this.bestSolPopRatio = r;
   }
   
   public double getBestSolPopRatio()
   {
      return this.bestSolPopRatio;
   }
   
   /**
    * Speciefies if MGA smoothing should be used when generating new mean and std
    */
   public void setMGASmoothing(boolean s)
   {
      this.mgaSmoothing = s;
   }
   
   /**
    * Returns if MGA smoothing is used to generate new mean and std
    * @return
    */
   public boolean getMGASmoothing()
   {
      return this.mgaSmoothing;
   }
   
   /**
    * Sets the MGA smoothing ratio (must be between [0,1])
    * @param r
    */
   public void setMGASmoothingRatio(double r)
   {
      if(r > 1.0 || r < 0)
      {
         throw new IllegalArgumentException("The MGA smoothing ratio must be inclusively between 0 and 1!");
      }
      
      this.mgaSmoothingRatio = r;
   }   
  
   public double getMGASmoothingRatio()
   {
      return mgaSmoothingRatio;
   }
   
   @Override
   public void setTimeLimitSec(int sec)
   {
      timeLimitSec = sec;      
   }
   
   @Override
   public int getTimeLimitSec()
   {
      return timeLimitSec;
   }
   
   @Override
   public int getLastRunTimeSec()
   {
      return lastRunTimeSec;
   }
   
   public void optimize(int popSize, int popKeep, int maxIt, int maxNoImprIt, double tol)
   {  
      if(popSize <= 0 || popKeep <= 0 || maxIt <= 0 || maxNoImprIt <= 0)
         throw new IllegalArgumentException("Pop size, Pop keep, max iter. and max no impr. iter. must be positive numbers !");
      
      long startTime = System.currentTimeMillis();
      
      System.out.println("Optimization parameters : ");
      System.out.println("Pop size : " + popSize + " , popKeep : " + popKeep + " , maxIt : " + maxIt + " , maxNoImprIt : " + maxNoImprIt + " , tol : " + tol);      
      System.out.println("MGA smoothing : " + mgaSmoothing);
      if(mgaSmoothing)
      {
         System.out.println("MGA smoothing ratio : " + mgaSmoothingRatio);
      }
      printExtraInitialParameters();
      
      if(timeLimitSec < Integer.MAX_VALUE)
      {
         System.out.println("Time limit : " + timeLimitSec + " sec");
      }
      else
      {
         System.out.println("Time limit : no");
      }
      
      bestResults = null;
      
      double x[][] = new double[popSize][];
      double score[] = new double[popSize];
      
      double mean[] = initializeMean();      
      if(mean.length != numDimensions)
      {
         throw new IllegalArgumentException("Error occured while initializing the mean vector, invalid dimension :" + mean.length);
      }
      
      double std[] = initializeStd();      
      if(std.length != numDimensions)
      {
         throw new IllegalArgumentException("Error occured while initializing the standard deviation vector, invalid dimension :" + std.length);
      }
      
      RepSimParams repsim = (RepSimParams)sim.getSimLogic().getSimParams();
      final int normalRep = repsim.getMinReplications();
      final int shortRep = (int)Math.ceil(normalRep * simRepRatio);
      
      final int numNormalSim = (int)Math.min((popKeep*numNormalRatio),popSize);
      final int bestSolCount = (int)Math.max(1,Math.ceil(popKeep*bestSolPopRatio));
      
      System.out.println("Normal replications : " + normalRep);
      System.out.println("Short replications : " + shortRep);
      System.out.println("number of normal sim : " + numNormalSim);
      
      double saveRatio = ((double)popSize*shortRep + (double)numNormalSim*normalRep)/(normalRep*popSize);
      
      System.out.println("Effective rep sim ratio : " + saveRatio);
      
      int numIt = 0;
      int noImprItCount = 0;
      double lowestQuantileCost = Double.POSITIVE_INFINITY;
      boolean finished = false;
      
      while(!finished)
      {
         numIt++;
         
         System.out.println("\nExecuting iteration : " + numIt);         
         System.out.println("No quantile improvement iteration count: " + noImprItCount + "/" + maxNoImprIt);
         System.out.println("Generating population of size : " + popSize);
         System.out.println("Means : " + Arrays.toString(mean));
         System.out.println("Stds : " + Arrays.toString(std));
         
         // Short simulation (score cost comparison)
         List<Diff<Integer,Double>> rList = new ArrayList<Diff<Integer,Double>>(popSize);   
         
         // Short-simulation of all solutions
         repsim.setMinReplications(shortRep);         
         System.out.println("Executing short simulation ...");

         int genCount = 0;
         for(int i=0;i<popSize;i++)
         {
            double temp[] = null;
            boolean isValid = false;
            
            do
            {
               temp = generateSolution(mean, std);
               isValid = isSolutionValid(temp);
               genCount++;
            }
            while(!isValid);
            
            x[i] = temp;
            score[i] = this.eval(x[i]);
            rList.add(new Diff<Integer,Double>(i, score[i]));
         }         
         
         System.out.println("Number of bad solutions avoided : " + (genCount-popSize));
         
         Diff<Integer,Double> zip[] = (Diff<Integer,Double>[])rList.toArray(new Diff[0]);        
         Arrays.sort(zip);         
         rList.clear();
         
         // For the best solutions -> perform normal simulation
         repsim.setMinReplications(normalRep);        
         System.out.println("Executing normal simulations for " + numNormalSim + " solutions ...");
         
         for(int i=0;i<numNormalSim;i++)
         {
            Diff<Integer,Double> d = zip[i];
            int idx = d.getEntity();

            score[idx] = this.eval(x[idx]);                    
            rList.add(new Diff<Integer,Double>(idx, score[idx]));
         }  
         
         zip = (Diff<Integer,Double>[])rList.toArray(new Diff[0]);        
         Arrays.sort(zip);
         
         System.out.println("\nSorted best solutions (idx : score) : ");
         for(int i=0;i<popKeep;i++)
         {
            Diff<Integer,Double> d = zip[i];
            System.out.println(d.getEntity() + " : " + d.getValue());
         }
         
         int bestIdx = zip[0].getEntity();
         
         // Verify if the current results are better than the previous
         if(updateBestResults(x[bestIdx], score[bestIdx]))
         {
            System.out.println("Improved results, new solution : " + Arrays.toString(x[bestIdx]));
            System.out.println("Improved results, new score : " + score[bestIdx]);
         }
         
         double quantileCost = zip[zip.length-1].getValue();
         
         if(lowestQuantileCost > quantileCost)
         {            
            noImprItCount = 0;
            lowestQuantileCost = quantileCost;
         }
         else
         {
            noImprItCount++;
         }
         
         // We did enough iterations, exit
         if(numIt >= maxIt)
         {
            System.out.println("\nMax number of iterations reached !");
            finished = true;
         }      
         else if(noImprItCount >= maxNoImprIt)
         {
            System.out.println("\nReached the max number (" + maxNoImprIt + ") of iterations without improving the quantile cost");
            finished = true;
         }
         
         // MGA : Compute the new means and standard deviations
         final double complSmoothingRatio = (1-mgaSmoothingRatio);

         // New mean and standard deviations are computed with the best solutions only
         for(int i=0;i<numDimensions;i++)
         {
            Tally t = new Tally();
            
            for(int j=0;j<popKeep;j++)
            {
               Diff<Integer,Double> d = zip[j];
               
               // Add more best value
               if(j==0)
               {                                 
                  for(int k=0;k<bestSolCount;k++)
                  {
                     t.add(x[d.getEntity()][i]);
                  }
               }
               else
               {
                  t.add(x[d.getEntity()][i]);
               }
            }
            
            if(numIt > 1 && mgaSmoothing)
            {
               mean[i] = (mgaSmoothingRatio * t.average()) + (complSmoothingRatio * mean[i]);
               std[i] = (mgaSmoothingRatio * t.standardDeviation()) + (complSmoothingRatio * std[i]);
            }
            else
            {
               mean[i] = t.average();
               std[i] = t.standardDeviation();                  
            }
         }
         
         // MGA : Check if the std is below the required tolerance            
         double maxStd = -1;
         for(int i=0;i<numDimensions;i++)
         {
            if(maxStd < std[i])
            {
               maxStd = std[i];
            }
         }
         
         // All standard deviations are within tolerance
         if(maxStd < tol)
         {
            System.out.println("\nStandard deviation reached stopping criteria !");
            finished = true;                                                    	
         }
         
         if(timeLimitSec < Integer.MAX_VALUE)
         {
            if((System.currentTimeMillis()-startTime)*0.001 > timeLimitSec)
            {
               System.out.println("\nTime limit ("+timeLimitSec+" sec) reached!");
               
               finished = true;
            }
         }
      }
      
      System.out.println("Optimization finished !");
      System.out.println("Best solution : " + Arrays.toString(bestResults.getX()));
      
      System.out.println();
      printOptimalSolution(bestResults.getX());      
      System.out.println("Best score : " + bestResults.getValue());    
      
      lastRunTimeSec = (int)Math.round((System.currentTimeMillis()-startTime)*0.001);
      System.out.println("\nExecution time: " + this.lastRunTimeSec + " sec");
   }
   
   protected void printExtraInitialParameters()
   {
      
   }
   
   /**
    * Initialize the mean values for normal distribution generation
    * 
    * @return
    */
   protected abstract double[] initializeMean();
   
   /**
    * Initialize the standard deviation values for normal distribution generation
    * 
    * @return
    */
   protected abstract double[] initializeStd();
   
   /**
    * Display the optimized solution to the console
    * @param x
    */
   protected void printOptimalSolution(double x[])
   {
      System.out.println(Arrays.toString(x));
   }
   
   /**
    * Generate a random solution following a normal distribution using mean and std as the parameters
    * 
    * @param mean
    * @param std
    * @return
    */
   protected double[] generateSolution(double[] mean, double[] std)
   {
      if(mean.length != std.length)
      {
         throw new IllegalArgumentException("The mean vector and standard deviation vector must have the same length!");
      }
      
      double x[] = new double[numDimensions];
      
      // Generate solution
      for(int i=0;i<numDimensions;i++)
      {         
         x[i] = NormalGen.nextDouble(rs, mean[i], Math.max(this.normalDistMinStd,std[i]));
      }   

      return x;
   }
   
   /**
    * Check if the solution 'x' is a valid solution based on specific constraints (abstract method that needs to be
    * implemented in subclasses)
    * 
    * @param x
    * @return
    */
   protected abstract boolean isSolutionValid(double x[]);
   
   public abstract double eval(double x[]);
   
   protected boolean updateBestResults(double x[], double f)
   {  
      if(bestResults == null || f < bestResults.getValue())
      {
         bestResults = new Results(x, f);
         return true;
      }
      
      return false;
   }
   
   public Results getBestResults()
   {
      return bestResults;
   }
   
   public double getBestScore()
   {
      if(bestResults == null)
      {
         throw new RuntimeException("Routing has not yet been optimized! No score available!");   
      }
      
      return bestResults.getValue();
   }

   /**
    * Export the solution parameters to a file
    * 
    * @param fileName
    */
   public abstract void exportSolution(String fileName);
   
   
   /**
    * Class that represents the results of the optimization algorithm
    * 
    *
    */
   public static class Results
   {
      private double f = Double.POSITIVE_INFINITY;
      private double x[] = null;

      public Results(double x[], double f)
      {
         this.f = f;

         if(x != null)
         {
            this.x = new double[x.length];
            System.arraycopy(x, 0, this.x, 0, x.length);
         }
      }

      public double[] getX()
      {
         return x;
      }

      public double getValue()
      {
         return f;
      }
   }
}
