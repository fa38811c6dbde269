// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.router;

import umontreal.iro.lecuyer.contactcenters.Initializable;
import umontreal.iro.lecuyer.contactcenters.Simulator;
import umontreal.iro.lecuyer.contactcenters.ToggleElement;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.queue.WaitingQueue;
import umontreal.iro.lecuyer.contactcenters.server.Agent;
import umontreal.iro.lecuyer.contactcenters.server.AgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.DetailedAgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Routing by rank functions, one waiting queue per agent group. For a new
 * contact of type k, {@code RankFunction} k gives a rank to each group; the
 * contact goes to a free agent of the group with the smallest finite rank
 * among those with free agents, or else waits in the queue of the group with
 * the smallest finite rank (ties at random). A contact with no finite rank is
 * blocked. A free agent serves its own group's queue, in FIFO order. Rank
 * functions that are {@link Initializable} or {@link ToggleElement} are
 * initialised and started at the start of every run, and stopped at its end.
 */
public class OverflowAndPriorityRouter extends Router {
   private final RankFunction[] functions;
   private final double[] ranks;
   private final int[] tied;
   private RandomStream stream;

   /**
    * Constructs a router for {@code numGroups} agent groups, with one rank
    * function per contact type.
    * @param numGroups the number of agent groups
    * @param functions the rank functions, indexed by contact type
    */
   public OverflowAndPriorityRouter(int numGroups, RankFunction[] functions) {
      super(functions.length, numGroups, numGroups);
      this.functions = functions;
      ranks = new double[numGroups];
      tied = new int[numGroups];
   }

   /**
    * Creates the rank function of class {@code className} for contact type
    * {@code type}, through its constructor {@code (CallCenter, int, Map)}.
    * @param cc the call centre model
    * @param type the contact type
    * @param className the class name
    * @param prop the properties given to the function
    * @return the rank function
    * @throws IllegalArgumentException if the class cannot be loaded or built
    */
   public static RankFunction createRankFunction(Object cc, int type, String className, java.util.Map<String, Object> prop) {
      try {
         Class<?> cls = Class.forName(className);
         for (java.lang.reflect.Constructor<?> ctor : cls.getConstructors()) {
            Class<?>[] p = ctor.getParameterTypes();
            if (p.length == 3 && p[0].isInstance(cc) && p[1] == int.class
                  && p[2].isAssignableFrom(java.util.HashMap.class))
               return (RankFunction) ctor.newInstance(cc, type, prop);
         }
         throw new IllegalArgumentException("Rank function " + className
               + " has no constructor (CallCenter, int, Map)");
      }
      catch (java.lang.reflect.InvocationTargetException e) {
         throw new IllegalArgumentException("Cannot create rank function " + className + ": "
               + e.getCause(), e.getCause());
      }
      catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot create rank function " + className + ": " + e, e);
      }
   }

   /**
    * Sets the stream breaking ties between groups.
    * @param s the random stream
    */
   public void setStreamAgentSelection(RandomStream s) {
      stream = s;
   }

   @Override
   public boolean canServe(int i, int k) {
      return functions[k].canReturnFiniteRank(i);
   }

   @Override
   public void init(Simulator s) {
      super.init(s);
      for (RankFunction f : functions) {
         if (f instanceof Initializable)
            ((Initializable) f).init();
         if (f instanceof ToggleElement)
            ((ToggleElement) f).start();
      }
   }

   @Override
   public void endRun() {
      for (RankFunction f : functions)
         if (f instanceof ToggleElement)
            ((ToggleElement) f).stop();
   }

   /** Returns the best group among those selected, or -1. */
   private int best(boolean freeOnly) {
      double best = Double.POSITIVE_INFINITY;
      int n = 0;
      for (int i = 0; i < ranks.length; i++) {
         double r = ranks[i];
         if (!(r < Double.POSITIVE_INFINITY) || r > best)
            continue;
         if (freeOnly && getAgentGroup(i).getNumFreeAgents() <= 0)
            continue;
         if (r < best) {
            best = r;
            n = 0;
         }
         tied[n++] = i;
      }
      if (n == 0)
         return -1;
      return n == 1 || stream == null ? tied[0] : tied[stream.nextInt(0, n - 1)];
   }

   @Override
   protected EndServiceEvent selectAgent(Contact c) {
      functions[c.getTypeId()].updateRanks(c, ranks);
      int i = best(true);
      if (i < 0)
         return null;
      AgentGroup g = getAgentGroup(i);
      if (g instanceof DetailedAgentGroup)
         return ((DetailedAgentGroup) g).getLongestIdleAgent().serve(c);
      return g.serve(c);
   }

   @Override
   protected DequeueEvent selectWaitingQueue(Contact c) {
      int i = best(false);
      return i < 0 ? null : getWaitingQueue(i).add(c);
   }

   @Override
   protected DequeueEvent selectContact(AgentGroup g, Agent a) {
      WaitingQueue q = getWaitingQueue(g.getId());
      return q.isEmpty() ? null : q.removeFirst(0);
   }

   /** Clears the queue of group {@code g} when it has no agent left. */
   @Override
   protected void checkWaitingQueues(AgentGroup g) {
      int i = g.getId();
      if (g.getNumAgents() == 0 && mustClearWaitingQueue(i) && !getWaitingQueue(i).isEmpty())
         getWaitingQueue(i).clear(Integer.MAX_VALUE);
   }
}
