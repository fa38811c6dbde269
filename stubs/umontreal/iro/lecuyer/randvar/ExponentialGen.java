// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.randvar;

import umontreal.iro.lecuyer.probdist.ExponentialDist;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Generates exponential variates by inversion.
 */
public class ExponentialGen extends RandomVariateGen {

    public ExponentialGen(RandomStream s, ExponentialDist dist) {
        super(s, dist);
    }
}
