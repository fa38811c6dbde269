// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.hups;

import org.apache.commons.math3.random.SobolSequenceGenerator;

import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * The first points of the base-2 Sobol sequence (from commons-math3), kept to w binary digits, with an
 * optional random digital shift of 31 digits. Each coordinate is returned at the centre of its cell of width
 * 2^-31, so it lies strictly inside (0,1).
 */
public class DigitalNetBase2 extends PointSet {
    private static final int BITS = 31;
    private final int[][] digits;
    private final int[] shift;

    /**
     * Builds the first n points of the Sobol sequence in dim dimensions (at most 1000), kept to w digits.
     */
    protected DigitalNetBase2(int n, int w, int dim) {
        SobolSequenceGenerator gen = new SobolSequenceGenerator(dim);
        int mask = w >= BITS ? (1 << BITS) - 1 : ((1 << w) - 1) << (BITS - w);
        digits = new int[n][dim];
        for (int i = 0; i < n; i++) {
            double[] x = gen.nextVector();
            for (int j = 0; j < dim; j++)
                digits[i][j] = (int) ((long) Math.scalb(x[j], 52) >>> (52 - BITS)) & mask;
        }
        shift = new int[dim];
    }

    public int getNumPoints() {
        return digits.length;
    }

    public double getCoordinate(int i, int j) {
        return Math.scalb((digits[i][j] ^ shift[j]) + 0.5, -BITS);
    }

    /**
     * Draws a new random digital shift: coordinate j of every point is XORed with the same 31 random digits.
     */
    public void addRandomShift(RandomStream s) {
        for (int j = 0; j < shift.length; j++)
            shift[j] = (int) Math.scalb(s.nextDouble(), BITS);
    }
}
