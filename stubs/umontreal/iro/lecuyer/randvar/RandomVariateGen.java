// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.randvar;

import umontreal.iro.lecuyer.probdist.Distribution;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Generates random variates from a distribution by inversion, with uniforms taken from a stream.
 */
public class RandomVariateGen {
    protected RandomStream stream;
    protected Distribution dist;

    /**
     * Builds a generator of variates of dist, using the uniforms of s.
     */
    public RandomVariateGen(RandomStream s, Distribution dist) {
        this.stream = s;
        this.dist = dist;
    }

    /**
     * Returns the next variate: the inverse distribution function at the next uniform of the stream.
     */
    public double nextDouble() {
        return dist.inverseF(stream.nextDouble());
    }

    public Distribution getDistribution() {
        return dist;
    }
}
