// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.randvar;

import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Generates standard normal variates. SSJ's acceptance-complement ratio method gives the same distribution as
 * the inversion of {@link NormalGen}, which is used here.
 */
public class NormalACRGen extends NormalGen {

    public NormalACRGen(RandomStream s) {
        super(s);
    }
}
