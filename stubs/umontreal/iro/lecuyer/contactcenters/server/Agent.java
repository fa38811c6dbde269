// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.server;

import umontreal.iro.lecuyer.contactcenters.contact.Contact;

/**
 * An individual agent of a {@link DetailedAgentGroup}.
 */
public class Agent {
   private final DetailedAgentGroup group;
   double idleSince;
   boolean busy;

   Agent(DetailedAgentGroup group) {
      this.group = group;
   }

   /**
    * Returns the time since this agent became idle, or 0 if it is busy.
    * @return the idle time
    */
   public double getIdleTime() {
      return busy ? 0 : group.sim.time() - idleSince;
   }

   /**
    * This agent starts serving contact {@code c} now.
    * @param c the contact
    * @return the end-of-service event
    */
   public EndServiceEvent serve(Contact c) {
      return group.serve(this, c);
   }
}
