/*
 * Four time units with their lengths in seconds; convertTo rescales a duration between any two
 * units through seconds, and fromString maps a name back to its unit.
 */
package umontreal.iro.lecuyer.ccoptim.web;

public enum TimeUnit{
   
   SECOND ("second", 1),
   MINUTE ("minute", 60), 
   HOUR ("hour", 3600),
   DAY ("day", 3600 * 24); 
      
   private final double secTimeFactor;
   
   private final String name; 
   
   private TimeUnit(String name, double secTimeFactor){
      this.name = name;
      this.secTimeFactor = secTimeFactor;
   }
   
   /**
    * Example: 90 SECOND to MINUTE is 90*1/60 = 1.5.
    */
   public static double convertTo(double time, TimeUnit fromUnit, TimeUnit toUnit){
      return time * fromUnit.secTimeFactor / toUnit.secTimeFactor; 
   }
   
   public String toString(){
      return name;
   }
   
   /**
    * Matching ignores case; an unknown name yields null.
    */
   public static TimeUnit fromString(String name){
      for(TimeUnit t:TimeUnit.values()){
         if(name.equalsIgnoreCase(t.name))
            return t; 
      }
      return null; //unit not found
   }
}
