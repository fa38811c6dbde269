// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.hups;

/**
 * Stands in for the Niederreiter-Xing point set of SSJ, whose generator matrices are not available here: it
 * gives the first 2^k points of the base-2 Sobol sequence in dim dimensions (also a base-2 digital net), kept
 * to w binary digits.
 */
public class NiedXingSequenceBase2 extends DigitalNetBase2 {

    public NiedXingSequenceBase2(int k, int w, int dim) {
        super(1 << k, w, dim);
    }
}
