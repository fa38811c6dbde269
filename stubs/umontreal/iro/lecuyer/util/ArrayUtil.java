// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.util;

import java.lang.reflect.Array;

/**
 * Static helpers on arrays.
 */
public class ArrayUtil {
    private ArrayUtil() {}

    /**
     * Returns a copy of the (possibly multi-dimensional) array <tt>array</tt>: nested arrays are copied
     * at every level, other elements are shared. The flag is unused (callers pass <tt>false</tt>).
     */
    public static Object deepClone(Object array, boolean flag) {
        if (array == null || !array.getClass().isArray()) {
            return array;
        }
        int n = Array.getLength(array);
        Object copy = Array.newInstance(array.getClass().getComponentType(), n);
        if (array.getClass().getComponentType().isPrimitive()) {
            System.arraycopy(array, 0, copy, 0, n);
        }
        else {
            for (int i = 0; i < n; i++) {
                Array.set(copy, i, deepClone(Array.get(array, i), flag));
            }
        }
        return copy;
    }

    /**
     * Returns a new array of the same component type with length <tt>newLength</tt>, holding the first
     * elements of <tt>array</tt>; extra slots are <tt>null</tt> or 0.
     */
    public static Object resizeArray(Object array, int newLength) {
        Object res = Array.newInstance(array.getClass().getComponentType(), newLength);
        System.arraycopy(array, 0, res, 0, Math.min(newLength, Array.getLength(array)));
        return res;
    }

    /**
     * Returns the transpose of the rectangular matrix <tt>m</tt>.
     */
    public static double[][] getTranspose(double[][] m) {
        int cols = m.length == 0 ? 0 : m[0].length;
        double[][] t = new double[cols][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < cols; j++) {
                t[j][i] = m[i][j];
            }
        }
        return t;
    }
}
