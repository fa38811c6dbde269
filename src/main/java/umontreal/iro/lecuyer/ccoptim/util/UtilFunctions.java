package umontreal.iro.lecuyer.ccoptim.util;

/**
 * Utility functions
 * 
 */

public class UtilFunctions {

    /**
     * Provides a deep copy of a two-dimensional array of <tt>double</tt>
     * 
     * @param m
     *            matrix to copy.
     * @return A deep copy of the given matrix.
     */
    public static double[][] duplicate(double[][] m) {
        // Rows may differ in length, and each copy keeps its own row's length. An empty outer
        // array gives an empty result. A null matrix or null row throws NullPointerException.
        double a[][] = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            a[i] = new double[m[i].length];
            System.arraycopy(m[i], 0, a[i], 0, a[i].length);
        }
        return a;
    }

    /**
     * Provides a deep copy of a two-dimensional array of <tt>float</tt>
     * 
     * @param m
     *            matrix to copy.
     * @return A deep copy of the given matrix.
     */
    public static float[][] duplicate(float[][] m) {
        // Same row-by-row copy as the double version.
        float a[][] = new float[m.length][];
        for (int i = 0; i < m.length; i++) {
            a[i] = new float[m[i].length];
            System.arraycopy(m[i], 0, a[i], 0, a[i].length);
        }
        return a;
    }

    /**
     * Provides a deep copy of a two-dimensional array of <tt>int</tt>
     * 
     * @param m
     *            matrix to copy.
     * @return A deep copy of the given matrix.
     */
    public static int[][] duplicate(int[][] m) {
        // Same row-by-row copy as the double version.
        int a[][] = new int[m.length][];
        for (int i = 0; i < m.length; i++) {
            a[i] = new int[m[i].length];
            System.arraycopy(m[i], 0, a[i], 0, a[i].length);
        }
        return a;
    }

    /**
     * Provides a deep copy of a two-dimensional array of <tt>long</tt>
     * 
     * @param m
     *            matrix to copy.
     * @return A deep copy of the given matrix.
     */
    public static long[][] duplicate(long[][] m) {
        // Same row-by-row copy as the double version.
        long a[][] = new long[m.length][];
        for (int i = 0; i < m.length; i++) {
            a[i] = new long[m[i].length];
            System.arraycopy(m[i], 0, a[i], 0, a[i].length);
        }
        return a;
    }

}
