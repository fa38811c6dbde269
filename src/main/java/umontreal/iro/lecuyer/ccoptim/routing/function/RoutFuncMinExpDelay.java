package umontreal.iro.lecuyer.ccoptim.routing.function;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Map;

import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.contactcenters.Initializable;
import umontreal.iro.lecuyer.contactcenters.ToggleElement;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.stat.CallCenterStatProbes;
import umontreal.iro.lecuyer.contactcenters.msk.stat.CallCenterStatWithSlidingWindows;
import umontreal.iro.lecuyer.contactcenters.router.OverflowAndPriorityRouter;
import umontreal.iro.lecuyer.contactcenters.router.RankFunction;
import umontreal.iro.lecuyer.rng.LFSR113;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * This class implements an approximation of the
 * {@code least-remaining-capacity-with-measure-feedback} (LRCFB) strategy.
 * 
 * <p>
 * The method {@code updateRanks} does the following:
 * 
 * <p>
 * <ul>
 * <li>Retrieve the AHT measures from sliding-window statistics : the AHT is
 * retrieved using tuples of the form [call type number][agent group], the
 * call type being either the one of this function or the global call type ;</li>
 * <li>Compute ratios with the following criteria :
 * <ul>
 * <li>Groups with free agents are scored -1 ;</li>
 * <li>Other groups with agents are scored (# waiting calls + 1) * AHT /
 * numAgents ;</li>
 * <li>Break ties with the group preferences, then randomly ;</li>
 * </ul>
 * </ul>
 * 
 * <p>
 * This rank function uses the following parameters:
 * <ul>
 * <li>{@code double[] queueRanks} : the group preferences ;</li>
 * <li>{@code int numCheckedPeriods} : the number of periods in the sliding
 * window ;</li>
 * <li>{@code Duration checkedPeriodDuration} : the duration of each period of
 * the sliding window ;</li>
 * <li>{@code boolean aggregateMeasure} : if set to {@code true}, then the AHT
 * measure is chosen within the performance measures of the global call type.
 * Otherwise, it is chosen using the call type of this function.</li>
 * </ul>
 * 
 * @see RoutFuncMinASA
 */
public class RoutFuncMinExpDelay implements RankFunction, Initializable, ToggleElement
{
   /**
    * The only measure collected by the sliding-window statistics built in init, so it is the only
    * one updateRanks may read.
    */
   private static final PerformanceMeasureType AHT = PerformanceMeasureType.SERVICETIMEG;
   private CallCenterStatWithSlidingWindows ccStat = null;

   private CallCenter cc = null;
   private int numGroups;
   private int numTypes;
   private int globalCall;
   private int globalGroup;
   private double [] prefGT = null;
   private boolean [] canServe = null;
   private int callType;

   private double fnPeriodDuration = 0.;
   private int fnNumPeriods = 0;

   private boolean aggregateMeasure = false;

   private RandomStream rs = null;

   /**
    * Constructs a {@code RankFunction} instance which uses sliding-window AHT
    * measures and prescribed group preferences.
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
   public RoutFuncMinExpDelay (CallCenter cc, int type, Map prop)
   {
      this.cc = cc;

      numGroups = cc.getNumAgentGroups ();
      numTypes = cc.getNumInContactTypes ();

      // With a single call type, the aggregate lookup reads the rows of type 0.
      globalCall = numTypes > 1 ? numTypes : 0;
      // Rows come in blocks of numGroups + 1 per call type. For example, 3 groups and 2 types give
      // blocks of 4, so type 1, group 2 is row 6 and the aggregate type starts at row 8. With one
      // group every lookup reads row 0.
      globalGroup = numGroups > 1 ? numGroups + 1 : 0;

      rs = new LFSR113 ();

      callType = type;

      // Required. A missing value fails here when the null is unboxed.
      fnNumPeriods = (Integer) prop.get ("numCheckedPeriods");
      // Converted to the call center's time unit before init builds the statistics with it.
      fnPeriodDuration = cc.getTime ((Duration) prop.get ("checkedPeriodDuration"));

      if (prop.containsKey ("aggregateMeasure"))
         aggregateMeasure = (Boolean) prop.get ("aggregateMeasure");

      // A finite entry marks a group that may serve this call type, and a smaller entry is
      // preferred.
      prefGT = (double []) prop.get ("queueRanks");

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
    * scores. It always returns true.
    */
   public boolean updateRanks (Contact c, double [] ranks)
   {
      // init must have run first, since it creates ccStat.
      CallCenterStatProbes probes = ccStat.getStat ();
      DoubleMatrix2D aht = probes.getAverage (AHT);
      OverflowAndPriorityRouter r = (OverflowAndPriorityRouter) c.getRouter ();

      double bestRatio = Double.POSITIVE_INFINITY;
      int bestCount = 0;
      double bestRank = Double.POSITIVE_INFINITY;

      double [] ratio = new double [numGroups];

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
            // -1 lies below any score built from a nonnegative AHT, so a group with a free agent
            // beats every busy group.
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
            // The score is (waiting + 1) * AHT / agents. For example, 3 waiting, an AHT of 240 and
            // 4 agents give 4 * 240 / 4 = 240. The + 1 counts the contact being routed, so empty
            // queues still differ by AHT and staffing instead of all scoring 0. Waiting queue i is
            // read as group i's queue.
            if (aggregateMeasure)
               ratio[i] = (r.getWaitingQueue (i).size () + 1.)
                     * aht.get (globalCall * globalGroup + i, 0) / r.getAgentGroup (i).getNumAgents ();
            else
               ratio[i] = (r.getWaitingQueue (i).size () + 1.) * aht.get (callType * globalGroup + i, 0)
                     / r.getAgentGroup (i).getNumAgents ();

            // A NaN AHT makes the score NaN, which fails both comparisons, so that group is never
            // chosen.
            if (ratio[i] < bestRatio)
            {
               bestRatio = ratio[i];
               bestRank = prefGT[i];
               bestCount = 1;
            }
            else if (ratio[i] == bestRatio)
            {
               // Among equal scores only the smallest preference is kept, and bestCount counts the
               // groups tied on both.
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
         // infinite ranks for groups that are not
         // the best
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
            // This is the same test as in the first loop, so exactly bestCount groups match and gr
            // always finds one.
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

      // No group gave a finite ratio : update ranks with
      // group preferences
      for (int i = 0; i < ranks.length; i++)
         ranks[i] = prefGT[i];

      return true;
   }

   public boolean canReturnFiniteRank (int i)
   {
      return canServe[i];
   }

   /**
    * The first call creates the statistics and registers listeners, and later calls only reset
    * them, so listeners are registered once.
    */
   public void init ()
   {
      // Create the statistics on the first initialization
      if (ccStat == null)
      {
         ccStat = new CallCenterStatWithSlidingWindows (cc, fnPeriodDuration,
               fnNumPeriods, true, new PerformanceMeasureType [] {AHT});

         ccStat.registerListeners ();
      }
      else
         ccStat.init ();
   }

   /**
    * start, stop and isStarted need init to have run, because ccStat is null until then.
    */
   public void start ()
   {
      ccStat.start ();
   }

   public void stop ()
   {
      ccStat.stop ();
   }

   public boolean isStarted ()
   {
      return ccStat.isStarted ();
   }

}
