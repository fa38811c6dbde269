// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.randvarmulti;

import umontreal.iro.lecuyer.randvar.NormalGen;

/**
 * Generates multinormal vectors with mean mu from the standard normal variates of a {@link NormalGen}.
 */
public abstract class MultinormalGen {
    protected final NormalGen gen1;
    protected final double[] mu;

    protected MultinormalGen(NormalGen gen1, double[] mu) {
        this.gen1 = gen1;
        this.mu = mu.clone();
    }
}
