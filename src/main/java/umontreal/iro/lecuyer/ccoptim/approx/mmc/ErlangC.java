package umontreal.iro.lecuyer.ccoptim.approx.mmc;

/**
 * The Erlang-C delay model M/M/n: Poisson arrivals at rate <tt>lambda</tt>,
 * <tt>n</tt> exponential servers of rate <tt>mu</tt>, FIFO queue, no
 * abandonment. With a finite capacity <tt>K</tt>, at most <tt>K</tt> calls
 * wait (M/M/n/n+K) and the calls finding the waiting room full are lost;
 * they count as delayed and not answered within the acceptable waiting time.
 */
public class ErlangC extends MMcDelay {
    private final int capacity;

    /**
     * Constructs the model with an infinite queue.
     */
    public ErlangC(double arrivalRate, double serviceRate) {
        this(arrivalRate, serviceRate, -1);
    }

    /**
     * Constructs the model with at most <tt>capacity</tt> waiting calls
     * (negative for an infinite queue).
     */
    public ErlangC(double arrivalRate, double serviceRate, int capacity) {
        super(arrivalRate, serviceRate);
        this.capacity = capacity;
    }

    /**
     * Returns the probability that an arriving call finds all
     * <tt>numServers</tt> servers busy: the Erlang-C formula
     * <tt>C = n B/(n - a(1 - B))</tt> from the Erlang-B value <tt>B</tt>
     * for an infinite queue (1 if <tt>a &gt;= n</tt>), the stationary
     * distribution otherwise.
     */
    public double getProbDelay(int numServers) {
        if (capacity >= 0)
            return birthDeath(arrivalRate, serviceRate, 0, capacity,
                    numServers, 0)[DELAY];
        double a = arrivalRate / serviceRate;
        if (a >= numServers)
            return 1;
        double b = ErlangB.getProbBlocking(a, numServers);
        return numServers * b / (numServers - a * (1 - b));
    }

    /**
     * Returns the fraction of calls answered within <tt>awt</tt>:
     * <tt>1 - C exp(-(n mu - lambda) awt)</tt> for an infinite queue (0 if
     * unstable).
     */
    public double getServiceLevel(int numServers, double awt) {
        if (capacity >= 0)
            return birthDeath(arrivalRate, serviceRate, 0, capacity,
                    numServers, awt)[ANSWERED];
        if (arrivalRate >= numServers * serviceRate)
            return 0;
        return 1 - getProbDelay(numServers)
                * Math.exp(-(numServers * serviceRate - arrivalRate) * awt);
    }

    /**
     * Returns the mean waiting time of the calls that enter the queue:
     * <tt>C/(n mu - lambda)</tt> for an infinite queue (infinite if
     * unstable).
     */
    public double getAverageWaitTime(int numServers) {
        if (capacity >= 0) {
            double[] m = birthDeath(arrivalRate, serviceRate, 0, capacity,
                    numServers, 0);
            return m[QUEUE] == 0 ? 0 : m[QUEUE] / (arrivalRate * (1 - m[BLOCKED]));
        }
        if (arrivalRate >= numServers * serviceRate)
            return Double.POSITIVE_INFINITY;
        return getProbDelay(numServers)
                / (numServers * serviceRate - arrivalRate);
    }

    /**
     * Returns the delay probability {@link #getProbDelay(int)} with
     * <tt>numServers</tt> servers and at most <tt>capacity</tt> waiting calls
     * (negative for no limit).
     */
    public static double getProbDelay(double arrivalRate, double serviceRate,
            int capacity, int numServers) {
        return new ErlangC(arrivalRate, serviceRate, capacity)
                .getProbDelay(numServers);
    }

    /**
     * Returns the service level {@link #getServiceLevel(int, double)} with an
     * infinite queue.
     */
    public static double getServiceLevel(double arrivalRate,
            double serviceRate, int numServers, double awt) {
        return new ErlangC(arrivalRate, serviceRate).getServiceLevel(
                numServers, awt);
    }
}
