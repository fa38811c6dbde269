// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.queue;

import umontreal.iro.lecuyer.contactcenters.Simulator;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * A FIFO waiting queue. A contact leaves it to be served
 * ({@link #removeFirst(int) removeFirst(0)}), when its patience runs out, or
 * when the queue is cleared; the router's exited-contact listeners hear of
 * the last two.
 */
public class WaitingQueue {
   private final Router router;
   Simulator sim;
   private DequeueEvent head, tail;
   private int size;

   /**
    * Constructs a queue of router {@code router}.
    * @param router the router using this queue
    */
   public WaitingQueue(Router router) {
      this.router = router;
   }

   /**
    * Attaches this queue to a simulator and empties it, without notifying
    * anybody.
    * @param s the simulator
    */
   public void init(Simulator s) {
      sim = s;
      for (DequeueEvent ev = head; ev != null; ev = ev.next) {
         ev.dqType = Integer.MAX_VALUE;
         ev.prev = null;
      }
      head = tail = null;
      size = 0;
   }

   /** Returns the number of waiting contacts. @return the size */
   public int size() {
      return size;
   }

   /** Tells whether the queue is empty. @return {@code true} if empty */
   public boolean isEmpty() {
      return size == 0;
   }

   /** Returns the head of the queue, or {@code null}. @return the first element */
   public DequeueEvent getFirst() {
      return head;
   }

   /**
    * Puts contact {@code c} at the end of the queue; it abandons when its
    * patience time has elapsed.
    * @param c the contact
    * @return the queue element of {@code c}
    */
   public DequeueEvent add(Contact c) {
      DequeueEvent ev = new DequeueEvent(this, c, sim.time());
      if (tail == null)
         head = ev;
      else {
         tail.next = ev;
         ev.prev = tail;
      }
      tail = ev;
      size++;
      double p = c.getPatienceTime();
      if (p < Double.POSITIVE_INFINITY)
         sim.schedule(ev, sim.time() + p);
      return ev;
   }

   /**
    * Removes the head of the queue.
    * @param dqType 0 if the contact is removed to be served, another value
    *           otherwise
    * @return the removed element, or {@code null} if the queue is empty
    */
   public DequeueEvent removeFirst(int dqType) {
      if (head == null)
         return null;
      DequeueEvent ev = head;
      remove(ev, dqType);
      return ev;
   }

   /**
    * Removes element {@code ev} from the queue. If {@code dqType} is not 0,
    * the router's listeners are told the contact left without service.
    * @param ev the element
    * @param dqType the reason (0: served, 1: abandonment, other: cleared)
    */
   public void remove(DequeueEvent ev, int dqType) {
      if (ev.dqType >= 0)
         return;
      if (ev.prev == null)
         head = ev.next;
      else
         ev.prev.next = ev.next;
      if (ev.next == null)
         tail = ev.prev;
      else
         ev.next.prev = ev.prev;
      ev.prev = ev.next = null;
      size--;
      sim.cancel(ev);
      ev.dqType = dqType;
      ev.queueTime = sim.time() - ev.enqueueTime;
      ev.contact.addQueueTime(ev.queueTime);
      if (dqType != 0)
         router.notifyDequeued(ev);
   }

   /**
    * Removes every contact from the queue, telling the router's listeners.
    * @param dqType the reason given to the removed contacts
    */
   public void clear(int dqType) {
      while (head != null)
         remove(head, dqType);
   }
}
