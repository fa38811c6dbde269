package umontreal.iro.lecuyer.ccoptim.routing;

import java.io.File;
import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.ContactCenterProgressBar;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureFormat;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.SimRandomStreamFactory;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.msk.spi.RouterFactory;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Implements the BestSLFirst routing policy for the Call Center Simulator.
 * Create customized routing policies, such as this one, by extending
 * {@link umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter
 * AgentsPrefRouter} then implementing your 
 * {@link umontreal.iro.lecuyer.contactcenters.msk.spi.RouterFactory 
 * RouterFactory}. 
 * 
 */
public class BestSLFirstRouting {

   /**
    * Implementation of the BestSLFirst routing policy. Given free agents,
    * BestSLFirst favors the contact type whose head-of-queue contact is the
    * closest to its AWT without having exceeded it, minimizing in this way
    * the violations of the service level constraints. Otherwise, the ranks
    * of {@link AgentsPrefRouter AgentsPrefRouter} are used.
    * 
    */
   public static class BestSLFirstRouter extends AgentsPrefRouter {
      /**
       * numTypes and numGroups are filled in by the constructor from the superclass. canServe is
       * indexed [group][type].
       */
      int numTypes = 0;
      int numGroups = 0;
      private double[] awt = null;
      boolean[][] canServe = null;

      /**
       * Constructs a BestSLFirstRouter. The matrices given as input must have a
       * structure similar to those returned by methods of {@link RouterManager
       * RouterManager} with the same name. Consult the Javadoc of
       * {@link AgentsPrefRouter AgentsPrefRouter} for more details.
       * @param ranksTG referred matrix, see {@link AgentsPrefRouter
       *           AgentsPrefRouter}
       * @param ranksGT referred matrix, see {@link AgentsPrefRouter
       *           AgentsPrefRouter}
       * @param weightsTG referred matrix, see {@link AgentsPrefRouter
       *           AgentsPrefRouter}
       * @param weightsGT referred matrix, see {@link AgentsPrefRouter
       *           AgentsPrefRouter}
       * @param awt the AWT vector 
       * (one entry per skill).
       * @throws IllegalArgumentException if the number of AWT values is different
       * from the number of skills in the call center or one of the matrices have
       * the wrong dimension.
       */
      public BestSLFirstRouter(double[][] ranksTG, double[][] ranksGT,
            double[][] weightsTG, double[][] weightsGT, double[] awt) {

         // The superclass builds the rank and weight matrices first, because the dimensions read
         // just below come from them.
         super(ranksTG, ranksGT, weightsTG, weightsGT);

         // Get dimensions
         numTypes = getNumContactTypes();
         numGroups = getNumAgentGroups();

         // Check if number of AWT values matches number of skills
         if (awt.length != numTypes) {
            throw new IllegalArgumentException(
                  "Router error : AWT vector must have an entry for each call type !");
         }

         // Copy AWT values
         this.awt = new double[numTypes];
         // The values are copied, so later writes to the caller's array do not change this
         // router's AWTs.
         for (int i = 0; i < numTypes; i++) {
            this.awt[i] = awt[i];
         }
         System.out.println("AWT : ");
         System.out.println(Arrays.toString(awt) + "\n");
         // Get CAN_SERVE information from RanksTG, RanksGT matrices (Z_{ng}^k).
         canServe = new boolean[numGroups][numTypes];

         // The superclass's canServe answer is cached once per group and type, so each rank lookup
         // is a single array read.
         for (int g = 0; g < numGroups; g++) {
            for (int i = 0; i < numTypes; i++) {
               canServe[g][i] = canServe(g, i);
            }
         }

      }

      /*
       * Returns the rank of the superclass if the queue of type k is empty, if
       * its head-of-queue contact has already exceeded its AWT, or if another
       * type served by group i has a head-of-queue contact closer to its AWT.
       * Otherwise type k gets the rank -1.0e7. Types that group i cannot serve
       * get an infinite rank.
       */
      @Override
      protected double getRankForContactSelection(int i, int k) {
         // Types that group i cannot serve skip the whole block and get an infinite rank below.
         if (canServe[i][k]) {
            if (getWaitingQueue(k).isEmpty())
               return super.getRankForContactSelection(i, k);
            // Time left before the head-of-queue contact of type k exceeds its AWT
            double t = awt[k] - getWaitingQueue(k).getFirst().getEffectiveQueueTime();

            // t is the time left before the head contact of type k passes its AWT. A t of exactly
            // 0 still counts as within the AWT, so k can be favored.
            if (t < 0) {
               // AWT already exceeded
               return super.getRankForContactSelection(i, k);
            } else {
               // Look for another call type served by group i, with a
               // nonempty queue whose head-of-queue contact is closer to
               // its AWT

               // j : another call type
               for (int j = 0; j < numTypes; j++) {
                  if (j == k) {
                     continue;
                  } else {
                     if (canServe[i][j] && !getWaitingQueue(j).isEmpty()) {
                        double t2 = awt[j] - getWaitingQueue(j).getFirst().getEffectiveQueueTime();
                        // Only other types still within their AWT (t2 > 0) and strictly closer to
                        // it compete. For example, with AWT 20 and head wait 15, t = 5; another
                        // type with t2 = 3 makes k fall back to the superclass rank. When two
                        // types tie on t, both keep the favored rank.
                        if (t2 > 0 && t2 < t)
                           return super.getRankForContactSelection(i, k);
                     }
                  }
               }
               // No other call type served by group i is closer to its AWT
               // than k: favor k
               return -10000000;

            }
         }
         // An infinite rank excludes type k for group i.
         return Double.POSITIVE_INFINITY;
      }

   } // End BestSLFirstRouter class


   /**
    * Extends {@link RouterFactory RouterFactory} to create a BestSLFirstRouter.
    * 
    */
   public static class BestSLFirstRouterFactory implements RouterFactory {

      /*
       * Creates a BestSLFirstRouter object specific to the BestSLFirst routing
       * policy.
       */
      public Router createRouter(CallCenter cc, RouterManager rm,
            RouterParams par) throws RouterCreationException {
         // The policy name must match exactly. Returning null leaves other policies to other
         // factories.
         if (!par.getRouterPolicy().equals("BESTSLFIRST"))
            return null; // Router factory cannot build this.

         // All four matrices are initialized here, before the getters below read them to build the
         // router.
         rm.initRanksTG(par);
         rm.initRanksGT(par);
         rm.initWeightsTG(par);
         rm.initWeightsGT(par);

         // Create an array that will store the AWT for each skill
         double[] awt = new double[cc.getNumContactTypes()];
         // Default AWT loaded from the first service level
         ServiceLevelParamReadHelper slp = cc.getServiceLevelParams(0); 
         // Only inbound contact types get an AWT, read from service level 0. Any other entries in
         // the array stay 0.
         for (int i = 0; i < cc.getNumInContactTypes(); i++) {
            awt[i] = slp.getAwtDefault(i, 0);
         }
         return new BestSLFirstRouter(rm.getRanksTG(), rm.getRanksGT(),
               rm.getWeightsTG(), rm.getWeightsGT(), awt);
      }

   } // End BestSLFirstRouterFactory class

   // Avoid instantiation.
   private BestSLFirstRouting() {}
   /**
    * Read input parameter and execute the simulation
    * @param args String array containing user input parameters.
    * @throws Exception if a simualtion error occurs or input file reading fails.
    */
   public static void main(String[] args) throws Exception {
      // The factory is registered before the simulator is built, so that the BESTSLFIRST policy
      // can be resolved when the call center creates its router.
      RouterManager.addRouterFactory(new BestSLFirstRouterFactory());

      // Two file arguments are required. The third, the output file, is optional and is null when
      // absent.
      if (args.length < 2 || args.length > 3) {
         System.err
               .println("Usage: java BestSLFirstRouting <call center params> <simulation params> [<output file>]");
         System.exit(1);
      }

      String ccPsFn = args[0];
      String simPsFn = args[1];
      String outputFn = args.length > 2 ? args[2] : null;

      // Load and validate call center parameters from XML.
      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      CallCenterParams ccPs = (CallCenterParams) cnvCC
            .unmarshalOrExit(new File(ccPsFn));
      // Load and validate simulation paramaters from XML.
      SimParamsConverter cnvSim = new SimParamsConverter();
      SimParams simPs = (SimParams) cnvSim.unmarshalOrExit(new File(simPsFn));

      // Initialize simulation random streams using random seed present in file.
      SimRandomStreamFactory.initSeed(simPs.getRandomStreams());

      // Create call center from parameters
      CallCenterSim sim = new CallCenterSim(ccPs, simPs);

      PerformanceMeasureFormat.addExperimentInfo(sim.getEvalInfo(),
            args[0], args[1]);

      // Add progress bar to monitor progress during simulation.
      sim.addContactCenterSimListener(new ContactCenterProgressBar());

      // Run the simulation
      sim.eval();

      // Write statistics in output file
      PerformanceMeasureFormat.formatResults(sim, outputFn);
   }

} /* End BestSLFirstRouting class */
