/*
 * Runs CallCenterCallDist from its main and checks its text report on the two-type example, once
 * with replications and once with batch means. The helper check scans the report in order: it
 * finds the state distribution block and sums its probabilities, then reads the first two shares
 * of the mean call distribution. A reseeded run helper keeps both simulations reproducible. A file
 * with an unknown service-time distribution must make the program exit with status 1, so that case
 * runs in a child JVM.
 */
package umontreal.iro.lecuyer.ccoptim.fluid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;
import umontreal.iro.lecuyer.rng.MRG32k3a;

public class CallCenterCallDistTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String run(String... args) throws Exception {
        // Resetting the package seed before each run gives every run the same random streams, so
        // its printed numbers do not depend on the tests run before it.
        MRG32k3a.setPackageSeed(new long[] { 12345, 12345, 12345, 12345, 12345, 12345 });
        return ProgramRun.run(CallCenterCallDist.class, args);
    }

    /** Checks the state distribution sums to 1 and type 0 makes about 4/7 of the calls present (its share of the load). */
    private static void check(String text) {
        String[] lines = text.split("\\R");
        int i = 0;
        while (!lines[i].startsWith("State Distribution"))
            i++;
        double sum = 0;
        // The block ends at the first blank line, and the second space-separated field of each
        // line is parsed as the probability.
        for (i++; !lines[i].trim().isEmpty(); i++)
            sum += Double.parseDouble(lines[i].split(" ")[1]);
        assertEquals(1.0, sum, 1e-6);
        while (!lines[i].startsWith("Mean call distribution"))
            i++;
        String[] shares = lines[i + 1].split(",");
        double share0 = Double.parseDouble(shares[0].trim());
        assertEquals(1.0, share0 + Double.parseDouble(shares[1].trim()), 1e-3);
        // The bounds of 0.5 and 0.65 around 4/7 (about 0.571) leave room for simulation noise.
        assertTrue("share of type 0: " + share0, share0 > 0.5 && share0 < 0.65);
    }

    @Test
    public void twoTypesByReplicationsAndByBatchMeans() throws Exception {
        String rep = run("examples/cc-2types.xml", "examples/sim-rep.xml");
        assertTrue(rep.startsWith("maxCallCount = 14"));
        check(rep);
        check(run("examples/cc-2types.xml", "examples/sim-batch.xml"));
    }

    /** A distribution the simulator does not know is refused when the file is read (it exits: child JVM). */
    @Test
    public void refusesAnUnknownDistribution() throws Exception {
        // The copy in the temporary folder gets a LOGNORMAL distribution attribute on its
        // serviceTime element.
        File cc = ProgramRun.copyWith(tmp.getRoot(), "examples/cc-1type.xml", "<serviceTime ",
                "<serviceTime distribution=\"LOGNORMAL\" ");
        ProgramRun p = ProgramRun.inChildJvm(null, CallCenterCallDist.class, cc.getPath(), "examples/sim-batch.xml");
        assertEquals(1, p.exit);
        assertTrue(p.out, p.out.startsWith("Error reading parameter file " + cc) && p.out.contains("LOGNORMAL"));
    }
}
