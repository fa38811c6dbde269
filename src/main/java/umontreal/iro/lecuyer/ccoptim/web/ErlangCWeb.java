/*
 * Turns string request parameters into a table of Erlang-C queue metrics and returns it as JSON
 * preceded by a Content-Type header and a blank line. The two evaluation methods do the same steps
 * in order: parse the inputs, convert them to per-minute values, check the limits, build an
 * ErlangC model (unlimited queue when capacity is negative), then evaluate a window of server
 * counts. multiEvalErlangC centres the window on a given count and multiEvalMinServers on the
 * count from minServer; getJson serializes the resulting rows. Exceptions are caught and returned
 * as a JSON error through getJsonMessage. main and FindMinServers.main expose the two methods on
 * the command line with ten positional arguments.
 */
package umontreal.iro.lecuyer.ccoptim.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.DecimalFormat;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangC;

public class ErlangCWeb {
   /**
    * Upper bound on serverRange, so each response holds at most 41 rows: the centre count plus up
    * to 20 on each side.
    */
   private static final int MAX_SERVER_RANGE = 20;

   /**
    * Caps the requested server count and the top of the evaluated window in multiEvalErlangC;
    * multiEvalMinServers does not apply it.
    */
   private static final int MAX_SERVERS = 100000;

   /**
    * Arrival-rate limit in arrivals per minute, checked after conversion, so 100000 per minute
    * equals 6000000 per hour.
    */
   private static final double MAX_ARRIVAL_RATE = 100000;

   /**
    * Service-rate floor in services per minute; since the rate is 1/service time, it rejects
    * average service times above 1/0.0001 = 10000 minutes.
    */
   private static final double MIN_SERVICE_RATE = 0.0001;

   private static final double MAX_CAPACITY = 100000;

   /**
    * Limit on the offered load arrivalRate/serviceRate, that is arrivals per minute times the
    * average service time in minutes.
    */
   private static final double MAX_LOAD = 1000000;

   // Cannot instantiate
   private ErlangCWeb() {
   }

   /**
    * Serializes the rows in list order under Results, plus the wait unit's name. Every value is a
    * string, with SL and Delay scaled to percent and all decimals given four places, e.g. sl 0.8
    * becomes "80.0000".
    */
   public static String getJson(
         java.util.LinkedList<ErlangCResults> results,
         TimeUnit waitUnit) {

      // DecimalFormat takes the default locale's symbols, so the decimal separator follows the JVM
      // locale.
      DecimalFormat df = new DecimalFormat("0.0000");

      Gson gson = new Gson();
      JsonObject response = new JsonObject();

      JsonArray array = new JsonArray();

      for (ErlangCResults r : results) {

         JsonObject entry = new JsonObject();
         entry.add("NumServers", new JsonPrimitive(Integer.toString(r.numServers)));
         entry.add("SL", new JsonPrimitive(df.format(r.sl * 100)));
         entry.add("Delay", new JsonPrimitive(df.format(r.delay * 100)));
         entry.add("AvgWaitTime", new JsonPrimitive(df.format(r.avgWait)));
         array.add(entry);
      }

      response.add("Results", array);
      response.add("AvgWaitTimeUnit", new JsonPrimitive(waitUnit.toString()));

      StringBuilder sb = new StringBuilder();
      sb.append("Content-Type: application/json\n\n");
      sb.append(gson.toJson(response));
      return sb.toString();
   }

   /**
    * Same output as the two-argument getJson with an extra RequiredServers string field;
    * multiEvalMinServers calls this one.
    */
   public static String getJson(
         java.util.LinkedList<ErlangCResults> results,
         TimeUnit waitUnit,
         int requiredServers) {

      DecimalFormat df = new DecimalFormat("0.0000");

      Gson gson = new Gson();
      JsonObject response = new JsonObject();

      JsonArray array = new JsonArray();

      for (ErlangCResults r : results) {

         JsonObject entry = new JsonObject();
         entry.add("NumServers", new JsonPrimitive(Integer.toString(r.numServers)));
         entry.add("SL", new JsonPrimitive(df.format(r.sl * 100)));
         entry.add("Delay", new JsonPrimitive(df.format(r.delay * 100)));
         entry.add("AvgWaitTime", new JsonPrimitive(df.format(r.avgWait)));
         array.add(entry);
      }

      response.add("Results", array);
      response.add("AvgWaitTimeUnit", new JsonPrimitive(waitUnit.toString()));
      response.add("RequiredServers", new JsonPrimitive(Integer.toString(requiredServers)));

      StringBuilder sb = new StringBuilder();
      sb.append("Content-Type: application/json\n\n");
      sb.append(gson.toJson(response));
      return sb.toString();
   }

   /**
    * Builds a message response with the same header; a null msgType is sent as an empty string so
    * the field is always present.
    */
   public static String getJsonMessage(String message, String msgType) {
      Gson gson = new Gson();
      JsonObject entry = new JsonObject();

      entry.add("Message", new JsonPrimitive(message));
      if (msgType != null) {
         entry.add("msgType", new JsonPrimitive(msgType));
      } else {
         entry.add("msgType", new JsonPrimitive(""));
      }

      StringBuilder sb = new StringBuilder();
      sb.append("Content-Type: application/json\n\n");
      sb.append(gson.toJson(entry));
      return sb.toString();
   }

   /**
    * Immutable row for one server count: sl and delay are kept as fractions (getJson multiplies
    * them by 100), and avgWait is already in the caller's chosen output unit.
    */
   public final static class ErlangCResults {
      public final int numServers;

      public final double sl;

      public final double delay;

      public final double avgWait;

      public ErlangCResults(int numServers, double sl, double delay, double avgWait) {
         this.numServers = numServers;
         this.sl = sl;
         this.delay = delay;
         this.avgWait = avgWait;
      }
   }

   /**
    * Evaluates the model for server counts from server-serverRange (at least 1) to
    * server+serverRange (at most MAX_SERVERS) and returns the JSON table, or a JSON error message
    * if any step throws. A capacity below zero means an unlimited queue.
    */
   public static String multiEvalErlangC(String arrivalRateP, String arrivalRateUnitP, String avgServiceTimeP,
         String avgServiceTimeUnitP, String capacityP, String numServerP, String awtP, String awtUnitP,
         String avgWaitTimeUnitP, String serverRangeP) {

      try {

         // fromString returns null for unknown names, which is checked below; a null parameter
         // throws NullPointerException inside fromString and ends in the generic catch.
         TimeUnit arrivalRateUnit = TimeUnit.fromString(arrivalRateUnitP);
         TimeUnit serviceTimeUnit = TimeUnit.fromString(avgServiceTimeUnitP);
         TimeUnit awtUnit = TimeUnit.fromString(awtUnitP);
         TimeUnit avgWaitTimeUnit = TimeUnit.fromString(avgWaitTimeUnitP);

         if (arrivalRateUnit == null || serviceTimeUnit == null || awtUnit == null || avgWaitTimeUnit == null)
            throw new IllegalArgumentException("Wrong time unit. It must be either hour, minute or second.");

         // default time unit
         TimeUnit defaultUnit = TimeUnit.MINUTE;

         // Starting values
         double arrivalRate = Double.parseDouble(arrivalRateP)
               * TimeUnit.convertTo(1, defaultUnit, arrivalRateUnit);
         // Like arrivalRate above (120 per hour * 60/3600 = 2 per minute), the service rate is per
         // minute: the reciprocal of the service time in minutes, so 30 seconds gives 0.5 minutes
         // and then 2 per minute.
         double serviceRate = 1 / TimeUnit.convertTo(Double.parseDouble(avgServiceTimeP), serviceTimeUnit, defaultUnit);
         // Non-numeric text here or in the other parse calls throws NumberFormatException,
         // reported with the "Bad number entry." prefix.
         int capacity = Integer.parseInt(capacityP);
         int server = Integer.parseInt(numServerP);
         // The acceptable waiting time is also converted to minutes, because the model works in
         // per-minute terms and the waits below are converted back from MINUTE.
         double awt = TimeUnit.convertTo(Double.parseDouble(awtP), awtUnit, defaultUnit);

         int serverRange = Integer.parseInt(serverRangeP);

         // check the limits
         if (server > MAX_SERVERS)
            throw new IllegalArgumentException("The number of servers is above the limit of: " + MAX_SERVERS);

         // Limit checks run after parsing and conversion, so the rate limits apply to per-minute
         // values whatever unit the caller gave.
         if (server < 1)
            throw new IllegalArgumentException("The number of servers must be equal or greater than 1.");

         if (serverRange < 0)
            throw new IllegalArgumentException("The server range cannot be negative.");

         if (serverRange > MAX_SERVER_RANGE)
            throw new IllegalArgumentException("Server range is above the limit of: " + MAX_SERVER_RANGE);

         if (arrivalRate > MAX_ARRIVAL_RATE)
            throw new IllegalArgumentException("The arrival rate is above the limit of: " + MAX_ARRIVAL_RATE
                        + " per " + defaultUnit);

         if (arrivalRate < 0)
            throw new IllegalArgumentException("The arrival rate cannot be negative.");

         if (serviceRate < 0)
            throw new IllegalArgumentException("The service time cannot be negative.");

         // Any positive service time over 10000 minutes fails here; the message prints 10000
         // followed by the unit name.
         if (serviceRate < MIN_SERVICE_RATE)
            throw new IllegalArgumentException("Average service time is above the limit of: "
                        + Math.round(1 / MIN_SERVICE_RATE) + defaultUnit.toString());

         // Load example: 2 arrivals per minute with a 0.5-minute service time gives 2/2 = 1.
         if ((arrivalRate / serviceRate) > MAX_LOAD)
            throw new IllegalArgumentException("Traffic load is above the limit of: " + MAX_LOAD);

         if (awt < 0)
            throw new IllegalArgumentException("Acceptable waiting time cannot be negative.");

         ErlangC c;

         // Init the Erlang-C model
         if (capacity < 0)
            c = new ErlangC(arrivalRate, serviceRate);


         else {
            // Capacity is bounded only when it is not negative; 0 counts as a finite capacity and
            // takes this branch.
            if (capacity > MAX_CAPACITY)
               throw new IllegalArgumentException("Queue capacity is above the limit of: " + MAX_CAPACITY);
            c = new ErlangC(arrivalRate, serviceRate, capacity);
         }

         // compute min and max server range eval
         int minServers = Math.max(1, server - serverRange);
         // Example: server 5 with range 3 gives the window 2..8; server 2 with range 3 starts at 1
         // because of the max above.
         int maxServers = Math.min(server + serverRange, MAX_SERVERS);

         // The upward loop appends and the downward loop prepends, so the list ends up in
         // ascending server order.
         java.util.LinkedList<ErlangCResults> results = new java.util.LinkedList<ErlangCResults>();

         double d;

         // check for precision error
         if (capacity > 0) {
            // Only for a positive capacity, the delay probability at the requested count is probed
            // first; NaN there aborts the whole request with a hint to use an unlimited queue.
            d = c.getProbDelay(server);
            if (java.lang.Double.isNaN(d))
               throw new IllegalArgumentException("Numerical error. Please retry with infinite queue capacity.");
         }

         double delay, sl, wait;

         // upper bound
         for (int n = server; n <= maxServers; ++n) {

            // Each metric comes from the model in minutes for n servers; the service level is
            // measured against awt.
            delay = c.getProbDelay(n);
            sl = c.getServiceLevel(n, awt);
            wait = c.getAverageWaitTime(n);

            // Only the average wait is converted to the output unit; sl and delay have no unit.
            wait = TimeUnit.convertTo(wait, TimeUnit.MINUTE, avgWaitTimeUnit);

            results.addLast(new ErlangCResults(n, sl, delay, wait));
         }

         // lower bound
         for (int n = (server - 1); n >= minServers; --n) {

            delay = c.getProbDelay(n);
            sl = c.getServiceLevel(n, awt);
            wait = c.getAverageWaitTime(n);

            wait = TimeUnit.convertTo(wait, TimeUnit.MINUTE, avgWaitTimeUnit);

            // Prepending from server-1 downwards keeps the order: for 5 and range 3 the list goes
            // 5..8, then 4..8, 3..8 and 2..8.
            results.addFirst(new ErlangCResults(n, sl, delay, wait));

            // The row with an infinite or NaN wait is kept, but smaller counts are not evaluated,
            // so the table may start above minServers.
            if (Double.isInfinite(wait) || Double.isNaN(wait))
               break;
         }

         return ErlangCWeb.getJson(results, avgWaitTimeUnit);
      } catch (NumberFormatException e) {
         // NumberFormatException extends IllegalArgumentException, so this catch must come before
         // the generic one to keep its own prefix.
         String msg = "Bad number entry. " + e.getMessage();
         return ErlangCWeb.getJsonMessage(msg, "Error");

      } catch (Exception e) {
         // Limit violations (IllegalArgumentException) and any other exception land here, and
         // their message text follows "Error: ".
         String msg = "Error: " + e.getMessage();
         return ErlangCWeb.getJsonMessage(msg, "Error");
      }
   }

   /**
    * Same steps as multiEvalErlangC, but the window centres on the count returned by
    * c.minServer(awt, targetSL), which is also reported as RequiredServers; the top of the window
    * is not capped by MAX_SERVERS.
    */
   public static String multiEvalMinServers(String arrivalRateP, String arrivalRateUnitP, String avgServiceTimeP,
         String avgServiceTimeUnitP, String capacityP, String awtP, String awtUnitP, String targetSLP,
         String avgWaitTimeUnitP, String serverRangeP) {

      try {
         TimeUnit arrivalRateUnit = TimeUnit.fromString(arrivalRateUnitP);
         TimeUnit serviceTimeUnit = TimeUnit.fromString(avgServiceTimeUnitP);
         TimeUnit awtUnit = TimeUnit.fromString(awtUnitP);
         TimeUnit avgWaitTimeUnit = TimeUnit.fromString(avgWaitTimeUnitP);

         if (arrivalRateUnit == null || serviceTimeUnit == null || awtUnit == null || avgWaitTimeUnit == null)
            throw new IllegalArgumentException("Wrong time unit. It must be either hour, minute or second.");

         // default time unit
         TimeUnit defaultUnit = TimeUnit.MINUTE;

         // Starting values
         double arrivalRate = Double.parseDouble(arrivalRateP)
               * TimeUnit.convertTo(1, defaultUnit, arrivalRateUnit);
         double serviceRate = 1 / TimeUnit.convertTo(Double.parseDouble(avgServiceTimeP), serviceTimeUnit, defaultUnit);
         int capacity = Integer.parseInt(capacityP);
         // The target is given in percent: 80 becomes 0.8, and after scaling it must lie in [0,
         // 1].
         double targetSL = Double.parseDouble(targetSLP) * 0.01;
         double awt = TimeUnit.convertTo(Double.parseDouble(awtP), awtUnit, defaultUnit);

         int serverRange = Integer.parseInt(serverRangeP);

         // check the limits
         if (targetSL < 0 || targetSL > 1)
            throw new IllegalArgumentException("Service level target must be between 0 and 100% inclusively.");

         if (serverRange < 0)
            throw new IllegalArgumentException("The server range cannot be negative.");

         if (serverRange > MAX_SERVER_RANGE)
            throw new IllegalArgumentException("Server range is above the limit of: " + MAX_SERVER_RANGE);

         if (arrivalRate > MAX_ARRIVAL_RATE)
            throw new IllegalArgumentException("The arrival rate is above the limit of: " + MAX_ARRIVAL_RATE
                        + " per " + defaultUnit);

         if (arrivalRate < 0)
            throw new IllegalArgumentException("The arrival rate cannot be negative.");

         if (serviceRate < 0)
            throw new IllegalArgumentException("The service time cannot be negative.");

         if (serviceRate < MIN_SERVICE_RATE)
            throw new IllegalArgumentException("Average service time is above the limit of: "
                        + Math.round(1 / MIN_SERVICE_RATE) + defaultUnit.toString());

         if ((arrivalRate / serviceRate) > MAX_LOAD)
            throw new IllegalArgumentException("Traffic load is above the limit of: " + MAX_LOAD);

         if (awt < 0)
            throw new IllegalArgumentException("Acceptable waiting time cannot be negative.");

         ErlangC c;

         // Init the Erlang-C model
         if (capacity < 0)
            c = new ErlangC(arrivalRate, serviceRate);


         else {
            if (capacity > MAX_CAPACITY)
               throw new IllegalArgumentException("Queue capacity is above the limit of: " + MAX_CAPACITY);
            c = new ErlangC(arrivalRate, serviceRate, capacity);
         }

         // compute min number of servers
         int requiredServers = c.minServer(awt, targetSL);

         // compute min and max server range eval
         int minServers = Math.max(1, requiredServers - serverRange);
         // Example: required 7 with range 2 gives rows 5..9.
         int maxServers = requiredServers + serverRange;

         java.util.LinkedList<ErlangCResults> results = new java.util.LinkedList<ErlangCResults>();

         double d;

         // check for precision error
         if (capacity > 0) {
            // Same NaN probe as in multiEvalErlangC, taken at the computed required count.
            d = c.getProbDelay(requiredServers);
            if (java.lang.Double.isNaN(d))
               throw new IllegalArgumentException("Numerical error. Please retry with infinite queue capacity.");
         }

         double delay, sl, wait;

         // Appends upward, then the next loop prepends downward and stops on an infinite or NaN
         // wait, giving ascending order as in multiEvalErlangC.
         for (int n = requiredServers; n <= maxServers; ++n) {

            delay = c.getProbDelay(n);
            sl = c.getServiceLevel(n, awt);
            wait = c.getAverageWaitTime(n);

            wait = TimeUnit.convertTo(wait, TimeUnit.MINUTE, avgWaitTimeUnit);

            results.addLast(new ErlangCResults(n, sl, delay, wait));
         }

         for (int n = (requiredServers - 1); n >= minServers; --n) {

            delay = c.getProbDelay(n);
            sl = c.getServiceLevel(n, awt);
            wait = c.getAverageWaitTime(n);

            wait = TimeUnit.convertTo(wait, TimeUnit.MINUTE, avgWaitTimeUnit);

            results.addFirst(new ErlangCResults(n, sl, delay, wait));

            if (Double.isInfinite(wait) || Double.isNaN(wait))
               break;
         }

         return ErlangCWeb.getJson(results, avgWaitTimeUnit, requiredServers);
      } catch (NumberFormatException e) {
         String msg = "Bad number entry. " + e.getMessage();
         return ErlangCWeb.getJsonMessage(msg, "Error");

      } catch (Exception e) {
         String msg = "Error: " + e.getMessage();
         return ErlangCWeb.getJsonMessage(msg, "Error");
      }
   }

   /**
    * Command-line entry for multiEvalErlangC, taking exactly ten arguments in parameter order;
    * otherwise it prints the usage text and exits with status 1. The printed output includes the
    * Content-Type header line.
    */
   public static void main(String[] args) {
      if (args.length != 10) {
         System.out.println("Must enter : <arrival rate> <arrival rate time unit> <average service time> <avg service time unit>\n" + "<queue capacity (neg. for infinity)> <number of servers> <acceptable waiting time> <awt time unit> <avg wait time unit> <eval server range>");
         System.exit(1);
      }

      String arrivalRateP = args[0];
      String arrivalUnitP = args[1];
      String serviceTimeP = args[2];
      String serviceUnitP = args[3];
      String capacityP = args[4];
      String serverP = args[5];
      String awtP = args[6];
      String awtUnitP = args[7];
      String avgWaitUnitP = args[8];
      String serverRangeP = args[9];

      System.out.println(multiEvalErlangC(arrivalRateP, arrivalUnitP, serviceTimeP, serviceUnitP,
            capacityP, serverP, awtP, awtUnitP, avgWaitUnitP, serverRangeP));
   }

   /**
    * Second command-line entry, for multiEvalMinServers. It takes no server count, and its
    * argument order puts the acceptable wait at index 5 and the service-level target in percent at
    * index 7.
    */
   public static class FindMinServers {
      private FindMinServers() {
      }

      public static void main(String[] args) {
         if (args.length != 10) {
            System.out.println("Must enter : <arrival rate> <arrival rate time unit> <average service time> <avg service time unit>\n"
                  + "<queue capacity (neg. for infinity)> <acceptable waiting time> <awt time unit> <service level target> <avg wait time unit> <eval server range>");
            System.exit(1);
         }

         String arrivalRateP = args[0];
         String arrivalUnitP = args[1];
         String serviceTimeP = args[2];
         String serviceUnitP = args[3];
         String capacityP = args[4];
         String awtP = args[5];
         String awtUnitP = args[6];
         String targetSLP = args[7];
         String avgWaitUnitP = args[8];
         String serverRangeP = args[9];

         System.out.println(multiEvalMinServers(arrivalRateP, arrivalUnitP, serviceTimeP, serviceUnitP, capacityP, awtP,
               awtUnitP, targetSLP, avgWaitUnitP, serverRangeP));
      }
   }
}
