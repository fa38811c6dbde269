// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.probdist;

/**
 * A discrete distribution over a finite set of values given in increasing order, each with its probability.
 * The probabilities are normalised by their sum.
 */
public class DiscreteDistribution implements Distribution {
    private final double[] obs;
    private final double[] cumul;

    /**
     * Builds the distribution of the first n values of obs (in increasing order), value obs[i] having
     * probability prob[i].
     */
    public DiscreteDistribution(double[] obs, double[] prob, int n) {
        this.obs = new double[n];
        this.cumul = new double[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            this.obs[i] = obs[i];
            sum += prob[i];
            cumul[i] = sum;
        }
        for (int i = 0; i < n; i++)
            cumul[i] /= sum;
        cumul[n - 1] = 1.0;
    }

    public double inverseF(double u) {
        int lo = 0, hi = obs.length - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (cumul[mid] >= u)
                hi = mid;
            else
                lo = mid + 1;
        }
        return obs[lo];
    }

    public double getMean() {
        double mean = 0, prev = 0;
        for (int i = 0; i < obs.length; i++) {
            mean += obs[i] * (cumul[i] - prev);
            prev = cumul[i];
        }
        return mean;
    }
}
