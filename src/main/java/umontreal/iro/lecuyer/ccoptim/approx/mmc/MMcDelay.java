package umontreal.iro.lecuyer.ccoptim.approx.mmc;

import java.util.function.IntToDoubleFunction;

/**
 * Common supertype of the single-queue delay models with Poisson arrivals at
 * rate <tt>lambda</tt>, <tt>n</tt> exponential servers of rate <tt>mu</tt>
 * and FIFO queue: {@link ErlangC} (M/M/n, optionally with a finite waiting
 * room) and {@link ErlangA} (M/M/n+M, with exponential patience).
 * <p>
 * The service level is the fraction of calls answered within the acceptable
 * waiting time <tt>awt</tt>; times are in the unit of the rates.
 */
public abstract class MMcDelay {
    protected final double arrivalRate;
    protected final double serviceRate;

    /**
     * Indices of the measures returned by
     * {@link #birthDeath(double, double, double, int, int, double)}.
     */
    protected static final int DELAY = 0, ANSWERED = 1, ABANDONED = 2,
            BLOCKED = 3, QUEUE = 4;

    protected MMcDelay(double arrivalRate, double serviceRate) {
        this.arrivalRate = arrivalRate;
        this.serviceRate = serviceRate;
    }

    /**
     * Returns the service level with <tt>numServers</tt> servers and
     * acceptable waiting time <tt>awt</tt>.
     */
    public abstract double getServiceLevel(int numServers, double awt);

    /**
     * Returns the smallest number of servers (at least 1) whose service level
     * {@link #getServiceLevel(int, double)} for <tt>awt</tt> is at least
     * <tt>targetSL</tt>.
     */
    public int minServer(double awt, double targetSL) {
        return minServer(n -> getServiceLevel(n, awt), targetSL,
                arrivalRate / serviceRate);
    }

    /**
     * Returns the smallest <tt>n &gt;= 1</tt> with
     * <tt>sl(n) &gt;= target</tt>, for a service level <tt>sl</tt> that
     * grows with <tt>n</tt>: brackets upward from the load, in steps of its
     * square root, then bisects. If the computed service level stops growing
     * below the target (e.g. a target of 1), returns where it stopped.
     */
    protected static int minServer(IntToDoubleFunction sl, double target,
            double load) {
        if (sl.applyAsDouble(1) >= target)
            return 1;
        int lo = 1;
        int hi = Math.max(2, (int) Math.ceil(load));
        int step = (int) Math.max(1, Math.ceil(Math.sqrt(load)));
        double prev = -1, s;
        while ((s = sl.applyAsDouble(hi)) < target) {
            if (hi > load && s <= prev)
                break;
            prev = s;
            lo = hi;
            hi += step;
        }
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (sl.applyAsDouble(mid) >= target)
                hi = mid;
            else
                lo = mid;
        }
        return hi;
    }

    /**
     * Computes the stationary measures of the birth-death queue with arrival
     * rate <tt>lambda</tt>, <tt>n</tt> servers of rate <tt>mu</tt>,
     * abandonment rate <tt>theta</tt> per waiting call (0 for none) and at
     * most <tt>capacity</tt> waiting calls, an arrival finding the waiting
     * room full being lost (negative for no limit: the distribution is then
     * summed until its terms are negligible). The state weights are kept as
     * logarithms, so no overflow occurs.
     * <p>
     * An arriving call with <tt>j</tt> calls waiting ahead reaches a server
     * after the sum of independent exponential times of rates
     * <tt>n mu + i theta</tt>, <tt>i = j, ..., 0</tt>, unless its own
     * patience (rate <tt>theta</tt>) ends first.
     *
     * @return the measures, seen by arrivals, at indices {@link #DELAY} (all
     *         servers busy, blocked calls included), {@link #ANSWERED}
     *         (answered within <tt>awt</tt>), {@link #ABANDONED} (abandoned
     *         within <tt>awt</tt>), {@link #BLOCKED} (lost), and the mean
     *         number of waiting calls at {@link #QUEUE}; all NaN if the queue
     *         has no limit and is unstable.
     */
    protected static double[] birthDeath(double lambda, double mu,
            double theta, int capacity, int n, double awt) {
        double[] res = new double[5];
        if (capacity < 0 && theta <= 0 && lambda >= n * mu) {
            java.util.Arrays.fill(res, Double.NaN);
            return res;
        }
        // logarithms of the unnormalized state probabilities
        double[] lw = new double[capacity < 0 ? 2 * n + 64 : n + capacity + 1];
        double logLambda = Math.log(lambda);
        double top = 0;
        int last = 0;
        for (int k = 1; capacity < 0 || k <= n + capacity; k++) {
            double death = Math.min(k, n) * mu + Math.max(0, k - n) * theta;
            double l = lw[k - 1] + logLambda - Math.log(death);
            if (capacity < 0 && k > n && death >= lambda && l < top - 50)
                break;
            if (k == lw.length)
                lw = java.util.Arrays.copyOf(lw, 2 * k);
            lw[k] = l;
            top = Math.max(top, l);
            last = k;
        }
        double total = 0;
        for (int k = 0; k <= last; k++)
            total += Math.exp(lw[k] - top);

        // per waiting position j: P(V > t) for V of rates n mu + i theta and
        // P(U > t) for U of rates n mu + theta + i theta, i = 0..j, each a
        // negative binomial (Poisson if theta = 0) distribution function
        double nmu = n * mu;
        double g = theta > 0 ? -Math.expm1(-theta * awt) / theta : awt;
        double logG = Math.log(g);
        double lpV = -nmu * awt, lpU = -(nmu + theta) * awt;
        double tailV = 0, tailU = 0;
        double stillWaiting = Math.exp(-theta * awt);
        for (int k = 0; k <= last; k++) {
            double p = Math.exp(lw[k] - top) / total;
            if (k < n) {
                res[ANSWERED] += p;
                continue;
            }
            int j = k - n;
            res[DELAY] += p;
            res[QUEUE] += j * p;
            if (k == n + capacity) {
                res[BLOCKED] = p;
                break;
            }
            if (j > 0) {
                lpV += Math.log((nmu + (j - 1) * theta) / j) + logG;
                lpU += Math.log((nmu + j * theta) / j) + logG;
            }
            tailV += Math.exp(lpV);
            tailU += Math.exp(lpU);
            double answered = nmu / (nmu + (j + 1) * theta)
                    * (1 - Math.min(1, tailU));
            double waiting = Math.min(1, tailV) * stillWaiting;
            res[ANSWERED] += p * answered;
            res[ABANDONED] += p * Math.max(0, 1 - answered - waiting);
        }
        return res;
    }
}
