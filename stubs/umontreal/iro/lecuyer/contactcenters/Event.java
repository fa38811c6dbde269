// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters;

/**
 * An event of a {@link Simulator}: {@link #actions()} runs when the clock
 * reaches its time.
 */
public abstract class Event {
   double time;
   long order;
   int index = -1;

   /**
    * Executes the event.
    */
   public abstract void actions();

   /**
    * Returns the time at which this event is (or was last) scheduled.
    * @return the event time
    */
   public double time() {
      return time;
   }

   /**
    * Tells whether this event is in an event list.
    * @return {@code true} if scheduled
    */
   public boolean isScheduled() {
      return index >= 0;
   }
}
