// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

import java.util.LinkedHashMap;
import java.util.Map;

import umontreal.iro.lecuyer.contactcenters.app.params.ReportParams;

/**
 * Base of evaluators: holds the evaluation information, and formats the report of all
 * performance measures.
 */
public abstract class AbstractContactCenterEval implements ContactCenterEval {
    private final Map<String, Object> evalInfo = new LinkedHashMap<String, Object>();

    public AbstractContactCenterEval() {}

    public Map<String, Object> getEvalInfo() {
        return evalInfo;
    }

    /**
     * Takes the report parameters, which the report does not use.
     */
    public void setReportParams(ReportParams reportParams) {
    }

    /**
     * Returns a text report of the evaluation information and of every performance measure.
     */
    public String formatStatistics() {
        return PerformanceMeasureFormat.formatStatistics(this);
    }
}
