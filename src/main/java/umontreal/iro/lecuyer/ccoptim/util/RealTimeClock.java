package umontreal.iro.lecuyer.ccoptim.util;

/**
 * Simple implementation of a wall clock.
 * This class is especially useful for when large execution time have to be measured. 
 * Precision when measuring milliseconds and seconds is not very high, and might differ between OSes.
 */
public class RealTimeClock implements Clock {

  private long startNanoSeconds;
  
  /**
   * Constructor: calls init().
   */
  public RealTimeClock() {
	  init();
  }
  
  /**
   * Declared final because the constructor calls it.
   */
  public final void init() {
	  // nanoTime is meaningful only as a difference, so every reading subtracts this start.
	  this.startNanoSeconds = System.nanoTime();
  }
  
  /**
   * @see #getSeconds().
   */
  public double getNanoSeconds() {
	  return System.nanoTime() - this.startNanoSeconds;
  }
  
  public double getMilliSeconds() {
	  return (System.nanoTime() - this.startNanoSeconds) * 1.0E-6;
  }
  
  public double getSeconds() {
	  return (System.nanoTime() - this.startNanoSeconds) * 1.0E-9;
  }
  
  public double getMinutes() {
	  return (System.nanoTime() - this.startNanoSeconds) / 60.0E9;
  }
  
  public double getHours() {
	  return (System.nanoTime() - this.startNanoSeconds) / 3600.0E9;
  }
  
  /**
   * @see #toString(); 
   * @return 
   */
  @Deprecated
  public String format() {
	  return toString();
  }
  
  public String toString() {
      // The cast truncates to whole milliseconds.
      long t = (long) ((System.nanoTime() - this.startNanoSeconds) * 1.0E-6);
      return toString(t);
  }

  /**
   * Returns a time string in the format HH:mm:ss.SSS.
   * 
   * @param msDuration time with milliseconds precision
   * @return a time string in format HH:mm:ss.SSS.
   */
  public static String toString(long msDuration) {
      // Hours are not padded or wrapped, so 3723004 ms gives "1:02:03.004" and 90000000 ms gives
      // "25:00:00.000".
      long temp = msDuration / 3600000L;
      StringBuilder sb = new StringBuilder(11);
      sb.append(temp);
      sb.append(":");
      temp = (msDuration % 3600000L) / 60000L;
      if (temp < 10L)
          sb.append("0");
      sb.append(temp);
      sb.append(":");
      temp = (msDuration % 60000L) / 1000L;
      if (temp < 10)
          sb.append("0");
      sb.append(temp);
      sb.append(".");
      temp = msDuration % 1000L;
      // Two checks pad milliseconds to three digits, for example 4 becomes "004".
      if (temp < 100)
          sb.append("0");
      if (temp < 10)
          sb.append("0");
      sb.append(temp);
      return new String(sb);
  }
}
