package umontreal.iro.lecuyer.ccoptim.approx.test;

import static org.junit.Assert.assertEquals;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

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

    /** Returns the printed service level and delay probability. */
    private static double[] slAndDelay(Class<?> program) throws Exception {
        String printed = run(program);
        return new double[] { value(printed, "Service level : "), value(printed, "Delay prob : ") };
    }

    private static double value(String printed, String label) {
        // lastIndexOf reads the last printed occurrence of the label.
        String s = printed.substring(printed.lastIndexOf(label) + label.length());
        // The value ends at the first whitespace after the label.
        return Double.parseDouble(s.split("\\s")[0]);
    }

    /** The paper's approximation is close to Erlang C. */
    @Test
    public void approxAgreesWithErlangC() throws Exception {
        double[] r = slAndDelay(ErlangCWaitApprox.class);
        // The paper's approximation gets a tolerance of 0.01; approx2 and approx4 get 0.001.
        assertEquals(ERLANGC_SL_AWT4, r[0], 0.01);
        assertEquals(ERLANGC_DELAY, r[1], 0.01);
    }

    @Test
    public void approx2AgreesWithErlangC() throws Exception {
        double[] r = slAndDelay(ErlangCWaitApprox2.class);
        assertEquals(ERLANGC_SL_AWT4, r[0], 0.001);
        assertEquals(ERLANGC_DELAY, r[1], 0.001);
    }

    /** Gamma 20, capacity 500, AWT 5: the values of the steady-state equations solved directly. */
    @Test
    public void approx3() throws Exception {
        double[] r = slAndDelay(ErlangCWaitApprox3.class);
        assertEquals(0.576356, r[0], 1e-5);
        assertEquals(0.894996, r[1], 1e-5);
    }

    /**
     * Lambda 5, mu 1, 7 agents, capacity 300, patience rate 40: the program turns the presolve off
     * (PreInd), with which this feasible LP is wrongly found infeasible.
     */
    @Test
    public void approx3WithoutPresolve() {
        ErlangCWaitApprox3 approx = new ErlangCWaitApprox3(5, 1, 7, 300, 40);
        approx.verbose = false;
        approx.cplexSolve = true;
        // The service level at AWT 0.5 is computed before the delay probability is read from the
        // same object.
        approx.computeServiceLevel(0.5);
        assertEquals(0.3753154, approx.computeProbDelay(), 1e-6);
    }

    @Test
    public void approx4AgreesWithErlangC() throws Exception {
        double[] r = slAndDelay(ErlangCWaitApprox4.class);
        assertEquals(ERLANGC_SL_AWT4, r[0], 0.001);
        assertEquals(ERLANGC_DELAY, r[1], 0.001);
    }
}
