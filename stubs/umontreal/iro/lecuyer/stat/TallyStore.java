// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.stat;

import java.util.Arrays;

/**
 * A {@link Tally} that also keeps its observations, so that covariances can be computed.
 */
public class TallyStore extends Tally {
    private double[] obs;

    public TallyStore() {
        super();
    }

    @Override
    public void init() {
        super.init();
        obs = new double[16];
    }

    @Override
    public void add(double x) {
        int i = numberObs();
        if (i == obs.length)
            obs = Arrays.copyOf(obs, 2 * i);
        obs[i] = x;
        // Unlike SSJ, which throws, this stub allows unequal observation counts.
        super.add(x);
    }

    /**
     * Returns the sample covariance (with n - 1) of these observations and those of t, paired in the order
     * added; covariance(t) and t.covariance(this) are equal.
     */
    public double covariance(TallyStore t) {
        int n = numberObs();
        if (n < 2)
            return Double.NaN;
        double m1 = average(), m2 = t.average(), sum = 0;
        for (int i = 0; i < n; i++)
            sum += (obs[i] - m1) * (t.obs[i] - m2);
        return sum / (n - 1);
    }
}
