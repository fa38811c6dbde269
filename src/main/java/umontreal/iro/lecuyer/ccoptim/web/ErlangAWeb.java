package umontreal.iro.lecuyer.ccoptim.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.DecimalFormat;
import java.util.LinkedList;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangA;

/**
 * Provides static JSON methods for Erlang A evaluation.
 * 
 */
public class ErlangAWeb {
    // Limit the server range in query
    private static final int MAX_SERVER_RANGE = 20;

    // Limit the number of servers in query
    private static final int MAX_SERVERS = 100000;

    // Limit the arrival rate per minute
    private static final double MAX_ARRIVAL_RATE = 100000.0;

    // Minimum service rate allowed
    private static final double MIN_SERVICE_RATE = 0.0001;

    // Maximum capacity allowed
    private static final double MAX_CAPACITY = 100000.0;

    // Maximum load allowed
    private static final double MAX_LOAD = 1E06;
    
    /**
     * Represents the different ways to compute the service level.
     */
    public static enum SlFormula {
        /**
         * Service level computed with the non-approximate Erlang A methods.
         * The computation may fail if the number of servers is too low.
         */
        SL1("SL1"),

        /**
         * Same as SL1, but the service level value is computed with a
         * slightly different formula.
         */
        SL2("SL2"),

        /**
         * Service level computed with the approximate Erlang A methods.
         */
        SLD("SLD");

        /**
         * This string is what toString returns and what appears as SlFormula in the JSON output.
         * It is also the text fromString matches, so changing it changes the accepted input.
         */
        private final String name;

        private SlFormula(String name) {
            this.name = name;
        }

        /**
         * Returns this service level formula name.
         * 
         */
        public String toString() {
            return name;
        }

        /**
         * Returns the service level formula represented by the specified
         * string, or <code>null</code> if no service level formula is
         * represented.
         * 
         */
        public static SlFormula fromString(String name) {
            // The match ignores case, so "sld" gives SLD. A null argument throws
            // NullPointerException from equalsIgnoreCase, and the callers catch it as a general
            // error.
            for (SlFormula f : values())
                if (name.equalsIgnoreCase(f.name))
                    return f;
            return null;
        }
    }

    /**
     * Holds only static methods and is never instantiated.
     */
    private ErlangAWeb() {
    }

    /**
     * Generates the JSON response, preceded by a content-type header, for the
     * results of an Erlang A evaluation over a range of numbers of servers.
     * 
     */
    public static String getJson(LinkedList<ErlangAResults> results,
            TimeUnit waitUnit, SlFormula slf) {
        // A DecimalFormat built from a pattern alone takes the default locale's symbols, so the
        // decimal separator may not be a dot. The pattern keeps four decimals and at least one
        // integer digit: 0.85432 as a percentage prints as "85.4320".
        DecimalFormat df = new DecimalFormat("0.0000");
        Gson gson = new Gson();
        JsonObject response = new JsonObject();
        JsonArray array = new JsonArray();
        for (ErlangAResults r : results) {
            JsonObject entry = new JsonObject();
            entry.add("NumServers", new JsonPrimitive(Integer
                    .toString(r.numServers)));
            // SL, Delay and Abandon are fractions scaled to percent here, while AvgWaitTime is not
            // scaled. All values, NumServers included, go out as JSON strings, not JSON numbers.
            entry.add("SL", new JsonPrimitive(df.format(r.sl * 100)));
            entry.add("Delay", new JsonPrimitive(df.format(r.delay * 100)));
            entry.add("Abandon", new JsonPrimitive(df.format(r.abandon * 100)));
            entry.add("AvgWaitTime", new JsonPrimitive(df.format(r.avgWait)));
            array.add(entry);
        }
        response.add("Results", array);
        response.add("AvgWaitTimeUnit", new JsonPrimitive(waitUnit.toString()));
        response.add("SlFormula", new JsonPrimitive(slf.toString()));

        StringBuilder sb = new StringBuilder();
        // The header ends at the empty line, so the JSON body starts right after the two newlines.
        // Dropping one newline would merge the body into the header.
        sb.append("Content-Type: application/json\n\n");
        sb.append(gson.toJson(response));
        return sb.toString();
    }

    /**
     * Generates the JSON response, preceded by a content-type header, for the
     * results of an Erlang A evaluation over a range of numbers of servers,
     * including the required number of servers.
     * 
     */
    public static String getJson(LinkedList<ErlangAResults> results,
            TimeUnit waitUnit, SlFormula slf, int requiredServers) {
        // Same output as the three-argument getJson plus RequiredServers. The per-entry fields
        // must stay in step between the two.
        DecimalFormat df = new DecimalFormat("0.0000");
        Gson gson = new Gson();
        JsonObject response = new JsonObject();
        JsonArray array = new JsonArray();
        for (ErlangAResults r : results) {
            JsonObject entry = new JsonObject();
            entry.add("NumServers", new JsonPrimitive(Integer
                    .toString(r.numServers)));
            entry.add("SL", new JsonPrimitive(df.format(r.sl * 100)));
            entry.add("Delay", new JsonPrimitive(df.format(r.delay * 100)));
            entry.add("Abandon", new JsonPrimitive(df.format(r.abandon * 100)));
            entry.add("AvgWaitTime", new JsonPrimitive(df.format(r.avgWait)));
            array.add(entry);
        }
        response.add("Results", array);
        response.add("AvgWaitTimeUnit", new JsonPrimitive(waitUnit.toString()));
        response.add("SlFormula", new JsonPrimitive(slf.toString()));
        response.add("RequiredServers", new JsonPrimitive(Integer
                .toString(requiredServers)));

        StringBuilder sb = new StringBuilder();
        sb.append("Content-Type: application/json\n\n");
        sb.append(gson.toJson(response));
        return sb.toString();
    }

    /**
     * Used as a container to return values for a static (non object) JSON call.
     * Each object is one entry in the JSON response array.
     * 
     */
    public static final class ErlangAResults {
        /**
         * Immutable record of one evaluated number of servers. sl, delay and abandon are
         * fractions, and avgWait is already in the output time unit.
         */
        public final int numServers;
        public final double sl;
        public final double delay;
        public final double abandon;
        public final double avgWait;

        public ErlangAResults(int numServers, double sl, double delay,
                double abandon, double avgWait) {
            this.numServers = numServers;
            this.sl = sl;
            this.delay = delay;
            this.abandon = abandon;
            this.avgWait = avgWait;
        }
    }

    /**
     * Evaluates Erlang A for a range of numbers of servers centered on the
     * given number of servers, from (server-range) to (server+range), bounded
     * below by 1 and above by {@value #MAX_SERVERS}. For example, where
     * server=30 and range=4, the number of evaluations is 9
     * {26,27,28,29,30,31,32,33,34}.
     * <p>
     * The server range cannot exceed {@value #MAX_SERVER_RANGE}.
     * </p>
     * 
     * @param arrivalRateP
     *            The arrival rate, in arrivals per arrivalRateUnitP
     * @param arrivalRateUnitP
     *            A string representing the time unit of arrivalRateP. Valid
     *            entries for this string are hour/minute/second
     * @param avgServiceTimeP
     *            The average service time, in avgServiceTimeUnitP
     * @param avgServiceTimeUnitP
     *            A string representing the time unit of avgServiceTimeP. Valid
     *            entries for this string are hour/minute/second
     * @param avgPatienceTimeP
     *            The average patience time (time before the customer abandons
     *            the queue), in avgPatienceTimeUnitP
     * @param avgPatienceTimeUnitP
     *            A string representing the time unit of avgPatienceTimeP. Valid
     *            entries for this string are hour/minute/second
     * @param capacityP
     *            The queue capacity
     * @param numServerP
     *            The number of servers at the center of the range
     * @param awtP
     *            The acceptable waiting time, in awtUnitP
     * @param awtUnitP
     *            A string representing the time unit of awtP. Valid entries
     *            for this string are hour/minute/second
     * @param avgWaitTimeUnitP
     *            A string representing the time unit of the average wait time,
     *            which will use these units in its output
     * @param serverRangeP
     *            The number of servers to add and subtract from 
     *            numServerP to get a min and max number of servers.
     * @param slFormulaP
     *            The name of the service level formula (SL1, SL2 or SLD)
     * 
     * @return A JSON string giving, for each number of servers, the service
     *         level, the delay probability and the abandonment probability
     *         as percentages, and the average wait time; or an error message.
     */
    public static String multiEvalErlangA(String arrivalRateP,
            String arrivalRateUnitP, String avgServiceTimeP,
            String avgServiceTimeUnitP, String avgPatienceTimeP,
            String avgPatienceTimeUnitP, String capacityP, String numServerP,
            String awtP, String awtUnitP, String avgWaitTimeUnitP,
            String serverRangeP, String slFormulaP) {
        try {
            // Parse the arguments.
            TimeUnit arrivalRateUnit = TimeUnit.fromString(arrivalRateUnitP);
            TimeUnit serviceTimeUnit = TimeUnit.fromString(avgServiceTimeUnitP);
            TimeUnit patienceTimeUnit = TimeUnit
                    .fromString(avgPatienceTimeUnitP);
            TimeUnit awtUnit = TimeUnit.fromString(awtUnitP);
            TimeUnit avgWaitTimeUnit = TimeUnit.fromString(avgWaitTimeUnitP);

            // Check validity of arguments.
            if (arrivalRateUnit == null || serviceTimeUnit == null
                    || patienceTimeUnit == null || awtUnit == null
                    || avgWaitTimeUnit == null)
                throw new IllegalArgumentException(
                        "Wrong time unit. It must be either hour, minute or second.");

            // convert values from arguments.
            TimeUnit defaultUnit = TimeUnit.MINUTE;
            // A rate scales the opposite way from a duration, so the count is multiplied by one
            // default unit expressed in the rate's own unit. For example, 120 per hour times one
            // minute in hours (1/60) gives 2 per minute.
            double arrivalRate = Double.parseDouble(arrivalRateP)
                    * TimeUnit.convertTo(1, defaultUnit, arrivalRateUnit);
            // Service and patience times become rates per minute by inverting the time in minutes:
            // 30 seconds is 0.5 minutes, a rate of 2. A zero time gives an infinite rate, since
            // this is double division and does not throw.
            double serviceRate = 1.0
                    / TimeUnit.convertTo(Double.parseDouble(avgServiceTimeP),
                            serviceTimeUnit, defaultUnit);
            double patienceRate = 1.0
                    / TimeUnit.convertTo(Double.parseDouble(avgPatienceTimeP),
                            patienceTimeUnit, defaultUnit);
            int capacity = Integer.parseInt(capacityP);
            int server = Integer.parseInt(numServerP);
            double awt = TimeUnit.convertTo(Double.parseDouble(awtP), awtUnit,
                    defaultUnit);
            int serverRange = Integer.parseInt(serverRangeP);
            SlFormula slf = SlFormula.fromString(slFormulaP);

            // Check for invalid values.
            if (slf == null)
                throw new IllegalArgumentException(
                        "Invalid service level formula: " + slFormulaP);
            // Only the requested count is bounded here. The range around it is clipped later, not
            // rejected.
            if (server > MAX_SERVERS) // first, check for too many servers
                throw new IllegalArgumentException(
                        "The number of servers is above the limit of: "
                                + MAX_SERVERS);
            if (server < 1) // second, check for too few servers
                throw new IllegalArgumentException(
                        "The number of servers must be equal or greater than 1.");
            if (serverRange < 0) // third, check for negative server range
                throw new IllegalArgumentException(
                        "The server range cannot be negative.");
            if (serverRange > MAX_SERVER_RANGE) // fourth, check for too large a range
                throw new IllegalArgumentException(
                        "Server range is above the limit of: "
                                + MAX_SERVER_RANGE);
            // arrival rate check
            if (arrivalRate > MAX_ARRIVAL_RATE)
                throw new IllegalArgumentException(
                        "The arrival rate is above the limit of: "
                                + MAX_ARRIVAL_RATE + " per " + defaultUnit);
            // A zero arrival rate passes.
            if (arrivalRate < 0) // check for negative arrival rate
                throw new IllegalArgumentException(
                        "The arrival rate cannot be negative.");
            // service rate checks
            if (serviceRate < 0) // check for negative service rate
                throw new IllegalArgumentException(
                        "The service time cannot be negative.");
            // The negative test comes first so that a negative time gets its own message, because
            // a negative rate would also fall below this minimum. The minimum of 0.0001 per minute
            // caps the average service time at 10000 minutes, the figure the message prints.
            if (serviceRate < MIN_SERVICE_RATE)
                throw new IllegalArgumentException(
                        "Average service time is above the limit of: "
                                + Math.round(1 / (MIN_SERVICE_RATE))
                                + defaultUnit.toString());
            // load check
            if (arrivalRate / serviceRate > MAX_LOAD) 
                throw new IllegalArgumentException(
                        "Traffic load is above the limit of: " + MAX_LOAD);
            // waiting time check
            if (awt < 0) // check for negative wait times
                throw new IllegalArgumentException(
                        "Acceptable waiting time cannot be negative.");
            // queue capacity check
            if (capacity > MAX_CAPACITY)
                throw new IllegalArgumentException(
                        "Queue capacity is above the limit of: "
                                + MAX_CAPACITY);

            // create the Erlang A object.
            ErlangA a = new ErlangA(arrivalRate, serviceRate, patienceRate,
                    capacity);

            // determine the range for "x" servers
            int minServers = Math.max(1, server - serverRange);
            int maxServers = Math.min(server + serverRange, MAX_SERVERS);

            // perform the evaluation, make a new entry for each # of servers.
            LinkedList<ErlangAResults> results = new LinkedList<ErlangAResults>();

            // SL1 and SL2 cannot be used when the delay probability is NaN;
            // SLD must be used instead.
            if ((slf.equals(SlFormula.SL1) || slf.equals(SlFormula.SL2))
                    && Double.isNaN(a.getProbDelay(server)))
                throw new IllegalStateException(
                        "Cannot compute service level function. "
                                + "Please use approximation formula "
                                + SlFormula.SLD);

            // Compute results for a range of servers centered around the
            // specified one.
            for (int n = minServers; n <= maxServers; n++) {
                // The NaN test on the delay probability is made only at the requested number of
                // servers, before this loop. The other counts in the range are not tested.
                double sl, delay, abandon, wait;

                // SL1 and SL2 share the exact delay, abandonment and wait formulas and differ only
                // in the service level call.
                if (slf.equals(SlFormula.SL1) || slf.equals(SlFormula.SL2)) {
                    // Compute ErlangA results using the SL formula analogous to
                    // the one used for Erlang C
                    if (slf.equals(SlFormula.SL1))
                        sl = a.getServiceLevel(n, awt);
                    else
                        sl = a.getServiceLevel2(n, awt);
                    delay = a.getProbDelay(n);
                    abandon = a.getAbandonProb(n);
                    wait = a.getAverageWaitTime(n);
                } else {
                    // Compute ErlangA results using the approximate formulas
                    // (SLD)
                    sl = a.getServiceLevelApprox(n, awt);
                    delay = a.getProbDelayApprox(n);
                    abandon = a.getAbandonProbApprox(n);
                    wait = a.getAverageWaitTimeApprox(n);
                }

                // ErlangA works in minutes because every rate was converted to per minute, so the
                // wait is converted only for output. For example, 0.5 minutes becomes 30 when the
                // output unit is seconds.
                wait = TimeUnit.convertTo(wait, TimeUnit.MINUTE, avgWaitTimeUnit);
                results.addLast(new ErlangAResults(n, sl, delay, abandon, wait));
            }

            return getJson(results, avgWaitTimeUnit, slf);
        } catch (NumberFormatException e) {
            // This catch must stay ahead of the general one. NumberFormatException is an
            // Exception, so listing it second would make it an unreachable catch, which Java
            // rejects.
            String msg = "Bad number entry. " + e.getMessage();
            return ErlangCWeb.getJsonMessage(msg, "Error");
        } catch (Exception e) {
            String msg = "Error: " + e.getMessage();
            // Every Exception becomes a JSON error message, so callers get a string rather than an
            // exception. This includes the validation errors thrown above and anything raised by
            // ErlangA. A null message yields the text "Error: null".
            return ErlangCWeb.getJsonMessage(msg, "Error");
        }
    }

    /**
     * Finds the minimum number of servers required to meet a service level
     * target, then evaluates Erlang A for the range from
     * (requiredServers-serverRangeP), bounded below by 1, to
     * (requiredServers+serverRangeP). For example, where required=30 and
     * range=4, the number of evaluations is 9 {26,27,28,29,30,31,32,33,34}.
     * <p>
     * The server range cannot exceed {@value #MAX_SERVER_RANGE}.
     * </p>
     * 
     * @param arrivalRateP
     *            The arrival rate, in arrivals per arrivalRateUnitP
     * @param arrivalRateUnitP
     *            A string representing the time unit of arrivalRateP. Valid
     *            entries for this string are hour/minute/second
     * @param avgServiceTimeP
     *            The average service time, in avgServiceTimeUnitP
     * @param avgServiceTimeUnitP
     *            A string representing the time unit of avgServiceTimeP. Valid
     *            entries for this string are hour/minute/second
     * @param avgPatienceTimeP
     *            The average patience time (time before the customer abandons
     *            the queue), in avgPatienceTimeUnitP
     * @param avgPatienceTimeUnitP
     *            A string representing the time unit of avgPatienceTimeP. Valid
     *            entries for this string are hour/minute/second
     * @param capacityP
     *            The queue capacity
     * @param awtP
     *            The acceptable waiting time, in awtUnitP
     * @param awtUnitP
     *            A string representing the time unit of awtP. Valid entries
     *            for this string are hour/minute/second
     * @param targetSLP
     *            The target service level, as a percentage between 0 and 100
     * @param avgWaitTimeUnitP
     *            A string representing the time unit of the average wait time,
     *            which will use these units in its output
     * @param serverRangeP
     *            The number of servers to add and subtract from the required
     *            number of servers
     * @param slFormulaP
     *            The name of the service level formula (SL1, SL2 or SLD)
     * @return A JSON string giving, for each number of servers, the service
     *         level, the delay probability and the abandonment probability
     *         as percentages, and the average wait time, along with the
     *         number of servers required to achieve the target service
     *         level; or an error message.
     */
    public static String multiEvalMinServers(String arrivalRateP,
            String arrivalRateUnitP, String avgServiceTimeP,
            String avgServiceTimeUnitP, String avgPatienceTimeP,
            String avgPatienceTimeUnitP, String capacityP, String awtP,
            String awtUnitP, String targetSLP, String avgWaitTimeUnitP,
            String serverRangeP, String slFormulaP) {
        try {
            // Parse the arguments.
            TimeUnit arrivalRateUnit = TimeUnit.fromString(arrivalRateUnitP);
            TimeUnit serviceTimeUnit = TimeUnit.fromString(avgServiceTimeUnitP);
            TimeUnit patienceTimeUnit = TimeUnit.fromString(avgPatienceTimeUnitP);
            TimeUnit awtUnit = TimeUnit.fromString(awtUnitP);
            TimeUnit avgWaitTimeUnit = TimeUnit.fromString(avgWaitTimeUnitP);

            // Check validity of arguments.
            if (arrivalRateUnit == null || serviceTimeUnit == null || patienceTimeUnit == null
                    || awtUnit == null || avgWaitTimeUnit == null)
                throw new IllegalArgumentException(
                        "Wrong time unit. It must be either hour, minute or second.");
            
            // convert values from arguments.
            TimeUnit defaultUnit = TimeUnit.MINUTE;
            // Same rate conversion as in multiEvalErlangA: 120 per hour becomes 2 per minute.
            double arrivalRate = Double.parseDouble(arrivalRateP)
                    * TimeUnit.convertTo(1, defaultUnit, arrivalRateUnit); 
            double serviceRate = 1 / TimeUnit.convertTo(Double.parseDouble(avgServiceTimeP), serviceTimeUnit, defaultUnit);
            double patienceRate = 1 / TimeUnit.convertTo(Double.parseDouble(avgPatienceTimeP), patienceTimeUnit, defaultUnit);
            int capacity = Integer.parseInt(capacityP);
            // The target arrives as a percentage and is compared as a fraction, so 80 becomes 0.8.
            // Both 0 and 100 pass the check below.
            double targetSL = Double.parseDouble(targetSLP) * 0.01;
            double awt = TimeUnit.convertTo(Double.parseDouble(awtP), awtUnit,
                    defaultUnit);
            int serverRange = Integer.parseInt(serverRangeP);
            SlFormula slf = SlFormula.fromString(slFormulaP);
            
            // Check for invalid values.
            if (slf == null)
                throw new IllegalArgumentException(
                        "Invalid service level formula: " + slFormulaP);
            if (targetSL < 0 || targetSL > 1.0)
                throw new IllegalArgumentException(
                        "Service level target must be between 0 and 100% inclusively.");
            if (serverRange < 0)
                throw new IllegalArgumentException(
                        "The server range cannot be negative.");
            if (serverRange > MAX_SERVER_RANGE)
                throw new IllegalArgumentException(
                        "Server range is above the limit of: "
                                + MAX_SERVER_RANGE);
            if (arrivalRate > MAX_ARRIVAL_RATE)
                throw new IllegalArgumentException(
                        "The arrival rate is above the limit of: "
                                + MAX_ARRIVAL_RATE + " per " + defaultUnit);
            if (arrivalRate < 0)
                throw new IllegalArgumentException(
                        "The arrival rate cannot be negative.");
            if (serviceRate < 0)
                throw new IllegalArgumentException(
                        "The service time cannot be negative.");
            if (serviceRate < MIN_SERVICE_RATE)
                throw new IllegalArgumentException(
                        "Average service time is above the limit of: "
                                + Math.round(1 / (MIN_SERVICE_RATE)) + " "
                                + defaultUnit.toString());
            // The load is arrivals per minute times minutes of service per arrival: 2 per minute
            // with a 5-minute service time is a load of 10.
            if (arrivalRate / serviceRate > MAX_LOAD)
                throw new IllegalArgumentException(
                        "Traffic load is above the limit of: " + MAX_LOAD);
            if (patienceRate < 0)
                throw new IllegalArgumentException(
                        "The patience time cannot be negative.");
            if (awt < 0)
                throw new IllegalArgumentException(
                        "Acceptable waiting time cannot be negative.");
            if (capacity > MAX_CAPACITY)
                throw new IllegalArgumentException(
                        "Queue capacity is above the limit of: " + MAX_CAPACITY);

            // create the Erlang A object.
            ErlangA a = new ErlangA(arrivalRate, serviceRate, patienceRate, capacity);

            // Find the minimum number of servers to reach the service level.
            int requiredServers = 0;
            switch (slf) {
            case SL1:
                requiredServers = a.minServer(awt, targetSL);
                break;
            case SL2:
                requiredServers = a.minServer2(awt, targetSL);
                break;
            case SLD:
                requiredServers = a.minServerApprox(awt, targetSL);
                break;
            // Reached only if a constant is added to SlFormula without a case here. fromString
            // never returns a value outside values(), and null was rejected above.
            default:
                throw new IllegalArgumentException(
                        "Unknown service level formula: " + slf.toString());
            }
            
            // SL1 and SL2 cannot be used when the delay probability is NaN;
            // SLD must be used instead.
            if ((slf.equals(SlFormula.SL1) || slf.equals(SlFormula.SL2))
                    && Double.isNaN(a.getProbDelay(requiredServers)))
                throw new IllegalStateException(
                        "Cannot compute service level function. "
                                + "Please use approximation formula "
                                + SlFormula.SLD);
            
            // Unlike in multiEvalErlangA, only the lower end is clipped. Required=3 and range=5
            // give 1 to 8, while required=30 and range=4 give 26 to 34.
            int minServers = Math.max(1, requiredServers - serverRange);
            // Not capped at MAX_SERVERS, so the range always reaches serverRange above the
            // required count.
            int maxServers = requiredServers + serverRange;

            // perform the evaluation, make a new entry for each # of servers.
            LinkedList<ErlangAResults> results = new LinkedList<ErlangAResults>();
            for (int n = minServers; n <= maxServers; n++) {
                double delay, sl, wait, abandon;
                // Same split as in multiEvalErlangA with the branches swapped. SLD uses only the
                // approximate formulas.
                if (slf.equals(SlFormula.SLD)) {
                    // Compute ErlangA results using the approximate formulas.
                    delay = a.getProbDelayApprox(n);
                    sl = a.getServiceLevelApprox(n, awt);
                    wait = a.getAverageWaitTimeApprox(n);
                    abandon = a.getAbandonProbApprox(n);
                } else {
                    // Compute ErlangA results using the SL formula analogous to the one used for Erlang C
                    if(slf.equals(SlFormula.SL1))
                        sl = a.getServiceLevel(n, awt);
                    else
                        sl = a.getServiceLevel2(n, awt);
                    delay = a.getProbDelay(n);
                    wait = a.getAverageWaitTime(n);
                    abandon = a.getAbandonProb(n);
                }
                wait = TimeUnit.convertTo(wait, TimeUnit.MINUTE, avgWaitTimeUnit);
                results.addLast(new ErlangAResults(n, sl, delay, abandon, wait));
            }

            return getJson(results, avgWaitTimeUnit, slf, requiredServers);
        } catch (NumberFormatException e) {
            String msg = "Bad number entry. " + e.getMessage();
            return ErlangCWeb.getJsonMessage(msg, "Error");
        } catch (Exception e) {
            String msg = "Error: " + e.getMessage();
            return ErlangCWeb.getJsonMessage(msg, "Error");
        }
    }

    /**
     * Argument order differs from FindMinServers: index 7 is the number of servers here, while
     * there it is the acceptable waiting time. Exits with status 1 unless exactly 13 arguments are
     * given.
     */
    public static void main(String[] args) {
        // Erlang A Eval
        if (args.length != 13) {
            System.out
                    .println("Must enter : <arrival rate> <arrival rate time unit> <average service time> <avg service time unit> <average patience time> <avg patience time unit>\n"
                            + "<queue capacity> <number of servers> <acceptable waiting time> <awt time unit> <avg wait time unit> <eval server range> <sl formula name>");
            System.exit(1);
        }
        String arrivalRateP = args[0];
        String arrivalUnitP = args[1];
        String serviceTimeP = args[2];
        String serviceUnitP = args[3];
        String patienceTimeP = args[4];
        String patienceUnitP = args[5];
        String capacityP = args[6];
        String serverP = args[7];
        String awtP = args[8];
        String awtUnitP = args[9];
        String avgWaitUnitP = args[10];
        String serverRangeP = args[11];
        String slFormulaP = args[12];

        System.out.println(multiEvalErlangA(arrivalRateP, arrivalUnitP,
                serviceTimeP, serviceUnitP, patienceTimeP, patienceUnitP,
                capacityP, serverP, awtP, awtUnitP, avgWaitUnitP, serverRangeP, slFormulaP));
    }
    
    /**
     * Command-line entry point for finding the minimum number of servers
     * with Erlang A.
     * 
     */
    public static class FindMinServers {
        private FindMinServers() {}
        
        /**
         * The service level target at index 9 is a percentage, as multiEvalMinServers expects.
         */
        public static void main(String[] args) {
            // Find Minimum Server
            if (args.length != 13) {
                System.out
                        .println("Must enter : <arrival rate> <arrival rate time unit> <average service time> <avg service time unit> <average patience time> <avg patience time unit>\n"
                                + "<queue capacity> <acceptable waiting time> <awt time unit> <service level target> <avg wait time unit> <eval server range> <sl formula name>");
                System.exit(1);
            }
            String arrivalRateP = args[0];
            String arrivalUnitP = args[1];
            String serviceTimeP = args[2];
            String serviceUnitP = args[3];
            String patienceTimeP = args[4];
            String patienceUnitP = args[5];
            String capacityP = args[6];
            String awtP = args[7];
            String awtUnitP = args[8];
            String targetSLP = args[9];
            String avgWaitUnitP = args[10];
            String serverRangeP = args[11];
            String slFormulaP = args[12];

            System.out.println(multiEvalMinServers(arrivalRateP, arrivalUnitP,
                    serviceTimeP, serviceUnitP, patienceTimeP, patienceUnitP, 
                    capacityP, awtP, awtUnitP, targetSLP, avgWaitUnitP, serverRangeP, slFormulaP));
        }
    }
}
