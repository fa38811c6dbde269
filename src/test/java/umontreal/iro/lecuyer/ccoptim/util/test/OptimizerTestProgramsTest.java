package umontreal.iro.lecuyer.ccoptim.util.test;

import static org.junit.Assert.assertEquals;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import org.junit.Test;

import umontreal.iro.lecuyer.ccoptim.util.BasicCrossEntropyOpt;
import umontreal.iro.lecuyer.rng.MRG32k3a;

/**
 * Runs the optimisation programs with the default package seed, as from the command line, and reads the last
 * "Solution : [...]" and "Value : ..." lines they print.
 */
public class OptimizerTestProgramsTest {

    private static double[] solutionAndValue(Class<?> program) throws Exception {
        // A fixed package seed makes the random streams, and so the printed results, the same in
        // every run and in any test order.
        MRG32k3a.setPackageSeed(new long[] { 12345, 12345, 12345, 12345, 12345, 12345 });
        String printed = run(program);
        // Intermediate solutions may be printed, hence the last occurrence; 12 is the length of
        // "Solution : [".
        String sol = printed.substring(printed.lastIndexOf("Solution : [") + 12);
        String[] x = sol.substring(0, sol.indexOf(']')).split(",");
        // Layout: the solution coordinates, then the value in the last slot.
        double[] r = new double[x.length + 1];
        for (int i = 0; i < x.length; i++)
            r[i] = Double.parseDouble(x[i].trim());
        // 8 is the length of "Value : "; only the first token after it is parsed.
        String value = printed.substring(printed.lastIndexOf("Value : ") + 8).trim();
        r[x.length] = Double.parseDouble(value.split("\\s")[0]);
        return r;
    }

    /** The quadratic of BasicCrossEntropyOpt's main is least, -2154.75, at (-10, -10, -2.5). */
    @Test
    public void crossEntropyFindsMinimumOfQuadratic() throws Exception {
        double[] r = solutionAndValue(BasicCrossEntropyOpt.class);
        assertEquals(-10, r[0], 1e-3);
        assertEquals(-10, r[1], 1e-3);
        assertEquals(-2.5, r[2], 1e-3);
        assertEquals(-2154.75, r[3], 1e-6);
    }

    /** Rosenbrock's function (plus 0.0001) is least at (1, 1). */
    @Test
    public void crossEntropyFindsMinimumOfRosenbrock() throws Exception {
        double[] r = solutionAndValue(BasicCrossEntropyOptTest.class);
        assertEquals(1, r[0], 1e-3);
        assertEquals(1, r[1], 1e-3);
        // r[2] is the value here, since the solution has two coordinates.
        assertEquals(0.0001, r[2], 1e-8);
    }

    /** De Jong's fifth function is least, about 0.998004, near (-32, -32); the descent starts at (-31.5, -32.5). */
    @Test
    public void gradientDescentFindsMinimumOfDeJong5() throws Exception {
        double[] r = solutionAndValue(FiniteGradientDescentTest.class);
        // The minimum is near −31.98, not exactly −32, hence the 0.01 tolerance.
        assertEquals(-31.98, r[0], 0.01);
        assertEquals(-31.98, r[1], 0.01);
        assertEquals(0.998004, r[2], 1e-5);
    }
}
