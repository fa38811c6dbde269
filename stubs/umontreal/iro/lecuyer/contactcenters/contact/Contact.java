// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.contact;

import java.util.HashMap;
import java.util.Map;

import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * A contact (call) in the simulated contact centre. Its patience and service
 * times are drawn when it arrives, so that they do not depend on the routing
 * or the staffing.
 */
public class Contact {
   private final int typeId;
   private final double arrivalTime;
   private final int period;
   private double totalQueueTime;
   private Router router;
   private Map<Object, Object> attributes;
   private double patienceTime = Double.POSITIVE_INFINITY;
   private double serviceTime;
   private double[] groupServiceTimes;

   /**
    * Constructs a contact of type {@code typeId} arriving at time
    * {@code arrivalTime} during period {@code period}.
    * @param typeId the contact type
    * @param arrivalTime the arrival time
    * @param period the index of the period of the arrival, used for statistics
    */
   public Contact(int typeId, double arrivalTime, int period) {
      this.typeId = typeId;
      this.arrivalTime = arrivalTime;
      this.period = period;
   }

   /** Returns the type of this contact. @return the type index */
   public int getTypeId() {
      return typeId;
   }

   /** Returns the arrival time of this contact. @return the arrival time */
   public double getArrivalTime() {
      return arrivalTime;
   }

   /** Returns the period of the arrival. @return the period index */
   public int getPeriod() {
      return period;
   }

   /** Returns the total time this contact spent waiting in queues. @return the waiting time */
   public double getTotalQueueTime() {
      return totalQueueTime;
   }

   /**
    * Adds {@code t} to the time spent in queues.
    * @param t the time to add
    */
   public void addQueueTime(double t) {
      totalQueueTime += t;
   }

   /** Returns the router handling this contact. @return the router */
   public Router getRouter() {
      return router;
   }

   /**
    * Sets the router handling this contact.
    * @param r the router
    */
   public void setRouter(Router r) {
      router = r;
   }

   /**
    * Returns the mutable map of attributes of this contact.
    * @return the attributes, never {@code null}
    */
   public Map<Object, Object> getAttributes() {
      if (attributes == null)
         attributes = new HashMap<Object, Object>();
      return attributes;
   }

   /** Returns the patience time (infinite: never abandons). @return the patience time */
   public double getPatienceTime() {
      return patienceTime;
   }

   /**
    * Sets the patience time.
    * @param t the patience time
    */
   public void setPatienceTime(double t) {
      patienceTime = t;
   }

   /**
    * Returns the service time of this contact if served by group {@code i}.
    * @param i the agent group
    * @return the service time
    */
   public double getServiceTime(int i) {
      return groupServiceTimes == null ? serviceTime : groupServiceTimes[i];
   }

   /**
    * Sets the service time, the same for every agent group.
    * @param t the service time
    */
   public void setServiceTime(double t) {
      serviceTime = t;
      groupServiceTimes = null;
   }

   /**
    * Sets the service times per agent group.
    * @param t the service times, indexed by group
    */
   public void setServiceTimes(double[] t) {
      groupServiceTimes = t;
   }
}
