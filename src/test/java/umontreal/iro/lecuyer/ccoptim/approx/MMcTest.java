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
        // The value is what follows the first '=' of the printed line.
        assertEquals(0.5555773406361205, Double.parseDouble(printed.substring(printed.indexOf('=') + 1)), 1e-12);
    }

    /**
     * Erlang B with a fractional number of servers interpolates geometrically between the floor and the
     * ceiling: B(2.5, 2) = sqrt(B(2, 2) B(3, 2)) = sqrt(0.4 * 4/19). Erlang C: with no load nobody waits;
     * with 3.5 servers the derivative of the delay probability in the number of servers is that of the
     * formula.
     */
    @Test
    public void erlangFormulasWithFractionalServersAndNoLoad() {
        // B(2, 2) = 2 / (1 + 2 + 2) = 0.4; B(3, 2) = (4/3) / (19/3) = 4/19.
        assertEquals(Math.sqrt(0.4 * 4 / 19), MMc.erlangB(2.5, 2), 1e-12);
        // Zero arrival rate: the delay probability is exactly 0.
        assertEquals(0, MMc.erlangC(3, 0, 1, 0.5), 0);
        double h = 1e-6;
        // Centred difference with step 1e-6; its error is of order h squared, well inside the 1e-8
        // tolerance.
        double slope = (MMc.erlangC(3.5 + h, 2, 1, 0.5) - MMc.erlangC(3.5 - h, 2, 1, 0.5)) / (2 * h);
        assertEquals(slope, MMc.erlangC(3.5, 2, 1, 0.5, true).dPd, 1e-8);
    }
}
