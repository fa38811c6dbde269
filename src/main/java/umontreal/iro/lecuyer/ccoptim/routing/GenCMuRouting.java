package umontreal.iro.lecuyer.ccoptim.routing;

import java.io.File;
import java.util.Arrays;

import umontreal.iro.lecuyer.ccoptim.util.NumFunctionArgs;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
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
import umontreal.iro.lecuyer.contactcenters.router.WaitingQueueType;
import umontreal.iro.lecuyer.contactcenters.server.Agent;
import umontreal.iro.lecuyer.contactcenters.server.AgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.DetailedAgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.BooleanArray;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;

/**
 * Example of a generic Router implementing the generic cmu routing policy,
 * defined using two sets of functions. One set of functions, the call type
 * functions, are (usually increasing) functions of the waiting time of the
 * customer at the head of the queue for a given call type. The other functions,
 * the agent group functions, are (usually decreasing) functions of the idle
 * time of the longest idle agent of the group. Product of the call type
 * or agent group functions and the service rates is used to select when to
 * start a new service.
 * 
 */
public class GenCMuRouting {

   /**
    * Implementation of the Generalized cmu-rule routing policy.
    */
   public static class GenCMuRouter extends Router {
      /** Number of contact types */
      protected int numTypes = 0;
      /** Number of agent groups */
      protected int numGroups = 0;
      /** Derivative functions of the waiting costs */
      protected NumFunctionArgs derFunctions[] = null;
      /** Whether an agent group can serve a contact type */
      protected boolean[][] canServe = null;
      /** Random stream used for agent selection */
      protected RandomStream streamAgentSelection;
      /** Random stream used for contact selection */
      protected RandomStream streamContactSelection;
      /**
       * Service rates for each call type (k) and each agent group (g).
       * <code> serviceRates[k][g] = 1.0 / E[S_k^g] </code>
       */
      protected double serviceRates[][] = null;

      /**
       * Constructs a GenCMuRouter. You must give as an input a
       * <tt>NumFunctionArgs</tt> object for each call type as well as for each
       * agent group. The first <tt>numTypes</tt> entries in the <tt>funcs</tt>
       * vector will be assumed to be the call type functions. They should be
       * increasing functions of the waiting time of the customer at the head of
       * the queue for a specific call type. The other functions, for each agent
       * group, are (usually decreasing) functions of the idle time of the agent.
       * @param numTypes number of contact types
       * @param numGroups number of agent groups
       * @param funcs vector of functions for all the agent groups and customer
       *           types
       * @param mu service rates for all the agent groups and customer types
       * @param canServe Defines the skillset of each agent group
       */
      public GenCMuRouter(int numTypes, int numGroups,
            NumFunctionArgs funcs[], double mu[][], boolean[][] canServe) {
         // One waiting queue is created per contact type, which matches the CONTACTTYPE queue type
         // returned by getWaitingQueueType.
         super(numTypes, numTypes, numGroups);
         this.numTypes = numTypes;
         this.numGroups = numGroups;
         // The counts must be set first, because setDerFunctions checks the array length against
         // numTypes + numGroups.
         setDerFunctions(funcs);
         // The input matrix is indexed [group][type]. Each row is copied, so later edits to the
         // caller's matrix do not change routing.
         if (canServe != null) {
            // Matrix given as input
            this.canServe = new boolean[numGroups][numTypes];
            for (int g = 0; g < numGroups; g++) {
               System.arraycopy(canServe[g], 0, this.canServe[g], 0, numTypes);
            }
         } else throw new IllegalArgumentException(
               "GenCMuRouter requires the canServe matrix to define the skillset of each agent group !");

         // Get service rates from "mu" input param
         serviceRates = new double[numTypes][numGroups];
         // Rates stay 0 for group and type pairs the group cannot serve, so mu entries for those
         // pairs are ignored.
         for (int k = 0; k < numTypes; k++) {
            for (int g = 0; g < numGroups; g++) {
               if (canServe[g][k])
                  serviceRates[k][g] = mu[k][g];
            }
         }

         // Check number of functions
         if (funcs.length != numTypes + numGroups)
            throw new IllegalArgumentException(
                  "Invalid number of routing functions! There must be one function for each call type and each group!");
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
      public boolean needsDetailedAgentGroup(int g) {
         // The score methods cast each group to DetailedAgentGroup and ask for its longest idle
         // agent, so every group must be detailed.
         return true;
      }

      public WaitingQueueType getWaitingQueueType() {
         return WaitingQueueType.CONTACTTYPE;
      }

      /** Returns the description of this router. */
      public String getDescription() {
         return "Generalized-cmu router";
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
       * Returns the stream used for agent selection.
       * @return Random stream for agent selection
       */
      public RandomStream getStreamAgentSelection() {
         return streamAgentSelection;
      }

      /**
       * Returns the stream used for contact selection.
       * @return Random stream for contact selection
       */
      public RandomStream getStreamContactSelection() {
         return streamContactSelection;
      }

      /**
       * Returns the functions (an array of <tt>NumFunctionArgs</tt> objects)
       * giving the call type functions so as the agent group functions.
       * @return Derivative functions of the waiting costs
       */
      public NumFunctionArgs[] getDerFunctions() {
         return derFunctions;
      }

      /**
       * Sets the functions (an array of <tt>NumFunctionArgs</tt> objects).
       * giving the call type functions so as the agent group functions.
       * @param f Derivative functions of the waiting costs
       */
      public void setDerFunctions(NumFunctionArgs[] f) {
         // The first numTypes functions are indexed by call type. The function of group g is at
         // index numTypes + g.
         if (f.length != numTypes + numGroups)
            throw new IllegalArgumentException(
                  "Error while setting the derivative functions: "
                        + "wrong number of functions. There must be one function for each call type "
                        + "and each agent group!");

         // Make a copy of the functions
         derFunctions = new NumFunctionArgs[f.length];
         // Only the array is new; the function objects are shared with the caller, so setParams on
         // either side affects both.
         for (int i = 0; i < f.length; i++)
            derFunctions[i] = f[i];
      }

      /**
       * Allows to set a modified canServe matrix
       * @param b Skills set of each agent group
       */
      public void setCanServeGT(boolean[][] b) {
         // Only the first row's length is checked. Rows are copied into the existing matrix, so
         // arrays already returned by getCanServeGT see the new skills.
         if (b.length == numGroups && b[0].length == numTypes) {
            for (int g = 0; g < numGroups; g++) {
               System.arraycopy(b[g], 0, canServe[g], 0, numTypes);
            }
         } else
            throw new IllegalArgumentException(
                  "Error while setting the new canServeGT matrix : wrong matrix dimensions !");
      }

      /**
       * Get the CanServe matrix used by this router
       * @return Skills set of each agent group
       */
      public boolean[][] getCanServeGT() {
         // This returns the internal matrix, so writes to it change routing directly.
         return canServe;
      }

      /*
       * Method used to compute the score corresponding to call type
       * <tt>type</tt> and to agent group <tt>group</tt>. This score is defined
       * as the service time rate times the value of the corresponding
       * derivative function evaluated at the waiting time of the head-of-line
       * customer in the queue for call type <tt>type</tt>. This method should
       * be called when an agent becomes free and when there is at least one
       * customer waiting in the queue for call type <tt>type</tt>. It then
       * returns -Inf if the queue is empty or if there is no free agent of
       * group <tt>group</tt>, or if call type <tt>type</tt> cannot be served by
       * agent group <tt>group</tt>.
       */
      protected double computeScoreFreeAgent(int type, int group) {

         // Check arguments.
         if (type < 0 || type >= numTypes)
            throw new IllegalArgumentException("Illegal call type number : "
                  + type);
         if (group < 0 || group >= numGroups)
            throw new IllegalArgumentException("Illegal group number : " + group);

         // Negative infinity marks an ineligible pair. The selectors treat a best score still at
         // negative infinity as "nothing to select".
         if (!canServe[group][type])
            return Double.NEGATIVE_INFINITY; // Agent group cannot serve the
                                             // contact type.

         // Get queue for type "type".
         WaitingQueue queue = getWaitingQueue(type);
         if (queue.isEmpty())
            return Double.NEGATIVE_INFINITY; // Empty queue.

         // Get agent group.
         DetailedAgentGroup aGroup = (DetailedAgentGroup) getAgentGroup(group);

         // Check free agents.
         if (aGroup.getNumFreeAgents() <= 0)
            return Double.NEGATIVE_INFINITY; // No free agent.

         // Return score.
         double score = derFunctions[type].eval(queue.getFirst()
               .getEffectiveQueueTime()) * serviceRates[type][group];
         // Tiny negative results, such as -1e-60, are set to 0 so they tie with exact zeros
         // instead of losing to them.
         if (score < 0 && score > -1.0e-50)
            score = 0; // To avoid false ties.
         return score;
      }

      /*
       * Method used to compute the score corresponding to call type
       * <tt>type</tt> and to agent group <tt>group</tt>. This score is defined
       * as the service time rate times the value of the corresponding
       * derivative function evaluated at the idle time of the longest idle
       * agent of group <tt>group</tt>. This method should be called when a
       * customer of call type <tt>type</tt> enters the system. It then returns
       * -Inf if the queue is not empty or if there is no free agent of group
       * <tt>group</tt>, or if call type <tt>type</tt> cannot be served by the
       * agent group <tt>group</tt>.
       */
      protected double computeScoreNewContact(int type, int group) {

         // Check arguments.
         if (type < 0 || type >= numTypes)
            throw new IllegalArgumentException("Illegal call type number : "
                  + type);
         if (group < 0 || group >= numGroups)
            throw new IllegalArgumentException("Illegal group number : " + group);

         if (!canServe[group][type])
            return Double.NEGATIVE_INFINITY; // Agent group cannot serve the
                                             // contact type.

         // Get queue for the specified call type.
         WaitingQueue queue = getWaitingQueue(type);
         // If contacts of this type are already waiting, every group scores negative infinity. The
         // new contact is then queued, so it never gets ahead of waiting contacts of its own type.
         if (!queue.isEmpty())
            return Double.NEGATIVE_INFINITY; // Queue not empty.

         // Get agent group.
         DetailedAgentGroup aGroup = (DetailedAgentGroup) getAgentGroup(group);

         // Check free agents.
         if (aGroup.getNumFreeAgents() <= 0)
            return Double.NEGATIVE_INFINITY; // No free agent.

         // Return score.
         double score = derFunctions[numTypes + group].eval(aGroup
               .getLongestIdleAgent().getIdleTime())
               * serviceRates[type][group];
         if (score < 0 && score > -1.0e-50)
            score = 0; // To avoid false ties.
         return score;
      }

      /*
       * When a new contact arrives, the selectAgent method computes the score
       * associated to each agent group and selects the one with the highest
       * score using method computeScoreNewContact.
       */
      @Override
      protected EndServiceEvent selectAgent(Contact contact) {
         // Get type from the arriving contact.
         int type = contact.getTypeId();

         // Select best score across all agent groups.
         int bestGroup = -1;
         double bestScore = Double.NEGATIVE_INFINITY;
         boolean[] candidates = new boolean[numGroups];
         int numCandidates = 0;
         for (int g = 0; g < numGroups; g++) {
            candidates[g] = false;
            if (!canServe[g][type])
               continue; // Agents of group g cannot serve this contact type.

            // Group with no agent ?
            DetailedAgentGroup dag = (DetailedAgentGroup) getAgentGroup(g);
            if (dag == null || dag.getNumFreeAgents() <= 0)
               continue; // Missing group or no free agent on group <tt>g</tt>.

            // Compute score.
            double score = computeScoreNewContact(type, g);
            // Ties are counted only once a finite best exists, so ineligible groups never become
            // candidates.
            if (score == bestScore && bestScore > Double.NEGATIVE_INFINITY) {
               candidates[g] = true;
               numCandidates++;
            } else if (score > bestScore) {
               // Only groups before g need clearing, because groups after g have not been visited
               // yet.
               for (int j = 0; j < g; j++)
                  candidates[j] = false;
               candidates[g] = true;
               numCandidates = 1;
               bestScore = score;
               bestGroup = g;
            }
         }
         // No group gave a finite score: there is no free, able agent, or the contact's queue is
         // not empty.
         if (bestScore == Double.NEGATIVE_INFINITY)
            return null; // No free agent for that contact type.

         if (numCandidates <= 0)
            return null; // <=> none of the agent groups is able to serve the
                         // incoming call

         // Only 1 candidate
         if (numCandidates == 1) {
            DetailedAgentGroup dag = (DetailedAgentGroup) getAgentGroup(bestGroup);
            return dag.getLongestIdleAgent().serve(contact);
         } else {

            // Randomly select one of the agents in candidate groups
            double sumFree = 0; // Total number of free agents in candidate groups
            // sumVector holds cumulative free-agent counts over candidate groups, so a group is
            // picked with probability proportional to its free agents. For example, candidates 0
            // and 2 with 3 and 1 free agents give [3, 0, 4] and sumFree 4. A draw in [0, 3) picks
            // group 0 and one in [3, 4) picks group 2. Non-candidates keep 0 and are never chosen.
            double[] sumVector = new double[numGroups];
            for (int g = 0; g < numGroups; g++) {
               if (candidates[g]) {
                  sumFree += getAgentGroup(g).getNumFreeAgents();
                  sumVector[g] = sumFree;
               }
            }

            // We choose an agent randomly

            double rnd = streamAgentSelection.nextDouble() * sumFree;
            int selectGroup = -1;
            for (int g = 0; g < numGroups; g++) {
               if (rnd < sumVector[g]) {
                  selectGroup = g;
                  break;
               }
            }
            // Within the chosen group, the longest idle agent takes the contact.
            DetailedAgentGroup dag = (DetailedAgentGroup) getAgentGroup(selectGroup);
            return dag.getLongestIdleAgent().serve(contact);
         }
      }

      /*
       * Adds the contact to the waiting queue of its call type.
       */
      @Override
      protected DequeueEvent selectWaitingQueue(Contact contact) {
         int type = contact.getTypeId();
         WaitingQueue queue = getWaitingQueue(type);
         if (queue == null)
            throw new IllegalArgumentException("Waiting queue for call type "
                  + type + " should not be null !");
         return queue.add(contact);
      }

      /*
       * Given a free agent, the selectContact method computes the score
       * associated to each waiting queue and selects the one with the highest
       * score using method computeScoreFreeAgent.
       */
      @Override
      protected DequeueEvent selectContact(AgentGroup agentGroup, Agent agent) {
         int group = agentGroup.getId();

         // Initializing parameters
         int numCandidates = 0; // Number of waiting queues with the same score
         boolean[] candidates = new boolean[numTypes];
         double bestScore = Double.NEGATIVE_INFINITY;
         int bestType = -1;

         // Compute score for each contact type that can be served by this agent
         // group.
         for (int i = 0; i < numTypes; i++) {
            candidates[i] = false;

            // Skip impossible contact types.
            if (!canServe[group][i])
               continue;

            // Empty queue of type i ?
            WaitingQueue queue = getWaitingQueue(i);
            if (queue != null && !queue.isEmpty()) {
               double score = computeScoreFreeAgent(i, group);
               // Ties are counted only against a finite best score, as in selectAgent.
               if (score == bestScore && bestScore > Double.NEGATIVE_INFINITY) {
                  candidates[i] = true;
                  numCandidates++;
               } else if (score > bestScore) {
                  // Only earlier types can already be marked, so clearing indices below i resets
                  // the candidate set.
                  for (int j = 0; j < i; j++)
                     // Remove all previous (lower) candidate IDs.
                     candidates[j] = false;
                  candidates[i] = true;
                  bestScore = score;
                  numCandidates = 1; // reset counter
                  bestType = i;
               }
            }
         }

         if (bestScore == Double.NEGATIVE_INFINITY)
            return null;
         if (numCandidates <= 0)
            return null;
         if (numCandidates == 1) {
            return getWaitingQueue(bestType).removeFirst(0);
         } else // More than one candidate, randomly choose one of them.
         {
            // rnd lies in [0, numCandidates), and the loop stops at the ceil(rnd)-th marked type.
            // For example, with 3 candidates, rnd = 1.4 selects the second one. A draw of 0 would
            // skip the loop and leave j at -1, so it is raised to 1e-10, which selects the first
            // candidate.
            double rnd = streamContactSelection.nextDouble() * numCandidates;
            if (rnd < 1.0e-10)
               rnd = 1.0e-10; // 0 may occur
            int count = 0;
            int j = -1;
            while (count < rnd) {
               j = j + 1;
               if (candidates[j])
                  ++count;
            }

            bestType = j;
            return getWaitingQueue(bestType).removeFirst(0);
         }
      }

      /**
       * After the end of a service, the queues of the contact types served by
       * the agent's group are cleared when no agent group able to serve these
       * contact types has any agent left.
       */
      @Override
      protected void checkWaitingQueues(AgentGroup agentGroup) {
         // Only types this group serves are examined, since those are the only queues whose
         // service may have changed with this group.
         int group = agentGroup.getId();

         // Clear the waiting queues that no agent can serve anymore.
         for (int i = 0; i < numTypes; i++) {
            // If agent group cannot serve contact type i
            if (!canServe[group][i])
               continue;

            // Check if contact type i is still served by some agent group.
            WaitingQueue queue = getWaitingQueue(i);

            // If the waiting queue must be cleared
            if (queue != null && mustClearWaitingQueue(i)) {
               if (!queue.isEmpty()) {
                  boolean clear = true;
                  // clear stays true only if every group able to serve type i has no agents at
                  // all, whether busy or free.
                  for (int g = 0; clear && g < numGroups; g++) {
                     if (!canServe[g][i])
                        continue;
                     AgentGroup tgroup = getAgentGroup(g);
                     if (tgroup.getNumAgents() > 0) {
                        clear = false;
                        break;
                     }
                  }

                  // If no agent group serves contacts of type i,
                  // we need to clear the queue.
                  if (clear) {
                     // Remove each contact from queue.
                     queue.clear(Integer.MAX_VALUE);
                  }
               }
            }
         }
      }

      /**
       * Allows to set the parameters of the derivative functions used in this
       * router.
       * @param params Function parameters (one array of parameters for each
       *           derivative function)
       */
      public void setDerFuncParams(double[][] params) {
         if (params.length != derFunctions.length)
            throw new IllegalArgumentException("Wrong number of rows, it should "
                  + "be equal to the number of derivative functions!");

         for (int i = 0; i < derFunctions.length; i++) {
            // An empty row leaves that function's parameters unchanged.
            if (params[i].length > 0)
               derFunctions[i].setParams(params[i]);
         }
      }

      /**
       * Returns the parameters of all the derivative functions used in this
       * router.
       * @return Function parameters (one array of parameters for each
       *           derivative function)
       */
      public double[][] getDerFuncParams() {
         // The parameters are copied, so callers cannot change the functions through the returned
         // arrays.
         double[][] params = new double[derFunctions.length][];
         for (int i = 0; i < derFunctions.length; i++) {
            params[i] = new double[derFunctions[i].getParams().length];
            System.arraycopy(derFunctions[i].getParams(), 0, params[i], 0,
                  params[i].length);
         }
         return params;
      }
   } // End of class GenCMuRouter

   /**
    * This factory creates a <tt>GenCMuRouter</tt> with the corresponding
    * parameters.
    */
   public static class GenCMuRouterFactory implements RouterFactory {
      /*
       * Creates a <tt>GenCMuRouter</tt> corresponding to the specified
       * parameters, if its policy is <tt>GENCMU</tt> or <tt>GENCMU2</tt>.
       */
      public Router createRouter(CallCenter cc, RouterManager rm,
            RouterParams par) throws RouterCreationException {
         // GENCMU and GENCMU2 build the same router. Returning null leaves other policies to other
         // factories.
         if (!par.getRouterPolicy().equals("GENCMU")
               && !par.getRouterPolicy().equals("GENCMU2"))
            return null;

         // First we extract the router parameters specific to a GenCMuRouter
         if (!rm.getProperties().containsKey("funcClassNames"))
            throw new IllegalArgumentException(
                  "Routing policy GENCMU is missing string "
                        + "array parameter : funcClassNames!");
         if (!rm.getProperties().containsKey("funcParams"))
            throw new IllegalArgumentException(
                  "Routing policy GENCMU is missing double "
                        + "array parameter : funcParams !");

         // Array with the name of the classes implementing each of the
         // functions
         String[] funcNames = (String[]) rm.getProperties().get("funcClassNames");
         // Parameters of the functions
         double[][] funcParams = (double[][]) ArrayConverter
               .unmarshalArray((DoubleArray) rm.getProperties().get("funcParams"));
         // Skillset of each agent group
         boolean[][] canServe = (boolean[][]) ArrayConverter
               .unmarshalArray((BooleanArray) rm.getProperties().get("canServeGT"));

         // Only inbound contact types are routed by type. This count sets the number of type
         // functions and the size of mu.
         int numTypes = cc.getNumInContactTypes();
         int numGroups = cc.getNumAgentGroups();

         // funcNames.length should be equal to numTypes + numGroups
         if (funcNames.length != numTypes + numGroups) {
            throw new IllegalArgumentException("The number of derivative "
                  + "functions must be the same as the number of call types "
                  + "+ number of agent groups!");
         }

         System.out.println("Loading function classes:");
         NumFunctionArgs[] f = new NumFunctionArgs[funcNames.length];
         Class funcClass = null;
         // A class that cannot be loaded or instantiated ends the process with status 1.
         // funcParams must have a row for every function.
         for (int i = 0; i < f.length; i++) {
            try {
               funcClass = Class.forName(funcNames[i]);
               f[i] = (NumFunctionArgs) funcClass.newInstance();
               f[i].setParams(funcParams[i]);
               if (i < numTypes) {
                  System.out.println("Call type[" + i + "] : " + funcNames[i]);
               } else
                  System.out
                        .println("Group[" + (i - numTypes) + "] : " + funcNames[i]);
               System.out.println("Function parameters: "
                     + Arrays.toString(funcParams[i]));
            } catch (ExceptionInInitializerError e) {
               System.err
                     .println("Error initializing function class: " + funcNames[i]);
               e.printStackTrace();
               System.exit(1);
            } catch (LinkageError e) {
               System.err.println("Error linking function class: " + funcNames[i]);
               e.printStackTrace();
               System.exit(1);
            } catch (ClassNotFoundException e) {
               System.err.println("Error function class not found: " + funcNames[i]);
               e.printStackTrace();
               System.exit(1);
            } catch (IllegalAccessException e) {
               System.err.println("Error illegal access to function class: "
                     + funcNames[i]);
               e.printStackTrace();
               System.exit(1);
            } catch (InstantiationException e) {
               System.err
                     .println("Error while instantiating function class: " + funcNames[i]);
               e.printStackTrace();
               System.exit(1);
            }
         }

         // Get service rates from call center
         double[][] mu = new double[numTypes][numGroups];
         for (int i = 0; i < numTypes; i++) {
            for (int j = 0; j < numGroups; j++) {
               if (canServe[j][i]) {
                  MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimesManager()
                        .getServiceTimeGen(j);
                  // The rate is the inverse of the mean service time; for example, a mean of 4
                  // gives a rate of 0.25. Without a generator the rate stays 0, so that pair
                  // scores 0.
                  if (sr != null)
                     mu[i][j] = 1 / sr.getMean(1);
               }
            }
         }

         GenCMuRouter r = new GenCMuRouter(numTypes, numGroups, f, mu, canServe);

         // Both selection streams come from the call center's streams, which main seeds from the
         // simulation parameters.
         r.setStreamAgentSelection(cc.getRandomStreams().getStreamAgentSelection());
         r.setStreamContactSelection(cc.getRandomStreams().getStreamContactSelection());

         return r;
      }
   }

   // Avoid instantiation.
   private GenCMuRouting() {}

   /**Read input parameter and execute the simulation
    * @param args String array containing user input parameters.
    * @throws Exception if a simualtion error occurs or input file reading fails.
    */
   public static void main(String[] args) throws Exception {
      // The factory is registered before the simulator is built, so that the GENCMU and GENCMU2
      // policies can be resolved when the router is created.
      RouterManager.addRouterFactory(new GenCMuRouterFactory());

      // Two file arguments are required. The third, the output file, is optional and is null when
      // absent.
      if (args.length < 2 || args.length > 3) {
         System.err
               .println("Usage: java GenCMuRouting <call center params> <simulation params> [<output file>]");
         System.exit(1);
      }

      String ccPsFn = args[0];
      String simPsFn = args[1];
      String outputFn = args.length > 2 ? args[2] : null;

      // Load and validate call center parameters from XML.
      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      CallCenterParams ccPs = (CallCenterParams) cnvCC
            .unmarshalOrExit(new File(ccPsFn));

      // Load and validate simulation paramaters from XML.
      SimParamsConverter cnvSim = new SimParamsConverter();
      SimParams simPs = (SimParams) cnvSim.unmarshalOrExit(new File(simPsFn));

      // Initialize simulation random streams using random seed present in file.
      SimRandomStreamFactory.initSeed(simPs.getRandomStreams());

      // Create call center from parameters
      CallCenterSim sim = new CallCenterSim(ccPs, simPs);

      PerformanceMeasureFormat.addExperimentInfo(sim.getEvalInfo(),
            args[0], args[1]);

      // Add progress bar to track the simulation progression on the screen.
      sim.addContactCenterSimListener(new ContactCenterProgressBar());

      // Runs the simulation
      sim.eval();

      // Writes statistics in output file
      PerformanceMeasureFormat.formatResults(sim, outputFn);
   }

}
