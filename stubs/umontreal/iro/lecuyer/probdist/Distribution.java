// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.probdist;

/**
 * A probability distribution on the real line.
 */
public interface Distribution {

    /**
     * Returns the inverse distribution function: the smallest x with F(x) >= u, for u in (0,1).
     */
    double inverseF(double u);

    /**
     * Returns the mean.
     */
    double getMean();
}
