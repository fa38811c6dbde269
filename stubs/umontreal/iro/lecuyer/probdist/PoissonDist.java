// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.probdist;

import org.apache.commons.math3.distribution.PoissonDistribution;

/**
 * The Poisson distribution.
 */
public class PoissonDist {

    /**
     * Returns the smallest x with P[X <= x] >= u for the Poisson distribution with mean lambda (0 if lambda is 0).
     */
    public static int inverseF(double lambda, double u) {
        if (lambda == 0)
            return 0;
        return new PoissonDistribution(null, lambda, PoissonDistribution.DEFAULT_EPSILON,
                PoissonDistribution.DEFAULT_MAX_ITERATIONS).inverseCumulativeProbability(u);
    }
}
