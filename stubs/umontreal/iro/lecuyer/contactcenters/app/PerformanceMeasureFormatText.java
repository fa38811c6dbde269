// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

import cern.colt.matrix.DoubleMatrix2D;

/**
 * Text tables of performance measures estimated by simulation.
 */
public class PerformanceMeasureFormatText {
    public PerformanceMeasureFormatText() {}

    /**
     * Returns a table of the measure <tt>pm</tt> of the last simulation of <tt>sim</tt>: for each row
     * and column, the estimate and its confidence interval at level <tt>confidenceLevel</tt>.
     */
    public String formatStatisticsDetailed(ContactCenterSim sim, double confidenceLevel, PerformanceMeasureType pm) {
        DoubleMatrix2D m = sim.getPerformanceMeasure(pm);
        DoubleMatrix2D[] ci = sim.getConfidenceInterval(pm, confidenceLevel);
        StringBuilder sb = new StringBuilder();
        sb.append(pm.getDescription()).append(String.format(" (%g%% confidence intervals)%n", 100 * confidenceLevel));
        for (int r = 0; r < m.rows(); r++) {
            for (int c = 0; c < m.columns(); c++) {
                String name = PerformanceMeasureFormat.rowName(sim, pm, r, m.rows());
                if (m.columns() > 1) {
                    name += ", " + PerformanceMeasureFormat.columnName(sim, pm, c, m.columns());
                }
                sb.append(String.format("%-36s %12.6g  [%.6g, %.6g]%n", name, m.get(r, c), ci[0].get(r, c), ci[1].get(r, c)));
            }
        }
        return sb.toString();
    }
}
