// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.probdist;

import org.apache.commons.math3.distribution.TriangularDistribution;

/**
 * The triangular distribution.
 */
public class TriangularDist {

    /**
     * Returns the inverse distribution function at u of the triangular distribution on [a, b] with mode m
     * (a when a == b).
     */
    public static double inverseF(double a, double b, double m, double u) {
        if (a == b)
            return a;
        return new TriangularDistribution(null, a, m, b).inverseCumulativeProbability(u);
    }
}
