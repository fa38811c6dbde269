// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.router;

import umontreal.iro.lecuyer.contactcenters.contact.Contact;

/**
 * Gives, for one contact type, the rank of each agent group for a contact
 * (see {@link OverflowAndPriorityRouter}). Implementations have a public
 * constructor {@code (CallCenter cc, int type, java.util.Map prop)}.
 */
public interface RankFunction {
   /**
    * Fills {@code ranks[i]} with the rank of group {@code i} for contact
    * {@code c}: the smallest finite rank wins, and an infinite rank excludes
    * the group.
    * @param c the contact
    * @param ranks the ranks, one per agent group
    * @return {@code true} if the ranks are valid
    */
   boolean updateRanks(Contact c, double[] ranks);

   /**
    * Tells whether group {@code i} can ever get a finite rank.
    * @param i the agent group
    * @return {@code true} if the group can serve the type
    */
   boolean canReturnFiniteRank(int i);
}
