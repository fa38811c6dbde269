package umontreal.iro.lecuyer.ccoptim.fluid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangA;
import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangC;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * The Erlang C and Erlang A delay-scenario generators: the minimum number of servers, the state
 * distributions they draw from, and the scenarios they make for the two-type example (aggregate
 * queue: 1.6 calls/min, mean service 7/1.6 min, mean patience 10 min).
 */
public class DelayScenarioGenTest {

    private static CallCenter twoTypes() throws Exception {
        CallCenter cc = new CallCenter(new CallCenterParamsConverter().unmarshalOrExit(new File("examples/cc-2types.xml")));
        cc.create();
        return cc;
    }

    /**
     * Sums the probabilities of states from onward. Column 1 of a row holds the probability of
     * that state.
     */
    private static double tail(double[][] dist, int from) {
        double p = 0;
        for (int k = from; k < dist.length; k++)
            p += dist[k][1];
        return p;
    }

    @Test
    public void minServersAndStateDistributionsMatchTheErlangFormulas() {
        // the last case, 1400 Erlangs, overflows a^k/k!
        double[][] cases = { { 1.6, 1.6 / 7, 60, 0.2 }, { 10, 1, 50, 0.05 }, { 0.5, 1, 50, 0.3 },
                { 320, 320.0 / 1400, 100, 0.2 } };
        for (double[] c : cases) {
            int cap = (int) c[2];
            int n = DelayErlangCScenarioGen.findMinServerErlangCDelay(c[0], c[1], cap, c[3]);
            // the smallest number of servers with a delay probability below the target
            assertTrue(ErlangC.getProbDelay(c[0], c[1], cap, n) < c[3]);
            // The n == 1 guard skips checking zero servers.
            assertTrue(n == 1 || ErlangC.getProbDelay(c[0], c[1], cap, n - 1) >= c[3]);
            // calls present at an arrival: delayed when all n servers are busy
            double[][] dist = DelayErlangCScenarioGen.getErlangCProbDelayDist(c[0], c[1], cap, n);
            // The states run from 0 to n + cap, so cap counts the waiting places.
            assertEquals(n + cap + 1, dist.length);
            assertEquals(1, tail(dist, 0), 1e-12);
            assertEquals(ErlangC.getProbDelay(c[0], c[1], cap, n), tail(dist, n), 1e-9);

            // A patience rate of 0.1 gives the mean patience of 10 min.
            int na = DelayErlangAScenarioGen.findMinServerErlangADelay(c[0], c[1], 0.1, cap, c[3]);
            ErlangA a = new ErlangA(c[0], c[1], 0.1, cap);
            assertTrue(a.getProbDelay(na) < c[3]);
            assertTrue(na == 1 || a.getProbDelay(na - 1) >= c[3]);
            // abandonment shortens the queue: never more servers than without it
            assertTrue(na <= n);
            dist = DelayErlangCScenarioGen.getBirthDeathDist(c[0], c[1], 0.1, cap, na);
            assertEquals(1, tail(dist, 0), 1e-12);
            assertEquals(a.getProbDelay(na), tail(dist, na), 1e-9);
        }
    }

    @Test
    public void scenariosFollowTheAggregateQueue() throws Exception {
        CallCenter cc = twoTypes();
        PrintStream out = System.out;
        // Silences what the generators print. The previous stream is restored in finally even if
        // an assertion fails.
        System.setOut(new PrintStream(new java.io.ByteArrayOutputStream()));
        try {
            DelayErlangCScenarioGen[] gens = { new DelayErlangCScenarioGen(cc), new DelayErlangAScenarioGen(cc) };
            for (DelayErlangCScenarioGen gen : gens) {
                int numScen = 4000;
                double[][] sc = gen.generateScenario(numScen, 0.2);
                int n = gen.findMinServerDelay(0.2);
                double[][] dist = gen.getStateDistribution(n, gen.getCapacity(0.2));
                double mean = 0, var = 0;
                for (int k = 0; k < dist.length; k++) {
                    mean += k * dist[k][1];
                    var += k * k * dist[k][1];
                }
                // Variance is E[k^2] - mean^2, used for the standard error of the scenario mean.
                var -= mean * mean;
                double total = 0, type0 = 0, delayed = 0;
                for (int s = 0; s < numScen; s++) {
                    double calls = sc[0][s] + sc[1][s];
                    // the calls present plus the arriving call
                    assertTrue(calls >= 1);
                    total += calls;
                    type0 += sc[0][s];
                    // A scenario holds the arriving call, so more than n calls means it found n or
                    // more present and waits.
                    if (calls > n)
                        delayed++;
                }
                double se = Math.sqrt(var / numScen);
                // The 4 standard errors come from 4000 draws of the state distribution.
                assertEquals(mean + 1, total / numScen, 4 * se);
                // the calls present split as the loads (4 and 3), the arriving one as the rates (1 and 0.6)
                assertEquals(mean * 4 / 7 + 1 / 1.6, type0 / numScen, 4 * se + 0.05);
                // an arrival finding n calls or more waits: at most the target
                assertEquals(tail(dist, n), delayed / numScen, 0.03);
                assertTrue(tail(dist, n) < 0.2);
            }
            // Abandonment never calls for more servers than Erlang C.
            assertTrue(gens[1].findMinServerDelay(0.2) <= gens[0].findMinServerDelay(0.2));
        } finally {
            System.setOut(out);
        }
    }
}
