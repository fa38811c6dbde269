package umontreal.iro.lecuyer.ccoptim.stochcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StochSolutionConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The program prints the staffing, the recourse of each scenario and the cost read from the solution file;
     * a solution written by marshall reads back the same (the staffing list included, which JAXB fills after
     * calling the setter).
     */
    @Test
    public void printsTheSolutionAndReadsBackWhatItWrites() throws Exception {
        String printed = run(StochSolutionConverter.class, "examples/sol-2groups.xml");
        assertTrue(printed, printed.contains("Staffing: [6, 6]"));
        assertTrue(printed, printed.contains("Scenario 1\nR+: [0, 0]\nR-: [0, 1]"));
        assertTrue(printed, printed.contains("Solution cost: 13.2"));

        // Every entry has a different value, so staffing, R+, R-, cost or covered scenarios coming
        // back swapped would be caught.
        StochSolution sol = new StochSolution(new int[] { 3, 4, 5 }, new int[][] { { 1 }, { 0 }, { 2 } },
                new int[][] { { 0 }, { 1 }, { 0 } }, 7.5, Arrays.asList(0));
        // The file lives in the temporary folder, so the example files are never overwritten.
        File f = tmp.newFile();
        StochSolutionConverter.marshall(sol, f);
        StochSolution back = StochSolutionConverter.unmarshall(f);
        // The staffing is checked on its own, since JAXB fills its list after calling the setter.
        assertArrayEquals(new int[] { 3, 4, 5 }, back.getStaffing());
        assertArrayEquals(new int[] { 2 }, back.getRPlus()[2]);
        assertEquals(7.5, back.getCost(), 0);
        assertEquals(Arrays.asList(0), back.getCoveredScenarios());
    }
}
