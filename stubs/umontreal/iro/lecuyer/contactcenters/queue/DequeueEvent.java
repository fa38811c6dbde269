// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.queue;

import umontreal.iro.lecuyer.contactcenters.Event;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;

/**
 * The stay of a contact in a waiting queue. As an event, it is the
 * abandonment of the contact when its patience runs out.
 */
public class DequeueEvent extends Event {
   final WaitingQueue queue;
   final Contact contact;
   final double enqueueTime;
   double queueTime = -1;
   int dqType = -1;
   DequeueEvent prev, next;

   DequeueEvent(WaitingQueue queue, Contact contact, double enqueueTime) {
      this.queue = queue;
      this.contact = contact;
      this.enqueueTime = enqueueTime;
   }

   /** Returns the queued contact. @return the contact */
   public Contact getContact() {
      return contact;
   }

   /** Returns the time the contact entered the queue. @return the enqueue time */
   public double getEnqueueTime() {
      return enqueueTime;
   }

   /**
    * Returns the time spent in the queue: up to now while the contact waits,
    * and the whole stay once it has left.
    * @return the queue time
    */
   public double getEffectiveQueueTime() {
      return dqType < 0 ? queue.sim.time() - enqueueTime : queueTime;
   }

   /** Tells whether the contact still waits in the queue. @return {@code true} if queued */
   public boolean isQueued() {
      return dqType < 0;
   }

   /** Abandonment: the contact leaves the queue without service. */
   @Override
   public void actions() {
      if (dqType < 0)
         queue.remove(this, 1);
   }
}
