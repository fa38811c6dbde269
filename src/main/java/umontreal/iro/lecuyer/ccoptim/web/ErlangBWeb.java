/*
 * Turns string parameters from a web request or the command line into Erlang B blocking
 * evaluations and returns them as JSON text preceded by a Content-Type header. Each entry point
 * parses the units and numbers, converts them to rates per minute and checks them against the
 * fixed limits. It then builds an ErlangB model and evaluates blocking over a window of server
 * counts, centred either on a given count or on the smallest count that meets a target. The
 * results are gathered as ErlangBResults and serialized by getJson, and any exception becomes an
 * error message through ErlangCWeb.getJsonMessage.
 */
package umontreal.iro.lecuyer.ccoptim.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.DecimalFormat;
import java.util.LinkedList;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangB;

/**
 * Intermediate between web requests and the <code>ErlangB</code> class,
 * producing JSON responses.
 */
public class ErlangBWeb
{
  /**
   * The private constructor keeps the class from being instantiated, since all of its working
   * members are static.
   */
  private ErlangBWeb ()
  {
  }

  /**
   * Caps how many server counts are evaluated on each side of the centre, so at most 41 results
   * are produced.
   */
  private static final int MAX_SERVER_RANGE = 20;

  private static final int MAX_SERVERS = 100000;

  private static final double MAX_ARRIVAL_RATE = 100000.0;

  /**
   * Its reciprocal gives the longest accepted mean service time: 1 / 0.0001 = 10000 minutes, the
   * figure shown in the error message.
   */
  private static final double MIN_SERVICE_RATE = 0.0001;

  /**
   * The offered load is arrivalRate / serviceRate, both per minute, so it is unitless.
   */
  private static final double MAX_LOAD = 1000000.0;

  public static String getJson (LinkedList<ErlangBResults> r)
  {
    // Blocking is written as a percentage with four decimals, so block 0.0123456 becomes 1.23456
    // and prints as "1.2346".
    final DecimalFormat df = new DecimalFormat ("0.0000");

    Gson gson = new Gson ();
    JsonObject jobject = new JsonObject ();

    JsonArray array = new JsonArray ();

    for (ErlangBResults list : r) {
      JsonObject obj = new JsonObject ();
      // Both fields are emitted as JSON strings rather than numbers, so a client must parse them.
      obj.add ("NumServers", new JsonPrimitive (Integer.toString (list.numServers)));
      obj.add ("Block", new JsonPrimitive (df.format (list.block * 100.0)));
      array.add (obj);
    }

    jobject.add ("Results", array);

    StringBuilder json = new StringBuilder ();

    // A header and a blank line come before the body, so the returned text is a full CGI-style
    // response and not bare JSON.
    json.append ("Content-Type: application/json\n\n");
    json.append (gson.toJson (jobject));

    return json.toString ();
  }

  public static String getJson (LinkedList<ErlangBResults> r, int reqServers)
  {
    final DecimalFormat df = new DecimalFormat ("0.0000");

    Gson gson = new Gson ();
    JsonObject jobject = new JsonObject ();

    JsonArray array = new JsonArray ();

    for (ErlangBResults list : r) {
      JsonObject obj = new JsonObject ();
      obj.add ("NumServers", new JsonPrimitive (Integer.toString (list.numServers)));
      obj.add ("Block", new JsonPrimitive (df.format (list.block * 100.0)));
      array.add (obj);
    }

    jobject.add ("Results", array);
    // This overload adds the centre of the evaluated window; otherwise it builds the same Results
    // array as the one above.
    jobject.add ("RequiredServers", new JsonPrimitive (Integer.toString (reqServers)));

    StringBuilder json = new StringBuilder ();

    json.append ("Content-Type: application/json\n\n");
    json.append (gson.toJson (jobject));

    return json.toString ();
  }

  /**
   * Immutable pair of a server count and its blocking probability, which is kept as a fraction in
   * [0, 1] and turned into a percentage only when serialized.
   */
  public static final class ErlangBResults
  {
    public final int numServers;

    public final double block;

    public ErlangBResults (int numServers, double block)
    {
      this.numServers = numServers;
      this.block = block;
    }
  }

  public static String multiEvalErlangB (String arrivalRateP,
                                         String arrivalRateUnitP,
                                         String avgServiceTimeP,
                                         String avgServiceTimeUnitP,
                                         String numServerP,
                                         String serverRangeP)
  {
    try {
      // An unrecognised unit string yields null here, and the check below turns that into an error
      // message.
      TimeUnit arrivalRateUnit = TimeUnit.fromString (arrivalRateUnitP);
      TimeUnit serviceTimeUnit = TimeUnit.fromString (avgServiceTimeUnitP);

      if (arrivalRateUnit == null || serviceTimeUnit == null)
        throw new IllegalArgumentException ("Wrong time unit. It must be either hour," + " minute or second.");

      TimeUnit defaultUnit = TimeUnit.MINUTE;

      // Rescales the arrival rate so it is expressed per minute, the unit used by every later
      // check and by the model.
      double arrivalRate = (Double.parseDouble (arrivalRateP) * TimeUnit.convertTo (1.0,
                                                                                     defaultUnit,
                                                                                     arrivalRateUnit));
      // The mean service time is converted to minutes and inverted, so a time of 2 minutes gives a
      // service rate of 0.5 per minute.
      double serviceRate = 1.0 / (TimeUnit.convertTo (Double.parseDouble (avgServiceTimeP),
                                                       serviceTimeUnit, defaultUnit));

      int server = Integer.parseInt (numServerP);

      int serverRange = Integer.parseInt (serverRangeP);

      // The checks run before the model is built, so a bad input produces an error message and no
      // evaluation takes place.
      if (server > MAX_SERVERS)
        throw new IllegalArgumentException ("The number of servers is above the "
                                            + "limit of: " + MAX_SERVERS);

      if (server < 1)
        throw new IllegalArgumentException ("The number of servers must be equal or "
                                            + "greater than 1.");

      if (serverRange < 0)
        throw new IllegalArgumentException ("The server range cannot be negative.");

      if (serverRange > MAX_SERVER_RANGE)
        throw new IllegalArgumentException ("Server range is above the "
                                            + "limit of: " + MAX_SERVER_RANGE);

      if (arrivalRate > MAX_ARRIVAL_RATE)
        throw new IllegalArgumentException ("The arrival rate is above the "
                                            + "limit of: " + MAX_ARRIVAL_RATE + " per "
                                            + defaultUnit);

      if (arrivalRate < 0)
        throw new IllegalArgumentException ("The arrival rate cannot be negative.");

      // A negative service time gives a negative rate, which is caught here before the
      // minimum-rate check can report the wrong message.
      if (serviceRate < 0)
        throw new IllegalArgumentException ("The service time cannot be "
                                            + "negative.");

      if (serviceRate < MIN_SERVICE_RATE)
        throw new IllegalArgumentException ("Average service time is above the "
                                            + "limit of: " + Math.round (1.0 / MIN_SERVICE_RATE) + " "
                                            + defaultUnit.toString ());

      // The load ratio is bounded so the model is never asked for an extremely heavy system; for
      // example, 60 arrivals per minute with a service rate of 0.5 gives a load of 120.
      if ((arrivalRate / serviceRate) > MAX_LOAD)
        throw new IllegalArgumentException ("Traffic load is above the "
                                            + "limit of: " + MAX_LOAD);

      ErlangB b = new ErlangB (arrivalRate, serviceRate);

      // The window is clipped at 1 server below and at MAX_SERVERS above; server 3 with range 5
      // evaluates n = 1 through 8, which gives eight results.
      int minServers = Math.max (1, server - serverRange);

      int maxServers = Math.min (server + serverRange, MAX_SERVERS);

      LinkedList<ErlangBResults> r = new LinkedList<ErlangBResults> ();

      // addLast keeps the results in ascending order of server count, and the JSON array keeps
      // that order.
      for (int n = minServers; n <= maxServers; ++n) {
        r.addLast (new ErlangBResults (n, b.getProbBlocking (n)));
      }

      return getJson (r);
    } catch (NumberFormatException n) {
      String msg = "Bad number entry. " + n.getMessage ();
      return ErlangCWeb.getJsonMessage (msg, "Error");
    } catch (Exception e) {
      String msg = "Error: " + e.getMessage ();
      return ErlangCWeb.getJsonMessage (msg, "Error");
    }
  }

  public static String multiEvalMinServers (String arrivalRateP,
                                            String arrivalRateUnitP,
                                            String avgServiceTimeP,
                                            String avgServiceTimeUnitP,
                                            String targetBlockP,
                                            String serverRangeP)
  {
    try {
      TimeUnit arrivalRateUnit = TimeUnit.fromString (arrivalRateUnitP);
      TimeUnit serviceTimeUnit = TimeUnit.fromString (avgServiceTimeUnitP);

      if (arrivalRateUnit == null || serviceTimeUnit == null)
        throw new IllegalArgumentException ("Wrong time unit. It must be either hour," + " minute or second.");

      TimeUnit defaultUnit = TimeUnit.MINUTE;

      double arrivalRate = (Double.parseDouble (arrivalRateP) * TimeUnit.convertTo (1.0,
                                                                                     defaultUnit,
                                                                                     arrivalRateUnit));
      // Uses the same per-minute conversion as multiEvalErlangB, so both entry points accept the
      // same units.
      double serviceRate = 1.0 / (TimeUnit.convertTo (Double.parseDouble (avgServiceTimeP),
                                                       serviceTimeUnit, defaultUnit));

      // The target is entered as a percentage
      double targetBlock = Double.parseDouble (targetBlockP) * 0.01;

      int serverRange = Integer.parseInt (serverRangeP);

      // Both bounds are excluded.
      if (targetBlock <= 0.0 || targetBlock >= 1.0)
        throw new IllegalArgumentException ("The maximum blocking probability threshold "
                                            + "must be between 0 and 100% exclusively.");

      if (serverRange < 0)
        throw new IllegalArgumentException ("The server range cannot be negative.");

      if (serverRange > MAX_SERVER_RANGE)
        throw new IllegalArgumentException ("Server range is above the "
                                            + "limit of: " + MAX_SERVER_RANGE);

      if (arrivalRate > MAX_ARRIVAL_RATE)
        throw new IllegalArgumentException ("The arrival rate is above the "
                                            + "limit of: " + MAX_ARRIVAL_RATE + " per "
                                            + defaultUnit);

      if (arrivalRate < 0)
        throw new IllegalArgumentException ("The arrival rate cannot be negative.");

      if (serviceRate < 0)
        throw new IllegalArgumentException ("The service time cannot be "
                                            + "negative.");

      if (serviceRate < MIN_SERVICE_RATE)
        throw new IllegalArgumentException ("Average service time is above the "
                                            + "limit of: " + Math.round (1.0 / MIN_SERVICE_RATE) + " "
                                            + defaultUnit.toString ());

      if ((arrivalRate / serviceRate) > MAX_LOAD)
        throw new IllegalArgumentException ("Traffic load is above the "
                                            + "limit of: " + MAX_LOAD);

      ErlangB b = new ErlangB (arrivalRate, serviceRate);

      // The model finds the smallest server count that meets the target, and that count becomes
      // the centre of the window.
      int requiredServers = b.minServer (targetBlock);

      int minServers = Math.max (1, requiredServers - serverRange);

      // Unlike multiEvalErlangB, the upper bound is not capped at MAX_SERVERS, because no
      // server-count limit is checked on this path.
      int maxServers = requiredServers + serverRange;

      LinkedList<ErlangBResults> r = new LinkedList<ErlangBResults> ();

      for (int n = minServers; n <= maxServers; ++n) {
        r.addLast (new ErlangBResults (n, b.getProbBlocking (n)));
      }

      // The centre count is returned with the results, so a client can pick out the required entry
      // inside the window.
      return getJson (r, requiredServers);
    } catch (NumberFormatException n) {
      String msg = "Bad number entry. " + n.getMessage ();
      return ErlangCWeb.getJsonMessage (msg, "Error");
    } catch (Exception e) {
      String msg = "Error: " + e.getMessage ();
      return ErlangCWeb.getJsonMessage (msg, "Error");
    }
  }

  public static void main (String[] args)
  {
    // Exactly six arguments are required; with any other count the usage text is printed and the
    // process exits with status 1.
    if (args.length != 6)
      {
        System.out.println ("Must enter : <arrival rate> <arrival rate time unit> <average service time> "
                            + "<avg service time unit> <number of servers> <eval server range>");
        System.exit (1);
      }
    String arrivalRateP = args[0];
    String arrivalUnitP = args[1];
    String serviceTimeP = args[2];
    String serviceUnitP = args[3];
    String serverP = args[4];
    String serverRangeP = args[5];

    // The JSON text, or the error message, goes to standard output together with its Content-Type
    // header.
    System.out.println (multiEvalErlangB (arrivalRateP, arrivalUnitP,
                                          serviceTimeP, serviceUnitP,
                                          serverP, serverRangeP));

  }

  /**
   * Separate command-line entry point that runs the minimum-server search in place of the
   * fixed-server evaluation.
   */
  public static class FindMinServers
  {
    private FindMinServers ()
    {
    }

    public static void main (String[] args)
    {
      // Takes the same six arguments as the outer main, except the fifth is the target blocking
      // percentage instead of a server count.
      if (args.length != 6)
        {
          System.out.println ("Must enter : <arrival rate> <arrival rate time unit> <average service time> "
                              + "<avg service time unit> <max blocking prob> <eval server range>");
          System.exit (1);
        }
      String arrivalRateP = args[0];
      String arrivalUnitP = args[1];
      String serviceTimeP = args[2];
      String serviceUnitP = args[3];
      String targetBlockP = args[4];
      String serverRangeP = args[5];

      System.out.println (ErlangBWeb.multiEvalMinServers (arrivalRateP, arrivalUnitP,
                                                          serviceTimeP, serviceUnitP,
                                                          targetBlockP, serverRangeP));
    }
  }
}
