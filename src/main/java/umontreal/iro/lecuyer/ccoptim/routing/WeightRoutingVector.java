package umontreal.iro.lecuyer.ccoptim.routing;

import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.msk.spi.RouterFactory;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Weight-based routing whose weight is the sum of a call-type part and an
 * agent-group part: the weight of call type <i>i</i> and agent group <i>j</i> is
 * (<i>a</i><sub><i>i</i></sub>+<i>b</i><sub><i>i</i></sub><i>d</i><sub><i>i</i></sub>(<i>t</i>))
 * + (&alpha;<sub><i>j</i></sub>+<i>c</i><sub><i>j</i></sub><i>x</i><sub><i>j</i></sub>(<i>t</i>))
 * (see {@link WeightRouting.WeightRouter}).
 */
public class WeightRoutingVector {

   // Avoid instantiation.
   private WeightRoutingVector() {}

   /**
    * Implements the weight-based routing strategy with vectors of call-type
    * and agent-group parameters.
    */
   public static class WeightRouterVector extends WeightRoutingSimple.WeightRouterSimple {
      /** Constant weights of the call types */
      protected double[] constCallWeights;
      /** Constant weights of the agent groups */
      protected double[] constGroupWeights;

      /**
       * Creates a new vector weight-based router.
       *
       * @param numTypes number of call types.
       * @param numGroups number of agent groups.
       * @param constCallWeights constant weights, one per type.
       * @param callCoeffs coefficients of the queue time, one per type.
       * @param constGroupWeights constant weights, one per group.
       * @param groupCoeffs coefficients of the idle time, one per group.
       * @param canServeGT indication on which type can be served by which group.
       */
      public WeightRouterVector(int numTypes, int numGroups,
            double[] constCallWeights, double[] callCoeffs,
            double[] constGroupWeights, double[] groupCoeffs,
            boolean[][] canServeGT) {
         super(numTypes, numGroups, null, callCoeffs, groupCoeffs, canServeGT);
         this.constCallWeights = new double[numTypes];
         this.constGroupWeights = new double[numGroups];
         if (constCallWeights != null)
            setConstCallWeights(constCallWeights);
         if (constGroupWeights != null)
            setConstGroupWeights(constGroupWeights);
      }

      /** Sets the constant weights to the sums of the call-type and group parts. */
      private void updateConstWeights() {
         for (int k = 0; k < numTypes; k++)
            for (int g = 0; g < numGroups; g++)
               constWeights[k][g] = constCallWeights[k] + constGroupWeights[g];
      }

      /**
       * Sets the constant weight of each call type.
       * @param w weights, one per type
       */
      public void setConstCallWeights(double[] w) {
         if (w.length != numTypes)
            throw new IllegalArgumentException("constCallWeights must have " + numTypes + " values !");
         System.arraycopy(w, 0, constCallWeights, 0, numTypes);
         updateConstWeights();
      }

      /**
       * Sets the constant weight of each agent group.
       * @param w weights, one per group
       */
      public void setConstGroupWeights(double[] w) {
         if (w.length != numGroups)
            throw new IllegalArgumentException("constGroupWeights must have " + numGroups + " values !");
         System.arraycopy(w, 0, constGroupWeights, 0, numGroups);
         updateConstWeights();
      }
   }

   /**
    * Creates a {@link WeightRouterVector} if the <tt>routerPolicy</tt>
    * parameter of a {@link RouterParams} is <tt>"WEIGHTROUTINGVECTOR"</tt>.
    * It reads the number lists <tt>constCallWeights</tt>, <tt>callCoeffs</tt>
    * (one value per type), <tt>constGroupWeights</tt> and
    * <tt>groupCoeffs</tt> (one value per group), the boolean array
    * <tt>canServeGT</tt> and the optional routing delay properties of
    * {@link WeightRouting.WeightRouterFactory}.
    */
   public static class WeightRouterVectorFactory implements RouterFactory {
      public Router createRouter(CallCenter cc, RouterManager rm,
            RouterParams par) throws RouterCreationException {
         String policy = "WEIGHTROUTINGVECTOR";
         if (!par.getRouterPolicy().equals(policy))
            return null;
         double[] constCallWeights = WeightRouting.getList(rm, policy, "constCallWeights");
         double[] callCoeffs = WeightRouting.getList(rm, policy, "callCoeffs");
         double[] constGroupWeights = WeightRouting.getList(rm, policy, "constGroupWeights");
         double[] groupCoeffs = WeightRouting.getList(rm, policy, "groupCoeffs");
         boolean[][] canServe = WeightRouting.getCanServe(rm, policy);
         WeightRouterVector r = new WeightRouterVector(cc.getNumInContactTypes(),
               cc.getNumAgentGroups(), constCallWeights, callCoeffs,
               constGroupWeights, groupCoeffs, canServe);
         WeightRouting.initRouter(r, cc, rm);
         return r;
      }
   }
}
