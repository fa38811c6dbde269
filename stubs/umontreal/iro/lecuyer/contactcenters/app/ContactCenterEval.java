// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

import java.util.Map;

import cern.colt.matrix.DoubleMatrix2D;

/**
 * An evaluator of call-centre performance: set the options (e.g. the staffing), call
 * {@link #eval()}, then read the performance measures.
 */
public interface ContactCenterEval {
    /** Evaluates the performance measures with the current options. */
    void eval();

    /** Rebuilds the evaluator from its (possibly changed) parameters. */
    void reset();

    /**
     * Returns a new matrix holding the measure <tt>pm</tt> of the last evaluation.
     */
    DoubleMatrix2D getPerformanceMeasure(PerformanceMeasureType pm);

    PerformanceMeasureType[] getPerformanceMeasures();

    boolean hasPerformanceMeasure(PerformanceMeasureType pm);

    Object getEvalOption(EvalOptionType option);

    boolean hasEvalOption(EvalOptionType option);

    void setEvalOption(EvalOptionType option, Object value);

    int getNumAgentGroups();

    int getNumContactTypes();

    int getNumMainPeriods();

    String getAgentGroupName(int i);

    String getContactTypeName(int k);

    /** Returns the information on the last evaluation (a live map). */
    Map<String, Object> getEvalInfo();
}
