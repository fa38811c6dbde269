// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters;

/**
 * The period in progress in a running simulation. Model periods are numbered
 * 0 (preliminary period), 1 to P (main periods) and P + 1 (wrap-up period).
 */
public class PeriodChangeEvent {
   private final int numMainPeriods;
   private int currentPeriod;

   /**
    * Constructs the period tracker of a model with {@code numMainPeriods}
    * main periods, in the preliminary period.
    * @param numMainPeriods the number of main periods P
    */
   public PeriodChangeEvent(int numMainPeriods) {
      this.numMainPeriods = numMainPeriods;
   }

   /** Returns the model period in progress, in [0, P + 1]. @return the period */
   public int getCurrentPeriod() {
      return currentPeriod;
   }

   /**
    * Sets the model period in progress.
    * @param p the period, in [0, P + 1]
    */
   public void setCurrentPeriod(int p) {
      currentPeriod = p;
   }

   /**
    * Returns the main period in progress, 0-based: the first main period
    * during the preliminary period and the last one during the wrap-up.
    * @return the main period, in [0, P)
    */
   public int getCurrentMainPeriod() {
      int mp = currentPeriod - 1;
      return mp < 0 ? 0 : mp >= numMainPeriods ? numMainPeriods - 1 : mp;
   }
}
