package umontreal.iro.lecuyer.ccoptim.bkp;

import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.staffing;
import static umontreal.iro.lecuyer.ccoptim.pbk.PbkStaffingTest.checkLossDelayStaffing;
import static umontreal.iro.lecuyer.ccoptim.pbk.PbkStaffingTest.value;

import org.junit.Test;

public class BhulaiKoolePotStaffingTest {
    /** The oldest copy of the Pot-Bhulai-Koole program meets the target of every type by loss-delay. */
    @Test
    public void staffsTwoTypes() throws Exception {
        // Arguments are the call center, the simulation parameters and the loss-delay parameters;
        // staffing and cost are read from the printed report.
        String out = run(BhulaiKoolePotStaffing.class, "examples/cc-2types.xml", "examples/sim-batch.xml",
                "examples/lossdelay.xml");
        checkLossDelayStaffing(staffing(out), value(out, "cost :"));
    }
}
