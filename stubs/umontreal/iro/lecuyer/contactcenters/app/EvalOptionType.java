// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

/**
 * Options of an evaluator, set with {@link ContactCenterEval#setEvalOption(EvalOptionType, Object)}.
 */
public enum EvalOptionType {
    /**
     * The staffing: an <tt>int[]</tt> with one number of agents per group (for every main period), or
     * with one per group and main period at index <tt>numPeriods*i + p</tt>.
     */
    STAFFINGVECTOR,
    /** The main period evaluated (an <tt>Integer</tt>, 0-based). */
    CURRENTPERIOD
}
