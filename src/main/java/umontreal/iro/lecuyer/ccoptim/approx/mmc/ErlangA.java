package umontreal.iro.lecuyer.ccoptim.approx.mmc;

import org.apache.commons.math3.special.Erf;

/**
 * The Erlang-A model M/M/n+M: Poisson arrivals at rate <tt>lambda</tt>,
 * <tt>n</tt> exponential servers of rate <tt>mu</tt>, FIFO queue, and each
 * waiting call abandons after an exponential patience of rate
 * <tt>theta</tt>. The exact methods use the stationary distribution of the
 * queue truncated at <tt>capacity</tt> waiting calls (arrivals finding it
 * full are lost; negative for no limit). The approximate methods use the
 * Garnett-Mandelbaum-Reiman (2002) diffusion approximation of the QED regime,
 * with <tt>R = lambda/mu</tt>, <tt>beta = (n - R)/sqrt(R)</tt>,
 * <tt>b = beta sqrt(mu/theta)</tt> and the normal hazard rate
 * <tt>h(x) = phi(x)/(1 - Phi(x))</tt>; they hold for a fractional number of
 * servers.
 */
public class ErlangA extends MMcDelay {
    private final double patienceRate;
    private final int capacity;

    /**
     * Constructs the model for arrival rate <tt>arrivalRate</tt>, service rate
     * <tt>serviceRate</tt>, patience rate <tt>patienceRate</tt> and at most
     * <tt>capacity</tt> waiting calls.
     */
    public ErlangA(double arrivalRate, double serviceRate,
            double patienceRate, int capacity) {
        super(arrivalRate, serviceRate);
        this.patienceRate = patienceRate;
        this.capacity = capacity;
    }

    private double[] exact(int numServers, double awt) {
        return birthDeath(arrivalRate, serviceRate, patienceRate, capacity,
                numServers, awt);
    }

    /**
     * Returns the probability that an arriving call finds all servers busy.
     */
    public double getProbDelay(int numServers) {
        return exact(numServers, 0)[DELAY];
    }

    /**
     * Returns the service level: the calls answered within <tt>awt</tt>
     * divided by the calls that did not abandon within <tt>awt</tt>.
     */
    public double getServiceLevel(int numServers, double awt) {
        double[] m = exact(numServers, awt);
        return m[ANSWERED] / (1 - m[ABANDONED]);
    }

    /**
     * Returns the service level counting all arrivals: the fraction of calls
     * answered within <tt>awt</tt>.
     */
    public double getServiceLevel2(int numServers, double awt) {
        return exact(numServers, awt)[ANSWERED];
    }

    /**
     * Returns the fraction of calls that abandon, <tt>theta E[Q]/lambda</tt>.
     */
    public double getAbandonProb(int numServers) {
        double[] m = exact(numServers, 0);
        return m[QUEUE] == 0 ? 0 : patienceRate * m[QUEUE] / arrivalRate;
    }

    /**
     * Returns the mean waiting time (until service or abandonment) of the
     * calls that enter the queue, <tt>E[Q]/lambda</tt> for no blocking.
     */
    public double getAverageWaitTime(int numServers) {
        double[] m = exact(numServers, 0);
        return m[QUEUE] == 0 ? 0 : m[QUEUE] / (arrivalRate * (1 - m[BLOCKED]));
    }

    /**
     * Returns the smallest number of servers whose service level
     * {@link #getServiceLevel2(int, double)} reaches <tt>sl</tt>.
     */
    public int minServer2(double awt, double sl) {
        return minServer(n -> getServiceLevel2(n, awt), sl,
                arrivalRate / serviceRate);
    }

    /**
     * Returns the approximate delay probability
     * <tt>[1 + sqrt(theta/mu) h(b)/h(-beta)]^-1</tt>.
     */
    public double getProbDelayApprox(int numServers) {
        return probDelayApprox(arrivalRate, serviceRate, patienceRate,
                numServers);
    }

    /**
     * Returns the approximate service level <tt>1 - P(V &gt; awt)</tt>, where
     * the offered wait <tt>V</tt> exceeds <tt>awt</tt> when the queue ahead is
     * longer than its fluid drain in <tt>awt</tt>,
     * <tt>n mu (exp(theta awt) - 1)/theta</tt>.
     */
    public double getServiceLevelApprox(int numServers, double awt) {
        return serviceLevelApprox(arrivalRate, serviceRate, patienceRate,
                numServers, awt);
    }

    /**
     * Returns the approximate abandonment probability
     * {@link #getAbandonProbApprox(double, double, double, double)}.
     */
    public double getAbandonProbApprox(int numServers) {
        return getAbandonProbApprox(arrivalRate, serviceRate, patienceRate,
                numServers);
    }

    /**
     * Returns the approximate mean waiting time, the approximate abandonment
     * probability divided by <tt>theta</tt>.
     */
    public double getAverageWaitTimeApprox(int numServers) {
        return getAbandonProbApprox(numServers) / patienceRate;
    }

    /**
     * Returns the smallest number of servers whose approximate service level
     * {@link #getServiceLevelApprox(int, double)} reaches <tt>sl</tt>.
     */
    public int minServerApprox(double awt, double sl) {
        return minServer(n -> getServiceLevelApprox(n, awt), sl,
                arrivalRate / serviceRate);
    }

    /**
     * Returns the approximate abandonment probability with a fractional
     * number of servers <tt>numServers</tt>:
     * <tt>P(W &gt; 0) sqrt(theta/(mu R)) (h(b) - b)</tt>.
     */
    public static double getAbandonProbApprox(double arrivalRate,
            double serviceRate, double patienceRate, double numServers) {
        double r = arrivalRate / serviceRate;
        double b = (numServers - r) / Math.sqrt(r)
                * Math.sqrt(serviceRate / patienceRate);
        return probDelayApprox(arrivalRate, serviceRate, patienceRate,
                numServers)
                * Math.sqrt(patienceRate / (serviceRate * r))
                * (hazard(b) - b);
    }

    /**
     * Returns the fractional number of servers (at least 1) at which the
     * approximate service level for <tt>awt</tt> equals <tt>slTarget</tt>,
     * found by bisection.
     */
    public static double minServerApproxDouble(double arrivalRate,
            double serviceRate, double patienceRate, double awt,
            double slTarget) {
        double lo = 1, hi = Math.max(2, arrivalRate / serviceRate);
        if (serviceLevelApprox(arrivalRate, serviceRate, patienceRate, lo,
                awt) >= slTarget)
            return lo;
        while (serviceLevelApprox(arrivalRate, serviceRate, patienceRate, hi,
                awt) < slTarget) {
            lo = hi;
            hi *= 2;
        }
        while (hi - lo > 1e-9 * hi) {
            double mid = (lo + hi) / 2;
            if (serviceLevelApprox(arrivalRate, serviceRate, patienceRate, mid,
                    awt) >= slTarget)
                hi = mid;
            else
                lo = mid;
        }
        return hi;
    }

    private static double probDelayApprox(double lambda, double mu,
            double theta, double n) {
        double r = lambda / mu;
        double beta = (n - r) / Math.sqrt(r);
        double b = beta * Math.sqrt(mu / theta);
        return 1 / (1 + Math.sqrt(theta / mu) * hazard(b) / hazard(-beta));
    }

    private static double serviceLevelApprox(double lambda, double mu,
            double theta, double n, double awt) {
        double r = lambda / mu;
        double b = (n - r) / Math.sqrt(r) * Math.sqrt(mu / theta);
        double drain = n * mu * Math.expm1(theta * awt) / theta / Math.sqrt(r);
        double x = b + Math.sqrt(theta / mu) * drain;
        return 1 - probDelayApprox(lambda, mu, theta, n)
                * Math.exp(logTail(x) - logTail(b));
    }

    /**
     * Returns <tt>log(1 - Phi(x))</tt>.
     */
    private static double logTail(double x) {
        if (x < 5)
            return Math.log(0.5 * Erf.erfc(x / Math.sqrt(2)));
        return -0.5 * x * x - 0.5 * Math.log(2 * Math.PI) - Math.log(hazard(x));
    }

    /**
     * Returns the hazard rate <tt>phi(x)/(1 - Phi(x))</tt> of the standard
     * normal, by its continued fraction for <tt>x &gt;= 5</tt>.
     */
    private static double hazard(double x) {
        if (x < 5)
            return Math.exp(-0.5 * x * x) / Math.sqrt(2 * Math.PI)
                    / (0.5 * Erf.erfc(x / Math.sqrt(2)));
        double f = x;
        for (int k = 60; k >= 1; k--)
            f = x + k / f;
        return f;
    }
}
