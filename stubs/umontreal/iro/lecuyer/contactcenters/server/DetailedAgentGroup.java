// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.server;

import java.util.ArrayDeque;

import umontreal.iro.lecuyer.contactcenters.Simulator;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * An agent group with individual agents, which tracks how long each idle
 * agent has been idle. Idle agents are kept in the order they became idle.
 */
public class DetailedAgentGroup extends AgentGroup {
   private final ArrayDeque<Agent> idle = new ArrayDeque<Agent>();
   private final ArrayDeque<Agent> pool = new ArrayDeque<Agent>();

   /**
    * Constructs detailed agent group {@code id} named {@code name}.
    * @param id the group index
    * @param name the group name
    */
   public DetailedAgentGroup(int id, String name) {
      super(id, name);
   }

   @Override
   public void init(Simulator s, Router r, int numTypes) {
      super.init(s, r, numTypes);
      pool.addAll(idle);
      idle.clear();
   }

   @Override
   public int getNumFreeAgents() {
      return idle.size();
   }

   /**
    * Returns the agent that has been idle for the longest time, or
    * {@code null} if no agent is idle.
    * @return the longest idle agent
    */
   public Agent getLongestIdleAgent() {
      return idle.peekFirst();
   }

   /** The longest idle agent serves {@code c}. */
   @Override
   public EndServiceEvent serve(Contact c) {
      return serve(idle.peekFirst(), c);
   }

   EndServiceEvent serve(Agent a, Contact c) {
      idle.remove(a);
      a.busy = true;
      return begin(c, a);
   }

   @Override
   void changeAgents(int delta) {
      int extra = idle.size() + numBusy - numAgents;
      while (extra < 0) {
         Agent a = pool.isEmpty() ? new Agent(this) : pool.poll();
         a.busy = false;
         a.idleSince = sim.time();
         idle.addLast(a);
         extra++;
      }
      while (extra > 0 && !idle.isEmpty()) {
         pool.add(idle.pollLast());
         extra--;
      }
   }

   @Override
   Agent release(Agent a) {
      a.busy = false;
      if (idle.size() + numBusy >= numAgents) {
         pool.add(a);
         return null;
      }
      a.idleSince = sim.time();
      idle.addLast(a);
      return a;
   }
}
