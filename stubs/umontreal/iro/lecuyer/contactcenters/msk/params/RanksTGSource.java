// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

/**
 * Sources from which the type-to-group ranks matrix is derived.
 */
public enum RanksTGSource {
    /** The transpose of the group-to-type ranks matrix. */
    RANKS_GT
}
