package umontreal.iro.lecuyer.ccoptim.routing;

import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.msk.spi.RouterFactory;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Weight-based routing with one time coefficient per call type and one per
 * agent group: the weight of call type <i>i</i> and agent group <i>j</i> is
 * <i>a</i><sub><i>i</i>,<i>j</i></sub>+<i>b</i><sub><i>i</i></sub><i>d</i><sub><i>i</i></sub>(<i>t</i>)+<i>c</i><sub><i>j</i></sub><i>x</i><sub><i>j</i></sub>(<i>t</i>)
 * (see {@link WeightRouting.WeightRouter}).
 */
public class WeightRoutingSimple {

   // Avoid instantiation.
   private WeightRoutingSimple() {}

   /**
    * Implements the weight-based routing strategy with per-type call
    * coefficients and per-group idle-time coefficients.
    */
   public static class WeightRouterSimple extends WeightRouting.WeightRouter {

      /**
       * Creates a new simple weight-based router.
       *
       * @param numTypes number of call types.
       * @param numGroups number of agent groups.
       * @param constWeightsTG constant weights, [type][group].
       * @param callCoeffs coefficients of the queue time, one per type.
       * @param groupCoeffs coefficients of the idle time, one per group.
       * @param canServeGT indication on which type can be served by which group.
       */
      public WeightRouterSimple(int numTypes, int numGroups,
            double[][] constWeightsTG, double[] callCoeffs,
            double[] groupCoeffs, boolean[][] canServeGT) {
         super(numTypes, numGroups, constWeightsTG, null, null, canServeGT);
         if (callCoeffs != null)
            setCallCoeffs(callCoeffs);
         if (groupCoeffs != null)
            setGroupCoeffs(groupCoeffs);
      }

      /**
       * Sets the coefficient of the queue time of each call type.
       * @param c coefficients, one per type
       */
      public void setCallCoeffs(double[] c) {
         if (c.length != numTypes)
            throw new IllegalArgumentException("callCoeffs must have " + numTypes + " values !");
         for (int k = 0; k < numTypes; k++)
            for (int g = 0; g < numGroups; g++)
               callCoeffs[k][g] = c[k];
      }

      /**
       * Sets the coefficient of the idle time of each agent group.
       * @param c coefficients, one per group
       */
      public void setGroupCoeffs(double[] c) {
         if (c.length != numGroups)
            throw new IllegalArgumentException("groupCoeffs must have " + numGroups + " values !");
         for (int g = 0; g < numGroups; g++)
            for (int k = 0; k < numTypes; k++)
               groupCoeffs[g][k] = c[g];
      }
   }

   /**
    * Creates a {@link WeightRouterSimple} if the <tt>routerPolicy</tt>
    * parameter of a {@link RouterParams} is <tt>"WEIGHTROUTINGSIMPLE"</tt>.
    * It reads the number array <tt>constWeightsTG</tt>, the number lists
    * <tt>callCoeffs</tt> (one value per type) and <tt>groupCoeffs</tt> (one
    * value per group), the boolean array <tt>canServeGT</tt> and the optional
    * routing delay properties of {@link WeightRouting.WeightRouterFactory}.
    */
   public static class WeightRouterSimpleFactory implements RouterFactory {
      public Router createRouter(CallCenter cc, RouterManager rm,
            RouterParams par) throws RouterCreationException {
         String policy = "WEIGHTROUTINGSIMPLE";
         if (!par.getRouterPolicy().equals(policy))
            return null;
         double[][] constWeights = WeightRouting.getMatrix(rm, policy, "constWeightsTG");
         double[] callCoeffs = WeightRouting.getList(rm, policy, "callCoeffs");
         double[] groupCoeffs = WeightRouting.getList(rm, policy, "groupCoeffs");
         boolean[][] canServe = WeightRouting.getCanServe(rm, policy);
         WeightRouterSimple r = new WeightRouterSimple(cc.getNumInContactTypes(),
               cc.getNumAgentGroups(), constWeights, callCoeffs, groupCoeffs, canServe);
         WeightRouting.initRouter(r, cc, rm);
         return r;
      }
   }
}
