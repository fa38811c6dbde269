package umontreal.iro.lecuyer.ccoptim.approx.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs the approximation programs, which solve their steady-state equations as
 * an LP through the CPLEX API, and reads the "Service level : " and
 * "Delay prob : " lines they print. Erlang C for lambda 3.5, mu 1, 4 agents:
 * delay probability 0.737861, service level 0.900141 at AWT 4.
 */
public class ErlangCWaitApproxTest {

    private static final double ERLANGC_DELAY = 0.737861;
    private static final double ERLANGC_SL_AWT4 = 0.900141;

    private interface Main {
        void run(String[] args);
    }

    /** Returns the printed service level and delay probability. */
    private static double[] slAndDelay(Main main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString();
        return new double[] { value(printed, "Service level : "), value(printed, "Delay prob : ") };
    }

    private static double value(String printed, String label) {
        String s = printed.substring(printed.lastIndexOf(label) + label.length());
        return Double.parseDouble(s.split("\\s")[0]);
    }

    /** The paper's approximation is close to Erlang C. */
    @Test
    public void approxAgreesWithErlangC() {
        double[] r = slAndDelay(ErlangCWaitApprox::main);
        assertEquals(ERLANGC_SL_AWT4, r[0], 0.01);
        assertEquals(ERLANGC_DELAY, r[1], 0.01);
    }

    @Test
    public void approx2AgreesWithErlangC() {
        double[] r = slAndDelay(ErlangCWaitApprox2::main);
        assertEquals(ERLANGC_SL_AWT4, r[0], 0.001);
        assertEquals(ERLANGC_DELAY, r[1], 0.001);
    }

    /** Gamma 20, capacity 500, AWT 5: the values of the steady-state equations solved directly. */
    @Test
    public void approx3() {
        double[] r = slAndDelay(ErlangCWaitApprox3::main);
        assertEquals(0.576356, r[0], 1e-5);
        assertEquals(0.894996, r[1], 1e-5);
    }

    @Test
    public void approx4AgreesWithErlangC() {
        double[] r = slAndDelay(ErlangCWaitApprox4::main);
        assertEquals(ERLANGC_SL_AWT4, r[0], 0.001);
        assertEquals(ERLANGC_DELAY, r[1], 0.001);
    }
}
