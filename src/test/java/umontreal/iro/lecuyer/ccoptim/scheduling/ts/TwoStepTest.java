package umontreal.iro.lecuyer.ccoptim.scheduling.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.copyWith;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TwoStepTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One run on the example: the randomized search staffs each of the 4 periods, the shift MIP (written to
     * ts.lp) gives a schedule whose staffing, with the skill transfers, covers that staffing in every
     * period, and the brief gives that schedule and its cost (1 + 0.1 (skills - 1) per period of the shift).
     */
    @Test
    public void mainStaffsEachPeriodThenSchedulesTheShifts() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        String printed = run(TwoStep.class, "examples/cc-sched.xml", "examples/lossdelay.xml", "examples/rs-sched.xml",
                "examples/sim-sched-batch.xml", "examples/sim-sched-rep.xml", "examples/twostep-sched.xml",
                out.getPath(), "1");
        assertTrue(printed.contains("Solving period : 4 / 4"));
        assertTrue(printed.contains("Optimization completed!"));
        // A non-empty ts.lp shows that the shift MIP was written.
        assertTrue(new File(out, "rep0/ts.lp").length() > 0);

        assertStaffingCovered(out);

        List<String> brief = Files.readAllLines(new File(out, "BRIEF.txt").toPath(), StandardCharsets.UTF_8);
        int i = brief.indexOf("Solution (groups x shifts)");
        double cost = 0;
        for (int g = 0; g < 2; g++) {
            int[] x = parse(brief.get(i + 1 + g));
            for (int s = 0; s < 4; s++)
                cost += x[s] * (g == 0 ? 1.0 : 1.1) * (s == 3 ? 4 : 2);
        }
        // get() throws if no cost line exists, which fails the test.
        String costLine = brief.stream().filter(l -> l.startsWith("cost: ")).findFirst().get();
        assertEquals(cost, Double.parseDouble(costLine.substring("cost: ".length())), 1e-9);
    }

    /** Without skill transfers the shift MIP has no transfer variable: each group covers its own staffing. */
    @Test
    public void mainSchedulesWithoutSkillTransfers() throws Exception {
        // Inserts the attribute before "verbose=" in a copy kept in the temporary folder; the
        // example file is untouched.
        File params = copyWith(tmp.getRoot(), "examples/twostep-sched.xml", "verbose=", "allowSkillTransfer=\"false\" verbose=");
        File out = new File(tmp.getRoot(), "out");
        assertTrue(run(TwoStep.class, "examples/cc-sched.xml", "examples/lossdelay.xml", "examples/rs-sched.xml",
                "examples/sim-sched-batch.xml", "examples/sim-sched-rep.xml", params.getPath(), out.getPath(), "1")
                .contains("Optimization completed!"));
        assertStaffingCovered(out);
    }

    /** Checks in the log of the run that the staffing of the schedule covers that of each period. */
    private static void assertStaffingCovered(File out) throws Exception {
        List<String> log = Files.readAllLines(new File(out, "rep0/OUTPUT.txt").toPath(), StandardCharsets.UTF_8);
        // indexOf matches whole lines only, so the header must be printed exactly as written here.
        int[][] y = rows(log, log.indexOf("GROUP/PERIOD"));
        int[][] staffing = rows(log, log.indexOf("STAFFING MATRIX - WITH SKILL TRANSFER (GROUP/PERIOD):"));
        for (int g = 0; g < 2; g++)
            for (int p = 0; p < 4; p++)
                assertTrue(staffing[g][p] >= y[g][p]);
    }

    /** Reads the two rows "Group[g] : [...]" that follow the given line. */
    private static int[][] rows(List<String> log, int at) {
        // indexOf returns -1 when the header is missing.
        assertTrue(at >= 0);
        return new int[][] { parse(log.get(at + 1)), parse(log.get(at + 2)) };
    }

    private static int[] parse(String row) {
        // lastIndexOf skips the brackets of the "Group[g]" label, so "Group[1] : [3, 4]" gives {3,
        // 4}.
        String[] v = row.substring(row.lastIndexOf('[') + 1, row.lastIndexOf(']')).split(",");
        return Arrays.stream(v).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }
}
