package umontreal.iro.lecuyer.ccoptim.approx;

import static org.junit.Assert.assertEquals;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import org.junit.Test;

public class MMcTest {

    /**
     * MMc 10 1 12 prints the service level 1 - C(12, 10) exp(-(12 - 10) / 180) of the Erlang-C model, whose value
     * 0.5555773406361205 was computed separately from the Erlang-C formula.
     */
    @Test
    public void mainPrintsErlangCServiceLevel() throws Exception {
        String printed = run(MMc.class, "10", "1", "12").trim();
        assertEquals(0.5555773406361205, Double.parseDouble(printed.substring(printed.indexOf('=') + 1)), 1e-12);
    }
}
