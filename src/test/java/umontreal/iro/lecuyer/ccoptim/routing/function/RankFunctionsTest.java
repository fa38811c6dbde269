/*
 * Each check writes a two-type model for one rank function into a temporary file and simulates it
 * in-process with the shared simulation parameters. It then asserts that both types reach the
 * service-level floor. The random seed is reset from the simulation file before every model is
 * built, so each function starts from the same random streams. Standard output is swallowed during
 * the simulation and restored in a finally block, so a failing simulation does not leave
 * System.out redirected for later tests.
 */
package umontreal.iro.lecuyer.ccoptim.routing.function;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.colt.matrix.DoubleMatrix2D;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.SimRandomStreamFactory;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Each rank function, named by class in the model with its properties (numbers, lists, durations,
 * integers), is loaded by the OVERFLOWANDPRIORITY router and routes the calls of the two-type example:
 * both types are served (service level above 0.3; it is about 0.8 with most functions, 0.55 for
 * type 0 with RoutFuncFluidRandom, which sends 75% of it to the short group 0).
 */
public class RankFunctionsTest {

    /**
     * Format template: %1$s is the simple class name, used for both types through the positional
     * index, and %2$s and %3$s are the property elements of type 0 and type 1.
     */
    private static final String MODEL = "<mskccParams defaultUnit=\"MINUTE\" periodDuration=\"PT1H\" numPeriods=\"1\">\n"
            + "<inboundType rankFunction=\"umontreal.iro.lecuyer.ccoptim.routing.function.%1$s\"><arrivalProcess rates=\"1.0\"/>"
            + "<serviceTime mean=\"PT4M\"/><patienceTime mean=\"PT10M\"/><properties>%2$s</properties></inboundType>\n"
            + "<inboundType rankFunction=\"umontreal.iro.lecuyer.ccoptim.routing.function.%1$s\"><arrivalProcess rates=\"0.6\"/>"
            + "<serviceTime mean=\"PT5M\"/><patienceTime mean=\"PT10M\"/><properties>%3$s</properties></inboundType>\n"
            + "<agentGroup staffing=\"3\"/><agentGroup staffing=\"6\"/>\n"
            + "<router routerPolicy=\"OVERFLOWANDPRIORITY\"><ranksGT><row>1 INF</row><row>2 1</row></ranksGT></router>\n"
            + "<serviceLevel><awt><row>PT20S</row></awt><target><row>0.8</row></target></serviceLevel></mskccParams>\n";
    /**
     * Window properties prepended to the rank lists of the delay-based functions (MinASA,
     * MinExpDelay, MinMaxDelay): three checked periods of five minutes each.
     */
    private static final String WINDOW = "<int name=\"numCheckedPeriods\" value=\"3\"/>"
            + "<duration name=\"checkedPeriodDuration\" value=\"PT5M\"/>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a numberList property element, e.g. list("queueRanks", "1 2") gives <numberList
     * name="queueRanks" value="1 2"/>.
     */
    private static String list(String name, String value) {
        return "<numberList name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    private void check(String function, String type0, String type1) throws Exception {
        // The file is named after the function; TemporaryFolder.newFile throws if the name is
        // already used, so each function can be checked only once per test.
        File f = tmp.newFile(function + ".xml");
        Files.write(f.toPath(), String.format(MODEL, function, type0, type1).getBytes(StandardCharsets.UTF_8));
        SimParams sp = (SimParams) new SimParamsConverter().unmarshalOrExit(new File("examples/sim-routing.xml"));
        PrintStream out = System.out;
        // Discards everything the simulation prints; the original stream is kept in out to be
        // restored.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        DoubleMatrix2D sl;
        try {
            // The seed must be set before CallCenterSim is constructed so the streams it creates
            // start from the file's seed.
            SimRandomStreamFactory.initSeed(sp.getRandomStreams());
            CallCenterSim sim = new CallCenterSim(new CallCenterParamsConverter().unmarshalOrExit(f), sp);
            sim.eval();
            // Only column 0 of the matrix is read below; row i is call type i.
            sl = sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
        } finally {
            System.setOut(out);
        }
        // The function name is the failure message, so a failing assertion identifies which
        // function fell below 0.3.
        assertTrue(function, sl.get(0, 0) > 0.3 && sl.get(1, 0) > 0.3);
    }

    @Test
    public void rankFunctionsAreLoadedByClassNameAndRoute() throws Exception {
        // The checks run in order inside one test, so the first failing function stops the rest.
        check("RoutFuncMinCallQueue", list("queueRanks", "1 2"), list("queueRanks", "INF 1"));
        check("RoutFuncMaxAvailAgentRatio", list("agentGroupRanks", "1 2"), list("agentGroupRanks", "INF 1"));
        check("RoutFuncMinASA", WINDOW + list("queueRanks", "1 2"), WINDOW + list("queueRanks", "INF 1"));
        check("RoutFuncMinExpDelay", WINDOW + list("queueRanks", "1 2"), WINDOW + list("queueRanks", "INF 1"));
        check("RoutFuncMinMaxDelay", WINDOW + list("queueRanks", "1 2"), WINDOW + list("queueRanks", "INF 1"));
        // Type 1 lists a single group with probability 1.
        check("RoutFuncFluidRandom", list("groupList", "0 1") + list("groupDistribution", "0.75 0.25"),
                list("groupList", "1") + list("groupDistribution", "1"));
    }
}
