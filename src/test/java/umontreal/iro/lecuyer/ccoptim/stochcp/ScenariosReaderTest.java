package umontreal.iro.lecuyer.ccoptim.stochcp;

import static org.junit.Assert.assertEquals;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import org.junit.Test;

public class ScenariosReaderTest {

    /** The program lists the scenario files with their probabilities (uniform here) and the recourse costs. */
    @Test
    public void printsTheScenarios() throws Exception {
        assertEquals("Number of scenarios: 2\n"
                + "[Scenario 0] filename: scen-uniform.1.xml , prob: 0.5\n"
                + "[Scenario 1] filename: scen-uniform.2.xml , prob: 0.5\n"
                + "plusCost: [1.5, 1.5]\n"
                + "minusCost: [0.5, 0.5]\n", run(ScenariosReader.class, "examples/scenarios-2types.xml"));
    }
}
