// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters;

import umontreal.iro.lecuyer.probdist.Distribution;
import umontreal.iro.lecuyer.randvar.RandomVariateGen;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * A generator of random times whose distribution depends on the period: one distribution per
 * model period p (0 = preliminary, 1 to P = main periods, P+1 = wrap-up), all drawing from one
 * stream. Times are in the model's default unit.
 */
public class MultiPeriodGen {
    private final RandomVariateGen[] gens;

    /**
     * Builds a generator using the stream <tt>stream</tt> and the distribution <tt>dists[p]</tt> in model period p.
     */
    public MultiPeriodGen(RandomStream stream, Distribution[] dists) {
        gens = new RandomVariateGen[dists.length];
        for (int p = 0; p < dists.length; p++) {
            gens[p] = new RandomVariateGen(stream, dists[p]);
        }
    }

    /**
     * Returns the mean time in model period <tt>p</tt> (0 means no time at all, infinity means never).
     */
    public double getMean(int p) {
        return gens[p].getDistribution().getMean();
    }

    /**
     * Returns a random time for model period <tt>p</tt>.
     */
    public double nextDouble(int p) {
        return gens[p].nextDouble();
    }
}
