package umontreal.iro.lecuyer.ccoptim.routing.function;

import java.util.Map;

import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.OverflowAndPriorityRouter;
import umontreal.iro.lecuyer.contactcenters.router.RankFunction;
import umontreal.iro.lecuyer.rng.LFSR113;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * This rank function prefers the groups with the smallest relative queue size.
 * 
 * <p>
 * This rank function checks the agent groups that can serve the given contact.
 * Groups having free agents are chosen first. Otherwise, among the groups with
 * agents, the one with the smallest relative queue size (number of waiting
 * contacts divided by the number of agents) is chosen. Ties are broken with
 * the group preferences, then randomly.
 * 
 */
public class RoutFuncMinCallQueue implements RankFunction
{
   private CallCenter cc = null;
   private int numGroups;
   /**
    * A finite entry marks an eligible group, and smaller entries are preferred when ratios tie.
    */
   private double [] prefGT = null;
   private boolean [] canServe = null;
   private int callType;

   private RandomStream rs = null;

   /**
    * Constructs a {@code RankFunction} instance which uses the relative queue
    * size and prescribed group preferences.
    * 
    * @param cc
    *           {@code CallCenter} instance for which this routing function
    *           applies;
    * @param type
    *           the call type number for which this router shall be used;
    * @param prop
    *           properties for this routing strategy.
    * @throws IllegalArgumentException
    *            if the length of the group preferences does not match the
    *            number of agent groups in the given call center.
    */
   public RoutFuncMinCallQueue (CallCenter cc, int type, Map prop)
   {
      this.cc = cc;

      numGroups = cc.getNumAgentGroups ();

      rs = new LFSR113 ();

      callType = type;

      prefGT = (double []) prop.get ("queueRanks");

      // The preferences are indexed by agent group, so a length mismatch is rejected up front.
      if (prefGT.length != numGroups)
         throw new IllegalArgumentException ("Error : The number of elements in " + "queueRanks for call type " + callType + " must be equal to "
               + "the number of agent groups !");

      canServe = new boolean [numGroups];
      int count = 0;
      for (int g = 0; g < numGroups; g++)
      {
         // Only finite preferences make a group eligible, and canReturnFiniteRank reports this
         // array.
         if (prefGT[g] < Double.POSITIVE_INFINITY)
         {
            canServe[g] = true;
            count++;
         }
         else
            canServe[g] = false;
      }

      System.out.println ("[Router] Call type (" + callType + ") : number of skill groups : " + count);
      System.out.print ("Ranks pref : ");
      for (int i = 0; i < numGroups; i++)
         System.out.printf ("%f%s", prefGT[i], i < numGroups - 1 ? ", " : "\n\n");
   }

   /**
    * Leaves one finite rank, on the chosen group, or copies the preferences when no eligible group
    * has agents. It always returns true.
    */
   public boolean updateRanks (Contact c, double [] ranks)
   {
      OverflowAndPriorityRouter r = (OverflowAndPriorityRouter) c.getRouter ();
      double bestRatio = Double.POSITIVE_INFINITY;
      double [] ratio = new double [numGroups];
      int bestCount = 0;
      double bestRank = Double.POSITIVE_INFINITY;

      // build ratio and find the min ratio
      for (int i = 0; i < numGroups; i++)
      {
         if (!canServe[i])
         {
            ratio[i] = Double.POSITIVE_INFINITY;
            continue;
         }
         if (r.getAgentGroup (i).getNumFreeAgents () > 0)
         {
            // -1 lies below any queue ratio, which is never negative, so a group with a free agent
            // always wins.
            ratio[i] = -1.;

            if (ratio[i] < bestRatio)
            {
               bestRatio = ratio[i];
               bestRank = prefGT[i];
               bestCount = 1;
            }
            else if (ratio[i] == bestRatio)
            {
               if (prefGT[i] < bestRank)
               {
                  bestRank = prefGT[i];
                  bestCount = 1;
               }
               else if (prefGT[i] == bestRank)
               {
                  bestCount++;
               }
            }
         }
         else if (r.getAgentGroup (i).getNumAgents () > 0)
         {
            // Waiting queue i is read as group i's queue. For example, 4 waiting with 2 agents
            // gives 2.0, and 3 waiting with 6 agents gives 0.5. The agent count is positive here,
            // so the division is defined.
            ratio[i] = r.getWaitingQueue (i).size () / (double) r.getAgentGroup (i).getNumAgents ();
            // Among equal ratios only the smallest preference is kept, and bestCount counts the
            // groups tied on both.
            if (ratio[i] < bestRatio)
            {
               bestRatio = ratio[i];
               bestRank = prefGT[i];
               bestCount = 1;
            }
            else if (ratio[i] == bestRatio)
            {
               if (prefGT[i] < bestRank)
               {
                  bestRank = prefGT[i];
                  bestCount = 1;
               }
               else if (prefGT[i] == bestRank)
               {
                  bestCount++;
               }
            }
         }
         else
            ratio[i] = Double.POSITIVE_INFINITY;
      }
      // set the preferred groups.
      if (bestRatio != Double.POSITIVE_INFINITY)
      {
         // infinite ranks for queues that are not
         // shortest
         for (int i = 0; i < numGroups; i++)
            ranks[i] = Double.POSITIVE_INFINITY;

         // randomly select one group among the ones
         // having the best ratio and best (ie smallest)
         // rank at the same time.
         int gr = 1;
         // nextInt draws uniformly from 1 to bestCount inclusive, and the gr-th tied group in
         // index order wins.
         if (bestCount > 1)
            gr = rs.nextInt (1, bestCount);
         int count = 0;
         for (int i = 0; i < numGroups; i++)
         {
            if (ratio[i] == bestRatio && prefGT[i] == bestRank)
               if (++count == gr)
               {
                  // All other entries stay infinite, so the router may only use this group.
                  ranks[i] = prefGT[i];
                  return true;
               }
         }

         // It should never get to this point.
         return true;
      }

      // No group able to serve the contact has agents :
      // update ranks with group preferences
      for (int i = 0; i < ranks.length; i++)
         ranks[i] = prefGT[i];

      return true;
   }

   public boolean canReturnFiniteRank (int i)
   {
      return canServe[i];
   }

}
