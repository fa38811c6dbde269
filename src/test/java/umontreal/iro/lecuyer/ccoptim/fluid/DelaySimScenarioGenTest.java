package umontreal.iro.lecuyer.ccoptim.fluid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import org.junit.Test;

import umontreal.iro.lecuyer.rng.MRG32k3a;

public class DelaySimScenarioGenTest {

    @Test
    public void scenariosFollowTheSimulatedStateDistribution() throws Exception {
        // The fixed seed makes "min server = 12" and the mean reproducible.
        MRG32k3a.setPackageSeed(new long[] { 12345, 12345, 12345, 12345, 12345, 12345 });
        String text = run(DelaySimScenarioGen.class, "examples/cc-1type.xml", "examples/sim-batch.xml", "4000");
        assertTrue(text.contains("Call center : min server = 12"));
        // lines "x p": probability of x calls in a scenario (state seen by an arrival, plus itself)
        double sum = 0, mean = 0;
        for (String line : text.split("\\R"))
            if (line.matches("\\d+ \\d\\.\\d{8}")) {
                String[] f = line.split(" ");
                double p = Double.parseDouble(f[1]);
                sum += p;
                mean += Integer.parseInt(f[0]) * p;
            }
        assertEquals(1.0, sum, 1e-6);
        // M/M/12 with load 10 seen by an arrival: E[min(N + 1, 20)] + 1 = 13.62 (the scenario adds
        // the arrival to a state that counts it already, and the state is capped at 2 x load)
        assertEquals(13.62, mean, 0.35);
    }
}
