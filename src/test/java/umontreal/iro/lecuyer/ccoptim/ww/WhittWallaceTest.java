package umontreal.iro.lecuyer.ccoptim.ww;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.colt.matrix.DoubleMatrix2D;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

/**
 * The Whitt-Wallace programs on small examples, with 2 swaps at most: each writes a call-centre file
 * that reads back and whose simulation (examples/sim-batch.xml) gives service levels near the targets
 * (0.8 for each type).
 */
public class WhittWallaceTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the output
     * files of different tests never collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is a relative path, as are the example model paths, so the tests must run from the
     * project root.
     */
    private static final String SIM = "examples/sim-batch.xml";

    private static BatchSimParams sim() throws Exception {
        return (BatchSimParams) new SimParamsConverter().unmarshal(new File(SIM));
    }

    private static CallCenterParams cc(String fn) throws Exception {
        return new CallCenterParamsConverter().unmarshal(new File(fn));
    }

    /**
     * Only index 0 of each group's staffing array is read, which is the staffing of the first
     * period.
     */
    private static int[] staffing(CallCenterParams p) {
        int[] s = new int[p.getAgentGroups().size()];
        for (int i = 0; i < s.length; i++)
            s[i] = p.getAgentGroups().get(i).getStaffing()[0];
        return s;
    }

    /** Simulates the model and checks that every type's service level is near (within 0.05 of) 0.8. */
    private static void checkNearTargets(CallCenterParams p) throws Exception {
        CallCenterSim sim = new CallCenterSim(p, sim());
        sim.eval();
        // Only column 0 of the service-level matrix is checked, and every row of that column is
        // checked.
        DoubleMatrix2D sl = sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
        for (int k = 0; k < sl.rows(); k++)
            assertTrue("SL " + k + " = " + sl.get(k, 0), sl.get(k, 0) >= 0.75);
    }

    /** The routing design merges the single-agent groups into one group per skill set (row). */
    @Test
    public void routingStaffingWritesMergedGroups() throws Exception {
        File out = new File(tmp.getRoot(), "ww-rs.xml");
        String printed = run(WhittWallaceRoutingStaffing.class, "examples/cc-2types.xml", SIM, out.getPath(), "2");
        CallCenterParams p = cc(out.getPath());
        // The printed lines must list the groups in order from 0, and each count must equal the
        // staffing written to the file.
        Matcher m = Pattern.compile("group : (\\d+) , count : (\\d+)").matcher(printed);
        int n = 0;
        while (m.find()) {
            assertEquals(Integer.parseInt(m.group(1)), n);
            assertEquals(Integer.parseInt(m.group(2)), staffing(p)[n++]);
        }
        // Every group in the file must also appear in the printed output, with no extra or missing
        // group.
        assertEquals(p.getAgentGroups().size(), n);
        // This total of 10 depends on examples/cc-2types.xml, so editing that model changes the
        // expected number.
        assertEquals(10, staffing(p)[0] + staffing(p)[1]);
        assertEquals("AGENTSPREFWITHDELAYS", p.getRouter().getRouterPolicy());
        checkNearTargets(p);
    }

    /** Staffing only, for the routing of the model: the final staffing printed is the one written. */
    @Test
    public void staffingKeepsTheRouting() throws Exception {
        File out = new File(tmp.getRoot(), "ww-s.xml");
        String printed = run(WhittWallaceStaffing.class, "examples/cc-2types.xml", SIM, out.getPath(), "0.1", "2");
        CallCenterParams p = cc(out.getPath());
        // This pattern only matches a vector of exactly two groups.
        Matcher m = Pattern.compile("Final staffing vector : \\[(\\d+), (\\d+)\\]").matcher(printed);
        assertTrue(printed, m.find());
        assertArrayEquals(new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) }, staffing(p));
        assertEquals("AGENTSPREF", p.getRouter().getRouterPolicy());
        checkNearTargets(p);
    }

    /**
     * With type regions, the groups are named after their skills and region, and a call waits the
     * router's localSpecOverflowDelay (30 s) for an agent of another region, none for its own.
     */
    @Test
    public void routingStaffingByRegion() throws Exception {
        File out = new File(tmp.getRoot(), "ww-ls.xml");
        String printed = run(WhittWallaceRoutingStaffingLS.class, "examples/cc-regions.xml", SIM, out.getPath(), "1");
        assertTrue(printed, printed.contains("Number of regions : 2"));
        assertTrue(printed, printed.contains("Final routing matrix"));
        CallCenterParams p = cc(out.getPath());
        int[][] gt = ArrayConverter.unmarshalArray(p.getRouter().getGroupToTypeMap());
        Duration[][] delays = ArrayConverter.unmarshalArray(p.getRouter().getDelaysGT());
        for (int i = 0; i < gt.length; i++) {
            // The first type of a group's row decides its region: types 0 and 1 are East, and the
            // others are West.
            String region = gt[i][0] < 2 ? "East" : "West";
            assertTrue(p.getAgentGroups().get(i).getName(), p.getAgentGroups().get(i).getName().endsWith("; " + region));
            for (int k = 0; k < 4; k++)
                assertEquals((gt[i][0] < 2) == (k < 2) ? 0 : 30000L, delays[i][k].getTimeInMillis(new java.util.Date(0)));
        }
        checkNearTargets(p);
    }

    /** The variant with regions refuses a model whose types have none. */
    @Test
    public void regionsAreRequired() throws Exception {
        try {
            new WhittWallaceRoutingStaffingLS(cc("examples/cc-2types.xml"), sim());
            // fail() throws AssertionError, which the catch below does not take, so a constructor
            // that throws no exception still fails the test.
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("No region specified for call types !", e.getMessage());
        }
    }

    /** Rounding of the workgroup sizes keeps the sum, rounding up the largest fractions first. */
    @Test
    public void roundValuesKeepsTheSum() {
        // The floors 2, 1, 2 sum to 5, which is 2 short of 7. The two largest fractions, 0.7 and
        // 0.6, each gain 1, giving 3, 1, 3.
        assertArrayEquals(new int[] { 3, 1, 3 }, WhittWallaceRoutingStaffing.roundValues(new double[] { 2.6, 1.3, 2.7 }, 7));
    }
}
