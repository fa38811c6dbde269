/*
 * Runs ScenariosReader as a command-line program and compares what it prints. One test uses the
 * two-type scenarios example as it stands. The other uses an edited copy in a temporary folder,
 * with cost multipliers turned on and both cost vectors removed.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.copyWith;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScenariosReaderTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so the edited copy
     * never lands next to the examples.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The program lists the scenario files with their probabilities (uniform here) and the recourse costs. */
    @Test
    public void printsTheScenarios() throws Exception {
        // The whole printout is compared at once, so any change in wording, spacing, order or line
        // endings fails the test.
        assertEquals("Number of scenarios: 2\n"
                + "[Scenario 0] filename: scen-uniform.1.xml , prob: 0.5\n"
                + "[Scenario 1] filename: scen-uniform.2.xml , prob: 0.5\n"
                + "plusCost: [1.5, 1.5]\n"
                + "minusCost: [0.5, 0.5]\n", run(ScenariosReader.class, "examples/scenarios-2types.xml"));
    }

    /** With cost multipliers, the file may have no cost vectors. */
    @Test
    public void printsAFileWithCostMultipliers() throws Exception {
        // The last pattern is a regular expression: the back-reference \1 makes the closing tag
        // name match the opening one, so both the plusCost and the minusCost elements are removed.
        File f = copyWith(tmp.getRoot(), "examples/scenarios-2types.xml", "useCostMult=\"false\" plusCostMult=\"1.0\"",
                "useCostMult=\"true\" plusCostMult=\"1.5\"", "<(plus|minus)Cost>.*</\\1Cost>", "");
        // Only the tail is checked, because the scenario lines printed before it are not changed
        // by the edit.
        assertTrue(run(ScenariosReader.class, f.getPath()).endsWith("plusCost: null\nminusCost: null\n"));
    }
}
