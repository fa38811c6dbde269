/*
 * Declares a resettable elapsed-time source, read in units from milliseconds to hours; both
 * implementations route the deprecated format to toString.
 */
package umontreal.iro.lecuyer.ccoptim.util;

/**
 * Clock interface.
 * 
 */
public interface Clock {

   /**
    * Resets the clock.
    */
   public void init();
   public double getMilliSeconds();
   public double getSeconds();
   public double getMinutes();
   public double getHours();
   @Deprecated
   public String format();
   @Override
   public String toString();
}
