// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

/**
 * Kinds of service and patience time distributions, each given by its mean.
 */
public enum TimeDistributionType {
    /** Exponential times. */
    EXPONENTIAL,
    /** Times always equal to the mean. */
    CONSTANT
}
