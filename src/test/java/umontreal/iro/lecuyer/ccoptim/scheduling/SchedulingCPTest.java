package umontreal.iro.lecuyer.ccoptim.scheduling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;
import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParamsTest;
import umontreal.iro.lecuyer.rng.MRG32k3a;

public class SchedulingCPTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Periods covered by the shifts of examples/cc-sched.xml, [shift][period]. */
    private static final int[][] SHIFTS = { { 1, 1, 0, 0 }, { 0, 1, 1, 0 }, { 0, 0, 1, 1 }, { 1, 1, 1, 1 } };

    /**
     * One run of the program on the example: the brief gives a schedule that the long simulation finds
     * feasible, the run folder holds the log of the cutting plane and the local search, and the two sheets
     * hold the number of agents of each period of that schedule and the service levels of each type.
     */
    @Test
    public void mainWritesTheBriefTheLogAndTheSheets() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // the program does not seed its streams: fix the seed so that the run is always the same
        MRG32k3a.setPackageSeed(new long[] { 12345, 12345, 12345, 12345, 12345, 12345 });
        // The run ends with the folder argument "1"; the files checked below sit in out/rep0.
        assertTrue(ProgramRun.run(SchedulingCP.class, "examples/cc-sched.xml", "examples/sim-sched-rep.xml",
                "examples/schedulingcp.xml", out.getPath(), "1").contains("Final solution found."));

        String brief = read(new File(out, "BRIEF.txt"));
        assertTrue(brief, brief.contains("Rep[0]: cost = "));
        assertTrue(brief, brief.contains("Percentage long-run feasible solution: 100.0 %"));
        String[] lines = brief.split("\n");
        // The two lines after this header are the schedules of groups 0 and 1, as written by parse
        // below.
        int i = Arrays.asList(lines).indexOf("Solution (groups x shifts)");
        int[][] x = { parse(lines[i + 1]), parse(lines[i + 2]) };

        String log = read(new File(out, "rep0/OUTPUT.txt"));
        assertTrue(log.contains("SOLUTION AFTER FIRST STAGE"));
        assertTrue(log.contains("Local search finished"));
        assertTrue(log.contains("FINAL SOLUTION"));

        Workbook w = Workbook.getWorkbook(new File(out, "rep0/staffing_load.xls"));
        Sheet s = w.getSheet("grouped_staffing_load");
        // Row 2 holds the agent counts, with the label in column 0 and periods 1 to 4 in columns 1
        // to 4.
        assertEquals("# of agents", s.getCell(0, 2).getContents().trim());
        for (int p = 0; p < 4; p++) {
            int agents = 0;
            for (int g = 0; g < 2; g++)
                for (int q = 0; q < 4; q++)
                    agents += SHIFTS[q][p] * x[g][q];
            // A delta of 0 requires an exact whole count.
            assertEquals(agents, ((jxl.NumberCell) s.getCell(p + 1, 2)).getValue(), 0);
        }
        w.close();

        w = Workbook.getWorkbook(new File(out, "rep0/ServiceLevels.xls"));
        for (int t = 0; t < 2; t++) {
            s = w.getSheet("ServiceLevels_callType_" + t);
            for (int p = 0; p < 4; p++) {
                // Row 1 holds the service level of the period and row 2 holds its target.
                double sl = ((jxl.NumberCell) s.getCell(p + 1, 1)).getValue();
                assertTrue(sl > 0.7 && sl <= 1);
                // the sheets are written while the targets are raised by targetIncr
                assertEquals(0.82, ((jxl.NumberCell) s.getCell(p + 1, 2)).getValue(), 1e-9);
            }
        }
        w.close();
    }

    /** The program refuses an output folder that already exists (it exits, so it runs in a child JVM). */
    @Test
    public void mainRefusesAnExistingFolder() throws Exception {
        File out = tmp.newFolder("exists");
        // The program exits, so it runs in a child JVM to keep this JVM alive.
        ProgramRun pr = ProgramRun.inChildJvm(null, SchedulingCP.class, "examples/cc-sched.xml",
                "examples/sim-sched-rep.xml", "examples/schedulingcp.xml", out.getPath(), "1");
        String text = pr.out;
        assertEquals(1, pr.exit);
        assertTrue(text, text.contains("Output: " + out + " already exists! Quiting..."));
        // The folder must still be empty: nothing is written before the program quits.
        assertEquals(0, out.list().length);
    }

    /** The load coefficients of the parameter file are read (the program defaults to 1 without them). */
    @Test
    public void readsTheLoadCoefficients() throws Exception {
        SchedulingCPParams p = (SchedulingCPParams) CuttingPlaneParamsTest.read(SchedulingCPParams.class,
                "<cco:schedulingCPParams " + CuttingPlaneParamsTest.NS
                        + "><loadCoefficient>1.2 1.1</loadCoefficient></cco:schedulingCPParams>");
        // A delta of 0 requires the values to be read back exactly.
        assertArrayEquals(new double[] { 1.2, 1.1 }, p.loadCoefficient, 0);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static int[] parse(String row) {
        // Strips brackets and spaces, so "[1, 0, 2, 0]" gives {1, 0, 2, 0}.
        String[] v = row.replaceAll("[\\[\\] ]", "").split(",");
        int[] r = new int[v.length];
        for (int i = 0; i < v.length; i++)
            r[i] = Integer.parseInt(v[i]);
        return r;
    }
}
