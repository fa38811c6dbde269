// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.router;

import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.queue.WaitingQueue;
import umontreal.iro.lecuyer.contactcenters.server.Agent;
import umontreal.iro.lecuyer.contactcenters.server.AgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.DetailedAgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Priority routing by rank matrices, one waiting queue per contact type. A
 * new contact of type k goes to a free agent of the group i with the smallest
 * finite {@link #getRankForAgentSelection(int, int)}; groups tied on the rank
 * are chosen at random, with probabilities proportional to
 * {@code weightsTG[k][i]} if given. Otherwise it waits in queue k. A free
 * agent of group i takes the head of the non-empty queue k with the smallest
 * finite {@link #getRankForContactSelection(int, int)}; ties go to the longest
 * waiting head (waiting time times {@code weightsGT[i][k]} if given). A rank
 * of +infinity means "cannot"; the rank hooks are called at every decision.
 */
public class AgentsPrefRouter extends Router {
   /** Ranks of the groups for each contact type (K x I), used for agent selection. */
   protected double[][] ranksTG;
   /** Ranks of the contact types for each group (I x K), used for contact selection. */
   protected double[][] ranksGT;
   /** Weights for ties in agent selection (K x I), or {@code null}. */
   protected double[][] weightsTG;
   /** Weights for ties in contact selection (I x K), or {@code null}. */
   protected double[][] weightsGT;
   private RandomStream streamAgentSelection;
   private final int[] tied;

   /**
    * Constructs a router from its rank and weight matrices. A missing rank
    * matrix is the transpose of the other.
    * @param ranksTG ranks of the groups for each type (K x I)
    * @param ranksGT ranks of the types for each group (I x K)
    * @param weightsTG tie weights for agent selection, or {@code null}
    * @param weightsGT tie weights for contact selection, or {@code null}
    */
   public AgentsPrefRouter(double[][] ranksTG, double[][] ranksGT, double[][] weightsTG, double[][] weightsGT) {
      super(numTypes(ranksTG, ranksGT), numTypes(ranksTG, ranksGT), numGroups(ranksTG, ranksGT));
      this.ranksTG = ranksTG != null ? ranksTG : transpose(ranksGT);
      this.ranksGT = ranksGT != null ? ranksGT : transpose(ranksTG);
      this.weightsTG = weightsTG;
      this.weightsGT = weightsGT;
      tied = new int[getNumAgentGroups()];
   }

   private static int numTypes(double[][] tg, double[][] gt) {
      return tg != null ? tg.length : gt[0].length;
   }

   private static int numGroups(double[][] tg, double[][] gt) {
      return tg != null ? tg[0].length : gt.length;
   }

   static double[][] transpose(double[][] m) {
      double[][] t = new double[m[0].length][m.length];
      for (int a = 0; a < m.length; a++)
         for (int b = 0; b < m[a].length; b++)
            t[b][a] = m[a][b];
      return t;
   }

   /** Group {@code i} can serve type {@code k} if one of its two ranks is finite. */
   @Override
   public boolean canServe(int i, int k) {
      return ranksTG[k][i] < Double.POSITIVE_INFINITY || ranksGT[i][k] < Double.POSITIVE_INFINITY;
   }

   /** Returns the type-to-group ranks. @return the K x I matrix */
   public double[][] getRanksTG() {
      return ranksTG;
   }

   /**
    * Sets the type-to-group ranks.
    * @param r the K x I matrix
    */
   public void setRanksTG(double[][] r) {
      ranksTG = r;
   }

   /** Returns the group-to-type ranks. @return the I x K matrix */
   public double[][] getRanksGT() {
      return ranksGT;
   }

   /**
    * Sets the group-to-type ranks.
    * @param r the I x K matrix
    */
   public void setRanksGT(double[][] r) {
      ranksGT = r;
   }

   /**
    * Sets the stream breaking ties between agent groups; without a stream the
    * first tied group is taken.
    * @param s the random stream
    */
   public void setStreamAgentSelection(RandomStream s) {
      streamAgentSelection = s;
   }

   /** Returns the stream breaking ties between agent groups. @return the stream */
   public RandomStream getStreamAgentSelection() {
      return streamAgentSelection;
   }

   /**
    * Returns the rank of type {@code k} for a free agent of group {@code i}.
    * @param i the agent group
    * @param k the contact type
    * @return {@code ranksGT[i][k]}
    */
   protected double getRankForContactSelection(int i, int k) {
      return ranksGT[i][k];
   }

   /**
    * Returns the rank of group {@code i} for a new contact of type {@code k}.
    * @param k the contact type
    * @param i the agent group
    * @return {@code ranksTG[k][i]}
    */
   protected double getRankForAgentSelection(int k, int i) {
      return ranksTG[k][i];
   }

   /**
    * Tells whether group {@code i} may now take a type-{@code k} contact
    * waiting since {@code enqueueTime} (always, without routing delays).
    */
   boolean canTake(int i, int k, double enqueueTime) {
      return true;
   }

   @Override
   protected EndServiceEvent selectAgent(Contact c) {
      int k = c.getTypeId();
      int numGroups = getNumAgentGroups();
      double best = Double.POSITIVE_INFINITY;
      int n = 0;
      double now = getSimulator().time();
      for (int i = 0; i < numGroups; i++) {
         AgentGroup g = getAgentGroup(i);
         if (g.getNumFreeAgents() <= 0 || !canTake(i, k, now))
            continue;
         double r = getRankForAgentSelection(k, i);
         if (!(r < Double.POSITIVE_INFINITY))
            continue;
         if (r < best) {
            best = r;
            n = 0;
         }
         if (r == best)
            tied[n++] = i;
      }
      if (n == 0)
         return null;
      int i = tied[0];
      if (n > 1 && streamAgentSelection != null) {
         if (weightsTG == null)
            i = tied[streamAgentSelection.nextInt(0, n - 1)];
         else {
            double sum = 0;
            for (int j = 0; j < n; j++)
               sum += weightsTG[k][tied[j]];
            double u = streamAgentSelection.nextDouble() * sum;
            for (int j = 0; j < n; j++) {
               i = tied[j];
               u -= weightsTG[k][i];
               if (u < 0)
                  break;
            }
         }
      }
      AgentGroup g = getAgentGroup(i);
      if (g instanceof DetailedAgentGroup)
         return ((DetailedAgentGroup) g).getLongestIdleAgent().serve(c);
      return g.serve(c);
   }

   @Override
   protected DequeueEvent selectWaitingQueue(Contact c) {
      return getWaitingQueue(c.getTypeId()).add(c);
   }

   @Override
   protected DequeueEvent selectContact(AgentGroup g, Agent a) {
      int i = g.getId();
      int numTypes = getNumContactTypes();
      double best = Double.POSITIVE_INFINITY;
      double bestWait = -1;
      WaitingQueue bestQueue = null;
      for (int k = 0; k < numTypes; k++) {
         WaitingQueue q = getWaitingQueue(k);
         if (q.isEmpty() || !canTake(i, k, q.getFirst().getEnqueueTime()))
            continue;
         double r = getRankForContactSelection(i, k);
         if (!(r < Double.POSITIVE_INFINITY) || r > best)
            continue;
         double w = q.getFirst().getEffectiveQueueTime();
         if (weightsGT != null)
            w *= weightsGT[i][k];
         if (r < best || w > bestWait) {
            best = r;
            bestWait = w;
            bestQueue = q;
         }
      }
      return bestQueue == null ? null : bestQueue.removeFirst(0);
   }
}
