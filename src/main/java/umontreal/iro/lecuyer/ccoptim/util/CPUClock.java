/*
 * Implements Clock by passing each query to a Chrono built with createForSingleThread; the timer
 * field starts counting when the object is constructed, and init restarts it.
 */
package umontreal.iro.lecuyer.ccoptim.util;

import umontreal.iro.lecuyer.util.Chrono;

/**
 * CPU clock implementation.
 * 
 * @see RealTimeClock
 */
public class CPUClock implements Clock {

   private Chrono timer = Chrono.createForSingleThread();

   /**
    * Resets the clock.
    */
   @Override
   public void init() {
      this.timer.init();
   }

   @Override
   public double getMilliSeconds() {
      // Chrono reports seconds as a double, so milliseconds are derived by scaling; for example,
      // 0.25 s reads as 250.0.
      return timer.getSeconds() * 1000.0;
   }

   @Override
   public double getSeconds() {
      return timer.getSeconds();
   }

   @Override
   public double getMinutes() {
      return timer.getMinutes();
   }

   @Override
   public double getHours() {
      return timer.getHours();
   }

   @Override
   @Deprecated
   public String format() {
      return toString();
   }

   @Override
   public String toString() {
      return timer.format();
   }

}
