// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.stat;

import cern.colt.matrix.DoubleMatrix2D;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;

/**
 * Statistical probes of a running simulation, per contact type and agent
 * group: row {@code k*I' + i} of a one-column matrix, with {@code k = K} and
 * {@code i = I} for the totals (when there is more than one type or group).
 */
public interface CallCenterStatProbes {
   /**
    * Returns the averages of the observations of {@code pm}.
    * @param pm the performance measure
    * @return the (K'I') x 1 matrix of averages (0 without observation)
    */
   DoubleMatrix2D getAverage(PerformanceMeasureType pm);

   /**
    * Returns the maxima of the observations of {@code pm}.
    * @param pm the performance measure
    * @return the (K'I') x 1 matrix of maxima (0 without observation)
    */
   DoubleMatrix2D getMax(PerformanceMeasureType pm);
}
