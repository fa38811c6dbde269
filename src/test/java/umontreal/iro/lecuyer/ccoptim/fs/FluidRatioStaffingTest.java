/*
 * Runs FluidRatioStaffing through its main on the example files, then parses the printed staffing
 * vector and its cost. It checks the LP file that the program left in the working directory.
 * Finally it evaluates the same staffing with a separate CallCenterSim built from the same
 * call-centre and simulation files, and requires every service-level row to reach 0.8. The only
 * state shared between the steps is the folder from the rule and the parsed staffing y.
 */
package umontreal.iro.lecuyer.ccoptim.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * Runs fs.FluidRatioStaffing on the two-type example with batch-means simulations, in a child JVM
 * whose working directory is a temporary folder (the program writes fluidStaffing.lp there), and
 * checks the staffing it prints by a new simulation.
 */
public class FluidRatioStaffingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void staffingMeetsTheServiceLevelTargets() throws Exception {
        File dir = tmp.newFolder();
        String[] files = { "examples/cc-2types.xml", "examples/sim-batch.xml", "examples/fluidstaffing.xml" };
        // The paths are made absolute because the child's working directory is the temporary
        // folder, where the relative example paths would not resolve.
        ProgramRun p = ProgramRun.inChildJvm(dir, FluidRatioStaffing.class, new File(files[0]).getAbsolutePath(),
                new File(files[1]).getAbsolutePath(), new File(files[2]).getAbsolutePath());
        String out = p.out;
        assertEquals(out, 0, p.exit);

        // the parameter file was read: verbose output, 2 passes, longer simulations in the second local search
        assertTrue(out, out.contains("Abandonment ratio optimization iteration 2")
                && !out.contains("Abandonment ratio optimization iteration 3")
                && out.contains("New sim batchSize: PT12H"));
        // The pattern expects exactly two groups, "staffing = [a, b]", followed by whitespace and
        // then "cost : "; a third group would make the match fail.
        Matcher m = Pattern.compile("staffing = \\[(\\d+), (\\d+)\\]\\s+cost : ([0-9.]+)").matcher(out);
        assertTrue(out, m.find());
        int[] y = { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
        // staffSkillCost < 0: the busy costs 1 and 1.2
        assertEquals(1.0 * y[0] + 1.2 * y[1], Double.parseDouble(m.group(3)), 1e-9);

        // The file is read from the temporary folder, which also confirms that the child ran
        // there.
        String lp = new String(Files.readAllBytes(new File(dir, "fluidStaffing.lp").toPath()), StandardCharsets.UTF_8);
        // The objective coefficients must match the busy costs, and the Generals section of the LP
        // format declares integer variables, so the program solved an integer model.
        assertTrue(lp, lp.contains("Obj: +1 y(0) +1.2 y(1)") && lp.contains("Generals"));

        CallCenterParams ccp = new CallCenterParamsConverter().unmarshalOrExit(new File(files[0]));
        SimParams sp = new SimParamsConverter().unmarshalOrExit(new File(files[1]));
        // This simulation is independent of the program's own runs, so the targets are checked on
        // a fresh evaluation of the printed staffing.
        CallCenterSim sim = new CallCenterSim(ccp, sp);
        sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, y);
        sim.eval();
        DoubleMatrix2D sl = sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
        // Rows 0 to 2 are the service levels of the two types and of the whole centre.
        for (int k = 0; k < 3; k++)
            assertTrue("SL " + k + " = " + sl.get(k, 0), sl.get(k, 0) >= 0.8);
    }
}
