package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.ccoptim.routing.MinIdleAgentsRouting;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLFeasible;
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
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouterWithDelays;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.randvar.NormalGen;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.stat.Tally;
import umontreal.iro.lecuyer.util.Pair;
import umontreal.iro.lecuyer.util.TimeUnit;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;

/**
 * Implements a CE method to optimize ranks parameters (if the routing policy
 * handles skill ranks), delays parameters (if the routing policy handles
 * group idle agent priority delays) and minimal idle agent thresholds (if the
 * routing policy handles them). This is done by adjusting a probability
 * mass function (pmf) on a candidate solution space (CSS) of ordered partitions
 * of the call types/agent groups skillsets, and normal distributions on the
 * CSS of delays and of minimal idle agent thresholds.
 */
public class MGAPriorityDelayMin implements RunTimeLimit {
   // Call Center to be optimized
   protected CallCenter cc = null;
   // Call Center simulation
   protected CallCenterSim sim = null;
   // Objective Function evaluator
   protected RoutingObjectiveFunc objFunc = null;
   // Number of types
   protected int numTypes = 0;
   // Number of groups
   protected int numGroups = 0;
   // Preference group list of each types
   protected ArrayList<ArrayList<Integer>> typeToGroupSkillset = null;
   // Preference type list of each group
   protected ArrayList<ArrayList<Integer>> groupToTypeSkillset = null;
   // Index of group in typeToGroupSkillset list
   protected int[][] indexTGList = null;
   // Index of type in groupToTypeSkillset list
   protected int[][] indexGTList = null;
   // List of skill index for which we optimize the Delays
   private ArrayList<Pair<Integer, Integer>> skillIndexList = null;
   // Best results
   protected Results bestResults = null;
   // Random stream
   protected RandomStream rs = null;

   // Parameters ///////////////////////////////////////////////////////////

   // Ratio of normal reps used for short rep simulations
   protected double simRepRatio = 0.25;
   // Ratio between the number of normally simulated solutions and the
   // population elite size
   protected double numNormalRatio = 2.0;
   // Initial delay mean (seconds)
   protected double initMeanDelaySec = 10.0;
   // Initial delay standard deviation (seconds)
   protected double initStdDelaySec = 10.0;
   // Initial min agents mean
   protected double initMeanMinAgents = 1.0;
   // Initial min agents std
   protected double initStdMinAgents = 1.0;
   // Initial probability maximum group
   protected double[][] initProbMaxTG = null;
   // Initial probability maximum agent type
   protected double[][] initProbMaxGT = null;
   // Initial delays
   protected double[] initDelayGT = null;
   // Initial min idle agent thresholds
   protected double[] initMinAgents = null;
   // Asks if priority rank should be optimized
   protected boolean optimPriority = true;
   // Asks if delays should be optimized
   protected boolean optimDelay = false;
   // Asks if minimial idle agents should be optimized
   protected boolean optimMinAgents = false;
   // Asks if MGA smoothing is in use or not
   protected boolean mgaSmoothing = true;
   // Minimum threshold probability for priority equality
   protected double priorityEqualSlackProb = 0.05;
   // Minimum std for minIdleAgents
   protected double minMinAgentsStd = 0.5;
   // Asks if min idle agents solution is rounded to an integer
   protected boolean roundMinIdleAgents = false;

   // Optimization parameters //////////////////////////////////////////////

   // Last run time and time limit for optimization
   protected int lastRunTimeSec = 0;
   /**
    * Integer.MAX_VALUE means that no time limit is applied.
    */
   protected int optTimeLimitSec = Integer.MAX_VALUE;

   /**
    * Constructs an optimizer based on the CE method that will optimize
    * ancillary routing policy parameters based on the input objFunc. The
    * parameters set within the object instance for optimization are the ranks,
    * the delays and the minimal idle agent thresholds. These parameters are
    * used by the class
    * {@link umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter
    * AgentsPrefRouter} for the ranks, and by the class
    * {@link umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouterWithDelays
    * AgentsPRefRouterWithDelays} for the delays.
    * 
    * @param sim
    * @param objFunc
    */
   public MGAPriorityDelayMin(CallCenterSim sim, RoutingObjectiveFunc objFunc) {
      this.sim = sim;
      cc = sim.getCallCenter();
      this.objFunc = objFunc;

      // The router must support preferences even when only delays or thresholds are optimized,
      // because the skill lists below are built from it.
      if (!(cc.getRouter() instanceof AgentsPrefRouter))
         throw new IllegalArgumentException("Error : Call center "
               + "routing policy do not support : " + "agents preferences !");
      numTypes = cc.getNumInContactTypes();
      numGroups = cc.getNumAgentGroups();
      bestResults = null;

      // Extracting the preferences list
      typeToGroupSkillset = new ArrayList<ArrayList<Integer>>(numTypes);
      groupToTypeSkillset = new ArrayList<ArrayList<Integer>>(numTypes);
      for (int i = 0; i < numTypes; i++)
         typeToGroupSkillset.add(new ArrayList<Integer>());
      for (int g = 0; g < numGroups; g++)
         groupToTypeSkillset.add(new ArrayList<Integer>());

      // Creating the index lists
      indexTGList = new int[numTypes][numGroups];
      indexGTList = new int[numGroups][numTypes];
      // -1 marks a group/type pair that the router cannot serve. Such pairs never get a position
      // in the skillset lists.
      for (int i = 0; i < numTypes; i++)
         for (int g = 0; g < numGroups; g++) {
            indexTGList[i][g] = -1;
            indexGTList[g][i] = -1;
         }

      // Extracting preferences
      Router r = cc.getRouter();
      skillIndexList = new ArrayList<Pair<Integer, Integer>>();
      // The skill pairs are listed type by type, with groups in index order within each type. For
      // 2 types and 2 groups that all serve each other, the order is (g0,t0), (g1,t0), (g0,t1),
      // (g1,t1). This order fixes the position of every delay and threshold in the vectors of
      // Delays and MinIdleAgents.
      for (int i = 0; i < numTypes; i++) {
         for (int g = 0; g < numGroups; g++)
            if (r.canServe(g, i)) {
               // indexTGList[i][g] is the position of group g in type i's list, and
               // indexGTList[g][i] is the position of type i in group g's list. The tallies and
               // probabilities are indexed by these positions.
               indexTGList[i][g] = typeToGroupSkillset.get(i).size();
               typeToGroupSkillset.get(i).add(g);
               indexGTList[g][i] = groupToTypeSkillset.get(g).size();
               groupToTypeSkillset.get(g).add(i);
               skillIndexList.add(new Pair<Integer, Integer>(g, i));
            }
      }

      // Creating random stream
      rs = new MRG32k3a();

      // Default values
      initProbMaxTG = null;
      initProbMaxGT = null;
      initDelayGT = null;
      initMinAgents = null;
   }

   /**
    * Returns the list of skills for which the Delays are optimized, which
    * correspond to the preference lists for the route, relative to their index
    * in the arrays of groups and types. The list is stored as a ArrayList of
    * Pair<Integer, Integer> where the first element of the pair is the group
    * index and the second element is the call type.
    * 
    * @return list of skill indexes to be optimized
    */
   public ArrayList<Pair<Integer, Integer>> getSkillIndexList() {
      return skillIndexList;
   }

   /**
    * Sets the flag that indicates if the priority ranks are optimized.
    * 
    * @param b
    */
   public void setOptimPriority(boolean b) {
      optimPriority = b;
   }

   /**
    * Asks if the priority ranks are optimized.
    * 
    * @return <code>true</code> if the ranks are optimized
    */
   public boolean getOptimPriority() {
      return optimPriority;
   }

   /**
    * Sets the flag that indicates if the delays are optimized.
    * 
    * @param b
    */
   public void setOptimDelay(boolean b) {
      optimDelay = b;
   }

   /**
    * Asks if the delays are optimized.
    * 
    * @return <code>true</code> if the delays are optimized
    */
   public boolean getOptimDelay() {
      return optimDelay;
   }

   /**
    * Sets the flag that indicates if the min idle agent thresholds are
    * optimized.
    * 
    * @param b
    */
   public void setOptimMinAgents(boolean b) {
      optimMinAgents = b;
   }

   /**
    * Asks if the min idle agents thresholds are optimized.
    * 
    * @return <code>true</code> if the min idle agent thresholds are optimized
    */
   public boolean getOptimMinAgents() {
      return optimMinAgents;
   }

   /**
    * Sets the flag that asks if the MGA smoothing parameter is used
    * throughout the solution update.
    * 
    * @param s
    */
   public void setMGASmoothing(boolean s) {
      mgaSmoothing = s;
   }

   /**
    * Asks if the MGA smoothing parameter is set for the solution update.
    * 
    * @return
    */
   public boolean getMGASmoothing() {
      return mgaSmoothing;
   }

   /**
    * Sets the minimum threshold probability for considering 2 groups equal in
    * priority ranks for a given call type.
    * 
    * @param s
    */
   public void setPriorityEqualSlackProb(double s) {
      // The upper bound of 0.5 keeps the clamp interval [s, 1 - s] non-empty when the equality
      // probabilities are trimmed.
      if (s < 0.0 || s > 0.5)
         throw new IllegalArgumentException("Error : probability slack for "
               + "equal priority must be in the range [0, " + "0.5] !");
      priorityEqualSlackProb = s;
   }

   /**
    * Returns the slack probability for 2 groups to be considered equal in
    * priority ranks for a given call type, used during ranks optimization.
    * 
    */
   public double getPriorityEqualSlackProb() {
      return priorityEqualSlackProb;
   }

   /**
    * Sets the minimun standard deviation for the solution update, used to avoid
    * a deterministic and oscillatory behavior of the optimizer.
    * 
    * @param d
    */
   public void setMinMinAgentsStd(double d) {
      if (d < 0.0)
         throw new IllegalArgumentException("Error while setting "
               + "minimum standard deviation for minAgents : "
               + "it cannot be less than 0 !");
      minMinAgentsStd = d;
   }

   /**
    * Gets the minimun standard deviation for the solution update, used to avoid
    * a deterministic and oscillatory behaviour of the optimizer in the case of
    * rounded minAgents solutions.
    * 
    * @return
    */
   public double getMinMinAgentsStd() {
      return minMinAgentsStd;
   }

   /**
    * Sets the initial mean delay, set to all the Delays of the preference list
    * for the optimization. By default, the value is 10 (seconds).
    * 
    * @param d
    */
   public void setInitMeanDelaySec(double d) {
      initMeanDelaySec = d;
   }

   /**
    * Returns the initial mean delay, set to all the Delays of the preference
    * list for the optimization. By default, the value is 10 (seconds).
    * 
    * @return
    */
   public double getInitMeanDelaySec() {
      return initMeanDelaySec;
   }

   /**
    * Sets the initial standard deviation of the random delay to be
    * generated for the optimization. By default, the value is 10 (seconds).
    * 
    * @param s
    */
   public void setInitStdDelaySec(double s) {
      initStdDelaySec = s;
   }

   /**
    * Returns the initial standard deviation of the random delay to be
    * generated for the optimization. By default, the value is 10 (seconds).
    * 
    * @return
    */
   public double getInitStdDelaySec() {
      return initStdDelaySec;
   }

   /**
    * Sets the initial mean minAgents for all skills of the preference list
    * for the optimization. By default, the value is 1.0.
    * 
    * @param m
    */
   public void setInitMeanMinAgents(double m) {
      initMeanMinAgents = m;
   }

   /**
    * Returns the initial mean minAgents for all skills of the preference list
    * for the optimization. By default, the value is 1.0.
    * 
    * @return
    */
   public double getInitMeanMinAgents() {
      return initMeanMinAgents;
   }

   /**
    * Sets the initial std for all skills of minAgents for the optimization. By
    * default, the value is 1.0.
    * 
    * @param s
    */
   public void setInitStdMinAgents(double s) {
      initStdMinAgents = s;
   }

   /**
    * Gets the initial std for all skills of minAgents for the optimization. By
    * default, the value is 1.0.
    * 
    * @return
    */
   public double getInitStdMinAgents() {
      return initStdMinAgents;
   }

   /**
    * Sets if the minimal idle agent thresholds output should be rounded to an
    * integer.
    * 
    * @param s
    */
   public void setRoundMinIdleAgents(boolean s) {
      roundMinIdleAgents = s;
   }

   /**
    * Asks if the minimal idle agent thresholds output should be rounded to an
    * integer.
    * 
    * @return
    */
   public boolean getRoundMinIdleAgents() {
      return roundMinIdleAgents;
   }

   /**
    * Implementation of the
    * {@link umontreal.iro.lecuyer.ccoptim.util.RunTimeLimit RunTimeLimit}
    * interface : sets the time limit in seconds for the optimization.
    * */
   @Override
   public void setTimeLimitSec(int sec) {
      optTimeLimitSec = sec;
   }

   /**
    * Implementation of the
    * {@link umontreal.iro.lecuyer.ccoptim.util.RunTimeLimit RunTimeLimit}
    * interface : gets the time limit in seconds for the optimization.
    * */
   @Override
   public int getTimeLimitSec() {
      return optTimeLimitSec;
   }

   /**
    * Implementation of the
    * {@link umontreal.iro.lecuyer.ccoptim.util.RunTimeLimit RunTimeLimit}
    * interface : gets the last run time in seconds for the optimization.
    * */
   @Override
   public int getLastRunTimeSec() {
      return lastRunTimeSec;
   }

   /**
    * Sets the initial dtP for type-to-group and group-to-type preference list at
    * the start of the optimization. The has to be only set for the first
    * optimization. The matrices must be composed of ranks to set the probMaxTG
    * and probMaxGT probabilities for the frst iteration of the MGA algorithm.
    * For all the types and groups, the highest value is considered the rank
    * 1.0.
    * 
    * @param ranksTG
    * @param ranksGT
    */
   public void setInitPriority(double[][] ranksTG, double[][] ranksGT) {
      // If either matrix is null, both are cleared and the uniform initialization is used.
      if (ranksTG != null && ranksGT != null) {
         // Filling the initial probMaxTG probabilities
         initProbMaxTG = new double[numTypes][];
         for (int i = 0; i < numTypes; i++) {
            // Setting this type probabilities
            initProbMaxTG[i] = new double[typeToGroupSkillset.get(i).size()];
            // Ordering by rank
            ArrayList<Diff<Integer, Double>> ranksList =
                  new ArrayList<Diff<Integer, Double>>();
            for (int j = 0; j < numGroups; j++)
               if (ranksTG[i][j] < Double.POSITIVE_INFINITY)
                  ranksList
                        .add(new Diff<Integer, Double>(j, ranksTG[i][j]));
            // Sort and reverse the rank list to have the highest
            // first
            Collections.sort(ranksList);
            Collections.reverse(ranksList);
            // Transferring rank to probability, taking into account the
            // possibility of equality in ranks
            double v = 0.0;
            double lastValue = Double.POSITIVE_INFINITY;
            for (final Diff<Integer, Double> d : ranksList) {
               // If the rank is lesser, then increase v
               if (d.getValue() < lastValue)
                  v += 1.0;

               // Setting the probability
               initProbMaxTG[i][indexTGList[i][d.getEntity()]] = v;
               // Updating last value
               lastValue = d.getValue();
            }
         }

         // Filling the initial probMaxGT probabilities
         initProbMaxGT = new double[numGroups][];
         for (int g = 0; g < numGroups; g++) {
            // Setting this group probabilities
            initProbMaxGT[g] = new double[groupToTypeSkillset.get(g).size()];
            // Ordering by rank
            ArrayList<Diff<Integer, Double>> ranksList =
                  new ArrayList<Diff<Integer, Double>>();
            for (int j = 0; j < numTypes; j++)
               if (ranksGT[g][j] < Double.POSITIVE_INFINITY)
                  ranksList
                        .add(new Diff<Integer, Double>(j, ranksGT[g][j]));
            // Sort and reverse the rank list to have the highest
            // first
            Collections.sort(ranksList);
            Collections.reverse(ranksList);
            // Transferring rank to probability, taking into account the
            // possibility of equality in ranks
            double v = 0.0;
            double lastValue = Double.POSITIVE_INFINITY;
            for (final Diff<Integer, Double> d : ranksList) {
               // If the rank is lesser, then increase v
               if (d.getValue() < lastValue)
                  v += 1.0;

               // Setting the probability
               initProbMaxGT[g][indexGTList[g][d.getEntity()]] = v;
               // Updating last value
               lastValue = d.getValue();
            }
         }
      } else {
         initProbMaxTG = null;
         initProbMaxGT = null;
      }
   }

   /**
    * Sets the initial mean delays for each skills at the start of the
    * optimization. The array has to be only set for the first optimization. The
    * matrice must be composed of mean delays for the RVP. normal distributions.
    * 
    * @param delaysGT
    *           <code>double[][]</code> matrix of initial delays for skill
    *           [group][type].
    */
   public void setInitDelays(double[][] delaysGT) {
      // A null argument brings back the automatic initialization.
      if (delaysGT == null) {
         initDelayGT = null;
         return;
      }

      // Extracting the values given the skill index list
      initDelayGT = new double[skillIndexList.size()];
      // The values are copied without conversion, so they must already be in the call center's
      // default time unit. Only the automatic initialization converts from seconds.
      for (int i = 0; i < skillIndexList.size(); i++) {
         // Getting pair of indexes
         Pair<Integer, Integer> p = skillIndexList.get(i);
         // Putting the delay value in the initDelayGT array
         initDelayGT[i] = delaysGT[p.getFirst()][p.getSecond()];
      }
   }

   /**
    * Sets the initial mean minimum skill agents threshold at the start of the
    * optimization.
    * 
    * @param minIdleAgentsGT
    *           <code>double[][]</code> matrix of initial min agent thresholds
    *           for skill [group][type].
    */
   public void setInitMinIdleAgents(double[][] minIdleAgentsGT) {
      // Extracting the values given the skill index list
      initMinAgents = new double[skillIndexList.size()];
      // Only servable pairs are read from the matrix. All other entries are ignored.
      for (int i = 0; i < skillIndexList.size(); i++) {
         // Getting pair of indexes
         Pair<Integer, Integer> p = skillIndexList.get(i);
         // Putting the threshold value in the initMinAgents array
         initMinAgents[i] = minIdleAgentsGT[p.getFirst()][p.getSecond()];
      }
   }

   /**
    * Initializes the probabilities of the type-to-group preference list from
    * the object instance parameters to be optimized. This
    * assumes that the lists are given in decreasing priority order (i.e. the
    * first group of the list is the highest priority). The initial
    * probabilities are set equal for all the groups of the preference
    * lists, unless initProbMaxTG is defined to be used as
    * initial probabilities. <br>
    * Also initializes the equality probabilities for each type-to-group
    * skillset.
    * 
    * @param probMaxTG
    *           <code>double[][]</code> output array of type-to-group
    *           probabilities.
    * @param probEqTG
    */
   protected void initPriorityTG(double[][] probMaxTG, double[][] probEqTG) {
      // Iterating each type for their priority group preferences
      for (int i = 0; i < numTypes; i++) {
         // If there is a group that can handle this call type
         if (typeToGroupSkillset.get(i).size() > 0) {
            // Setting the probabilities as the length of the group ranks
            probMaxTG[i] = new double[typeToGroupSkillset.get(i).size()];
            if (initProbMaxTG == null) {
               // Auto init
               System.out.println("Auto init priority TG");
               // With equal weights, the first population's orders are uniformly random.
               Arrays.fill(probMaxTG[i], 1.0);
            } else {
               // Init priority with manual parameters
               System.out.println("Manual init priority TG");
               // The manual weights are copied by position, so each row must follow the order of
               // typeToGroupSkillset.
               for (int j = 0; j < probMaxTG[i].length; j++)
                  probMaxTG[i][j] = initProbMaxTG[i][j];
            }
         } else
            probMaxTG[i] = new double[0];
      }

      // Iterating again to init Eq Probs
      for (int i = 0; i < numTypes; i++) {
         // If there is a group that can handle this call type
         if (typeToGroupSkillset.get(i).size() > 0) {
            // Setting the equality probabilities as the length of the
            // group ranks minus 1
            probEqTG[i] = new double[typeToGroupSkillset.get(i).size() - 1];
            // Initial probabilities are set at 0.5
            Arrays.fill(probEqTG[i], 0.5);
         } else
            probEqTG[i] = new double[0];
      }
   }

   /**
    * See {@link #initPriorityTG} for details. Same as for TG but for group
    * priority on types.
    * 
    * @param probMaxGT
    * @param probEqGT
    */
   protected void initPriorityGT(double[][] probMaxGT, double[][] probEqGT) {
      // Iterating each group for their priority type preferences
      for (int g = 0; g < numGroups; g++) {
         // If there is a type that can be handled by this group
         if (groupToTypeSkillset.get(g).size() > 0) {
            // Setting the probabilities as the length of the group ranks
            probMaxGT[g] = new double[groupToTypeSkillset.get(g).size()];
            if (initProbMaxGT == null) {
               // Auto init
               System.out.println("Auto init priority GT");
               Arrays.fill(probMaxGT[g], 1.0);
            } else {
               // Init priority with manual parameters
               System.out.println("Manual init priority GT");
               for (int j = 0; j < probMaxGT[g].length; j++)
                  probMaxGT[g][j] = initProbMaxGT[g][j];
            }
         } else
            probMaxGT[g] = new double[0];
      }

      // Iterating again to init Eq Probs
      for (int g = 0; g < numGroups; g++) {
         // If there is a type that can be handled by this group
         if (groupToTypeSkillset.get(g).size() > 0) {
            // Setting the equality probabilities as the length of the
            // type ranks minus 1
            probEqGT[g] = new double[groupToTypeSkillset.get(g).size() - 1];
            // Initial probabilities are set at 0.5
            Arrays.fill(probEqGT[g], 0.5);
         } else
            probEqGT[g] = new double[0];
      }
   }

   /**
    * Executes the CE optimization method with the parameters passed by the
    * arguments. The optimization can run until the run time specified by
    * {@code setTimeLimitSec()} is reached.
    * 
    * @param popSize
    *           <code>int</code> population size.
    * @param popEliteSize
    *           <code>int</code> number of elite population.
    * @param maxIt
    *           <code>int</code> maximum number of iterations.
    * @param maxNoImprIt
    *           <code>int</code> maximum number of iterations without quantile
    *           score improvement.
    * @param tol
    *           <code>double</code> optimization stopping standard deviation
    *           tolerance.
    * 
    */
   public void optimize(int popSize, int popEliteSize, int maxIt,
         int maxNoImprIt, double tol) {

      if (popSize <= 0 || popEliteSize <= 0 || maxIt <= 0 || maxNoImprIt <= 0)
         throw new IllegalArgumentException("Pop size, Pop elite size, "
               + "max iter. and max no impr. iter. must " + "be positive "
               + "numbers !");
      if (!optimPriority && !optimDelay && !optimMinAgents)
         throw new IllegalArgumentException("All policies are set to false : "
               + "nothing to optimize !");

      // First check for potential errors
      if (optimPriority && !(cc.getRouter() instanceof AgentsPrefRouter))
         throw new IllegalArgumentException("Error : Call center "
               + "routing policy do not support : " + "agents preferences !");

      if (optimDelay && !(cc.getRouter() instanceof AgentsPrefRouterWithDelays))
         throw new IllegalArgumentException("Error : Call center "
               + "routing policy do not support : "
               + "agents preferences with delays !");

      if (optimMinAgents
            && !(cc.getRouter() instanceof MinIdleAgentsRouting.MinIdleAgentsRouter))
         throw new IllegalArgumentException("Error : Call center "
               + "routing policy do not support : "
               + "minimum idle agent thresholds !");

      // Run time limit code
      long startTime = System.currentTimeMillis();

      // Experiment conditions ///////////////////////////////////////////

      System.out.println("Optimization parameters : ");
      System.out.println("Pop size : " + popSize + " , popEliteSize : " +
                         popEliteSize + " , maxIt : " + maxIt +
                         " , maxNoImprIt : " + maxNoImprIt + " , tol : " +
                         tol);
      System.out.println("MGA smoothing : " + mgaSmoothing);
      System.out.println("Optimize priority ranks : " + optimPriority);
      System.out.println("Optimize delays : " + optimDelay);
      System.out.println("Optimize min idle agents : " + optimMinAgents);
      if (optimMinAgents) {
         System.out.println("Round min idle agents : " + roundMinIdleAgents);
         System.out.println("Minimum (lower bound) idle agent threshold "
               + "standard deviation : " + minMinAgentsStd);
      }
      if (optimPriority)
         System.out.println("Priority equality slack probability : " +
                            priorityEqualSlackProb);
      System.out.println();
      if (optTimeLimitSec < Integer.MAX_VALUE)
         System.out.println("Time limit : " + optTimeLimitSec + " sec");
      else
         System.out.println("Time limit : no");

      // Initialization parameters ///////////////////////////////////////

      bestResults = null;

      // Defining replication parameters
      RepSimParams repsim = (RepSimParams) sim.getSimLogic().getSimParams();
      // The example numbers follow. normalRep = 10 gives shortRep = ceil(10 * 0.25) = 3. popSize =
      // 100 and popEliteSize = 10 give numNormalSim = min(20, 100) = 20. The effective ratio is
      // then (100 * 3 + 20 * 10) / (10 * 100) = 0.5.
      int normalRep = repsim.getMinReplications();
      int shortRep = (int) Math.ceil((double) normalRep * simRepRatio);
      // The elite loops read popEliteSize entries from a list of numNormalSim entries, and
      // numNormalSim is at most popSize. So popEliteSize must not exceed popSize.
      int numNormalSim = (int) Math.min(popEliteSize * numNormalRatio, popSize);
      System.out.println("Normal replications : " + normalRep);
      System.out.println("Short replications : " + shortRep);
      System.out.println("number of normal sim : " + numNormalSim);
      double saveRatio =
            ((double) popSize * shortRep + (double) (numNormalSim)
                  * normalRep)
                  / (double) (normalRep * popSize);
      System.out.println("Effective rep sim ratio : " + saveRatio);

      // Defining arrays of probabilities matrix
      double[][] probMaxTG = new double[numTypes][];
      double[][] probEqTG = new double[numTypes][];
      double[][] probMaxGT = new double[numGroups][];
      double[][] probEqGT = new double[numGroups][];

      // Initializing the probabilities
      System.out.println("\nSetting initial random generator parameters");
      if (optimPriority) {
         initPriorityTG(probMaxTG, probEqTG);
         initPriorityGT(probMaxGT, probEqGT);
      }

      // Defining probability distributions arrays (2 parameters per skill
      // index list)
      double[] probMeanDelay = new double[skillIndexList.size()];
      double[] probStdDelay = new double[probMeanDelay.length];
      if (optimDelay) {
         if (initDelayGT == null) {
            // Auto init
            System.out.println("Auto init delays");
            // The delays are sampled and stored in the call center's default time unit.
            double meanDelay =
                  TimeUnit.convert(initMeanDelaySec, TimeUnit.SECOND,
                                   cc.getDefaultUnit());
            double stdDelay =
                  TimeUnit.convert(initStdDelaySec, TimeUnit.SECOND,
                                   cc.getDefaultUnit());
            Arrays.fill(probMeanDelay, meanDelay);
            Arrays.fill(probStdDelay, stdDelay);
         } else {
            System.out.println("Manual init delays");
            // Init delay with manual parameters
            for (int i = 0; i < probMeanDelay.length; i++) {
               probMeanDelay[i] = initDelayGT[i];
               // The starting std is the larger of the given delay and the converted
               // initStdDelaySec, so it is never below the starting mean.
               probStdDelay[i] =
                     Math.max(initDelayGT[i], TimeUnit.convert(initStdDelaySec,
                                                               TimeUnit.SECOND,
                                                               cc
                                                                     .getDefaultUnit()));
            }
         }
      }

      // Defining probability distributions arrays (2 parameters per skill
      // index list)
      double[] probMeanMinAgents = new double[skillIndexList.size()];
      double[] probStdMinAgents = new double[probMeanMinAgents.length];
      if (optimMinAgents) {
         if (initMinAgents == null) {
            // Auto init
            System.out.println("Auto init min idle agents");
            Arrays.fill(probMeanMinAgents, initMeanMinAgents);
            Arrays.fill(probStdMinAgents, initStdMinAgents);
         } else {
            System.out.println("Manual init min idle agents");
            // Init min idle agents with manual parameters
            for (int i = 0; i < probMeanMinAgents.length; i++) {
               probMeanMinAgents[i] = initMinAgents[i];
               // The starting std is the larger of the given threshold and 1.0.
               probStdMinAgents[i] = Math.max(initMinAgents[i], 1.0);
            }
         }
      }

      // MGA iteration routine ///////////////////////////////////////////

      int numIt = 0;
      int noImprItCount = 0;
      double lowestQuantileCost = Double.POSITIVE_INFINITY;
      boolean finished = false;
      Tally[] tallyDelays, tallyMinAgents;

      while (!finished) {
         numIt++;
         System.out.println("\nExecuting iteration : " + numIt);
         System.out.println("No improvement " +
                            "iteration count: " + noImprItCount + "/" +
                            maxNoImprIt);
         System.out.println("Generating population of size : " + popSize);

         // Priority MGA parameters
         if (optimPriority) {
            System.out.println("Type-to-Group dist values : ");
            for (int i = 0; i < numTypes; i++) {
               System.out.println("Type " + i + " : " +
                                  Arrays.toString(typeToGroupSkillset.get(i).toArray()));
               System.out.println("Max : " + Arrays.toString(probMaxTG[i]));
               System.out.println("Eq : " + Arrays.toString(probEqTG[i]));
            }
            System.out.println("Group-to-Type dist values : ");
            for (int g = 0; g < numGroups; g++) {
               System.out.println("Group " + g + " : " +
                                  Arrays.toString(groupToTypeSkillset.get(g).toArray()));
               System.out.println("Max : " + Arrays.toString(probMaxGT[g]));
               System.out.println("Eq : " + Arrays.toString(probEqGT[g]));
            }
         }

         // Gaussian MGA parameters
         if (optimDelay) {
            System.out.println("Mean delay values : " +
                               Arrays.toString(probMeanDelay));
            System.out.println("Std delay values : " +
                               Arrays.toString(probStdDelay));
         }

         // Min idle agents MGA parameters
         if (optimMinAgents) {
            System.out.println("Mean min idle agents : " +
                               Arrays.toString(probMeanMinAgents));
            System.out.println("Std min idle agents : " +
                               Arrays.toString(probStdMinAgents));
         }

         // Generating the population and evaluating it after solution
         // generation : use short rep simulations
         ArrayList<Results> shortResults =
               new ArrayList<Results>(popSize);
         // The replication count is changed in the shared simulation parameters. Setting it back
         // to normalRep before the elite re-evaluation also leaves it at normalRep once the loop
         // ends.
         repsim.setMinReplications(shortRep);

         // Executing the candidate solution pop sim
         System.out.println("Executing short simulation ...");
         for (int i = 0; i < popSize; i++) {
            // Creating the Priority ranks (equivalent to a solution)
            PriorityRanks pr = null;
            if (optimPriority) {
               pr = new PriorityRanks(numTypes, numGroups);

               // Generating the priority preference list individual
               // Generating each type-to-group candidate ranks
               for (int k = 0; k < numTypes; k++) {
                  int size = typeToGroupSkillset.get(k).size();
                  // No info to generate from empty skillsets
                  if (size == 0)
                     continue;

                  // Generating priority ranks for max probabilities
                  ArrayList<Diff<Integer, Double>> gList =
                        new ArrayList<Diff<Integer, Double>>(size);
                  for (int j = 0; j < size; j++) {
                     // Sample the tie-breaker noise and multiply by
                     // this group's value
                     // relative to the probability max
                     final double score = rs.nextDouble() * probMaxTG[k][j];
                     gList.add(new Diff<Integer, Double>(typeToGroupSkillset.
                           get(k).get(j), score));
                  }

                  // Sorting in decreasing order
                  Collections.sort(gList);
                  Collections.reverse(gList);

                  // Generating equal probabilities boolean vector
                  boolean eq[] = new boolean[probEqTG[k].length];
                  // Sampling on the U[0, 1] distribution
                  for (int j = 0; j < eq.length; j++) {
                     // eq[j] links position j+1 of the sampled order to position j. So the
                     // equality probabilities belong to positions in the order, not to particular
                     // groups.
                     if (rs.nextDouble() < probEqTG[k][j])
                        eq[j] = true;
                     else
                        eq[j] = false;
                  }

                  // Generating the ranks list
                  ArrayList<Set<Integer>> rankTG =
                        new ArrayList<Set<Integer>>();
                  // Adding the first entity in this one's rank set
                  rankTG.add(new HashSet<Integer>());
                  // The size check above guarantees gList has at least one entry.
                  rankTG.get(0).add(gList.get(0).getEntity());
                  // Defining the ranks
                  for (int j = 1; j < gList.size(); j++) {
                     // Adding a new rank if not equal to the
                     // previous one
                     if (!eq[j - 1])
                        rankTG.add(new HashSet<Integer>());
                     // Adding the entity to the latest rank set
                     rankTG.get(rankTG.size() - 1).add(
                           gList.get(j).getEntity());
                  }

                  // Setting the priority ranks for this type
                  pr.setTGPriority(k, rankTG);
               }

               // Generating each group-to-type candidate ranks
               for (int g = 0; g < numGroups; g++) {
                  int size = groupToTypeSkillset.get(g).size();
                  // No info to generate from empty skillsets
                  if (size == 0)
                     continue;

                  // Generating priority ranks for max probabilities
                  ArrayList<Diff<Integer, Double>> tList =
                        new ArrayList<Diff<Integer, Double>>(size);
                  for (int j = 0; j < size; j++) {
                     // Sample the tie-breaker noise and multiply by
                     // this type's value
                     // relative to the probability max
                     final double score = rs.nextDouble() * probMaxGT[g][j];
                     tList.add(new Diff<Integer, Double>(groupToTypeSkillset.
                           get(g).get(j), score));
                  }

                  // Sorting in decreasing order
                  Collections.sort(tList);
                  Collections.reverse(tList);

                  // Generating equal probabilities boolean vector
                  boolean eq[] = new boolean[probEqGT[g].length];
                  // Sampling on the U[0, 1] distribution
                  for (int j = 0; j < eq.length; j++) {
                     if (rs.nextDouble() < probEqGT[g][j])
                        eq[j] = true;
                     else
                        eq[j] = false;
                  }

                  // Generating the ranks list
                  ArrayList<Set<Integer>> rankGT =
                        new ArrayList<Set<Integer>>();
                  // Adding the first entity in this one's rank set
                  rankGT.add(new HashSet<Integer>());
                  rankGT.get(0).add(tList.get(0).getEntity());
                  // Defining the ranks
                  for (int j = 1; j < tList.size(); j++) {
                     // Adding a new rank if not equal to the
                     // previous one
                     if (!eq[j - 1])
                        rankGT.add(new HashSet<Integer>());
                     // Adding the entity to the latest rank set
                     rankGT.get(rankGT.size() - 1).add(
                           tList.get(j).getEntity());
                  }

                  // Setting the priority ranks for this group
                  pr.setGTPriority(g, rankGT);
               }
            }

            // Generating the delays
            Delays delays = null;
            // Each skill's delay is sampled independently and truncated at 0.
            if (optimDelay) {
               // Sampling a truncated normal value for each skill
               double[] delayValues = genTruncatedNormal(probMeanDelay,
                                                         probStdDelay);
               delays = new Delays(numTypes, numGroups, skillIndexList,
                                   delayValues);
            }

            // Generating the min idle agents
            MinIdleAgents minAgents = null;
            if (optimMinAgents) {
               double[] minValues =
                     genTruncatedNormal(probMeanMinAgents, probStdMinAgents);
               // Rounding if necessary
               if (roundMinIdleAgents)
                  minValues = roundArray(minValues);
               minAgents =
                     new MinIdleAgents(numTypes, numGroups, skillIndexList,
                                       minValues);
            }

            // Evaluating each ranks/delays sample
            double score = eval(pr, delays, minAgents);

            // Adding results to list
            shortResults.add(new Results(pr, delays, minAgents, score));
         }

         // Sorting the populations and reevaluating the Elite pop and
         // generation best sol
         Collections.sort(shortResults);
         ArrayList<Results> normalResults =
               new ArrayList<Results>(numNormalSim);
         // This must come before re-evaluating the elite, because those scores are the only ones
         // compared against the best result and used for the distribution update.
         repsim.setMinReplications(normalRep);

         // Evaluating the numNormalSim best results with normal reps
         System.out.println("Executing normal simulations for " + numNormalSim +
                            " solutions ...");
         for (int i = 0; i < numNormalSim; i++) {
            // Getting solution
            Results res = shortResults.get(i);
            // Evaluating
            double score =
                  eval(res.getRanks(), res.getDelays(), res.getMinIdleAgents());
            // Adding results to normal results list
            normalResults
                  .add(new Results(res.getRanks(), res.getDelays(),
                                   res.getMinIdleAgents(), score));
         }

         // Sorting the elite population
         Collections.sort(normalResults);
         System.out.println("\nSorted best solution scores : ");
         for (int i = 0; i < popEliteSize; i++)
            System.out.println(normalResults.get(i).getValue());

         // Only normal-rep scores reach the best result, so scores computed with different
         // replication counts are never compared with each other.
         if (updateBestResults(normalResults.get(0)))
            System.out.println("Improved results, new score : " +
                               bestResults.getValue());

         // Update iteration count
         double quantileCost =
               normalResults.get(normalResults.size() - 1).getValue();
         // Only a strict decrease resets the counter, so an equal cost counts as an iteration
         // without improvement. The first iteration always resets it because the starting value is
         // infinity.
         if (lowestQuantileCost > quantileCost) {
            noImprItCount = 0;
            lowestQuantileCost = quantileCost;
         } else
            noImprItCount++;

         // Testing the termination conditions
         // Max iteration termination
         if (numIt >= maxIt) {
            System.out.println("\nMax number of iterations reached !");
            finished = true;
         }
         // Max iterations without improving the result
         // termination
         else if (noImprItCount >= maxNoImprIt) {
            System.out
                  .println("\nReached the max number (" + maxNoImprIt +
                           ") of iterations without improving the quantile cost");
            finished = true;
         }

         // Priority computing the mean elite, update pmf, reset tally
         // trackers
         // Generating Tally probabilities
         Tally[][] tallyProbMaxTG = new Tally[numTypes][];
         Tally[][] tallyProbMaxGT = new Tally[numGroups][];
         if (optimPriority) {
            for (int i = 0; i < numTypes; i++) {
               tallyProbMaxTG[i] = new Tally[probMaxTG[i].length];
               for (int j = 0; j < tallyProbMaxTG[i].length; j++)
                  tallyProbMaxTG[i][j] = new Tally();
            }

            for (int g = 0; g < numGroups; g++) {
               tallyProbMaxGT[g] = new Tally[probMaxGT[g].length];
               for (int j = 0; j < tallyProbMaxGT[g].length; j++)
                  tallyProbMaxGT[g][j] = new Tally();
            }

            // Reseting the probabilities
            for (int i = 0; i < numTypes; i++) {
               for (int j = 0; j < probMaxTG[i].length; j++)
                  probMaxTG[i][j] = 0.0;
               for (int j = 0; j < probEqTG[i].length; j++)
                  probEqTG[i][j] = 0.0;
            }
            for (int g = 0; g < numGroups; g++) {
               for (int j = 0; j < probMaxGT[g].length; j++)
                  probMaxGT[g][j] = 0.0;
               for (int j = 0; j < probEqGT[g].length; j++)
                  probEqGT[g][j] = 0.0;
            }

            // Adding the priorities of the elites to the tally
            // arrays
            for (int i = 0; i < popEliteSize; i++) {
               PriorityRanks pr = normalResults.get(i).getRanks();
               // Adding this ranks individual to the tallies
               // Tallying max/eq probabilities for each type
               for (int k = 0; k < numTypes; k++) {
                  ArrayList<Set<Integer>> prList = pr.getTGPriority(k);
                  // The first set, which has the highest priority, is scored with the number of
                  // sets, and each later set scores one less, down to 1. This keeps the convention
                  // that a larger probMax means earlier. For [{2, 0}, {1}], groups 2 and 0 record
                  // 2.0 and group 1 records 1.0.
                  double rank = prList.size();
                  int baseEq = -1;
                  for (final Set<Integer> set : prList) {
                     // Adding all the ranks to the max positions
                     for (final int g : set)
                        tallyProbMaxTG[k][indexTGList[k][g]].add(rank);
                     // Decreasing the rank by 1
                     rank -= 1.0;
                     // Adding all the equality probabilities
                     final int nextBaseEq = baseEq + set.size();
                     for (int m = baseEq + 1; m < nextBaseEq; m++)
                        probEqTG[k][m] += 1.0;
                     baseEq = nextBaseEq;
                  }
               }

               // Tallying max/eq probabilities for each group
               for (int g = 0; g < numGroups; g++) {
                  ArrayList<Set<Integer>> prList = pr.getGTPriority(g);
                  double rank = prList.size();
                  int baseEq = -1;
                  for (final Set<Integer> set : prList) {
                     // Adding all the ranks to the max positions
                     for (final int k : set)
                        tallyProbMaxGT[g][indexGTList[g][k]].add(rank);
                     // Decreasing the rank by 1
                     rank -= 1.0;
                     // Adding all the equality probabilities
                     final int nextBaseEq = baseEq + set.size();
                     for (int m = baseEq + 1; m < nextBaseEq; m++)
                        probEqGT[g][m] += 1.0;
                     baseEq = nextBaseEq;
                  }
               }
            }

            // Dividing equality probabilities by numPopElite and
            // checking for
            // trimming equality probabilities (normalize between
            // priorityEqualSlackProb/1.0 - priorityEqualSlackProb ]
            for (int i = 0; i < numTypes; i++)
               for (int j = 0; j < probEqTG[i].length; j++)
                  probEqTG[i][j] =
                        Math.max(Math.min(probEqTG[i][j] / popEliteSize,
                                          1.0 - priorityEqualSlackProb),
                                 priorityEqualSlackProb);
            for (int g = 0; g < numGroups; g++)
               for (int j = 0; j < probEqGT[g].length; j++)
                  probEqGT[g][j] =
                        Math.max(Math.min(probEqGT[g][j] / popEliteSize,
                                          1.0 - priorityEqualSlackProb),
                                 priorityEqualSlackProb);
         }

         // Recording tally values for this delay
         tallyDelays = new Tally[skillIndexList.size()];
         if (optimDelay) {
            for (int i = 0; i < tallyDelays.length; i++)
               tallyDelays[i] = new Tally();

            // Record the delay from each elite individual
            for (int i = 0; i < popEliteSize; i++) {
               // Taking the delay vector
               double[] delayVector =
                     normalResults.get(i).getDelays().getDelays();
               // Adding each delay value to the temporary tally
               // array
               for (int j = 0; j < delayVector.length; j++)
                  tallyDelays[j].add(delayVector[j]);
            }
         }

         // Recording tally values for minIdleAgents
         tallyMinAgents = new Tally[skillIndexList.size()];
         if (optimMinAgents) {
            for (int i = 0; i < tallyMinAgents.length; i++)
               tallyMinAgents[i] = new Tally();

            // Record the min idle agents from each elite individual
            for (int i = 0; i < popEliteSize; i++) {
               // Taking the min idle agents vector
               double[] minVector =
                     normalResults.get(i).getMinIdleAgents().getMinIdleAgents();
               // Adding each min idle agents value to the temporary tally
               // array
               for (int j = 0; j < minVector.length; j++)
                  tallyMinAgents[j].add(minVector[j]);
            }
         }

         // Computing new ranks from each tally
         double maxStd = -1.0;

         if (optimPriority) {
            for (int i = 0; i < numTypes; i++)
               if (typeToGroupSkillset.get(i).size() > 0) {
                  // Adding the elite average to the current
                  // maximum ranking probabiilty of each rank
                  for (int j = 0; j < probMaxTG[i].length; j++) {
                     // Averaging the new and old probabilities
                     if (numIt > 1 && mgaSmoothing)
                        probMaxTG[i][j] =
                              (tallyProbMaxTG[i][j].average() + probMaxTG[i][j]) * 0.5;
                     else
                        probMaxTG[i][j] = tallyProbMaxTG[i][j].average();
                     // Updating this type's std maximum
                     if (tallyProbMaxTG[i][j].standardDeviation() > maxStd) {
                        maxStd = tallyProbMaxTG[i][j].standardDeviation();
                     }
                  }
               }

            for (int g = 0; g < numGroups; g++)
               if (groupToTypeSkillset.get(g).size() > 0) {
                  // Adding the elite average to the current
                  // maximum probability
                  for (int j = 0; j < probMaxGT[g].length; j++) {
                     // Averaging the new and old probabilities
                     if (numIt > 1 && mgaSmoothing)
                        probMaxGT[g][j] =
                              (tallyProbMaxGT[g][j].average() + probMaxGT[g][j]) * 0.5;
                     else
                        probMaxGT[g][j] = tallyProbMaxGT[g][j].average();
                     // Updating this group's std maximum
                     if (tallyProbMaxGT[g][j].standardDeviation() > maxStd) {
                        maxStd = tallyProbMaxGT[g][j].standardDeviation();
                     }
                  }
               }
         }

         if (optimDelay) {
            for (int i = 0; i < tallyDelays.length; i++) {
               // Averaging the new and old delay approx mean
               if (numIt > 1 && mgaSmoothing) {
                  probMeanDelay[i] =
                        (tallyDelays[i].average() + probMeanDelay[i]) * 0.5;
                  probStdDelay[i] =
                        (tallyDelays[i].standardDeviation() * 2.0 + probStdDelay[i]) * 0.5;
               } else {
                  probMeanDelay[i] = tallyDelays[i].average();
                  // The new std is twice the elite's sample std, which keeps the search wider than
                  // the elite itself. An elite std of 3 gives a sampling std of 6.
                  probStdDelay[i] = tallyDelays[i].standardDeviation() * 2.0;
               }
               // Updating this type's std maximum
               if (probMeanDelay[i] > 0.0) {
                  if (probStdDelay[i] / probMeanDelay[i] > maxStd)
                     maxStd = probStdDelay[i] / probMeanDelay[i];
               } else if (probStdDelay[i] > maxStd)
                  maxStd = probStdDelay[i];
            }
         }

         if (optimMinAgents) {
            for (int i = 0; i < tallyMinAgents.length; i++) {
               // Averaging the new and old min idle agents approx mean
               if (numIt > 1 && mgaSmoothing) {
                  probMeanMinAgents[i] =
                        (tallyMinAgents[i].average() + probMeanMinAgents[i]) * 0.5;
                  probStdMinAgents[i] =
                        (tallyMinAgents[i].standardDeviation() * 2.0 + probStdMinAgents[i]) * 0.5;
               } else {
                  probMeanMinAgents[i] = tallyMinAgents[i].average();
                  probStdMinAgents[i] = tallyMinAgents[i].standardDeviation() * 2.0;
               }
               // Updating this type's std maximum
               if (probStdMinAgents[i] > maxStd)
                  maxStd = probStdMinAgents[i];
               // Verifying the minimum minStd case for
               // being able to round the minIdleAgents
               if (probStdMinAgents[i] < minMinAgentsStd && roundMinIdleAgents)
                  probStdMinAgents[i] = minMinAgentsStd;
            }
         }

         // maxStd mixes rank spreads, delay coefficients of variation and threshold spreads, so
         // one tol applies to all three.
         if (maxStd < tol) {
            System.out.println("\nStandard deviation " +
                               "reached stopping criteria !");
            finished = true;
         }
         // Time limit condition
         if (optTimeLimitSec < Integer.MAX_VALUE)
            if ((System.currentTimeMillis() - startTime) * 0.001 > optTimeLimitSec) {
               System.out.println("\nTime limit (" + optTimeLimitSec +
                                  " sec) reached!");
               finished = true;
            }
      }
      // End of while(!finished) ///////////////////////////////////////////

      System.out.println("\nResults : ");
      if (optimPriority) {
         System.out.println("Best ranksTG : ");
         // bestResults is set by the end of the first iteration, and at least one iteration always
         // runs.
         for (int i = 0; i < numTypes; i++)
            System.out.println(Arrays.toString(bestResults.getRanks().getRanksTG()[i]));
         System.out.println("Best ranksGT : ");
         for (int g = 0; g < numGroups; g++)
            System.out.println(Arrays.toString(bestResults.getRanks().getRanksGT()[g]));
      }
      if (optimDelay) {
         System.out.println("Best delaysGT : ");
         for (int g = 0; g < numGroups; g++)
            System.out.println(Arrays.toString(bestResults.getDelays().getDelaysGT()[g]));
      }
      if (optimMinAgents) {
         System.out.println("Best minIdleAgentsGT : ");
         for (int g = 0; g < numGroups; g++)
            System.out.println(Arrays.toString(bestResults.getMinIdleAgents().getMinIdleAgentsGT()[g]));
      }
      System.out.println("Best score = " + bestResults.getValue());
      lastRunTimeSec = (int) Math.round((System.currentTimeMillis() - startTime) * 0.001);
      System.out.println("\nExecution time: " + lastRunTimeSec + " sec");
   }

   /**
    * Returns the evaluation of the objective function, based on the
    * CC. simulation. It can be
    * called for a single evaluation of the objective function, using ranks
    * indicated by the PriorityRanks object instance, delays from the Delays
    * object instance and thresholds from the MinIdleAgents object instance.
    * 
    * @param pr
    *           the Priority Ranks object instance.
    * @param d
    *           the Delays object instance.
    * @param min
    *           the MinIdleAgents object instance.
    * @return evaluation
    */
   public double eval(PriorityRanks pr, Delays d, MinIdleAgents min) {
      // Setting the ranks and delays within the agent router
      if (optimPriority) {
         // Casting into an agent preference router
         AgentsPrefRouter r = (AgentsPrefRouter) cc.getRouter();
         double[][] ranksTG = pr.getRanksTG();
         double[][] ranksGT = pr.getRanksGT();
         r.setRanksTG(ranksTG);
         r.setRanksGT(ranksGT);
      }
      if (optimDelay) {
         // Casting into an agent preference router with delays
         AgentsPrefRouterWithDelays r2 =
               (AgentsPrefRouterWithDelays) cc.getRouter();
         double[][] delaysGT = d.getDelaysGT();
         r2.setDelaysGT(delaysGT);
      }
      if (optimMinAgents) {
         // Casting into a min idle agents router
         MinIdleAgentsRouting.MinIdleAgentsRouter minr =
               (MinIdleAgentsRouting.MinIdleAgentsRouter) cc.getRouter();
         // Getting individual min idle agents array
         double[][] minIdleAgentsGT = min.getMinIdleAgentsGT();
         // Setting the minIdleAgents arrays
         minr.setMinIdleAgents(minIdleAgentsGT);
      }

      // Evaluating the objective function
      sim.eval();
      // The score reflects the simulation just run, so it must be read after sim.eval().
      double score = objFunc.getScore();
      return score;
   }

   /*
    * ****************************************************************************
    * Gaussian MGA distribution methods
    * ****************************************************************************
    */

   /**
    * Generates a vector of {@code mean.length} Normal variates X with means
    * {@code mean[i]} and standard deviations {@code std[i]}, and truncates them
    * on the left to 0 (i.e. {@code X[i] = max(X[i], 0)}).
    * 
    * @param mean
    *           the vector of means of the normal distribution to be generated.
    * @param std
    *           the vector of standard deviations of the normal distribution to
    *           be generated.
    * @return the truncated normal variate.
    */
   protected double[] genTruncatedNormal(double[] mean, double[] std) {
      double[] x = new double[mean.length];

      for (int i = 0; i < x.length; i++) {
         // Sampling a normal variate with mean mean[i] and std
         // std[i] on the current random stream handles the case
         // where the standard deviation is equal to 0.0 (degenerated
         // distribution) with Math.max()
         // Very small std will produce almost equal values

         x[i] = NormalGen.nextDouble(rs, mean[i], Math.max(std[i], 1e-10));
         // Checking the truncation
         if (x[i] < 0.0)
            x[i] = 0.0;
      }

      return x;
   }

   /**
    * Rounds all the elements of the input vector to their nearest integer,
    * returns the corresponding vector.
    * 
    * @param d
    *           the double[] vector of real values.
    * @return the rounded vector.
    */
   public static double[] roundArray(double[] d) {
      double[] x = new double[d.length];
      for (int i = 0; i < d.length; i++)
         x[i] = (int) Math.round(d[i]);
      return x;
   }

   /*
    * ****************************************************************************
    * Update Results methods
    * ****************************************************************************
    */

   /**
    * The results associated to a possible solution.
    */
   public static class Results implements Comparable<Results> {
      private double f = 0.0;
      private PriorityRanks pr = null;
      private Delays delays = null;
      private MinIdleAgents minAgents = null;

      public Results(PriorityRanks pr, Delays d, MinIdleAgents minAgents,
            double f) {
         this.f = f;
         this.delays = d;
         this.pr = pr;
         this.minAgents = minAgents;
      }

      public PriorityRanks getRanks() {
         return pr;
      }

      public Delays getDelays() {
         return delays;
      }

      public MinIdleAgents getMinIdleAgents() {
         return minAgents;
      }

      public double getValue() {
         return f;
      }

      @Override
      public int compareTo(Results r) {
         // A lower f sorts first. Equal scores compare as 0, and the sort leaves their order
         // unchanged.
         if (r.getValue() < f)
            return 1;
         else if (r.getValue() > f)
            return -1;
         return 0;
      }
   }

   /**
    * Updates the bestResults field if needed and returns <code>true</code> if the
    * argument score improved it.
    * 
    * @param r
    *           the ranks and the score to possibly update.
    * @return <code>true</code> if the argument score improved it.
    */
   protected boolean updateBestResults(Results r) {
      // The comparison is strict, so on a tie the earlier solution is kept.
      if (bestResults == null || r.getValue() < bestResults.getValue()) {
         bestResults = r;
         return true;
      }
      return false;
   }

   /**
    * Returns the score of the best solution found.
    */
   public double getBestScore() {
      if (bestResults == null)
         throw new RuntimeException("Routing has not yet been "
               + "optimized! No score available!");

      return bestResults.getValue();
   }

   /**
    * Exports the solution found in the
    * {@link umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams
    * CallCenterParams} class instance of the contact center and writes it to
    * the file {@code outputFn} using the
    * {@link umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim#write(CallCenterParams, String)
    * CallCenterSim.write()} static method.
    * 
    */
   public void exportSolution(String outputFn) {
      if (bestResults == null)
         throw new IllegalStateException("Cannot export solution : "
               + "optimization has not been executed !");

      // Router parameters of the call center
      RouterParams rp = sim.getCallCenter().getCallCenterParams().getRouter();

      // Setting the ranks of the call center
      if (optimPriority) {
         rp.setRanksTG(ArrayConverter.marshalArray(bestResults.getRanks().getRanksTG()));
         rp.setRanksGT(ArrayConverter.marshalArray(bestResults.getRanks().getRanksGT()));
      }

      // Converting the best delays to durations
      if (optimDelay) {
         Duration[][] delaysGTD = new Duration[numGroups][numTypes];

         try {
            // Instantiating the duration data type factory
            DatatypeFactory df = DatatypeFactory.newInstance();

            // Converting to milliseconds
            double[][] delaysGT = bestResults.getDelays().getDelaysGT();
            for (int g = 0; g < numGroups; g++)
               for (int i = 0; i < numTypes; i++) {
                  // The delays are converted from the default unit to milliseconds and truncated
                  // toward zero by the long cast, so 1.9 ms becomes 1 ms.
                  double delaysMS =
                     TimeUnit.convert(delaysGT[g][i], sim.getDefaultUnit(),
                                      TimeUnit.MILLISECOND);
                  delaysGTD[g][i] = df.newDuration((long) delaysMS);
               }

         } catch (DatatypeConfigurationException e) {
            // Not supposed to go here
            throw new IllegalAccessError();
         }

         cc.getCallCenterParams().getRouter().
                setDelaysGT(ArrayConverter.marshalArrayNonNegative(delaysGTD));
      }

      // Finding the minIdleAgentsGT property in the router properties
      // and updating its value
      if (optimMinAgents) {
         double[][] min = bestResults.getMinIdleAgents().getMinIdleAgentsGT();
         List<AbstractProperty> l =
               sim.getCallCenter().getCallCenterParams().getRouter().
                   getProperties().getPropertyList();
         boolean found = false;
         NumberArrayProperty p;
         // An existing minIdleAgentsGT property is overwritten. If there is none, a new one is
         // appended to the router properties.
         for (final AbstractProperty p0 : l) {
            if (p0.getName().equals("minIdleAgentsGT")) {
               p = (NumberArrayProperty) p0;
               p.setValue(ArrayConverter.marshalArray(min));
               found = true;
               break;
            }
         }
         if (!found) {
            // Creating the new minIdleAgents property
            p = new NumberArrayProperty();
            p.setName("minIdleAgentsGT");
            p.setValue(ArrayConverter.marshalArray(min));
            l.add(p);
         }
      }

      // Exporting the solution
      CallCenterSim.write(sim.getCallCenter().getCallCenterParams(), outputFn);
   }

   /**
    * @return the bestResults
    */
   public Results getBestResults() {
      return bestResults;
   }

   /**
    * A class to represent the priority ranks of a solution.
    */
   public static class PriorityRanks {
      // Number of types and groups
      private int numTypes = 0, numGroups = 0;
      // The priority group preference for model, group-to-type
      private Vector<ArrayList<Set<Integer>>> typePriority = null,
            groupPriority = null;

      // Ranks matrix
      double[][] ranksGT = null, ranksTG = null;

      /**
       * Creates a new empty PriorityRank class instance.
       * 
       * @param numTypes
       *           <code>int</code> number of types.
       * @param numGroups
       *           <code>int</code> number of groups.
       */
      public PriorityRanks(int numTypes, int numGroups) {
         this.numTypes = numTypes;
         this.numGroups = numGroups;

         // Initializing arrays of group/type priority Vector/Map
         typePriority = new Vector<ArrayList<Set<Integer>>>(numTypes);
         for (int i = 0; i < numTypes; i++)
            typePriority.add(new ArrayList<Set<Integer>>());
         groupPriority = new Vector<ArrayList<Set<Integer>>>(numGroups);
         for (int g = 0; g < numGroups; g++)
            groupPriority.add(new ArrayList<Set<Integer>>());
      }

      /**
       * Creates a new PriorityRank class instance with priorities ranks
       * corresponding to the input arguments.
       * 
       * @param numTypes
       * @param numGroups
       * @param ranksTG
       *           <code>double[][]</code> array of rankTG priorities.
       * @param ranksGT
       *           <code>double[][]</code> array of rankGT priorities.
       */
      public PriorityRanks(int numTypes, int numGroups, double[][] ranksTG,
            double[][] ranksGT) {
         // Creating the count lists
         this.numTypes = numTypes;
         this.numGroups = numGroups;
         // Initializing arrays of group/agent type priority
         // Vector/Map
         typePriority = new Vector<ArrayList<Set<Integer>>>(numTypes);
         for (int i = 0; i < numTypes; i++)
            typePriority.add(new ArrayList<Set<Integer>>());
         groupPriority = new Vector<ArrayList<Set<Integer>>>(numGroups);
         for (int g = 0; g < numGroups; g++)
            groupPriority.add(new ArrayList<Set<Integer>>());

         // For each call type, find the groups that have ranks below
         // infinity and arrange them by equal ranks
         for (int i = 0; i < numTypes; i++) {
            // Creating a rank list for the valid groups that makes a
            // diff operation between the rnak value and the group
            ArrayList<Diff<Integer, Double>> list =
                  new ArrayList<Diff<Integer, Double>>();
            for (int g = 0; g < numGroups; g++)
               if (ranksTG[i][g] < Double.POSITIVE_INFINITY)
                  list.add(new Diff<Integer, Double>(g, ranksTG[i][g]));

            // Checking if the list is not empty
            if (list.size() > 0) {
               // Sorting the list, lowest ranks first
               Collections.sort(list);
               // Arranging all the ranks now that the list is
               // sorted
               ArrayList<Set<Integer>> rankTG =
                     new ArrayList<Set<Integer>>();
               // Adding the first entity
               rankTG.add(new HashSet<Integer>());
               rankTG.get(0).add(list.get(0).getEntity());
               double lastRank = list.get(0).getValue();
               for (int j = 1; j < list.size(); j++) {
                  // Checking for equality between ranks
                  if (list.get(j).getValue() > lastRank)
                     rankTG.add(new HashSet<Integer>());
                  // Adding the entity to the latest rank set
                  rankTG.get(rankTG.size() - 1)
                        .add(list.get(j).getEntity());
                  lastRank = list.get(j).getValue();
               }

               // Setting the arranged list of ranks to the priority
               // object instance
               setTGPriority(i, rankTG);
            }
         }

         // For each group
         for (int g = 0; g < numGroups; g++) {
            // Creating a rank list for the valid groups that makes a
            // diff operation between the rank value and the call type
            ArrayList<Diff<Integer, Double>> list =
                  new ArrayList<Diff<Integer, Double>>();
            for (int i = 0; i < numTypes; i++)
               if (ranksGT[g][i] < Double.POSITIVE_INFINITY)
                  list.add(new Diff<Integer, Double>(i, ranksGT[g][i]));

            // Checking if the list is not empty
            if (list.size() > 0) {
               // Sorting the list, lowest group rank first
               Collections.sort(list);
               // Arranging all the ranks now that the list is
               // sorted
               ArrayList<Set<Integer>> rankGT =
                     new ArrayList<Set<Integer>>();
               // Adding the first entity
               rankGT.add(new HashSet<Integer>());
               rankGT.get(0).add(list.get(0).getEntity());
               double lastRank = list.get(0).getValue();
               for (int j = 1; j < list.size(); j++) {
                  // Checking for equality between ranks
                  if (list.get(j).getValue() > lastRank)
                     rankGT.add(new HashSet<Integer>());
                  // Adding the entity to the latest rank set
                  rankGT.get(rankGT.size() - 1)
                        .add(list.get(j).getEntity());
                  lastRank = list.get(j).getValue();
               }

               // Setting the arranged list of ranks to the priority
               // object instance
               setGTPriority(g, rankGT);
            }
         }
      }

      /**
       * Sets the ranks given by the list of sets by rank for the call type
       * {@code callType}.
       * 
       * @param callType
       *           <code>int</code> the call type which the priority is set for.
       * @param p
       *           the ranks given by the list of sets.
       */
      public void setTGPriority(int callType, ArrayList<Set<Integer>> p) {
         // The list is stored by reference, and the cached matrix is dropped so that it is rebuilt
         // on the next request.
         typePriority.set(callType, p);
         // Invalidating the ranks matrix now that there is
         // a change
         ranksTG = null;
      }

      /**
       * Sets the ranks given by the list of sets by rank for the agent group
       * {@code group}.
       * 
       * @param group
       *           <code>int</code> the agent group which the priority is set
       *           for.
       * @param p
       *           the ranks given by the list of sets.
       */
      public void setGTPriority(int group, ArrayList<Set<Integer>> p) {
         groupPriority.set(group, p);
         // Invalidating the ranks matrix now that there is
         // a change
         ranksGT = null;
      }

      /**
       * Returns the ranks given by the list of sets by rank for the call type
       * {@code callType}.
       * 
       * @param callType
       *           <code>int</code> the call type which the priority is set for.
       * @return
       *         the ranks given by the list of sets.
       */
      public ArrayList<Set<Integer>> getTGPriority(int callType) {
         return typePriority.get(callType);
      }

      /**
       * Returns the ranks given by the list of sets by rank for the agent group
       * {@code group}.<br>
       * Remark: the first set is the highest rank always take the highest
       * priority in the lists.
       * 
       * @param group
       *           <code>int</code> the agent group which the priority is set
       *           for.
       * @return
       *         the ranks given by the list of sets.
       */
      public ArrayList<Set<Integer>> getGTPriority(int group) {
         return groupPriority.get(group);
      }

      /**
       * Returns an array of ranksTG for the call type to agent group priority
       * : accessed via array[callType][group]. Returns infinity for all entries
       * where the type is not specified.
       * 
       * @return the array
       */
      public double[][] getRanksTG() {
         // Already computed , simple re-emit
         if (ranksTG != null)
            return ranksTG;

         // Generating the ranksTG
         double[][] r = new double[numTypes][numGroups];
         // Initializing to infinity
         for (int i = 0; i < numTypes; i++)
            for (int j = 0; j < numGroups; j++)
               r[i][j] = Double.POSITIVE_INFINITY;

         // Adding rank to ranks matrix
         for (int i = 0; i < numTypes; i++) {
            // Ranks are renumbered 0, 1, 2, and so on by set order, whatever the original values
            // were. Ranks [0, 5, 5] come back as [0, 1, 1].
            double t = 0.0;
            final ArrayList<Set<Integer>> list = typePriority.get(i);
            for (final Set<Integer> set : list) {
               for (final int gr : set)
                  r[i][gr] = t;
               t += 1.0;
            }
         }

         // Setting a reference to the generated call type to group
         // priority rank matrix
         ranksTG = r;
         return r;
      }

      /**
       * Returns an array of ranksGT for the agent group to call type priority :
       * accessed via array[group][callType]. Returns infinity for all entries
       * where the agent group is not attached to the call type.
       * 
       * @return the array
       */
      public double[][] getRanksGT() {
         // Already computed , simple re-emit
         if (ranksGT != null)
            return ranksGT;

         // Generating the ranksGT
         double[][] r = new double[numGroups][numTypes];
         // Initializing to infinity
         for (int i = 0; i < numGroups; i++)
            for (int j = 0; j < numTypes; j++)
               r[i][j] = Double.POSITIVE_INFINITY;

         // Adding rank to ranks matrix
         for (int i = 0; i < numGroups; i++) {
            double t = 0.0;
            final ArrayList<Set<Integer>> list = groupPriority.get(i);
            for (final Set<Integer> set : list) {
               for (final int type : set)
                  r[i][type] = t;
               t += 1.0;
            }
         }

         // Setting a reference to the generated group to call type
         // priority rank matrix
         ranksGT = r;
         return r;
      }
   } // End class PriorityRanks

   /**
    * Defines a class to store the delays of a contact center.
    * <p>
    * The ordering of the delays within the constructor and the instance
    * variable {@code delays} is defined by the ordering of the group-type index
    * list establishing the present call center's configuration, define by the
    * router used to route the calls.<br>
    * <b>Note:</b> The order of the delays {@code delays[]} must correspond to
    * the group-type index list indicated by the {@code indexList}.
    */
   public static class Delays {
      // List of skill index for which we optimize the Delays
      private ArrayList<Pair<Integer, Integer>> indexList = null;
      // The delays vector
      private double[] delays = null;
      // Nb types/groups
      private int numTypes = 0, numGroups = 0;
      // Delays matrix, group-to-type priority delays
      private double[][] delaysGT = null;

      /**
       * Creates a new Delays object instance from a given index list and given
       * delays associated with them,
       * 
       * @param numTypes
       *           <code>int</code> number of call types.
       * @param numGroups
       *           <code>int</code> number of agent groups.
       * @param indexList
       *           a <code>ArrayList</code> of <code>Pair</code> representing
       *           the skillis handled by the agent group given the call type by
       *           means of preferences for the route.
       * @param delays
       *           <code>double[]</code> the delays in time units corresponding
       *           to the indexList skills.
       */
      public Delays(int numTypes, int numGroups,
            ArrayList<Pair<Integer, Integer>> indexList, double[] delays) {
         // The vector stays paired by position with indexList, so their lengths must match.
         if (indexList.size() != delays.length)
            throw new IllegalArgumentException("Error while creating Delays " +
                                               ": the lengths of index list and the delays vector do not match !");
         this.indexList = indexList;
         this.delays = delays;
         this.numTypes = numTypes;
         this.numGroups = numGroups;
      }

      /**
       * Gets the delaysGT from the object instance.
       */
      public double[][] getDelaysGT() {
         // Checking if delaysGT have already been generated
         if (delaysGT != null)
            return delaysGT;
         // Generating the delaysGT matrix
         delaysGT = new double[numGroups][numTypes];
         for (int i = 0; i < delays.length; i++) {
            // Moving the delays from the delays array into
            // the delaysGT given the associated indexes
            Pair<Integer, Integer> p = indexList.get(i);
            // Pairs that are not in indexList stay at 0.0 in the matrix. The first element of a
            // pair is the group and the second is the type.
            delaysGT[p.getFirst()][p.getSecond()] = delays[i];
         }
         return delaysGT;
      }

      /**
       * Gets the delays vector, in the order concorded with the index list
       * associated with this Delays object.
       */
      public double[] getDelays() {
         return delays;
      }

      /**
       * Gets the list of index pairs associated with the delay vector.
       */
      public ArrayList<Pair<Integer, Integer>> getIndexList() {
         return indexList;
      }
   }

   /**
    * Defines a class to store the minimal idle agent thresholds (i.e.
    * {@code minIdleAgents}) of a contact center. Variant of class
    * {@code Delays} above
    * <p>
    * The ordering of the thresholds within the constructor and the instance
    * variable {@code minIdleAgents} is defined by the ordering of the group-type
    * index list establishing the present call center's configuration, define by
    * the router used to route the calls.<br>
    * <b>Note:</b> The order of the thresholds {@code minIdleAgents[]} must
    * correspond to the group-type index list indicated by the
    * {@code indexList}.
    */
   public static class MinIdleAgents {
      // List of skill index for which we optimize the thresholds
      private ArrayList<Pair<Integer, Integer>> indexList = null;
      // The thresholds vector
      private double[] minIdleAgents = null;
      // Nb types/groups
      private int numTypes = 0, numGroups = 0;
      // Thresholds matrix, group-to-type
      private double[][] minIdleAgentsGT = null;

      /**
       * Creates a new MinIdleAgents object instance from a given index list and
       * given thresholds associated with them,
       * 
       * @param numTypes
       *           <code>int</code> number of call types.
       * @param numGroups
       *           <code>int</code> number of agent groups.
       * @param indexList
       *           a <code>ArrayList</code> of <code>Pair</code> representing
       *           the skillis handled by the agent group given the call type by
       *           means of preferences for the route.
       * @param minIdleAgents
       *           <code>double[]</code> the minimal idle agent thresholds
       *           corresponding to the indexList skills.
       */
      public MinIdleAgents(int numTypes, int numGroups,
            ArrayList<Pair<Integer, Integer>> indexList,
            double[] minIdleAgents) {
         // The vector stays paired by position with indexList, so their lengths must match.
         if (indexList.size() != minIdleAgents.length)
            throw new IllegalArgumentException("Error while creating MinIdleAgents " +
                                               ": the lengths of index list and the min vector do not match !");
         this.indexList = indexList;
         this.minIdleAgents = minIdleAgents;
         this.numTypes = numTypes;
         this.numGroups = numGroups;
      }

      /**
       * Gets the minIdleAgentsGT from the object instance.
       */
      public double[][] getMinIdleAgentsGT() {
         // Checking if minIdleAgentsGT have already been generated
         if (minIdleAgentsGT != null)
            return minIdleAgentsGT;
         // Generating the minIdleAgentsGT matrix
         minIdleAgentsGT = new double[numGroups][numTypes];
         for (int i = 0; i < minIdleAgents.length; i++) {
            // Moving the thresholds from the vector into
            // the minIdleAgentsGT given the associated indexes
            Pair<Integer, Integer> p = indexList.get(i);
            // Pairs that are not in indexList stay at 0.0 in the matrix.
            minIdleAgentsGT[p.getFirst()][p.getSecond()] = minIdleAgents[i];
         }
         return minIdleAgentsGT;
      }

      /**
       * Gets the thresholds vector, in the order concorded with the index list
       * associated with this MinIdleAgents object.
       */
      public double[] getMinIdleAgents() {
         return minIdleAgents;
      }

      /**
       * Gets the list of index pairs associated with the thresholds vector.
       */
      public ArrayList<Pair<Integer, Integer>> getIndexList() {
         return indexList;
      }
   }

   /**
    * Runs the optimizer on the call center model and simulation parameters
    * given as arguments, evaluates the best solution found and optionally
    * exports it to an XML file.
    */
   public static void main(String[] args) throws Exception {
      // Five or six arguments are required. Any other count exits with status 2.
      if (args.length < 5 || args.length > 6) {
         System.out.println("Must enter in arguments: " +
                            "[call center params][sim params]" +
                            "[max num iterations][pop size][pop elite]" + "<[output xml]>");
         System.exit(2);
      }

      // Call center parameters file name
      String mskParamsFilename = args[0];
      // Sim parameters file name
      String simParamsFilename = args[1];
      // MGA parameters
      int maxIt = Integer.parseInt(args[2]);
      int popSize = Integer.parseInt(args[3]);
      int popEliteSize = Integer.parseInt(args[4]);
      String outputXML = null;
      if ((args.length >= 6)) {
         // Location for xml output
         outputXML = args[5];
         if (!outputXML.endsWith(".xml") && !outputXML.endsWith(".XML"))
            throw new IllegalArgumentException("Output call center file must "
                  + "end with \".xml\" !");
      }

      // Registering the min idle agents router factory
      RouterManager.addRouterFactory(new MinIdleAgentsRouting.MinIdleAgentsRouterFactory());

      System.out.println("MGA priority delay minAgents routing");

      // Creating the objects that will be used for the simulation of the model
      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      CallCenterParams ccParams = cnvCC
            .unmarshalOrExit(new File(mskParamsFilename));
      SimParamsConverter cnvSim = new SimParamsConverter();
      SimParams simParams = cnvSim.unmarshalOrExit(new File(simParamsFilename));
      CallCenterSim sim = new CallCenterSim(ccParams, simParams);

      // Weights for each call type, with a last zero entry when there are
      // several types
      int numTypes = sim.getCallCenter().getNumInContactTypes();
      final int maxTypes = (numTypes > 1) ? numTypes + 1 : numTypes;
      sim.getCallCenter().getNumAgentGroups();
      double[] s = new double[maxTypes];
      Arrays.fill(s, 1.0);
      if (s.length > numTypes)
         s[s.length - 1] = 0.0; // Set last position to zero

      // Creating the objective function object using the sim params
      // and the weights
      RoutingObjectiveFunc objFunc = new RoutObjFuncSLFeasible(sim, s);

      // Creating the optimization object
      MGAPriorityDelayMin opt = new MGAPriorityDelayMin(sim, objFunc);
      // Turning on priority, delay and min idle agents optimization
      opt.setOptimPriority(true);
      // With all three flags on, optimize rejects any router that lacks preferences, delays or
      // minimum idle agent support.
      opt.setOptimDelay(true);
      opt.setOptimMinAgents(true);
      // Minimum minAgents standard deviation
      opt.setMinMinAgentsStd(0.5);

      // Optimize the ranks, the delays and the min idle agents
      long startTime = System.currentTimeMillis();
      // Three iterations without improvement, or a maximum spread below 0.1, end the run.
      opt.optimize(popSize, popEliteSize, maxIt, 3, 0.1);
      final double optTimeSec =
            (System.currentTimeMillis() - startTime) * 0.001;

      // Getting the resuls into a Results object instance
      final Results res = opt.getBestResults();
      // Setting the optimized ranks
      if (opt.getOptimPriority()) {
         // The best solution is pushed back into the router, because after optimize the router
         // still holds the last candidate evaluated. This evaluation then uses normalRep
         // replications.
         double[][] bestRanksTG = res.getRanks().getRanksTG();
         double[][] bestRanksGT = res.getRanks().getRanksGT();
         // Casting into an agent preference router
         AgentsPrefRouter apr = (AgentsPrefRouter) sim.getCallCenter().
                                               getRouter();
         apr.setRanksTG(bestRanksTG);
         apr.setRanksGT(bestRanksGT);
      }
      // Setting the optimized delays
      if (opt.getOptimDelay()) {
         AgentsPrefRouterWithDelays apr =
               (AgentsPrefRouterWithDelays) sim.getCallCenter().getRouter();
         // Getting individual delays arrays
         double[][] bestDelaysGT = res.getDelays().getDelaysGT();
         // Setting the delays arrays
         apr.setDelaysGT(bestDelaysGT);
      }
      // Setting the minIdleAgents if they were optimized
      if (opt.getOptimMinAgents()) {
         MinIdleAgentsRouting.MinIdleAgentsRouter minr =
               (MinIdleAgentsRouting.MinIdleAgentsRouter) sim.getCallCenter().getRouter();
         // Getting individual minIdleAgents arrays
         double[][] bestMinAgentsGT = res.getMinIdleAgents().getMinIdleAgentsGT();
         // Setting the minIdleAgents arrays
         minr.setMinIdleAgents(bestMinAgentsGT);
      }

      // Evaluating the best solution
      sim.eval();
      System.out.println(sim.formatStatistics());
      // Writing xml to disk if specified
      if (outputXML != null)
         opt.exportSolution(outputXML);

      System.out.println("\nOptimization time : " + optTimeSec + " sec");
   }

}
