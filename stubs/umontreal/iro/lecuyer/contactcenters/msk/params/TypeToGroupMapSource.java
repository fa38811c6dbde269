// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

/**
 * Sources from which the type-to-group map is derived.
 */
public enum TypeToGroupMapSource {
    /** For each type, the groups with a finite type-to-group rank, by increasing rank. */
    RANKS_TG
}
