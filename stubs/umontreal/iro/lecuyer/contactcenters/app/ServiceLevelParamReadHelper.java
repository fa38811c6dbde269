// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

import java.util.List;

import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.ServiceLevelParams;
import umontreal.iro.lecuyer.util.TimeUnit;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;
import umontreal.iro.lecuyer.xmlbind.params.DurationArray;

/**
 * Reads a service-level definition: the acceptable waiting time (AWT) and the target of each call
 * type k and main period mp. Type index K means all types and period index P the whole horizon;
 * these indices are accepted even when there is a single type or period, and then mean the same as
 * index 0. The matrices of the parameters may have a single row (for all types) or a single column
 * (for all periods).
 */
public class ServiceLevelParamReadHelper {
    private final int numTypes;
    private final int numPeriods;
    private final TimeUnit defaultUnit;
    private final double[][] awt;
    private final double[][] target;

    /**
     * Reads <tt>p</tt> for a model with <tt>numTypes</tt> call types and <tt>numPeriods</tt> main
     * periods, converting the AWTs to <tt>defaultUnit</tt>.
     */
    public ServiceLevelParamReadHelper(ServiceLevelParams p, int numTypes, int numPeriods, TimeUnit defaultUnit) {
        this.numTypes = numTypes;
        this.numPeriods = numPeriods;
        this.defaultUnit = defaultUnit;
        int rows = numTypes > 1 ? numTypes + 1 : 1;
        int cols = numPeriods > 1 ? numPeriods + 1 : 1;
        awt = new double[rows][cols];
        target = new double[rows][cols];
        DurationArray a = p.getAwt();
        DoubleArray t = p.getTarget();
        if (a == null || t == null) {
            throw new IllegalArgumentException("A service level needs an awt and a target matrix");
        }
        for (int k = 0; k < rows; k++) {
            for (int mp = 0; mp < cols; mp++) {
                Duration d = get(a.getRows().get(entry(a.getRows().size(), k, rows, "awt")).getValue(), mp, cols, "awt");
                awt[k][mp] = CallCenter.getTime(d, defaultUnit);
                if (awt[k][mp] < 0) {
                    throw new IllegalArgumentException("Negative AWT for type " + k + ", period " + mp);
                }
                double v = get(t.getRows().get(entry(t.getRows().size(), k, rows, "target")).getValue(), mp, cols, "target");
                if (!(v >= 0 && v <= 1)) {
                    throw new IllegalArgumentException("Service level target " + v + " not in [0,1] for type " + k
                            + ", period " + mp);
                }
                target[k][mp] = v;
            }
        }
    }

    private static int entry(int size, int i, int n, String what) {
        if (size == 1) {
            return 0;
        }
        if (size != n) {
            throw new IllegalArgumentException("The " + what + " matrix has " + size + " rows, expected 1 or " + n);
        }
        return i;
    }

    private static <T> T get(List<T> row, int j, int n, String what) {
        if (row.size() == 1) {
            return row.get(0);
        }
        if (row.size() != n) {
            throw new IllegalArgumentException("A row of the " + what + " matrix has " + row.size()
                    + " values, expected 1 or " + n);
        }
        return row.get(j);
    }

    private int row(int k) {
        if (k < 0 || k > numTypes) {
            throw new IndexOutOfBoundsException("Call type index " + k + " not in [0," + numTypes + "]");
        }
        return numTypes > 1 ? k : 0;
    }

    private int col(int mp) {
        if (mp < 0 || mp > numPeriods) {
            throw new IndexOutOfBoundsException("Period index " + mp + " not in [0," + numPeriods + "]");
        }
        return numPeriods > 1 ? mp : 0;
    }

    /**
     * Returns the target service level (a fraction) of type k in main period mp.
     */
    public double getTarget(int k, int mp) {
        return target[row(k)][col(mp)];
    }

    /**
     * Changes the target service level of type k in main period mp.
     */
    public void setTarget(int k, int mp, double v) {
        target[row(k)][col(mp)] = v;
    }

    /**
     * Returns the AWT of type k in main period mp, in the time unit <tt>unit</tt>.
     */
    public double getAwt(int k, int mp, TimeUnit unit) {
        return TimeUnit.convert(getAwtDefault(k, mp), defaultUnit, unit);
    }

    /**
     * Returns the AWT of type k in main period mp, in the model's default time unit.
     */
    public double getAwtDefault(int k, int mp) {
        return awt[row(k)][col(mp)];
    }
}
