// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.router;

import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;

/**
 * Listener notified when a contact leaves the system.
 */
public interface ExitedContactListener {
   /**
    * Contact {@code c} was rejected on arrival.
    * @param r the router
    * @param c the contact
    * @param bType the blocking code
    */
   void blocked(Router r, Contact c, int bType);

   /**
    * A contact left a waiting queue without service (abandonment or clearing).
    * @param r the router
    * @param ev the queue element of the contact
    */
   void dequeued(Router r, DequeueEvent ev);

   /**
    * A contact ended its service.
    * @param r the router
    * @param ev the service of the contact
    */
   void served(Router r, EndServiceEvent ev);
}
