// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind;

import java.util.List;

import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.xmlbind.params.BooleanArray;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;
import umontreal.iro.lecuyer.xmlbind.params.DurationArray;
import umontreal.iro.lecuyer.xmlbind.params.IntArray;

/**
 * Converts Java arrays to and from their XML-bound forms. Rows may have different lengths;
 * <tt>null</tt> converts to <tt>null</tt>.
 */
public class ArrayConverter {
    private ArrayConverter() {}

    public static DoubleArray marshalArray(double[][] a) {
        if (a == null) {
            return null;
        }
        DoubleArray res = new DoubleArray();
        for (double[] r : a) {
            DoubleArray.Row row = new DoubleArray.Row();
            for (double v : r) {
                row.getValue().add(v);
            }
            res.getRows().add(row);
        }
        return res;
    }

    public static IntArray marshalArray(int[][] a) {
        if (a == null) {
            return null;
        }
        IntArray res = new IntArray();
        for (int[] r : a) {
            IntArray.Row row = new IntArray.Row();
            for (int v : r) {
                row.getValue().add(v);
            }
            res.getRows().add(row);
        }
        return res;
    }

    /**
     * Converts a matrix of durations, which must all be non-negative.
     */
    public static DurationArray marshalArrayNonNegative(Duration[][] a) {
        if (a == null) {
            return null;
        }
        DurationArray res = new DurationArray();
        for (Duration[] r : a) {
            DurationArray.Row row = new DurationArray.Row();
            for (Duration v : r) {
                if (v.getSign() < 0) {
                    throw new IllegalArgumentException("Negative duration: " + v);
                }
                row.getValue().add(v);
            }
            res.getRows().add(row);
        }
        return res;
    }

    public static double[][] unmarshalArray(DoubleArray a) {
        if (a == null) {
            return null;
        }
        double[][] res = new double[a.getRows().size()][];
        for (int i = 0; i < res.length; i++) {
            List<Double> row = a.getRows().get(i).getValue();
            res[i] = new double[row.size()];
            for (int j = 0; j < res[i].length; j++) {
                res[i][j] = row.get(j);
            }
        }
        return res;
    }

    public static int[][] unmarshalArray(IntArray a) {
        if (a == null) {
            return null;
        }
        int[][] res = new int[a.getRows().size()][];
        for (int i = 0; i < res.length; i++) {
            List<Integer> row = a.getRows().get(i).getValue();
            res[i] = new int[row.size()];
            for (int j = 0; j < res[i].length; j++) {
                res[i][j] = row.get(j);
            }
        }
        return res;
    }

    public static boolean[][] unmarshalArray(BooleanArray a) {
        if (a == null) {
            return null;
        }
        boolean[][] res = new boolean[a.getRows().size()][];
        for (int i = 0; i < res.length; i++) {
            List<Boolean> row = a.getRows().get(i).getValue();
            res[i] = new boolean[row.size()];
            for (int j = 0; j < res[i].length; j++) {
                res[i][j] = row.get(j);
            }
        }
        return res;
    }

    /**
     * Converts a matrix of durations.
     */
    public static Duration[][] unmarshalArray(DurationArray a) {
        if (a == null) {
            return null;
        }
        Duration[][] res = new Duration[a.getRows().size()][];
        for (int i = 0; i < res.length; i++) {
            res[i] = a.getRows().get(i).getValue().toArray(new Duration[0]);
        }
        return res;
    }
}
