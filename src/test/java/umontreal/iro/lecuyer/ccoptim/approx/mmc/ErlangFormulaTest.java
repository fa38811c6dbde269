package umontreal.iro.lecuyer.ccoptim.approx.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules of the Erlang formulas that the staffing programs rest on. Literal
 * values were computed independently in Python (generator matrices and
 * matrix exponentials).
 */
public class ErlangFormulaTest {

    @Test
    public void finiteCapacity() {
        // Load lambda / mu = 5 Erlangs.
        double lambda = 100 / 60.0, mu = 1 / 3.0;
        // no waiting room: the delay probability is the Erlang-B blocking
        for (int n = 1; n <= 9; n++)
            assertEquals(ErlangB.getProbBlocking(5.0, n),
                    ErlangC.getProbDelay(lambda, mu, 0, n), 1e-12);
        // fewer servers than the load: the finite queue stays stable
        ErlangC c = new ErlangC(lambda, mu, 10);
        assertEquals(0.9978490575777206, c.getProbDelay(3), 1e-10);
        assertEquals(0.003055097133506004, c.getServiceLevel(3, 1 / 3.0), 1e-10);
        assertEquals(511.8068332679815 / 60, c.getAverageWaitTime(3), 1e-8);
        // a large waiting room gives the infinite-queue values
        ErlangC big = new ErlangC(lambda, mu, 2000);
        ErlangC inf = new ErlangC(lambda, mu);
        assertEquals(inf.getProbDelay(7), big.getProbDelay(7), 1e-12);
        assertEquals(ErlangC.getServiceLevel(lambda, mu, 7, 0.5),
                big.getServiceLevel(7, 0.5), 1e-12);
        assertEquals(inf.getAverageWaitTime(7), big.getAverageWaitTime(7), 1e-10);
        // 4 servers below the load of 5 without a finite room: the mean wait is infinite.
        assertEquals(Double.POSITIVE_INFINITY, inf.getAverageWaitTime(4), 0);
    }

    @Test
    public void abandonment() {
        double lambda = 100 / 60.0, mu = 1 / 3.0, theta = 1 / 5.0;
        // Abandonment rate theta = 1/5, waiting room 100.
        ErlangA a = new ErlangA(lambda, mu, theta, 100);
        // SL2 counts every arrival; SL1 leaves out the calls abandoned within awt
        assertEquals(0.8118106692296214, a.getServiceLevel2(7, 1 / 3.0), 1e-10);
        assertEquals(0.10140773826190518, a.getServiceLevel2(3, 1 / 3.0), 1e-10);
        assertEquals(0.10775496465692373, a.getServiceLevel(3, 1 / 3.0), 1e-10);
        // every call is answered or abandons: answered eventually = 1 - abandoned
        assertEquals(1 - a.getAbandonProb(3), a.getServiceLevel2(3, 1e4), 1e-9);
        // Little: mean wait = abandonment ratio / theta
        assertEquals(a.getAbandonProb(7) / theta, a.getAverageWaitTime(7), 1e-9);

        // the approximation is close to the exact values for a large system
        ErlangA large = new ErlangA(100, 1, 0.5, 100);
        assertEquals(large.getServiceLevel(100, 0.1),
                large.getServiceLevelApprox(100, 0.1), 0.02);
        assertEquals(large.getAbandonProb(100), large.getAbandonProbApprox(100), 0.001);
        // fractional staffing: the approximate SL reaches the target there,
        // and its abandonment lies between those of the integer neighbours
        double n = ErlangA.minServerApproxDouble(100, 1, 0.5, 0.1, 0.8);
        // The fractional staffing falls between 101 and 102, which the next check relies on.
        assertEquals(101.8345598043238, n, 1e-6);
        double ab = ErlangA.getAbandonProbApprox(100, 1, 0.5, n);
        assertEquals(0.025104564442107593, ab, 1e-8);
        // Abandonment decreases as staffing grows, so the value at n lies between those at 102 and
        // 101.
        assertTrue(large.getAbandonProbApprox(102) < ab
                && ab < large.getAbandonProbApprox(101));
    }

    /**
     * The timeout bounds a minServer search that fails to end.
     */
    @Test(timeout = 10000)
    public void minServerMeetsTargetAndNotWithOneLess() {
        MMcDelay c = new ErlangC(1000, 1);
        int n = c.minServer(0.05, 0.9);
        assertTrue(c.getServiceLevel(n, 0.05) >= 0.9);
        // The check at n - 1 shows that n is the minimum, not merely sufficient.
        assertTrue(c.getServiceLevel(n - 1, 0.05) < 0.9);

        ErlangA a = new ErlangA(100, 1, 0.5, 100);
        n = a.minServer(0.1, 0.8);
        assertEquals(103, n);
        assertTrue(a.getServiceLevel(n - 1, 0.1) < 0.8);
        n = a.minServer2(0.1, 0.8);
        assertTrue(a.getServiceLevel2(n, 0.1) >= 0.8 && a.getServiceLevel2(n - 1, 0.1) < 0.8);
        // overload with abandonments: fewer servers than the load suffice
        n = a.minServer(0.1, 0.2);
        assertTrue(n < 100 && a.getServiceLevel(n, 0.1) >= 0.2
                && a.getServiceLevel(n - 1, 0.1) < 0.2);

        ErlangB b = new ErlangB(100, 1);
        n = b.minServer(0.01);
        assertTrue(b.getProbBlocking(n) <= 0.01 && b.getProbBlocking(n - 1) > 0.01);

        // a 100% target ends where the computed service level stops growing
        // (here at 1 - 3e-16)
        a = new ErlangA(50, 1, 1, 50);
        n = a.minServer(0.1, 1.0);
        // For target 1.0 the search still ends, and the bounds check that it stops near the load.
        assertTrue(n > 50 && n < 200 && a.getServiceLevel(n, 0.1) > 1 - 1e-12);
    }
}
