package umontreal.iro.lecuyer.ccoptim.routing;

import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.msk.spi.RouterFactory;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Weight-based routing whose weights also depend on the number of idle
 * agents: the weight of call type <i>i</i> and agent group <i>j</i> is the
 * one of {@link WeightRouting.WeightRouter} plus
 * <i>e</i><sub><i>j</i>,<i>i</i></sub><i>n</i><sub><i>j</i></sub>(<i>t</i>),
 * where <i>n</i><sub><i>j</i></sub>(<i>t</i>) is the number of idle agents in
 * group <i>j</i>.
 */
public class WeightRoutingIdleness {

   // Avoid instantiation.
   private WeightRoutingIdleness() {}

   /**
    * Implements the weight-based routing strategy with idle-agent
    * coefficients.
    */
   public static class WeightRouterIdleness extends WeightRouting.WeightRouter {
      /** Coefficients of the number of idle agents, [group][type] */
      protected double[][] numIdleCoeffs = null;

      /**
       * Creates a new weight-based router with idle-agent coefficients.
       *
       * @param numTypes number of call types.
       * @param numGroups number of agent groups.
       * @param constWeightsTG constant weights, [type][group].
       * @param callCoeffsTG coefficients of the queue time, [type][group].
       * @param groupCoeffsGT coefficients of the idle time, [group][type].
       * @param numIdleCoeffsGT coefficients of the number of idle agents,
       * [group][type].
       * @param canServeGT indication on which type can be served by which group.
       */
      public WeightRouterIdleness(int numTypes, int numGroups,
            double[][] constWeightsTG, double[][] callCoeffsTG,
            double[][] groupCoeffsGT, double[][] numIdleCoeffsGT,
            boolean[][] canServeGT) {
         super(numTypes, numGroups, constWeightsTG, callCoeffsTG,
               groupCoeffsGT, canServeGT);
         numIdleCoeffs = new double[numGroups][numTypes];
         if (numIdleCoeffsGT != null)
            setNumIdleCoeffsGT(numIdleCoeffsGT);
      }

      /**
       * Sets the coefficients of the number of idle agents.
       * @param c coefficients, [group][type]
       */
      public void setNumIdleCoeffsGT(double[][] c) {
         checkSize(c.length, c[0].length, numGroups, numTypes, "numIdleCoeffsGT");
         for (int g = 0; g < numGroups; g++)
            System.arraycopy(c[g], 0, numIdleCoeffs[g], 0, numTypes);
      }

      /** Returns the idle-agent term of the weight of <tt>type</tt> and <tt>group</tt>. */
      private double idleTerm(int type, int group) {
         return numIdleCoeffs[group][type] * getAgentGroup(group).getNumIdleAgents();
      }

      @Override
      protected double computeScore(int type, int group) {
         double score = super.computeScore(type, group);
         if (score == Double.NEGATIVE_INFINITY)
            return score;
         score += idleTerm(type, group);
         if (score < 0 && score > -1e-50)
            score = 0;
         return score;
      }

      @Override
      protected double computeScoreNewContact(int type, int group) {
         double score = super.computeScoreNewContact(type, group);
         if (score == Double.NEGATIVE_INFINITY)
            return score;
         score += idleTerm(type, group);
         if (score < 0 && score > -1e-50)
            score = 0;
         return score;
      }
   }

   /**
    * Creates a {@link WeightRouterIdleness} if the <tt>routerPolicy</tt>
    * parameter of a {@link RouterParams} is <tt>"WEIGHTROUTINGIDLENESS"</tt>.
    * It reads the properties of {@link WeightRouting.WeightRouterFactory}
    * and the number array <tt>numIdleCoeffsGT</tt>.
    */
   public static class WeightRouterIdlenessFactory implements RouterFactory {
      public Router createRouter(CallCenter cc, RouterManager rm,
            RouterParams par) throws RouterCreationException {
         String policy = "WEIGHTROUTINGIDLENESS";
         if (!par.getRouterPolicy().equals(policy))
            return null;
         double[][] constWeights = WeightRouting.getMatrix(rm, policy, "constWeightsTG");
         double[][] callCoeffs = WeightRouting.getMatrix(rm, policy, "callCoeffsTG");
         double[][] groupCoeffs = WeightRouting.getMatrix(rm, policy, "groupCoeffsGT");
         double[][] numIdleCoeffs = WeightRouting.getMatrix(rm, policy, "numIdleCoeffsGT");
         boolean[][] canServe = WeightRouting.getCanServe(rm, policy);
         WeightRouterIdleness r = new WeightRouterIdleness(cc.getNumInContactTypes(),
               cc.getNumAgentGroups(), constWeights, callCoeffs, groupCoeffs,
               numIdleCoeffs, canServe);
         WeightRouting.initRouter(r, cc, rm);
         return r;
      }
   }
}
