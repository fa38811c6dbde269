// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.router;

import umontreal.iro.lecuyer.contactcenters.Simulator;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.queue.WaitingQueue;
import umontreal.iro.lecuyer.contactcenters.server.Agent;
import umontreal.iro.lecuyer.contactcenters.server.AgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.DetailedAgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;

/**
 * Routes contacts to agent groups and waiting queues. A new contact goes to
 * {@link #selectAgent(Contact)}; if no agent takes it, to
 * {@link #selectWaitingQueue(Contact)}; if no queue takes it either, it is
 * blocked. When agents of a group become free (end of a service, higher
 * staffing), {@link #selectContact(AgentGroup, Agent)} gives them queued
 * contacts, then {@link #checkWaitingQueues(AgentGroup)} runs.
 */
public abstract class Router {
   private final int numTypes;
   private final int numGroups;
   private final AgentGroup[] groups;
   private final WaitingQueue[] queues;
   private final boolean[] clearQueues;
   private ExitedContactListener[] listeners = new ExitedContactListener[0];
   private Simulator sim;

   /**
    * Constructs a router for {@code numContactTypes} contact types,
    * {@code numWaitingQueues} waiting queues and {@code numAgentGroups} agent
    * groups.
    * @param numContactTypes the number of contact types
    * @param numWaitingQueues the number of waiting queues
    * @param numAgentGroups the number of agent groups
    */
   public Router(int numContactTypes, int numWaitingQueues, int numAgentGroups) {
      numTypes = numContactTypes;
      numGroups = numAgentGroups;
      groups = new AgentGroup[numAgentGroups];
      queues = new WaitingQueue[numWaitingQueues];
      clearQueues = new boolean[numWaitingQueues];
      for (int q = 0; q < numWaitingQueues; q++) {
         queues[q] = new WaitingQueue(this);
         clearQueues[q] = true;
      }
   }

   /**
    * Tells whether agent group {@code i} can serve contacts of type {@code k}.
    * @param i the agent group
    * @param k the contact type
    * @return {@code true} if it can
    */
   public abstract boolean canServe(int i, int k);

   /** Returns the number of contact types. @return the number of types */
   public int getNumContactTypes() {
      return numTypes;
   }

   /** Returns the number of agent groups. @return the number of groups */
   public int getNumAgentGroups() {
      return numGroups;
   }

   /** Returns the number of waiting queues. @return the number of queues */
   public int getNumWaitingQueues() {
      return queues.length;
   }

   /**
    * Returns agent group {@code i}.
    * @param i the group index
    * @return the agent group
    */
   public AgentGroup getAgentGroup(int i) {
      return groups[i];
   }

   /**
    * Connects agent group {@code g} as group {@code i}.
    * @param i the group index
    * @param g the agent group
    */
   public void setAgentGroup(int i, AgentGroup g) {
      groups[i] = g;
   }

   /**
    * Returns waiting queue {@code q}.
    * @param q the queue index
    * @return the waiting queue
    */
   public WaitingQueue getWaitingQueue(int q) {
      return queues[q];
   }

   /**
    * Tells whether queue {@code q} is cleared when no agent can serve its
    * contacts any more.
    * @param q the queue index
    * @return {@code true} if it must be cleared
    */
   public boolean mustClearWaitingQueue(int q) {
      return clearQueues[q];
   }

   /**
    * Adds a listener told of blocked, abandoned and served contacts.
    * @param l the listener
    */
   public void addExitedContactListener(ExitedContactListener l) {
      ExitedContactListener[] a = new ExitedContactListener[listeners.length + 1];
      System.arraycopy(listeners, 0, a, 0, listeners.length);
      a[listeners.length] = l;
      listeners = a;
   }

   /**
    * Tells whether group {@code i} must have individual agents
    * ({@link DetailedAgentGroup}).
    * @param i the group index
    * @return {@code true} if it must
    */
   public boolean needsDetailedAgentGroup(int i) {
      return false;
   }

   /** Returns a short description of the policy. @return the description */
   public String getDescription() {
      return getClass().getSimpleName();
   }

   /**
    * Tries to give contact {@code c} to a free agent, which starts serving it.
    * @param c the new contact
    * @return the service started, or {@code null}
    */
   protected abstract EndServiceEvent selectAgent(Contact c);

   /**
    * Tries to put contact {@code c} in a waiting queue.
    * @param c the contact no agent took
    * @return the queue element, or {@code null} to block the contact
    */
   protected abstract DequeueEvent selectWaitingQueue(Contact c);

   /**
    * Removes a queued contact for a free agent of group {@code g}, with
    * {@code removeFirst(0)}.
    * @param g the agent group
    * @param a the free agent for a detailed group, {@code null} otherwise
    * @return the removed queue element, or {@code null}
    */
   protected abstract DequeueEvent selectContact(AgentGroup g, Agent a);

   /**
    * Called after the services and staffing changes of group {@code g}: clears
    * the queues (of the types {@code g} serves) that no staffed group can serve
    * any more, when {@link #mustClearWaitingQueue(int)}.
    * @param g the agent group
    */
   protected void checkWaitingQueues(AgentGroup g) {
      if (g.getNumAgents() > 0)
         return;
      int gi = g.getId();
      for (int k = 0; k < queues.length && k < numTypes; k++) {
         if (queues[k].isEmpty() || !clearQueues[k] || !canServe(gi, k))
            continue;
         boolean clear = true;
         for (int i = 0; i < numGroups && clear; i++)
            if (canServe(i, k) && groups[i].getNumAgents() > 0)
               clear = false;
         if (clear)
            queues[k].clear(Integer.MAX_VALUE);
      }
   }

   /**
    * Called whenever a service starts.
    * @param ev the service
    */
   protected void beginService(EndServiceEvent ev) {
   }

   /**
    * Returns the simulator this router runs in.
    * @return the simulator
    */
   public Simulator getSimulator() {
      return sim;
   }

   /**
    * Prepares the router, its queues and its agent groups for a new run of
    * simulator {@code s}: empty queues and groups without agents.
    * @param s the simulator
    */
   public void init(Simulator s) {
      sim = s;
      for (WaitingQueue q : queues)
         q.init(s);
      for (AgentGroup g : groups)
         g.init(s, this, numTypes);
   }

   /**
    * Called at the end of each run.
    */
   public void endRun() {
   }

   /**
    * Routes the new contact {@code c}.
    * @param c the contact
    */
   public void newContact(Contact c) {
      c.setRouter(this);
      if (selectAgent(c) != null)
         return;
      if (selectWaitingQueue(c) != null)
         return;
      notifyBlocked(c, 0);
   }

   /**
    * Tells the listeners that {@code c} was blocked.
    * @param c the contact
    * @param bType the blocking code
    */
   public void notifyBlocked(Contact c, int bType) {
      for (ExitedContactListener l : listeners)
         l.blocked(this, c, bType);
   }

   /**
    * Tells the listeners that a contact left a queue without service.
    * @param ev the queue element
    */
   public void notifyDequeued(DequeueEvent ev) {
      for (ExitedContactListener l : listeners)
         l.dequeued(this, ev);
   }

   /**
    * Tells the listeners that a service ended.
    * @param ev the service
    */
   public void notifyServed(EndServiceEvent ev) {
      for (ExitedContactListener l : listeners)
         l.served(this, ev);
   }

   /**
    * Called by the agent groups when a service starts.
    * @param ev the service
    */
   public void notifyBeginService(EndServiceEvent ev) {
      beginService(ev);
   }

   /**
    * Called when an agent of group {@code g} ends a service.
    * @param g the agent group
    * @param a the agent if it stays free in a detailed group, else {@code null}
    */
   public void notifyAgentFree(AgentGroup g, Agent a) {
      serveWaiting(g, a);
      checkWaitingQueues(g);
   }

   /**
    * Called when the staffing of group {@code g} changes.
    * @param g the agent group
    */
   public void notifyStaffingChanged(AgentGroup g) {
      serveWaiting(g, null);
      checkWaitingQueues(g);
   }

   /**
    * Gives queued contacts to the free agents of group {@code g}, as long as
    * {@link #selectContact(AgentGroup, Agent)} finds some.
    * @param g the agent group
    * @param a the agent to try first, or {@code null}
    */
   public void serveWaiting(AgentGroup g, Agent a) {
      DetailedAgentGroup dg = g instanceof DetailedAgentGroup ? (DetailedAgentGroup) g : null;
      while (g.getNumFreeAgents() > 0) {
         Agent ag = a;
         if (ag == null && dg != null)
            ag = dg.getLongestIdleAgent();
         a = null;
         DequeueEvent ev = selectContact(g, ag);
         if (ev == null)
            break;
         if (ag != null)
            ag.serve(ev.getContact());
         else
            g.serve(ev.getContact());
      }
   }
}
