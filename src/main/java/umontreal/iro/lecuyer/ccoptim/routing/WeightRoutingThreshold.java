package umontreal.iro.lecuyer.ccoptim.routing;

import java.io.File;

import umontreal.iro.lecuyer.contactcenters.app.ContactCenterProgressBar;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureFormat;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.SimRandomStreamFactory;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.msk.spi.RouterFactory;
import umontreal.iro.lecuyer.contactcenters.queue.WaitingQueue;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.contactcenters.server.DetailedAgentGroup;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.BooleanArray;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;

/**
 * Simulate a call center model with the weight-based routing algorithm with
 * thresholds on the smallest number of idle agents before a group is selected
 * when serving a call.
 * <p>
 * <b>Thresholds on idle agents</b>
 * <p>
 * The weight-based routing strategy is a priority-based multi-skill set routing
 * routing strategy. It associates an index to each call types and agent groups.
 * This index is used to prioritize agents when routing a new call and to
 * prioritize calls when routing an agent to serve the next call in the waiting
 * queue. In their basic forms, the weights for a call type <i>i</i> and an
 * agent type <i>j</i> is
 * <p style="text-align:center">
 * <i>w</i><sub><i>i</i>,<i>j</i></sub>(<i>t</i>)=
 * <i>a</i><sub><i>i</i>,<i>j</i></sub>+<i>b</i><sub><i>i</i>,<i>j</i></sub><i>d</i><sub><i>i</i></sub>(<i>t</i>)+<i>c</i><sub><i>j</i>,<i>i</i></sub><i>x</i><sub><i>j</i></sub>(<i>t</i>)
 * <br>
 * (7.2)
 * </p>
 * </p>
 * <p>
 * for each pair <sub><i>i</i>,<i>j</i></sub>, where <i>a</i><sub><i>i</i>,
 * <i>j</i></sub>, <i>b</i><sub><i>i</i>, <i>j</i></sub>
 * and <i>c</i><sub><i>i</i>, <i>j</i></sub> are the parameters of the measure.
 * <i>d</i><sub><i>i</i></sub>(<i>t</i>) and <i>x</i><sub><i>j</i></sub>(<i>t</i>)
 * are the queue time of call <i>i</i> at the head of its queue and the idle time 
 * of the agent of type <i>j</i> who
 * has been idle the longest, respectively.
 * </p>
 * <p>
 * This class uses the weight-based routing strategy with thresholds in the model.
 * This strategy adds to the basic weight-based routing strategy described by
 * {@link WeightRouting.WeightRouter}, thresholds on the minimium number of 
 * idle agents before a group is considered for service. The method
 * {@link WeightRouterThreshold#setMinIdleAgentGT(double, int, int)} is used to set this number
 * for a given pair group-type and the method {@link WeightRouterThreshold#setMinIdleAgentsGT(double[][])}
 * is used to set this number for all pairs.
 * </p>
 * <b>Running the simulation from the command line</b>
 * <p>
 * The <tt>main</tt> method processes command line arguments,
 * instantiates a {@link umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter}
 * object, runs the simulation, and displays a report of the performance measures.
 * It is invoked from the command line as follows:
 * <p>
 * <tt>java umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingThreshold</tt>
 * <i>call-center-params simulation-params</i> [<i>performance-measures-file</i>]
 * </p>
 * where
 * <p>
 * <ul>
 * <li><i>call-center-params</i> is an XML file containing the parameters of the
 * call center;
 * <li><i>simulation-params</i> is an XML file containing the parameters of the
 * simulation.
 * <li><i>performance-measures-file</i> is the name of an XML file used to store
 * the performance measures data. If omitted, this file will not be created.
 * </ul>
 * </p>
 * <b>Sum as index formula</b>
 * <p>
 * For a given call type, the weight-based routing algorithm selects the group
 * with the highest index at each routing. The index is defined on the agent
 * groups. See {@link WeightRouting.WeightRouter} for an
 * explanation on the equation used in the sum as index formula for each agent
 * group, and for the methods setting the delay after which the groups' index
 * is recalculated.
 */
public class WeightRoutingThreshold {

   /**
    * Private constructor: the class only groups the router, its factory and main, and is never
    * instantiated.
    */
   private WeightRoutingThreshold () {}

   /**
    * Implements the weight-based routing strategy with thresholds.
    */
   public static class WeightRouterThreshold extends WeightRouting.WeightRouter  {
      /**
       * Group-type matrix of required idle agents; the integer part is always applied and the
       * fractional part is applied with that probability.
       */
      protected double [][] minIdleAgents = null;
      /**
       * Fractional part of each positive threshold, rebuilt by checkRandomThreshold after every
       * change to minIdleAgents.
       */
      protected double [][] randomThreshold = null;
      protected RandomStream streamThreshold = null;
	   
      /**
       * Creates a new weight-based threshold routing strategy.
       * The fractional part of a threshold is applied randomly, using the
       * stream set by {@link #setStreamIdleAgentsThreshold(RandomStream)}; this
       * stream should be other than the ones used for other purposes in the
       * simulator, e.g. the contact selection stream, to prevent any correlation issue.
       *
       * @param numTypes number of call types.
       * @param numGroups number of agent groups.
       * @param constWeightsTG  constant weights associated to all type-group pairs.
       * @param callCoeffsTG  dynamic weight parameters associated to all type-group
       * pairs (for contact with longer queue times).
       * @param groupCoeffsGT dynamic weight parameters associated to all 
       * group-type pairs (for agents with longer idle times).
       * @param minIdleAgentsGT number of idle agents required in a  
       * group-type pair to have the agents considered for serving a contact.
       * @param canServeGT indication on which type can be served by which group.
       */
      public WeightRouterThreshold (int numTypes, int numGroups,
            double[][] constWeightsTG, double[][] callCoeffsTG,
            double[][] groupCoeffsGT, double [][] minIdleAgentsGT, 
            boolean[][] canServeGT) {
         super(numTypes, numGroups, constWeightsTG, callCoeffsTG,
               groupCoeffsGT, canServeGT);
         // Only the row count is checked here; the setter checks the column count of the first
         // row.
         if (minIdleAgentsGT.length != numGroups) {
            throw new IllegalArgumentException ("minIdleAgents " + 
                  "does not have the right number of group, the array must have " +
                  ": " + numGroups + " rows !");
         }
         // The array must exist before setMinIdleAgentsGT, which copies values into it rather than
         // keeping the caller's array.
         minIdleAgents = new double[numGroups][numTypes];
         setMinIdleAgentsGT (minIdleAgentsGT);
      }

	   @Override
	   public String getDescription() {
	      return "Weight routing threshold router";
	   }
	
	
	   /**
      * Sets the random stream to be used to generate the random values for
      * the thresholds.
	    * @param s random stream used.
	    */
      public void setStreamIdleAgentsThreshold (RandomStream s) { 
         streamThreshold = s;
     }
	
	   public RandomStream getStreamIdleAgentsThreshold () {
	      return streamThreshold;
	   }
	
	   /**
	    * Rebuilds the whole fractional matrix. Pairs with a threshold of zero or less keep 0, so
	    * they never draw a random number. For example, 2.3 gives about 0.3, and 2.0 gives 0.
	    */
	   protected void checkRandomThreshold () {
	      if (minIdleAgents == null) return;
	      randomThreshold = new double[numGroups][numTypes];
	      for (int g=0; g < numGroups; g++)
	         for (int i=0; i < numTypes; i++) {
	            if (minIdleAgents[g][i] > 0.0) {
	               // The double remainder keeps only the fraction, so small floating-point
	               // residues can appear; the cut below turns them into 0.
	               randomThreshold[g][i] = minIdleAgents[g][i] % 1;
               // This to avoid situations where there is a remaining number like
               // .00001 due to the rounding off of the modulo above
	               if (randomThreshold[g][i] < 0.0001)
	                  randomThreshold[g][i] = 0.0; 
	            }
	         }
	   }
	
      /**
       * Sets the minimum number of idle agents required in each group-type pair
       * before the type can be considered for selection when a new call needs
       * to be routed. This overrides all previous settings.
       *
       * @param min minimum required numbers of idle agents.
       */
      public void setMinIdleAgentsGT (double[][] min) {
         // Values are copied, so later changes to the caller's array do not affect the router.
         if (min.length == numGroups && min[0].length == numTypes) {
            for (int g=0; g < numGroups; g++)
               for (int i=0; i < numTypes; i++)
                  minIdleAgents[g][i] = min[g][i];
         } else
            throw new IllegalArgumentException ("Error while changing minIdleAgents " + 
                  "matrix : incompatible matrix size !");
         // Recomputed so that satisfyThreshold sees the fractional parts of the new values.
         checkRandomThreshold();
      }
      
      /** 
       * Sets the minimum number of idle agents required in a specific
       * group-type pair before the type can be considered for selection when 
       * a new call needs to be routed. This overrides all previous settings.
       *
       * @param min minimum required numbers of idle agents.
       * @param group group that will use the threshold
       * @param type type that will use the threshold
       */
      public void setMinIdleAgentGT (double min, int group, int type) {
         if (type >= numTypes || type < 0)
            throw new IllegalArgumentException ("Invalid call type index : " + type);
         if (group >= numGroups || group < 0)
            throw new IllegalArgumentException ("Invalid group index : " + group);
         // The value itself is not validated; a threshold of zero or less still requires at least
         // one idle agent.
         minIdleAgents [group][type] = min;
         checkRandomThreshold();
      }

      /**
       * Returns the minimum required number of idle agents for each group-type
       * pair.
       *
       * @return minIdleAgentsGT.
       */
      public double[][] getMinIdleAgentsGT () {
         // The internal array is returned. Writing into it does not update randomThreshold, so the
         // random parts go stale until a setter is called.
         return minIdleAgents;
      }

      /**
       * Checks if the group indicated by the <tt>group</tt> index satisfy the
       * threshold of idle agents for the type indicated by the <tt>type</tt> index.
       * This is done for the pair specified by the indexes.
       *
       * @param type index of the type checked
       * @param group index of the group checked
       * @return <tt>true</tt> if the threshold is satisfied; <tt>false</tt>
       * otherwise.
       */
      protected boolean satisfyThreshold (int type, int group) {
         // Worked example with threshold 2.3: the group passes with 3 or more idle agents, except
         // with probability 0.3, when the threshold becomes 3.3 and 4 or more are needed. With
         // 2.0, 3 or more are always needed, because the test below is strict.
         double threshold = minIdleAgents [group][type];
         // A number is drawn only for pairs with a fractional part, so integer thresholds never
         // advance the stream. The stream must be set before routing whenever a fractional
         // threshold exists.
         if (randomThreshold[group][type] > 0.0)
            if (streamThreshold.nextDouble() < randomThreshold[group][type])
               threshold = minIdleAgents [group][type] + 1;
         if (getAgentGroup(group).getNumFreeAgents() <= threshold)
            return false;
         else
            return true;
      }

      /**
       * Scores a pair when a contact of this type is waiting. NEGATIVE_INFINITY marks the pair as
       * not eligible. The threshold test comes last, so random draws happen only for pairs that
       * pass the cheaper checks; reordering these checks changes the random sequence.
       */
      @Override
      protected double computeScore (int type, int group) {    
         // Verify if type can be served by group
         if (!canServe[group][type])
            return Double.NEGATIVE_INFINITY;

         // Verify if there is contact in type queue
         WaitingQueue queue = getWaitingQueue (type);
         if (queue.isEmpty())
            return Double.NEGATIVE_INFINITY;
         // Agent groups must be DetailedAgentGroup, because the score needs the longest idle
         // agent.
         DetailedAgentGroup aGroup = (DetailedAgentGroup) getAgentGroup(group);

         // Verify if there is available agents in group
         int freeAgents = aGroup.getNumFreeAgents();
         // This guarantees that getLongestIdleAgent below has an agent to return.
         if (freeAgents <= 0)
            return Double.NEGATIVE_INFINITY;

         // Verify the threshold condition i.e. the group have enough idle agents 
         if (!satisfyThreshold(type, group))
            return Double.NEGATIVE_INFINITY;

         // The comparisons were ok
         double score = constWeights[type][group];
         // Example for Eq. (7.2): with a constant weight of 1, a call coefficient of 0.5, a queue
         // time of 4, a group coefficient of 0.1 and an idle time of 10, the score is 1 + 2 + 1 =
         // 4.
         score += callCoeffs[type][group] * queue.getFirst().getEffectiveQueueTime() + 
               groupCoeffs[group][type] * aGroup.getLongestIdleAgent().getIdleTime();
         // Negative scores in (-1e-50, 0) are treated as 0, so rounding noise does not rank a pair
         // below an exact zero.
         if (score < 0 && score > -1e-50)
            score = 0;
         return score;
      }
	
      /**
       * Scores a pair for a newly arrived contact. It applies only when no contact of this type is
       * waiting, so the queue-time term is left out and only the constant and idle-time terms
       * remain.
       */
      @Override
      protected double computeScoreNewContact (int type, int group) {
         if (!canServe[group][type])
            return Double.NEGATIVE_INFINITY;
         WaitingQueue queue = getWaitingQueue (type);
         if (!queue.isEmpty())
            return Double.NEGATIVE_INFINITY;
         DetailedAgentGroup aGroup = (DetailedAgentGroup) getAgentGroup(group);
         if (aGroup.getNumFreeAgents() <= 0)
            return Double.NEGATIVE_INFINITY;
         // Same threshold test as computeScore, which also consumes a random draw for fractional
         // pairs.
         if (!satisfyThreshold(type, group))
            return Double.NEGATIVE_INFINITY;
         double score = constWeights[type][group] + groupCoeffs[group][type] * 
               aGroup.getLongestIdleAgent().getIdleTime();
         if (score < 0 && score > -1e-50)
            score = 0;
         return score;
      }
   }

   /**
    * Allows  creation of weight-based routing strategy with thresholds. 
         * This factory will create such routers if the <tt>routerPolicy</tt>
         * parameter of a {@link RouterParams} is <tt>"WEIGHTROUTINGTHRESHOLD"</tt>.
    * <p>
    * The following properties of the router manager are read at the initialization:
    * <ul>
    * <li><tt>boolean[][] canServeGT</tt> : A group-type matrix indicating
    * which group can serve which type.
    * <li><tt>double[][] constWeightsTG</tt> : A type-group matrix containing
    * the values of the constant coefficients described in Eq.(7.2)  
    * <li><tt>double[][] callCoeffsTG</tt> : A type-group matrix containing
    * the values of the callCoeffs coefficients described in Eq.(7.2) 
    * <li><tt>double[][] groupCoeffsGT</tt> : A group-type matrix containing
    * the values of the groupCoeffs coefficients described in Eq.(7.2) 
    * <li><tt>double[][] minIdleAgentsGT</tt> : A group-type matrix containing
    * the minimum number required in each group-type pair.
    * </ul>
    * <p>
    * The following optional properties are also read:
    * <ul>
    * <li><tt>Double checkDelayConstTime</tt> : the delay can be specified 
    * to specify interval between each routing calculation.
    * <li><tt>Integer checkDelayMethod</tt> : the method used to determine
    * the delay between each routing calculation.
    * </ul>
    * All of the above parameters, other than <tt>checkDelayConstTime</tt> and
    * <tt>checkDelayMethod</tt>, must be specified (initialized).
    */
   public static class WeightRouterThresholdFactory implements RouterFactory {
	  
	   /**
	    * Creates a new weight-based routing strategy with thresholds.
	    * 
	    * @param cc call center model. 
	    * @param rm router manager that creates the router.
	    * @param par router parameters. 
	    */
      @SuppressWarnings("unchecked")
      public Router createRouter (CallCenter cc, RouterManager rm, RouterParams par)
            throws RouterCreationException {
         // Returning null for other policies lets the other registered factories handle them.
         if (!(par.getRouterPolicy ().equals ("WEIGHTROUTINGTHRESHOLD")))
            return null;

         // All five matrices are required. Presence is checked before any unmarshalling, so a
         // missing one fails with its name.
         if (!rm.getProperties().containsKey ("constWeightsTG"))
            throw new IllegalArgumentException ("Routing policy WEIGHTROUTINGTHRESHOLD " + 
            "is missing number array parameter : constWeightsTG !");
         if (!rm.getProperties().containsKey("callCoeffsTG"))
            throw new IllegalArgumentException ("Routing policy WEIGHTROUTINGTHRESHOLD " + 
            "is missing number array parameter : callCoeffsTG !");
         if (!rm.getProperties().containsKey("groupCoeffsGT"))
            throw new IllegalArgumentException ("Routing policy WEIGHTROUTINGTHRESHOLD " + 
            "is missing number array parameter : groupCoeffsGT !");
         if (!rm.getProperties().containsKey("minIdleAgentsGT"))
            throw new IllegalArgumentException ("Routing policy WEIGHTROUTINGTHRESHOLD " + 
            "is missing parameter : minIdleAgentsGT !");
         if (!rm.getProperties().containsKey("canServeGT"))
            throw new IllegalArgumentException ("Routing policy WEIGHTROUTINGTHRESHOLD " + 
            "is missing boolean array parameter : canServeGT !");

         double[][] constWeights, callCoeffs, groupCoeffs;
         double[][] min;
         boolean[][] canServe;
         // The casts require these properties to be stored as DoubleArray and BooleanArray, each
         // holding a two-dimensional array.
         constWeights = (double[][]) ArrayConverter.unmarshalArray 
         ((DoubleArray)rm.getProperties().get("constWeightsTG"));
         callCoeffs = (double[][]) ArrayConverter.unmarshalArray
         ((DoubleArray)rm.getProperties().get("callCoeffsTG"));
         groupCoeffs = (double[][])ArrayConverter.unmarshalArray
         ((DoubleArray)rm.getProperties().get("groupCoeffsGT"));
         min = (double[][])ArrayConverter.unmarshalArray
         ((DoubleArray)rm.getProperties().get("minIdleAgentsGT"));
         canServe = (boolean[][]) ArrayConverter.unmarshalArray
         ((BooleanArray)rm.getProperties().get("canServeGT"));

         // The dimensions come from the model, and the constructor rejects a threshold matrix
         // whose shape does not match.
         WeightRouterThreshold r = new WeightRouterThreshold(cc.getNumInContactTypes (), 
               cc.getNumAgentGroups(), constWeights, callCoeffs,             
               groupCoeffs, min, canServe);

         if (rm.getProperties().containsKey ("checkDelayConstTime")) {
            // The property must be stored as a Double, or this cast fails.
            double t = (Double) rm.getProperties().get ("checkDelayConstTime");
            r.setRoutingDelayConstTime (t);
         }
         
         if (rm.getProperties().containsKey ("checkDelayMethod")) {
            // The property must be stored as an Integer.
            int m = (Integer) rm.getProperties().get ("checkDelayMethod");
            r.setRoutingDelayMethod (m);
         }
         
         // Agent and contact selection share the model's streams.
         r.setStreamAgentSelection (cc.getRandomStreams().getStreamAgentSelection());
         r.setStreamContactSelection (cc.getRandomStreams().getStreamContactSelection());
         // A stream of its own, so threshold draws do not shift the selection streams above.
         r.setStreamIdleAgentsThreshold (new MRG32k3a());
         return r;
      }
   }
   
   /**
    * Simulation of a call center with the weight-based routing with
    * thresholds.
    *
    * @param args command line arguments.
    * @throws Exception if cannot create call center or simulation.
    */
   public static void main (String[] args) throws Exception {
      // Register the router factory
      RouterManager.addRouterFactory(new WeightRouterThresholdFactory());
      // Accepts exactly two or three arguments; the third is optional.
      if (args.length < 2 || args.length > 3) {
         System.err.println ("Usage: java WeightRouting <call center params> " + 
         "<simulation params> [<output file>]");
         System.exit(1);
      }
      String ccPsFn = args[0];
      String simPsFn = args[1];
      // A null output name means no performance-measures file is written.
      String outputFn = (args.length > 2 ? args[2] : null);

      // Read call center parameters.
      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      CallCenterParams ccPs = 
         (CallCenterParams) cnvCC.unmarshalOrExit (new File (ccPsFn));
      
      // Read simulation parameters
      SimParamsConverter cnvSim = new SimParamsConverter();
      SimParams simPs = 
         (SimParams) cnvSim.unmarshalOrExit (new File (simPsFn));
      // Seeds are set before the simulator is built, which creates its streams.
      SimRandomStreamFactory.initSeed(simPs.getRandomStreams());
      
      // Run simulation.
      CallCenterSim sim = new CallCenterSim (ccPs, simPs);
      // The parameter file names are recorded with the results.
      PerformanceMeasureFormat.addExperimentInfo (sim.getEvalInfo(), args[0], args[1]);
      sim.addContactCenterSimListener (new ContactCenterProgressBar()); 
      sim.eval();
      PerformanceMeasureFormat.formatResults (sim, outputFn);
   }
}
