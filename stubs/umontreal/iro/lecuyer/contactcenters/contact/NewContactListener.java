// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.contact;

/**
 * Listener notified of every new contact, before it is routed.
 */
public interface NewContactListener {
   /**
    * Called when contact {@code c} arrives.
    * @param c the new contact
    */
   void newContact(Contact c);
}
