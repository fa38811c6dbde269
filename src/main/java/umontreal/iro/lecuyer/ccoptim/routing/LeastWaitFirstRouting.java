package umontreal.iro.lecuyer.ccoptim.routing;

import java.io.File;

import umontreal.iro.lecuyer.contactcenters.app.ContactCenterProgressBar;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureFormat;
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
 * Provides an example of the use of a contact selection policy : least wait
 * first contact selection policy. This policy selects, among the contacts
 * waiting and compatible with an agent, the one at the head of a queue with
 * the smallest effective queue time. <p>
 * 
 */

public class LeastWaitFirstRouting {

	// So we prevent the class from being instantiated

	private LeastWaitFirstRouting() {
	}

	/**
	 * An example contact selection policy that extends the default one. The
	 * default one is the AgentsPrefRouter. This policy gives the highest
	 * priority to the contact at the head of a queue whose effective queue
	 * time is the smallest among the queues of the call types that can be
	 * served by the agent group.
	 *
	 */
	public static class LeastWaitFirstRouter extends AgentsPrefRouter {
		int numTypes = 0;

		int numGroups = 0;

		boolean[][] canServe = null;

		/**
		 * Creates an instance of least waiting first contact selection policy
		 * with the given arrays for agent and call types preferences and
		 * weights.
		 * 
		 * @param ranksTG
		 *            Preferences of agent groups for call types.
		 * @param ranksGT
		 *            Preferences of call types for agent groups.
		 * @param weightsTG
		 *            Weights used for computing the delays of agents according
		 *            to the lost delays.
		 * @param weightsGT
		 *            Weights used for computing the delays of call types
		 *            according to the waiting delays.
		 */
		public LeastWaitFirstRouter(double[][] ranksTG, double[][] ranksGT, double[][] weightsTG, double[][] weightsGT) {
			super(ranksTG, ranksGT, weightsTG, weightsGT);
			numTypes = getNumContactTypes();
			numGroups = getNumAgentGroups();

			// Cached once after the parent constructor has set the group and type counts that size
			// this matrix. The rank method reads only this cache.
			canServe = new boolean[numGroups][numTypes];
			for (int g = 0; g < numGroups; g++)
				for (int i = 0; i < numTypes; i++)
					canServe[g][i] = canServe(g, i);
		}

		/**
		 * Returns the rank given by the router to the contact type
		 * <code>i</code> for the agent group <code>g</code>.
		 * 
		 * In this example, the contact at the head of the queue with the
		 * smallest effective queue time gets a higher priority than the
		 * contacts waiting in the other compatible queues.
		 *   
		 */
		@Override
		protected double getRankForContactSelection(int g, int i) {

			// Routes the group cannot serve get an infinite rank, which keeps them from being
			// selected.
			if (canServe[g][i]) {
				// agent can serve call type i

				if (getWaitingQueue(i).isEmpty()) {
					// An empty queue has no head to compare, so the parent's rank applies
					// unchanged.
					return super.getRankForContactSelection(g, i);
				} else {
					// Queue i keeps the special rank only if no other queue this group can serve
					// has a head with a strictly smaller effective queue time. On a tie, every
					// tied queue gets it.
					double t = getWaitingQueue(i).getFirst().getEffectiveQueueTime();

					// check that the head of queue i has the smallest effective queue time
					for (int j = 0; j < numTypes; j++)
						if (j != i && canServe[g][j]) { // call types != i and
														// served by agent
														// group g
							// check the head of queue j against the one of queue i
							if (!getWaitingQueue(j).isEmpty() && getWaitingQueue(j).getFirst().getEffectiveQueueTime() < t)
								return super.getRankForContactSelection(g, i);
						}
					// Reached when queue i's head has the smallest time. For example, with heads
					// at 4.0 and 7.0, the 4.0 queue gets -1e7 and the other gets the parent's
					// rank. Smaller ranks mean higher priority.
					return -1e7;
				}
			} else
				// agent cannot serve that call type
				return Double.POSITIVE_INFINITY;
		}

	}

	/**
	 * 
	 * LeastWaitFirstRouterFactory is an implementation of the interface
	 * RouterFactory that creates an instance of LeastWaitFirstRouter
	 */
	public static class LeastWaitFirstRouterFactory implements RouterFactory {

		/**
		 * Creates a router and initialize it from the given router manager
		 * configuration. The parameter <code>routerPolicy</code> must be
		 * "LEASTWAITFIRST" to create a router.
		 * 
		 * @param rm
		 *            router manager.
		 * @param par
		 *            router parameters.
		 * @return a new <code>LeastWaitFirstRouter</code> instance.
		 */
		public Router createRouter(CallCenter cc, RouterManager rm, RouterParams par) throws RouterCreationException {
			// Any other policy name, compared case-sensitively, yields null instead of a router.
			if (!par.getRouterPolicy().equals("LEASTWAITFIRST"))
				return null;
			// The ranks and weights must be initialized in the manager before the getters below
			// read them.
			rm.initRanksTG(par);
			rm.initRanksGT(par);
			rm.initWeightsTG(par);
			rm.initWeightsGT(par);

			return new LeastWaitFirstRouter(rm.getRanksTG(), rm.getRanksGT(), rm.getWeightsTG(), rm.getWeightsGT());
		}

	}

	/**
	 * Provide the main method.
	 * 
	 * @param args
	 *            command-line arguments.
	 */
	public static void main(String[] args) throws Exception {
		// The factory is registered before any parameters are read or the simulator is built.
		RouterManager.addRouterFactory(new LeastWaitFirstRouterFactory());

		// Takes the call center file, the simulation file and an optional output file. Without the
		// third argument, a null output name is passed on.
		if (args.length < 2 || args.length > 3) {
			System.err.println("Usage: java LeastWaitFirstRouting <call center params> "
					+ "<simulation params> [<output file>]");
			System.exit(1);
		}

		String ccPsFn = args[0];
		String simPsFn = args[1];
		String outputFn = args.length > 2 ? args[2] : null;

		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		CallCenterParams ccPs = (CallCenterParams) cnvCC.unmarshalOrExit(new File(ccPsFn));

		SimParamsConverter cnvSim = new SimParamsConverter();
		SimParams simPs = (SimParams) cnvSim.unmarshalOrExit(new File(simPsFn));

		// Seeds are set before the simulator is built.
		SimRandomStreamFactory.initSeed(simPs.getRandomStreams());

		CallCenterSim sim = new CallCenterSim(ccPs, simPs);

		PerformanceMeasureFormat.addExperimentInfo(sim.getEvalInfo(), args[0], args[1]);
		sim.addContactCenterSimListener(new ContactCenterProgressBar());

		sim.eval();

		PerformanceMeasureFormat.formatResults(sim, outputFn);
	}
}
