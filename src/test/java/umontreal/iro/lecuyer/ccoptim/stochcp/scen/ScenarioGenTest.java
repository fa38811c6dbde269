/*
 * Runs each scenario generator on the two-type model with 3 scenarios, a spread and an output base
 * path. It then reads the files base.1.xml to base.3.xml back as call centres and collects each
 * type's arrivals multiplier. For each type it also checks that the expected arrival rate in
 * period 1 equals the base rate times that multiplier. Each test then checks the range of the
 * multipliers, or how they relate to one another.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp.scen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * Each scenario generator writes numScen copies of the 2-type model whose arrival rates are multiplied by
 * random factors in the range the program gives them; the files read back.
 */
public class ScenarioGenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the generator and returns the arrival multipliers [scenario][type] read back from its files. */
    private double[][] run(String program, String spread) throws Exception {
        // The base path is named after the program inside the temporary folder, so the generators
        // never share output files.
        String base = new File(tmp.getRoot(), program).getPath();
        // The generator class is loaded by its simple name from the stochcp.scen package and run
        // with the model, scenario count, spread and base path.
        ProgramRun.run(Class.forName("umontreal.iro.lecuyer.ccoptim.stochcp.scen." + program), "examples/cc-2types.xml",
                "3", spread, base);
        double[][] mult = new double[3][2];
        for (int s = 0; s < 3; s++) {
            // Scenario files are numbered from 1, so scenario s is read from base.(s+1).xml.
            CallCenter cc = new CallCenter(new CallCenterParamsConverter().unmarshal(new File(base + "." + (s + 1) + ".xml")));
            cc.create();
            for (int k = 0; k < 2; k++) {
                mult[s][k] = cc.getArrivalProcessManager(k).getArrivalsMult();
                // These are the period-1 rates this test takes for types 0 and 1; for example, a
                // multiplier of 1.1 for type 1 requires a rate of 0.66.
                double rate = k == 0 ? 1.0 : 0.6;
                assertEquals(rate * mult[s][k], cc.getArrivalProcess(k).getExpectedArrivalRateB(1), 1e-12);
            }
        }
        return mult;
    }

    /**
     * Both bounds are inclusive.
     */
    private static void assertInRange(double[][] m, double lo, double hi) {
        for (double[] r : m) {
            for (double v : r) {
                assertTrue(v + " not in [" + lo + "," + hi + "]", v >= lo && v <= hi);
            }
        }
    }

    @Test
    public void uniformMultipliersPerType() throws Exception {
        // With spread 0.4 the accepted range is 0.8 to 1.2: width 0.4, centred on 1.
        assertInRange(run("ScenarioGenUniform", "0.4"), 0.8, 1.2);
    }

    @Test
    public void uniformDailyMultiplier() throws Exception {
        double[][] m = run("ScenarioGenUniformB", "0.4");
        assertInRange(m, 0.8, 1.2);
        for (double[] r : m) {
            // Exact equality, since this generator draws one multiplier shared by both types in a
            // scenario.
            assertEquals(r[0], r[1], 0);
        }
    }

    @Test
    public void triangularMultipliers() throws Exception {
        assertInRange(run("ScenarioGenTriangular", "0.4"), 0.8, 1.2);
    }

    @Test
    public void normalMultipliers() throws Exception {
        // Normal multipliers have no hard bound, so the test uses a tiny spread of 0.0001 and
        // accepts a band ten times as wide on each side of 1.
        assertInRange(run("ScenarioGenNormal", "0.0001"), 0.999, 1.001);
    }
}
