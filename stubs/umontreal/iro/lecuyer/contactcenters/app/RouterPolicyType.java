// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

/**
 * Names of the built-in routing policies (the <tt>routerPolicy</tt> of the router parameters).
 */
public enum RouterPolicyType {
    /** Priorities by the ranks matrices, ties broken by weights or at random. */
    AGENTSPREF,
    /** Like {@link #AGENTSPREF}, with minimal waiting times before a group takes a queued call. */
    AGENTSPREFWITHDELAYS,
    /** One queue per agent group; each call type ranks the groups with its rank function. */
    OVERFLOWANDPRIORITY
}
