/*
 * Runs each Erlang web calculator through its main with string arguments, as the command line
 * does. run checks the JSON content-type header and parses the object that follows it. get finds
 * the row for a given number of servers in the "Results" array and reads one field as a number.
 * assertServers checks the row count and the first server number. The tests compare service level,
 * delay, abandonment, wait and blocking values, and the required server count of the
 * FindMinServers variants.
 */
package umontreal.iro.lecuyer.ccoptim.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;

/**
 * Runs each Erlang calculator as the command line does: 100 calls per hour,
 * 3 minutes of service (offered load 5 Erlangs), 20 seconds of acceptable
 * wait. The expected values were computed independently (factorial
 * formulas, generator matrices and matrix exponentials in Python).
 */
public class ErlangWebTest {

    /** Runs a main, returns the JSON object it prints after the header. */
    private static JsonObject run(Class<?> program, String... args) throws Exception {
        // ProgramRun.run returns everything the main printed as one string.
        String s = ProgramRun.run(program, args);
        // The reply must begin with the header line followed by a blank line, as a CGI response
        // does.
        assertTrue(s, s.startsWith("Content-Type: application/json\n\n"));
        // Parsing starts at the first '{', so the header is skipped before the JSON is read.
        return JsonParser.parseString(s.substring(s.indexOf('{')))
                .getAsJsonObject();
    }

    /** Returns a field of the row for numServers, as a number. */
    private static double get(JsonObject json, int numServers, String field) {
        // Rows are scanned in order and matched on NumServers, so the test does not rely on a
        // row's position.
        for (com.google.gson.JsonElement e : json.getAsJsonArray("Results")) {
            JsonObject row = e.getAsJsonObject();
            // Fields hold numbers as strings; a comma is turned into a dot so that values written
            // with a comma decimal separator still parse.
            if (row.get("NumServers").getAsInt() == numServers)
                return Double.parseDouble(row.get(field).getAsString()
                        .replace(',', '.'));
        }
        // A missing row fails the test and shows the whole JSON reply.
        throw new AssertionError("no row for " + numServers + " in " + json);
    }

    private static void assertServers(JsonObject json, int first, int last) {
        JsonArray rows = json.getAsJsonArray("Results");
        // With first 5 and last 9, exactly 5 rows are expected and the first must be for 5
        // servers.
        assertEquals(last - first + 1, rows.size());
        assertEquals(first, rows.get(0).getAsJsonObject().get("NumServers").getAsInt());
    }

    @Test
    public void erlangC() throws Exception {
        // With 7 servers and a last argument of 2, the expected rows run from 5 to 9, two on each
        // side.
        JsonObject json = run(ErlangCWeb.class,
                "100", "hour", "3", "minute", "-1", "7", "20", "second", "second", "2");
        assertServers(json, 5, 9);
        assertEquals("second", json.get("AvgWaitTimeUnit").getAsString());
        assertEquals(100, get(json, 5, "Delay"), 1e-4);   // unstable: a = n
        assertEquals(74.04410115433659, get(json, 7, "SL"), 1e-4);
        assertEquals(32.41499491732882, get(json, 7, "Delay"), 1e-4);
        assertEquals(29.17349542559596, get(json, 7, "AvgWaitTime"), 1e-4);
        assertEquals(94.83783461169949, get(json, 9, "SL"), 1e-4);

        // "1OO" is written with letter O, so it is not a number; the program still answers with a
        // JSON object, whose msgType is "Error".
        JsonObject error = run(ErlangCWeb.class,
                "1OO", "hour", "3", "minute", "-1", "7", "20", "second", "second", "2");
        assertEquals("Error", error.get("msgType").getAsString());
        assertTrue(error.get("Message").getAsString().startsWith("Bad number entry."));
    }

    @Test
    public void erlangCFindMinServersFiniteQueue() throws Exception {
        // at most 10 waiting calls; the calls finding them all waiting are lost
        JsonObject json = run(ErlangCWeb.FindMinServers.class,
                "100", "hour", "3", "minute", "10", "20", "second", "80", "second", "2");
        // 7 servers give SL 74.64, below the target of 80, and 8 give 88.10, so 8 is the least
        // count meeting it; the rows 6 to 10 are centred on 8.
        assertEquals(8, json.get("RequiredServers").getAsInt());
        assertServers(json, 6, 10);
        assertEquals(74.64157425270602, get(json, 7, "SL"), 1e-4);
        assertEquals(88.09859522168696, get(json, 8, "SL"), 1e-4);
        assertEquals(16.64739901232692, get(json, 8, "Delay"), 1e-4);
        assertEquals(9.617055830011958, get(json, 8, "AvgWaitTime"), 1e-4);
    }

    @Test
    public void erlangB() throws Exception {
        // Erlang B has no waiting, so no acceptable wait or queue arguments are passed.
        JsonObject json = run(ErlangBWeb.class, "100", "hour", "3", "minute", "7", "2");
        assertServers(json, 5, 9);
        assertEquals(28.486782133090248, get(json, 5, "Block"), 1e-4);
        assertEquals(12.051863507342965, get(json, 7, "Block"), 1e-4);
    }

    @Test
    public void erlangBFindMinServers() throws Exception {
        JsonObject json = run(ErlangBWeb.FindMinServers.class,
                "100", "hour", "3", "minute", "5", "2");
        // 8 servers block 7.00 percent, above the limit of 5, and 9 block 3.75, so 9 is required;
        // the rows 7 to 11 are centred on it.
        assertEquals(9, json.get("RequiredServers").getAsInt());
        assertServers(json, 7, 11);
        assertEquals(7.004785220956706, get(json, 8, "Block"), 1e-4);
        assertEquals(3.7457785974193962, get(json, 9, "Block"), 1e-4);
    }

    @Test
    public void erlangA() throws Exception {
        // mean patience 5 minutes, queue truncated at 100 calls, exact SL1
        JsonObject json = run(ErlangAWeb.class, "100", "hour", "3", "minute",
                "5", "minute", "100", "7", "20", "second", "second", "2", "SL1");
        assertServers(json, 5, 9);
        // The reply echoes the SL formula that was asked for.
        assertEquals("SL1", json.get("SlFormula").getAsString());
        assertEquals(82.35097415245138, get(json, 7, "SL"), 1e-4);
        assertEquals(25.66168251944931, get(json, 7, "Delay"), 1e-4);
        assertEquals(3.996929431089646, get(json, 7, "Abandon"), 1e-4);
        assertEquals(11.990788293268936, get(json, 7, "AvgWaitTime"), 1e-4);
        // With 5 servers, equal to the offered load, abandonment keeps the queue stable, so the SL
        // is a finite 48.62 rather than the unstable case of Erlang C.
        assertEquals(48.622186537686074, get(json, 5, "SL"), 1e-4);
    }

    @Test
    public void erlangAFindMinServersApprox() throws Exception {
        // SLD: the Garnett-Mandelbaum-Reiman approximation
        JsonObject json = run(ErlangAWeb.FindMinServers.class, "100", "hour", "3", "minute",
                "5", "minute", "100", "20", "second", "80", "second", "2", "SLD");
        // 6 servers give SL 73.07, below 80, and 7 give 87.50, so 7 is required; the rows 5 to 9
        // are centred on it.
        assertEquals(7, json.get("RequiredServers").getAsInt());
        assertServers(json, 5, 9);
        assertEquals(73.06501765977313, get(json, 6, "SL"), 1e-4);
        assertEquals(87.50490128837991, get(json, 7, "SL"), 1e-4);
        assertEquals(20.435454219231325, get(json, 7, "Delay"), 1e-4);
        assertEquals(3.508987429274141, get(json, 7, "Abandon"), 1e-4);
        assertEquals(10.526962287822422, get(json, 7, "AvgWaitTime"), 1e-4);
    }
}
