// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.router;

import umontreal.iro.lecuyer.contactcenters.Event;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;

/**
 * {@link AgentsPrefRouter} with routing delays: group i may take a queued
 * contact of type k only once the contact has waited at least
 * {@code delaysGT[i][k]}. When such a delay runs out for a queued contact,
 * the free agents of the groups concerned look for work again.
 */
public class AgentsPrefRouterWithDelays extends AgentsPrefRouter {
   /** Routing delays (I x K), in the default time unit. */
   protected double[][] delaysGT;

   /**
    * Constructs a router from its rank, weight and delay matrices.
    * @param ranksTG ranks of the groups for each type (K x I)
    * @param ranksGT ranks of the types for each group (I x K)
    * @param weightsTG tie weights for agent selection, or {@code null}
    * @param weightsGT tie weights for contact selection, or {@code null}
    * @param delaysGT routing delays (I x K)
    */
   public AgentsPrefRouterWithDelays(double[][] ranksTG, double[][] ranksGT, double[][] weightsTG,
         double[][] weightsGT, double[][] delaysGT) {
      super(ranksTG, ranksGT, weightsTG, weightsGT);
      this.delaysGT = delaysGT;
   }

   /** Returns the routing delays. @return the I x K matrix */
   public double[][] getDelaysGT() {
      return delaysGT;
   }

   /**
    * Sets the routing delays.
    * @param d the I x K matrix, in the default time unit
    */
   public void setDelaysGT(double[][] d) {
      delaysGT = d;
   }

   @Override
   boolean canTake(int i, int k, double enqueueTime) {
      double d = delaysGT == null ? 0 : delaysGT[i][k];
      return !(d > 0) || enqueueTime + d <= getSimulator().time();
   }

   @Override
   protected DequeueEvent selectWaitingQueue(Contact c) {
      DequeueEvent ev = super.selectWaitingQueue(c);
      if (ev != null && ev.isQueued() && delaysGT != null) {
         DelayEvent de = new DelayEvent(ev);
         de.scheduleNext();
      }
      return ev;
   }

   /** End of a routing delay of a queued contact. */
   private final class DelayEvent extends Event {
      private final DequeueEvent ev;
      private double delay = 0;

      DelayEvent(DequeueEvent ev) {
         this.ev = ev;
      }

      /** Schedules this event at the next delay larger than the current one. */
      void scheduleNext() {
         int k = ev.getContact().getTypeId();
         double next = Double.POSITIVE_INFINITY;
         for (int i = 0; i < getNumAgentGroups(); i++) {
            double d = delaysGT[i][k];
            if (d > delay && d < next && canServe(i, k))
               next = d;
         }
         if (next < Double.POSITIVE_INFINITY) {
            delay = next;
            getSimulator().schedule(this, ev.getEnqueueTime() + next);
         }
      }

      @Override
      public void actions() {
         if (!ev.isQueued())
            return;
         int k = ev.getContact().getTypeId();
         for (int i = 0; i < getNumAgentGroups() && ev.isQueued(); i++)
            if (delaysGT[i][k] <= delay && canServe(i, k) && getAgentGroup(i).getNumFreeAgents() > 0)
               serveWaiting(getAgentGroup(i), null);
         if (ev.isQueued())
            scheduleNext();
      }
   }
}
