package umontreal.iro.lecuyer.ccoptim.approx.mmc;

/**
 * The Erlang-B loss model M/M/n/n: Poisson arrivals at rate <tt>lambda</tt>,
 * <tt>n</tt> exponential servers of rate <tt>mu</tt>, and calls finding all
 * servers busy are lost.
 */
public class ErlangB {
    private final double load;

    /**
     * Constructs the model for arrival rate <tt>arrivalRate</tt> and service
     * rate <tt>serviceRate</tt>.
     */
    public ErlangB(double arrivalRate, double serviceRate) {
        this.load = arrivalRate / serviceRate;
    }

    /**
     * Returns the blocking probability with <tt>numServers</tt> servers.
     */
    public double getProbBlocking(int numServers) {
        return getProbBlocking(load, numServers);
    }

    /**
     * Returns the smallest number of servers whose blocking probability is at
     * most <tt>targetBlocking</tt>.
     */
    public int minServer(double targetBlocking) {
        double b = 1;
        int n = 0;
        while (b > targetBlocking) {
            n++;
            b = load * b / (n + load * b);
        }
        return n;
    }

    /**
     * Returns the Erlang-B blocking probability <tt>B(n, a)</tt> for the
     * offered load <tt>a = load</tt> and <tt>n = numServers</tt>, by the
     * recursion <tt>B(0) = 1</tt>, <tt>B(k) = a B(k-1)/(k + a B(k-1))</tt>.
     */
    public static double getProbBlocking(double load, int numServers) {
        double b = 1;
        for (int k = 1; k <= numServers; k++)
            b = load * b / (k + load * b);
        return b;
    }
}
