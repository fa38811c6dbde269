// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.probdist;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * The normal distribution with mean mu and standard deviation sigma (sigma = 0 gives the constant mu).
 */
public class NormalDist implements Distribution {
    private static final NormalDistribution STD = new NormalDistribution(null, 0, 1);
    private final double mu;
    private final double sigma;

    public NormalDist(double mu, double sigma) {
        this.mu = mu;
        this.sigma = sigma;
    }

    /**
     * Returns the inverse distribution function at u of the normal distribution with mean mu and standard
     * deviation sigma.
     */
    public static double inverseF(double mu, double sigma, double u) {
        return mu + sigma * STD.inverseCumulativeProbability(u);
    }

    public double inverseF(double u) {
        return inverseF(mu, sigma, u);
    }

    public double getMean() {
        return mu;
    }
}
