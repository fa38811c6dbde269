// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.probdist;

/**
 * The degenerate distribution at a constant c (c may be infinite).
 */
public class ConstantDist implements Distribution {
    private final double c;

    public ConstantDist(double c) {
        this.c = c;
    }

    public double inverseF(double u) {
        return c;
    }

    public double getMean() {
        return c;
    }
}
