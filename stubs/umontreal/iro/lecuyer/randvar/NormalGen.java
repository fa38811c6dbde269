// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.randvar;

import umontreal.iro.lecuyer.probdist.NormalDist;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Generates normal variates by inversion.
 */
public class NormalGen extends RandomVariateGen {

    /**
     * Builds a generator of standard normal variates.
     */
    public NormalGen(RandomStream s) {
        super(s, new NormalDist(0, 1));
    }

    /**
     * Returns a normal variate with mean mu and standard deviation sigma, using one uniform of s.
     */
    public static double nextDouble(RandomStream s, double mu, double sigma) {
        return NormalDist.inverseF(mu, sigma, s.nextDouble());
    }
}
