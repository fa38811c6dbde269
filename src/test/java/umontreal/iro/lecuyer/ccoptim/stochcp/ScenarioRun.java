package umontreal.iro.lecuyer.ccoptim.stochcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;

/**
 * Runs a scenario-based program as the README does: in a child JVM whose working directory is a new
 * folder <code>run</code> beside a copy of <code>examples/</code>, since the programs write their files
 * in the working directory and <code>examples/scenarios.xml</code> names the call-centre files from there
 * (<code>../examples/scen/cc2.1.xml</code>). Also reads back the solutions the programs print.
 */
public final class ScenarioRun {
    /** Staffing cost of the two groups (skillCost 0.1), cost of an agent added, refund of one removed. */
    static final double[] COST = { 1.0, 1.1 }, PLUS = { 1.5, 1.8 }, MINUS = { 0.5, 0.6 };

    /** Working directory of the run. */
    public final File dir;
    /** What the program printed (stdout and stderr). */
    public final String out;
    /** Exit code. */
    public final int exit;

    private ScenarioRun(File dir, String out, int exit) {
        this.dir = dir;
        this.out = out;
        this.exit = exit;
    }

    /**
     * Runs <code>umontreal.iro.lecuyer.ccoptim.</code><i>program</i> with <i>args</i> in
     * <i>root</i><code>/run</code>, copying <code>examples/</code> to <i>root</i> first if needed.
     */
    public static ScenarioRun run(File root, String program, String... args) throws Exception {
        Path examples = root.toPath().resolve("examples");
        // Copies once per root, so a second run in the same test reuses the copy.
        if (!Files.exists(examples)) {
            try (Stream<Path> files = Files.walk(Paths.get("examples"))) {
                // Files.walk lists a directory before its contents, so each folder is created by
                // Files.copy before its files are copied into it.
                for (Path p : (Iterable<Path>) files::iterator) {
                    // The path is converted to a string so that it resolves against the root's
                    // path, whatever file system that path belongs to.
                    Files.copy(p, examples.resolve(Paths.get("examples").relativize(p).toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File dir = new File(root, "run");
        dir.mkdirs();
        // false loads the class without running its static initializers in the test JVM; a wrong
        // name fails here.
        ProgramRun p = ProgramRun.inChildJvm(dir, Class.forName("umontreal.iro.lecuyer.ccoptim." + program, false,
                ScenarioRun.class.getClassLoader()), args);
        return new ScenarioRun(dir, p.out, p.exit);
    }

    /** A file of the working directory. */
    public File file(String name) {
        return new File(dir, name);
    }

    /** The text of a file of the working directory. */
    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    private static int[] ints(String list) {
        // An empty list such as "[]" gives no values; Integer.parseInt("") would throw.
        if (list.trim().isEmpty())
            return new int[0];
        // Splits on ", ", which is the exact separator of the printed lists.
        return Arrays.stream(list.split(", ")).mapToInt(Integer::parseInt).toArray();
    }

    /** The last solution printed after <code>FINAL SOLUTION:</code>, as {@link StochSolution#toString()} writes it. */
    public static StochSolution lastSolution(String text) {
        // Only the last solution is read when several are printed; a missing marker makes
        // substring throw.
        String s = text.substring(text.lastIndexOf("FINAL SOLUTION:"));
        Matcher m = Pattern.compile("Staffing: \\[(.*)\\]").matcher(s);
        assertTrue(text, m.find());
        int[] y = ints(m.group(1));
        List<int[]> plus = new ArrayList<int[]>(), minus = new ArrayList<int[]>();
        // One match per scenario block, in the order printed, so list index sc is the scenario
        // index.
        m = Pattern.compile("Scenario \\d+:\nR\\+: \\[(.*)\\]\nR-: \\[(.*)\\]").matcher(s);
        while (m.find()) {
            plus.add(ints(m.group(1)));
            minus.add(ints(m.group(2)));
        }
        // Transposes the rows into [group][scenario], which is the layout StochSolution takes.
        int[][] rPlus = new int[y.length][plus.size()], rMinus = new int[y.length][plus.size()];
        for (int sc = 0; sc < plus.size(); sc++) {
            for (int g = 0; g < y.length; g++) {
                rPlus[g][sc] = plus.get(sc)[g];
                rMinus[g][sc] = minus.get(sc)[g];
            }
        }
        // The non-covered line is skipped; only the covered list and the cost are read.
        m = Pattern.compile("Covered scenarios: \\[(.*)\\]\nNon-covered scenarios: .*\nCost: (\\S+)").matcher(s);
        assertTrue(text, m.find());
        List<Integer> covered = new ArrayList<Integer>();
        for (int c : ints(m.group(1)))
            covered.add(c);
        return new StochSolution(y, rPlus, rMinus, Double.parseDouble(m.group(2)), covered);
    }

    /**
     * Checks a solution of the three-scenario example: <i>numCovered</i> scenarios covered, no negative
     * staffing, and the cost, the expected staffing-plus-recourse cost over the covered scenarios
     * (probability 1/3 each).
     */
    public static void checkSolution(StochSolution sol, int numCovered) {
        assertEquals(3, sol.getNumScenarios());
        assertEquals(numCovered, sol.getCoveredScenarios().size());
        double cost = 0;
        // Only the covered scenarios count, each with weight 1/3. Staffing [6, 6] alone adds 12.6
        // / 3 = 4.2 per covered scenario.
        for (int m : sol.getCoveredScenarios()) {
            for (int g = 0; g < 2; g++) {
                // The staffing after recourse must not be negative in any covered scenario.
                assertTrue(sol.getEffectiveStaffing(m)[g] >= 0);
                cost += (sol.getStaffing()[g] * COST[g] + sol.getRPlus()[g][m] * PLUS[g]
                        - sol.getRMinus()[g][m] * MINUS[g]) / 3;
            }
        }
        assertEquals(cost, sol.getCost(), 1e-9);
    }

    /** Checks that the solution file written reads back as the printed solution. */
    public static void assertSameSolution(StochSolution printed, File solFile) throws Exception {
        StochSolution read = StochSolutionConverter.unmarshall(solFile);
        // The two solutions are compared through their toString text, so every printed field must
        // match.
        assertEquals(printed.toString(), read.toString());
    }
}
