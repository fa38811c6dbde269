/*
 * Runs a call center simulation under a routing policy named FLUIDRATIO, which steers each contact
 * type toward target shares of agent groups. The factory builds the router from the rank, weight
 * and ratioTG parameters. The router counts, per type, every service start and every contact
 * leaving through a dequeue. After each such event it compares every group's share with its
 * target. A group whose share exceeds the target gets infinite ranks for that type until the share
 * falls below the target, and then the saved ranks come back. After the run, main fetches the
 * router from the call center and prints the final shares from its counters.
 */
package umontreal.iro.lecuyer.ccoptim.fluid;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBException;

import umontreal.iro.lecuyer.contactcenters.app.ContactCenterProgressBar;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureFormat;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.SimRandomStreamFactory;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.msk.spi.RouterFactory;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter;
import umontreal.iro.lecuyer.contactcenters.router.ExitedContactListener;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;

public class FluidRatioRouting {
    public static class FluidRatioRouter extends AgentsPrefRouter implements ExitedContactListener {
        /**
         * Target share per type and group, filled from the flat ratioTG array in type-major order.
         */
        double[][] callGroupRatio = null;
        int numTypes = 0, numGroups = 0;
        /**
         * Per-instance counters: services started per type and group, and a per-type total that
         * also counts dequeued contacts.
         */
        double[][] countCallGroup = null;
        double[] totalCountCall = null;
        /**
         * Latest share per type and group, overwritten by updateRank.
         */
        double[][] currRatio = null;
        /**
         * Rank values captured at construction, used to restore a pair when its override ends.
         */
        double[][] origRanksTG = null;
        double[][] origRanksGT = null;
        /**
         * True while the type-group pair has its ranks forced to infinity.
         */
        boolean[][] ratioOverride = null;
        CallCenter cc = null;

        public FluidRatioRouter(CallCenter cc,
                double[][] ranksTG, double[][] ranksGT,
                double[][] weightsTG, double[][] weightsGT,
                double[] callGroupRatio) {
            super(ranksTG, ranksGT, weightsTG, weightsGT);
            this.addExitedContactListener(this);

            this.cc = cc;
            this.numTypes = cc.getNumInContactTypes();
            this.numGroups = cc.getNumAgentGroups();

            // Element (i, j) comes from index i*numGroups + j; with 3 types and 2 groups, index 3
            // is type 1, group 1. An input shorter than numTypes*numGroups throws
            // ArrayIndexOutOfBoundsException here.
            this.callGroupRatio = new double[numTypes][numGroups];
            int count = 0;
            for (int i = 0; i < numTypes; i++)
                for (int j = 0; j < numGroups; j++)
                    this.callGroupRatio[i][j] = callGroupRatio[count++];

            this.currRatio = new double[numTypes][numGroups];
            System.out.println("Ratio:");
            for (int i = 0; i < numTypes; i++) {
                System.out.print("type " + i + " : ");
                for (int j = 0; j < numGroups; j++) {
                    System.out.print(this.callGroupRatio[i][j] + " ");
                }
                System.out.println();
            }
            this.origRanksTG = new double[numTypes][numGroups];
            this.origRanksGT = new double[numGroups][numTypes];
            this.ratioOverride = new boolean[numTypes][numGroups];
            // updateRank overwrites the inherited rank arrays, so their starting values are copied
            // here before any routing happens.
            for (int i = 0; i < numTypes; i++)
                for (int j = 0; j < numGroups; j++) {
                    origRanksTG[i][j] = ranksTG[i][j];
                    origRanksGT[j][i] = ranksGT[j][i];
                    ratioOverride[i][j] = false;
                }

            countCallGroup = new double[numTypes][numGroups];
            totalCountCall = new double[numTypes];
            // Totals start at 1 rather than 0, so updateRank never divides by zero.
            for (int i = 0; i < numTypes; i++)
                totalCountCall[i] = 1;
        }

        /**
         * Every service start is counted, including contacts served immediately on arrival, so the
         * shares cover all served contacts of the type.
         */
        @Override protected void beginService(EndServiceEvent ev) {
            final int type = ev.getContact().getTypeId();
            final int group = ev.getAgentGroup().getId();
            countCallGroup[type][group]++;
            totalCountCall[type]++;

            // update queueing contact ranking
            updateRank(type);
        }

        /**
         * Recomputes every group's share for the type and toggles overrides with strict
         * comparisons, so a share equal to its target leaves the pair as it is. Example with
         * target 0.25 for group g: a service to another group gives g 0/2; a service to g gives
         * 1/3 and triggers the override; another service elsewhere gives 1/4, still overridden;
         * one more gives 1/5 = 0.2 and restores the ranks.
         */
        private void updateRank(int type) {
            for (int g = 0; g < numGroups; g++) {
                currRatio[type][g] = countCallGroup[type][g] / (totalCountCall[type]);

                if (currRatio[type][g] > callGroupRatio[type][g]
                        && !ratioOverride[type][g]) {
                    // Both directions of the pair are set so the type-to-group and group-to-type
                    // lookups agree.
                    ranksTG[type][g] = Double.POSITIVE_INFINITY;
                    ranksGT[g][type] = Double.POSITIVE_INFINITY;
                    ratioOverride[type][g] = true;
                }
                if (currRatio[type][g] < callGroupRatio[type][g]
                        && ratioOverride[type][g]) {
                    ranksTG[type][g] = origRanksTG[type][g];
                    ranksGT[g][type] = origRanksGT[g][type];
                    ratioOverride[type][g] = false;
                }
            }
        }

        /**
         * Blocked contacts change no counter or rank.
         */
        @Override
        public void blocked(Router router, Contact contact, int bType) {
        }

        /**
         * A dequeued contact adds to its type's total without crediting any group, which lowers
         * every group's share for that type and can end overrides.
         */
        @Override
        public void dequeued(Router router, DequeueEvent ev) {
            final int type = ev.getContact().getTypeId();
            totalCountCall[type]++;
            updateRank(type);
        }

        /**
         * Service completions are ignored; counting happens when service begins.
         */
        @Override
        public void served(Router router, EndServiceEvent ev) {
        }

        /**
         * Both getters return the router's own arrays, so callers see later updates and any write
         * changes the router's state.
         */
        public double[][] getCountCallGroup() {
            return countCallGroup;
        }

        public double[] getTotalCountCall() {
            return totalCountCall;
        }
    }

    /**
     * Builds the router only for the FLUIDRATIO policy and returns null for any other policy name.
     */
    public static class MyFactory implements RouterFactory {
        @Override
        public Router createRouter(CallCenter cc, RouterManager rm, RouterParams par)
                throws RouterCreationException {
            // Verify the routing policy first
            if (!par.getRouterPolicy().equals("FLUIDRATIO"))
                // Abort
                return null;

            // The rank and weight matrices are initialized before their getters are read for the
            // constructor below.
            rm.initRanksTG(par);
            rm.initRanksGT(par);
            rm.initWeightsTG(par);
            rm.initWeightsGT(par);

            // ratioTG must be present among the router properties and hold a double array; any
            // other value type fails the cast with ClassCastException.
            if (!rm.getProperties().containsKey("ratioTG")) {
                throw new IllegalArgumentException(
                        "Routing policy FLUIDRATIO is missing parameter : ratioTG !");
            }
            double[] ratio = (double[])rm.getProperties().get("ratioTG");
            return new FluidRatioRouter(cc,
                    rm.getRanksTG(), rm.getRanksGT(),
                    rm.getWeightsTG(), rm.getWeightsGT(),
                    ratio);
        }
    }

    /**
     * The factory is registered first, before any simulation object exists, so RouterManager can
     * find it when the router is created.
     */
    public static void main(String[] args)
            throws CallCenterCreationException, IOException, JAXBException {
        // Register a new router factory
        RouterManager.addRouterFactory(new MyFactory());
        // Check the command line arguments
        if (args.length != 2 && args.length != 3) {
            // Any argument count other than 2 or 3 prints the usage line and exits with status 1.
            System.err
                    .println("Usage: java FluidRatioRouting <call center params> <simulation params> [output file]");
            System.exit(1);
        }
        // Parse the command line arguments
        final String ccPsFn = args[0];
        final String simPsFn = args[1];
        final String outputFn = args.length > 2 ? args[2] : null;
        // Load the call center parameters
        final CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
        final CallCenterParams ccPs = (CallCenterParams)cnvCC.unmarshalOrExit(new File(ccPsFn));
        // Load the simulation parameters
        final SimParamsConverter cnvSim = new SimParamsConverter();
        final SimParams simPs = (SimParams)cnvSim.unmarshalOrExit(new File(simPsFn));
        // Initialize the simulation seed
        SimRandomStreamFactory.initSeed(simPs.getRandomStreams());
        // Create the simulation
        CallCenterSim sim = new CallCenterSim(ccPs, simPs);
        // Copy the experiment parameters to the performance measures
        PerformanceMeasureFormat.addExperimentInfo(
                sim.getEvalInfo(), args[0], args[1]);
        // Add the progress bar
        sim.addContactCenterSimListener(new ContactCenterProgressBar());
        // Run the simulation
        sim.eval();
        // Show the performance measures
        PerformanceMeasureFormat.formatResults(sim, outputFn);

        final int numTypes = sim.getCallCenter().getNumInContactTypes();
        final int numGroups = sim.getCallCenter().getNumAgentGroups();
        // If the call center's router is not a FluidRatioRouter, this cast throws
        // ClassCastException.
        FluidRatioRouter frr = (FluidRatioRouter)sim.getCallCenter().getRouter();
        System.out.println("\nLast ratio per type: ");
        // For each type, prints each group's count/total to three decimals, separated by spaces
        // with a tab after the last group, then the sum of group counts over the total. Because
        // the total starts at 1 and includes dequeued contacts, the served ratio stays below 1;
        // e.g. 5 services and 2 dequeues give 5/8 = 0.625.
        for (int i = 0; i < numTypes; i++) {
            System.out.print("Type[" + i + "] : ");
            double sum = 0;
            for (int j = 0; j < numGroups; j++) {
                System.out.printf("%.3f%s",
                        frr.getCountCallGroup()[i][j]/frr.getTotalCountCall()[i],
                        j<numGroups-1? " ":"\t");
                sum += frr.getCountCallGroup()[i][j];
            }
            System.out.printf(" Served ratio : %.4f \n", sum/frr.getTotalCountCall()[i]);
        }
        System.out.println();
    }
}
