// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

import cern.colt.matrix.DoubleMatrix2D;

/**
 * A contact-centre evaluator by simulation. Repeated calls to {@link #eval()}
 * use the same random numbers (common random numbers) until
 * {@link #newSeeds()} is called.
 */
public interface ContactCenterSim extends ContactCenterEval {
   /**
    * Moves the random streams to new substreams, so that the following
    * evaluations use random numbers independent of the previous ones.
    */
   void newSeeds();

   /**
    * Returns the Student-t confidence interval of a performance measure, over
    * the replications or batches of the last evaluation.
    * @param pm the performance measure
    * @param level the confidence level, e.g. 0.95
    * @return the lower bounds [0] and upper bounds [1], each shaped like the
    *         measure
    */
   DoubleMatrix2D[] getConfidenceInterval(PerformanceMeasureType pm, double level);

   /** Returns a text report of the measures with their confidence intervals. @return the report */
   String formatStatistics();
}
