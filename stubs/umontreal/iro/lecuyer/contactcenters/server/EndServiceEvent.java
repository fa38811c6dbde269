// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.server;

import umontreal.iro.lecuyer.contactcenters.Event;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;

/**
 * The service of a contact by an agent group; as an event, the end of that
 * service.
 */
public class EndServiceEvent extends Event {
   private final Contact contact;
   private final AgentGroup group;
   private final Agent agent;
   private final double beginServiceTime;

   EndServiceEvent(Contact contact, AgentGroup group, Agent agent, double beginServiceTime) {
      this.contact = contact;
      this.group = group;
      this.agent = agent;
      this.beginServiceTime = beginServiceTime;
   }

   /** Returns the served contact. @return the contact */
   public Contact getContact() {
      return contact;
   }

   /** Returns the agent group serving the contact. @return the group */
   public AgentGroup getAgentGroup() {
      return group;
   }

   /** Returns the serving agent, or {@code null} for a group without individual agents. @return the agent */
   public Agent getAgent() {
      return agent;
   }

   /** Returns the time the service started. @return the begin-service time */
   public double getBeginServiceTime() {
      return beginServiceTime;
   }

   /** End of the service. */
   @Override
   public void actions() {
      group.endService(this);
   }
}
