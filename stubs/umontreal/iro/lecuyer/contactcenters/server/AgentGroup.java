// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.server;

import umontreal.iro.lecuyer.contactcenters.Simulator;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * A group of identical agents, counted without individual identity. When the
 * staffing falls below the number of busy agents, the extra agents leave as
 * they end their services. The group also integrates its numbers of busy and
 * present agents over time, for the occupancy.
 */
public class AgentGroup {
   private final int id;
   private final String name;
   Simulator sim;
   Router router;
   int numAgents;
   int numBusy;
   int[] numBusyType = new int[0];
   private double lastTime;
   private double busyArea;
   private double presentArea;

   /**
    * Constructs agent group {@code id} named {@code name}, with no agent.
    * @param id the group index
    * @param name the group name
    */
   public AgentGroup(int id, String name) {
      this.id = id;
      this.name = name;
   }

   /** Returns the index of this group. @return the group index */
   public int getId() {
      return id;
   }

   /** Returns the name of this group. @return the name */
   public String getName() {
      return name;
   }

   /**
    * Attaches this group to simulator {@code s} and router {@code r}, and
    * empties it (no agent, no service).
    * @param s the simulator
    * @param r the router
    * @param numTypes the number of contact types
    */
   public void init(Simulator s, Router r, int numTypes) {
      sim = s;
      router = r;
      numAgents = 0;
      numBusy = 0;
      if (numBusyType.length != numTypes)
         numBusyType = new int[numTypes];
      else
         java.util.Arrays.fill(numBusyType, 0);
      lastTime = s.time();
      busyArea = 0;
      presentArea = 0;
   }

   /** Returns the number of agents staffed now. @return the staffing */
   public int getNumAgents() {
      return numAgents;
   }

   /** Returns the number of busy agents. @return the busy agents */
   public int getNumBusyAgents() {
      return numBusy;
   }

   /**
    * Returns the number of agents busy with contacts of type {@code k}.
    * @param k the contact type
    * @return the busy agents
    */
   public int getNumBusyAgents(int k) {
      return numBusyType[k];
   }

   /** Returns the number of agents able to take a contact now. @return the free agents */
   public int getNumFreeAgents() {
      return numAgents > numBusy ? numAgents - numBusy : 0;
   }

   /** Returns the number of idle agents (the free agents). @return the idle agents */
   public int getNumIdleAgents() {
      return getNumFreeAgents();
   }

   /**
    * Sets the staffing. New agents take waiting contacts at once.
    * @param n the number of agents
    */
   public void setNumAgents(int n) {
      update();
      int old = numAgents;
      numAgents = n;
      changeAgents(n - old);
      router.notifyStaffingChanged(this);
   }

   void changeAgents(int delta) {
   }

   /**
    * A free agent of this group starts serving contact {@code c}.
    * @param c the contact
    * @return the end-of-service event
    */
   public EndServiceEvent serve(Contact c) {
      return begin(c, null);
   }

   final EndServiceEvent begin(Contact c, Agent a) {
      update();
      numBusy++;
      numBusyType[c.getTypeId()]++;
      double now = sim.time();
      EndServiceEvent ev = new EndServiceEvent(c, this, a, now);
      sim.schedule(ev, now + c.getServiceTime(id));
      router.notifyBeginService(ev);
      return ev;
   }

   final void endService(EndServiceEvent ev) {
      update();
      numBusy--;
      numBusyType[ev.getContact().getTypeId()]--;
      Agent a = release(ev.getAgent());
      router.notifyServed(ev);
      router.notifyAgentFree(this, a);
   }

   /**
    * Called when agent {@code a} ends a service; returns the agent if it
    * stays free, {@code null} otherwise.
    */
   Agent release(Agent a) {
      return null;
   }

   private void update() {
      double now = sim.time();
      double dt = now - lastTime;
      if (dt > 0) {
         busyArea += numBusy * dt;
         presentArea += (numBusy > numAgents ? numBusy : numAgents) * dt;
         lastTime = now;
      }
   }

   /**
    * Returns the integral over time of the number of busy agents, up to now.
    * @return the busy agent-time
    */
   public double getBusyArea() {
      update();
      return busyArea;
   }

   /**
    * Returns the integral over time of the number of agents present (staffed,
    * or busy beyond the staffing), up to now.
    * @return the present agent-time
    */
   public double getPresentArea() {
      update();
      return presentArea;
   }
}
