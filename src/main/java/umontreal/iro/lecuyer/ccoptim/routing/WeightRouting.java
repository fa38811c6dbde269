package umontreal.iro.lecuyer.ccoptim.routing;

import java.io.File;
import java.util.Map;

import umontreal.iro.lecuyer.contactcenters.Event;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterProgressBar;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureFormat;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.SimRandomStreamFactory;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.msk.spi.RouterFactory;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.queue.WaitingQueue;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.contactcenters.server.Agent;
import umontreal.iro.lecuyer.contactcenters.server.AgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.DetailedAgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.BooleanArray;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;

/**
 * Simulate a call center model with the weight-based routing algorithm.
 * <p>
 * The weight-based routing strategy associates an index (a weight) to each
 * pair of call type <i>i</i> and agent group <i>j</i>:
 * <p style="text-align:center">
 * <i>w</i><sub><i>i</i>,<i>j</i></sub>(<i>t</i>)=
 * <i>a</i><sub><i>i</i>,<i>j</i></sub>+<i>b</i><sub><i>i</i>,<i>j</i></sub><i>d</i><sub><i>i</i></sub>(<i>t</i>)+<i>c</i><sub><i>j</i>,<i>i</i></sub><i>x</i><sub><i>j</i></sub>(<i>t</i>)
 * </p>
 * where <i>d</i><sub><i>i</i></sub>(<i>t</i>) is the queue time of the call
 * at the head of the queue of type <i>i</i> and <i>x</i><sub><i>j</i></sub>(<i>t</i>)
 * the idle time of the agent of group <i>j</i> who has been idle the longest.
 * A new call of type <i>i</i> goes to the group with free agents of highest
 * weight (with <i>d</i><sub><i>i</i></sub>(<i>t</i>) = 0); a free agent of
 * group <i>j</i> takes the call at the head of the queue of highest weight.
 * Ties are broken at random.
 * <p>
 * The <tt>main</tt> method simulates a call center whose router policy is
 * <tt>WEIGHTROUTING</tt>:
 * <p>
 * <tt>java umontreal.iro.lecuyer.ccoptim.routing.WeightRouting</tt>
 * <i>call-center-params simulation-params</i> [<i>performance-measures-file</i>]
 * </p>
 */
public class WeightRouting {

   // Avoid instantiation.
   private WeightRouting() {}

   /**
    * Implements the weight-based routing strategy.
    * <p>
    * By default, the weights are computed only when a call arrives and when
    * an agent becomes free. With {@link #setRoutingDelayMethod(int)} set to 1,
    * the routing is also computed again every
    * {@link #setRoutingDelayConstTime(double)} time units while calls wait,
    * which lets subclasses that may leave agents idle with calls waiting
    * (e.g. with thresholds) route them later.
    */
   public static class WeightRouter extends Router {
      /** Number of contact types */
      protected int numTypes = 0;
      /** Number of agent groups */
      protected int numGroups = 0;
      /** Constant weights, [type][group] */
      protected double[][] constWeights = null;
      /** Coefficients of the queue time of the head of the queue, [type][group] */
      protected double[][] callCoeffs = null;
      /** Coefficients of the idle time of the longest idle agent, [group][type] */
      protected double[][] groupCoeffs = null;
      /** Whether an agent group can serve a contact type, [group][type] */
      protected boolean[][] canServe = null;
      /** Random stream used for agent selection */
      protected RandomStream streamAgentSelection;
      /** Random stream used for contact selection */
      protected RandomStream streamContactSelection;
      /** Method giving the delay between two routing calculations (0: none, 1: constant) */
      protected int routingDelayMethod = 0;
      /** Constant delay between two routing calculations */
      protected double routingDelayConstTime = 0;

      private final CheckEvent checkEvent = new CheckEvent();

      /**
       * Creates a new weight-based router.
       *
       * @param numTypes number of call types.
       * @param numGroups number of agent groups.
       * @param constWeightsTG constant weights associated to all type-group pairs.
       * @param callCoeffsTG coefficients of the queue time of the call at the
       * head of the queue, for all type-group pairs.
       * @param groupCoeffsGT coefficients of the idle time of the longest idle
       * agent, for all group-type pairs.
       * @param canServeGT indication on which type can be served by which group.
       */
      public WeightRouter(int numTypes, int numGroups,
            double[][] constWeightsTG, double[][] callCoeffsTG,
            double[][] groupCoeffsGT, boolean[][] canServeGT) {
         super(numTypes, numTypes, numGroups);
         this.numTypes = numTypes;
         this.numGroups = numGroups;
         if (canServeGT == null)
            throw new IllegalArgumentException(
                  "WeightRouter requires the canServe matrix to define the skillset of each agent group !");
         checkSize(canServeGT.length, canServeGT[0].length, numGroups, numTypes, "canServeGT");
         canServe = new boolean[numGroups][numTypes];
         for (int g = 0; g < numGroups; g++)
            System.arraycopy(canServeGT[g], 0, canServe[g], 0, numTypes);
         constWeights = new double[numTypes][numGroups];
         callCoeffs = new double[numTypes][numGroups];
         groupCoeffs = new double[numGroups][numTypes];
         if (constWeightsTG != null)
            setConstWeightsTG(constWeightsTG);
         if (callCoeffsTG != null)
            setCallCoeffsTG(callCoeffsTG);
         if (groupCoeffsGT != null)
            setGroupCoeffsGT(groupCoeffsGT);
      }

      /** Throws an exception if a matrix does not have the given size. */
      static void checkSize(int rows, int cols, int numRows, int numCols, String name) {
         if (rows != numRows || cols != numCols)
            throw new IllegalArgumentException("Error while setting " + name
                  + " : incompatible matrix size, it must have " + numRows
                  + " rows and " + numCols + " columns !");
      }

      private static void copy(double[][] src, double[][] dst, String name) {
         checkSize(src.length, src[0].length, dst.length, dst[0].length, name);
         for (int r = 0; r < dst.length; r++)
            System.arraycopy(src[r], 0, dst[r], 0, dst[r].length);
      }

      /** Returns <code>true</code> if agent group <code>group</code> can serve call type <code>type</code>. */
      @Override
      public boolean canServe(int group, int type) {
         return canServe[group][type];
      }

      /**
       * Indicate that this router needs a {@link DetailedAgentGroup
       * DetailedAgentGroup} for each agent group.
       * @param g Not used
       */
      @Override
      public boolean needsDetailedAgentGroup(int g) {
         return true;
      }

      /**
       * Sets the constant weights of all type-group pairs.
       * @param w constant weights, [type][group]
       */
      public void setConstWeightsTG(double[][] w) {
         copy(w, constWeights, "constWeightsTG");
      }

      /**
       * Sets the coefficients of the queue time for all type-group pairs.
       * @param c call coefficients, [type][group]
       */
      public void setCallCoeffsTG(double[][] c) {
         copy(c, callCoeffs, "callCoeffsTG");
      }

      /**
       * Sets the coefficients of the idle time for all group-type pairs.
       * @param c group coefficients, [group][type]
       */
      public void setGroupCoeffsGT(double[][] c) {
         copy(c, groupCoeffs, "groupCoeffsGT");
      }

      /**
       * Returns the coefficients of the idle time for all group-type pairs.
       * @return group coefficients, [group][type]
       */
      public double[][] getGroupCoeffsGT() {
         return groupCoeffs;
      }

      /**
       * Sets the method giving the delay between two routing calculations
       * while calls wait: 0 for none (routing only at arrivals and ends of
       * service), 1 for the constant delay set by
       * {@link #setRoutingDelayConstTime(double)}.
       * @param m the method
       */
      public void setRoutingDelayMethod(int m) {
         if (m != 0 && m != 1)
            throw new IllegalArgumentException("Invalid routing delay method : " + m);
         routingDelayMethod = m;
      }

      /**
       * Sets the constant delay between two routing calculations.
       * @param t the delay, in the default time unit
       */
      public void setRoutingDelayConstTime(double t) {
         if (t <= 0)
            throw new IllegalArgumentException("The routing delay must be positive !");
         routingDelayConstTime = t;
      }

      /**
       * Sets the stream to be used for agent selection.
       * @param s Random stream for agent selection
       */
      public void setStreamAgentSelection(RandomStream s) {
         streamAgentSelection = s;
      }

      /**
       * Sets the stream to be used for contact selection.
       * @param s Random stream for contact selection
       */
      public void setStreamContactSelection(RandomStream s) {
         streamContactSelection = s;
      }

      /**
       * Returns the weight of call type <tt>type</tt> for a free agent of
       * group <tt>group</tt>, computed with the queue time of the call at the
       * head of the queue and the idle time of the longest idle agent. Returns
       * -Inf if the group cannot serve the type, if the queue is empty, or if
       * the group has no free agent.
       */
      protected double computeScore(int type, int group) {
         if (!canServe[group][type])
            return Double.NEGATIVE_INFINITY;
         WaitingQueue queue = getWaitingQueue(type);
         if (queue.isEmpty())
            return Double.NEGATIVE_INFINITY;
         DetailedAgentGroup aGroup = (DetailedAgentGroup) getAgentGroup(group);
         if (aGroup.getNumFreeAgents() <= 0)
            return Double.NEGATIVE_INFINITY;
         double score = constWeights[type][group];
         score += callCoeffs[type][group] * queue.getFirst().getEffectiveQueueTime() +
               groupCoeffs[group][type] * aGroup.getLongestIdleAgent().getIdleTime();
         if (score < 0 && score > -1e-50)
            score = 0; // To avoid false ties.
         return score;
      }

      /**
       * Returns the weight of group <tt>group</tt> for a new call of type
       * <tt>type</tt>, computed with the idle time of the longest idle agent.
       * Returns -Inf if the group cannot serve the type, if the queue of the
       * type is not empty, or if the group has no free agent.
       */
      protected double computeScoreNewContact(int type, int group) {
         if (!canServe[group][type])
            return Double.NEGATIVE_INFINITY;
         WaitingQueue queue = getWaitingQueue(type);
         if (!queue.isEmpty())
            return Double.NEGATIVE_INFINITY;
         DetailedAgentGroup aGroup = (DetailedAgentGroup) getAgentGroup(group);
         if (aGroup.getNumFreeAgents() <= 0)
            return Double.NEGATIVE_INFINITY;
         double score = constWeights[type][group] + groupCoeffs[group][type] *
               aGroup.getLongestIdleAgent().getIdleTime();
         if (score < 0 && score > -1e-50)
            score = 0; // To avoid false ties.
         return score;
      }

      /*
       * When a new contact arrives, selects the agent group with the highest
       * weight; ties are broken at random, in proportion to the free agents.
       */
      @Override
      protected EndServiceEvent selectAgent(Contact contact) {
         int type = contact.getTypeId();
         double bestScore = Double.NEGATIVE_INFINITY;
         boolean[] candidates = new boolean[numGroups];
         int numCandidates = 0;
         int bestGroup = -1;
         for (int g = 0; g < numGroups; g++) {
            double score = computeScoreNewContact(type, g);
            if (score == Double.NEGATIVE_INFINITY)
               continue;
            if (score == bestScore) {
               candidates[g] = true;
               numCandidates++;
            } else if (score > bestScore) {
               for (int j = 0; j < g; j++)
                  candidates[j] = false;
               candidates[g] = true;
               numCandidates = 1;
               bestScore = score;
               bestGroup = g;
            }
         }
         if (numCandidates == 0)
            return null;
         if (numCandidates > 1) {
            double sumFree = 0;
            double[] sumVector = new double[numGroups];
            for (int g = 0; g < numGroups; g++) {
               if (candidates[g])
                  sumFree += getAgentGroup(g).getNumFreeAgents();
               sumVector[g] = sumFree;
            }
            double rnd = streamAgentSelection.nextDouble() * sumFree;
            for (int g = 0; g < numGroups; g++)
               if (candidates[g] && rnd < sumVector[g]) {
                  bestGroup = g;
                  break;
               }
         }
         DetailedAgentGroup dag = (DetailedAgentGroup) getAgentGroup(bestGroup);
         return dag.getLongestIdleAgent().serve(contact);
      }

      /*
       * Adds the contact to the waiting queue of its call type.
       */
      @Override
      protected DequeueEvent selectWaitingQueue(Contact contact) {
         DequeueEvent ev = getWaitingQueue(contact.getTypeId()).add(contact);
         if (routingDelayMethod == 1 && routingDelayConstTime > 0
               && !checkEvent.isScheduled())
            getSimulator().schedule(checkEvent, getSimulator().time() + routingDelayConstTime);
         return ev;
      }

      /*
       * Given a free agent, selects the waiting queue with the highest weight;
       * ties are broken at random.
       */
      @Override
      protected DequeueEvent selectContact(AgentGroup agentGroup, Agent agent) {
         int group = agentGroup.getId();
         double bestScore = Double.NEGATIVE_INFINITY;
         boolean[] candidates = new boolean[numTypes];
         int numCandidates = 0;
         int bestType = -1;
         for (int i = 0; i < numTypes; i++) {
            double score = computeScore(i, group);
            if (score == Double.NEGATIVE_INFINITY)
               continue;
            if (score == bestScore) {
               candidates[i] = true;
               numCandidates++;
            } else if (score > bestScore) {
               for (int j = 0; j < i; j++)
                  candidates[j] = false;
               candidates[i] = true;
               numCandidates = 1;
               bestScore = score;
               bestType = i;
            }
         }
         if (numCandidates == 0)
            return null;
         if (numCandidates > 1) {
            int n = streamContactSelection.nextInt(1, numCandidates);
            for (int i = 0; i < numTypes; i++)
               if (candidates[i] && --n == 0) {
                  bestType = i;
                  break;
               }
         }
         return getWaitingQueue(bestType).removeFirst(0);
      }

      /**
       * After the end of a service, the queues of the contact types served by
       * the agent's group are cleared when no agent group able to serve these
       * contact types has any agent left.
       */
      @Override
      protected void checkWaitingQueues(AgentGroup agentGroup) {
         int group = agentGroup.getId();
         for (int i = 0; i < numTypes; i++) {
            if (!canServe[group][i])
               continue;
            WaitingQueue queue = getWaitingQueue(i);
            if (queue.isEmpty() || !mustClearWaitingQueue(i))
               continue;
            boolean clear = true;
            for (int g = 0; clear && g < numGroups; g++)
               if (canServe[g][i] && getAgentGroup(g).getNumAgents() > 0)
                  clear = false;
            if (clear)
               queue.clear(Integer.MAX_VALUE);
         }
      }

      /**
       * Routing calculation done every {@link #routingDelayConstTime} while
       * calls wait: the free agents of each group look for calls again.
       */
      private class CheckEvent extends Event {
         @Override
         public void actions() {
            boolean waiting = false;
            for (int g = 0; g < numGroups; g++)
               if (getAgentGroup(g).getNumFreeAgents() > 0)
                  serveWaiting(getAgentGroup(g), null);
            for (int i = 0; i < numTypes; i++)
               if (!getWaitingQueue(i).isEmpty())
                  waiting = true;
            if (waiting)
               getSimulator().schedule(this, getSimulator().time() + routingDelayConstTime);
         }
      }
   }

   /**
    * Returns the matrix of the number array property <tt>name</tt> of the
    * router manager <tt>rm</tt>, or throws an exception naming the policy if
    * it is missing.
    */
   static double[][] getMatrix(RouterManager rm, String policy, String name) {
      if (!rm.getProperties().containsKey(name))
         throw new IllegalArgumentException("Routing policy " + policy
               + " is missing number array parameter : " + name + " !");
      return (double[][]) ArrayConverter.unmarshalArray((DoubleArray) rm.getProperties().get(name));
   }

   /**
    * Returns the number list property <tt>name</tt> of the router manager
    * <tt>rm</tt>, or throws an exception naming the policy if it is missing.
    */
   static double[] getList(RouterManager rm, String policy, String name) {
      if (!rm.getProperties().containsKey(name))
         throw new IllegalArgumentException("Routing policy " + policy
               + " is missing number list parameter : " + name + " !");
      return (double[]) rm.getProperties().get(name);
   }

   /**
    * Returns the <tt>canServeGT</tt> property of the router manager
    * <tt>rm</tt>, or throws an exception naming the policy if it is missing.
    */
   static boolean[][] getCanServe(RouterManager rm, String policy) {
      if (!rm.getProperties().containsKey("canServeGT"))
         throw new IllegalArgumentException("Routing policy " + policy
               + " is missing boolean array parameter : canServeGT !");
      return (boolean[][]) ArrayConverter.unmarshalArray((BooleanArray) rm.getProperties().get("canServeGT"));
   }

   /**
    * Sets the optional routing delay properties and the random streams of a
    * new router.
    */
   static void initRouter(WeightRouter r, CallCenter cc, RouterManager rm) {
      Map<String, Object> prop = rm.getProperties();
      if (prop.containsKey("checkDelayConstTime"))
         r.setRoutingDelayConstTime((Double) prop.get("checkDelayConstTime"));
      if (prop.containsKey("checkDelayMethod"))
         r.setRoutingDelayMethod((Integer) prop.get("checkDelayMethod"));
      r.setStreamAgentSelection(cc.getRandomStreams().getStreamAgentSelection());
      r.setStreamContactSelection(cc.getRandomStreams().getStreamContactSelection());
   }

   /**
    * Allows creation of weight-based routing strategy. This factory creates
    * such routers if the <tt>routerPolicy</tt> parameter of a
    * {@link RouterParams} is <tt>"WEIGHTROUTING"</tt>.
    * <p>
    * The following properties of the router manager are read:
    * <ul>
    * <li><tt>boolean[][] canServeGT</tt> : which group can serve which type;
    * <li><tt>double[][] constWeightsTG</tt>, <tt>callCoeffsTG</tt> and
    * <tt>groupCoeffsGT</tt> : the parameters of the weights;
    * <li>optional <tt>Double checkDelayConstTime</tt> and
    * <tt>Integer checkDelayMethod</tt> : the delay between two routing
    * calculations while calls wait.
    * </ul>
    */
   public static class WeightRouterFactory implements RouterFactory {
      public Router createRouter(CallCenter cc, RouterManager rm,
            RouterParams par) throws RouterCreationException {
         String policy = "WEIGHTROUTING";
         if (!par.getRouterPolicy().equals(policy))
            return null;
         double[][] constWeights = getMatrix(rm, policy, "constWeightsTG");
         double[][] callCoeffs = getMatrix(rm, policy, "callCoeffsTG");
         double[][] groupCoeffs = getMatrix(rm, policy, "groupCoeffsGT");
         boolean[][] canServe = getCanServe(rm, policy);
         WeightRouter r = new WeightRouter(cc.getNumInContactTypes(),
               cc.getNumAgentGroups(), constWeights, callCoeffs, groupCoeffs, canServe);
         initRouter(r, cc, rm);
         return r;
      }
   }

   /**
    * Simulation of a call center with the weight-based routing.
    *
    * @param args command line arguments.
    * @throws Exception if cannot create call center or simulation.
    */
   public static void main(String[] args) throws Exception {
      RouterManager.addRouterFactory(new WeightRouterFactory());
      if (args.length < 2 || args.length > 3) {
         System.err.println("Usage: java WeightRouting <call center params> "
               + "<simulation params> [<output file>]");
         System.exit(1);
      }
      String outputFn = args.length > 2 ? args[2] : null;

      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      CallCenterParams ccPs = (CallCenterParams) cnvCC.unmarshalOrExit(new File(args[0]));
      SimParamsConverter cnvSim = new SimParamsConverter();
      SimParams simPs = (SimParams) cnvSim.unmarshalOrExit(new File(args[1]));
      SimRandomStreamFactory.initSeed(simPs.getRandomStreams());

      CallCenterSim sim = new CallCenterSim(ccPs, simPs);
      PerformanceMeasureFormat.addExperimentInfo(sim.getEvalInfo(), args[0], args[1]);
      sim.addContactCenterSimListener(new ContactCenterProgressBar());
      sim.eval();
      PerformanceMeasureFormat.formatResults(sim, outputFn);
   }
}
