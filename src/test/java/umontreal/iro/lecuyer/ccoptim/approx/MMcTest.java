package umontreal.iro.lecuyer.ccoptim.approx;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MMcTest {

    /**
     * MMc 10 1 12 prints the service level 1 - C(12, 10) exp(-(12 - 10) / 180) of the Erlang-C model, whose value
     * 0.5555773406361205 was computed separately from the Erlang-C formula.
     */
    @Test
    public void mainPrintsErlangCServiceLevel() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            MMc.main(new String[] { "10", "1", "12" });
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString().trim();
        assertEquals(0.5555773406361205, Double.parseDouble(printed.substring(printed.indexOf('=') + 1)), 1e-12);
    }
}
