// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.probdist;

import org.apache.commons.math3.distribution.GammaDistribution;

/**
 * The gamma distribution with shape alpha and rate lambda.
 */
public class GammaDist implements Distribution {
    private final GammaDistribution dist;

    public GammaDist(double alpha, double lambda) {
        dist = new GammaDistribution(null, alpha, 1.0 / lambda);
    }

    public double cdf(double x) {
        return dist.cumulativeProbability(x);
    }

    public double inverseF(double u) {
        return dist.inverseCumulativeProbability(u);
    }

    public double getMean() {
        return dist.getNumericalMean();
    }
}
