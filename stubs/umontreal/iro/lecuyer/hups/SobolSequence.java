// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.hups;

/**
 * The first n points of the Sobol sequence in dim dimensions (commons-math3's direction numbers).
 */
public class SobolSequence extends DigitalNetBase2 {

    public SobolSequence(int n, int dim) {
        super(n, 31, dim);
    }
}
