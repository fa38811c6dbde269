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
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouterWithDelays;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;

/**
 * Provides an example of the use of a selection policy : min idle agents
 * policy. This policy makes it possible to route a contact of a given type to
 * an agent group if and only if more than a minimum number of agents of that
 * group are free. Otherwise, the route is not used. This policy is useful to
 * force the availability of some agents in the call center (most experienced
 * agents for instance). <p>
 * 
 */

public class MinIdleAgentsRouting {

	// So we prevent the class from being instantiated

	private MinIdleAgentsRouting() {
	}

	/**
	 * An example selection policy that extends AgentsPrefRouterWithDelays.
	 * A route between an agent group and a call type is used only if the
	 * number of free agents in the group is greater than the threshold set
	 * for this group and call type. Otherwise, the agents are kept available
	 * for other call types. <p>
	 * 
	 */
	public static class MinIdleAgentsRouter extends AgentsPrefRouterWithDelays {
		int numTypes = 0;

		int numGroups = 0;

		protected double[][] minIdleAgents = null;
		private double[][] randomThreshold = null; 

		boolean[][] canServe = null;

		RandomStream rs = null;

		/**
		 * 
		 * Creates an instance of min idle agents selection policy with the given
		 * arrays for agent and call types preferences, weights and delays.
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
		 * @param delaysGT
		 *            Delays of agent groups for call types.
		 * @param minIdleAgents
		 *            Matrix containing, for each group g and call type i, the
		 *            minimum number of idle agents reserved in group g. A
		 *            fractional part gives the probability of requiring one
		 *            more idle agent.
		 */
		public MinIdleAgentsRouter(double[][] ranksTG, double[][] ranksGT, double[][] weightsTG, double[][] weightsGT, double[][] delaysGT, double[][] minIdleAgents) {
			super(ranksTG, ranksGT, weightsTG, weightsGT, delaysGT);
			numTypes = getNumContactTypes();
			numGroups = getNumAgentGroups();

			// Cached once after the parent constructor. Both rank methods read only this cache.
			canServe = new boolean[numGroups][numTypes];
			for (int g = 0; g < numGroups; g++)
				for (int i = 0; i < numTypes; i++)
					canServe[g][i] = canServe(g, i);

			// Rows must equal the number of groups. setMinIdleAgents also requires the first row
			// to have one entry per call type.
			if (minIdleAgents.length != numGroups)
				throw new IllegalArgumentException("minIdleAgents does not have the right number of group, the array must have"
						+ " : " + numGroups + " rows !");
			

			// Allocated before setMinIdleAgents, which copies values into this array rather than
			// keeping the caller's.
			this.minIdleAgents = new double[numGroups][numTypes];
			setMinIdleAgents(minIdleAgents);
			rs = new MRG32k3a();
		}

		public String getDescription() {
			return ("Idle agent threshold routing router");
		}
		/**
		 * This function checks if a random threshold must be used.
		 * It is the case when minIdleAgents contains non-integer values;
		 * the fractional part is then the probability of adding one to the threshold.
		 * */
		
		protected void checkRandomThreshold() {
			if (minIdleAgents == null)
				return;
			randomThreshold = new double[numGroups][numTypes];
			for (int g = 0; g < numGroups; g++)
				for (int i = 0; i < numTypes; i++) {
					if (minIdleAgents[g][i] > 0) {
						// The fractional part is the probability of one extra reserved agent. For
						// example, 2.3 gives 0.3, so the threshold is 3.3 with probability 0.3 and
						// 2.3 otherwise. Entries of zero or below keep a random threshold of 0.
						randomThreshold[g][i] = minIdleAgents[g][i] % 1.0;
						// Minimum  threshold probability allowed (to prevent numerical problems)
						if (randomThreshold[g][i] < 0.0001) randomThreshold[g][i] = 0.0;
					}
				}
		}

		
		@Override
		protected double getRankForAgentSelection(int i, int g) {
			if (canServe[g][i]) {
				double threshold = minIdleAgents[g][i];
				// Each call draws a fresh uniform number, so the same group and type can pass on
				// one call and fail on the next.
				if ((randomThreshold[g][i] > 0) && (rs.nextDouble() < randomThreshold[g][i]))
					threshold = minIdleAgents[g][i] + 1.0;				
				// The free agent count is whole, so a threshold of 2.3 blocks the route at 2 or
				// fewer free agents and it needs at least 3; at 3.3 it needs 4. A threshold of 0
				// only requires one free agent, and a negative one never blocks.
				if ((getAgentGroup(g).getNumFreeAgents()) <= threshold)
					return Double.POSITIVE_INFINITY;
				else
					// more than threshold free agents at once
					return super.getRankForAgentSelection(i, g);
			} else {
				// agent cannot serve that call type
				return Double.POSITIVE_INFINITY;
			}
		}

		/**
		 * Returns the rank of the route between the agent group <code>g</code>
		 * and the contact type <code>i</code>, which is infinite when the
		 * group does not have more free agents than the threshold.
		 */
		@Override
		protected double getRankForContactSelection(int g, int i) {
			
			if (canServe[g][i]) {
				// agent can serve call type i
				// choose call type i only if enough
				// available agents exist
				double threshold = minIdleAgents[g][i];
				// Same test as in agent selection, but with its own draw from rs, so the two
				// selections can disagree at the same moment.
				if ((randomThreshold[g][i] > 0) && (rs.nextDouble() < randomThreshold[g][i]))
					threshold = minIdleAgents[g][i] + 1.0;
				if ((getAgentGroup(g).getNumFreeAgents()) <= threshold)
					return Double.POSITIVE_INFINITY;
				else
					// more than threshold free
					// agents at once
					return super.getRankForContactSelection(g, i);

			} else {
				// agent cannot serve that call type
				return Double.POSITIVE_INFINITY;
			}

		}

		/**
		 * Set the matrix minIdleAgents for all agentGroup.
		 * 
		 * @param min
		 *            the new minIdleAgents matrix
		 * @exception IllegalArgumentException
		 *                if the matrix size is different from
		 *                [numAgentGroups][numContactTypes]
		 * 
		 */
		public void setMinIdleAgents(double[][] min) {
			if (min.length != numGroups || min[0].length != numTypes)
				throw new IllegalArgumentException("Error while changing minIdleAgents matrix : incompatible matrix size !");

			for (int g = 0; g < numGroups; g++)
				for (int i = 0; i < numTypes; i++)
					minIdleAgents[g][i] = min[g][i];
			// The random thresholds are rebuilt from the whole matrix after every change, so they
			// always match the current values.
			checkRandomThreshold();
		}

		/**
		 * Set the value of minIdleAgents for group with index "group"
		 * and call type "type".
		 * @param min The number of idle agents reserved for the group 
		 * @param group a group for which we set the value of minIdleAgents
		 * @param type the type of call
		 * @exception IllegalArgumentException
		 *                if type > (numTypes - 1) or type < 0 or group
		 *                < 0 or group > (numGroups - 1)
		 */
		public void setMinIdleAgent(double min, int group, int type) {
			if (type >= numTypes || type < 0)
				throw new IllegalArgumentException("Invalid call type index : " + type);
			if (group >= numGroups || group < 0)
				throw new IllegalArgumentException("Invalid group index : " + group);
			minIdleAgents[group][type] = min;
			// A single-entry change still rebuilds the random thresholds for the whole matrix.
			checkRandomThreshold();
		}

		/**
		 * Return the array minIdleAgents defined by this object.
		 * 
		 * @return array minIdleAgents
		 */
		public double[][] getMinIdleAgents() {
			// Returns the internal array. Writing into it changes thresholds without rebuilding
			// the random thresholds.
			return minIdleAgents;
		}

		/**
		 * Return the value of minIdleAgents for the group group, and the call type type
		 * specified in parameters.
		 * 
		 * @return the value of minIdleAgents
		 */
		public double getMinIdleAgent(int group, int type) {
			if (type >= numTypes || type < 0)
				throw new IllegalArgumentException("Invalid call type index : " + type);
			if (group >= numGroups || group < 0)
				throw new IllegalArgumentException("Invalid group index : " + group);
			return minIdleAgents[group][type];
		}

	}

	/**
	 * The MinIdleAgentsRouterFactory implements the interface RouterFactory that
	 * creates an instance of MinIdleAgentsRouter. This factory is associated with
	 * the policy "MINIDLEAGENTS"
	 */
	public static class MinIdleAgentsRouterFactory implements RouterFactory {

		/**
		 * Creates a router and initialize it from the given router manager
		 * configuration. The parameter <code>routerPolicy</code> must be
		 * "MINIDLEAGENTS" to create a router.
		 * <p>
		 *    This factory requires the table minIdleAgentsGT to be passed as a property 
		 *    
		 * @param rm
		 *            router manager.
		 * @param par
		 *            router parameters.
		 * @return a new <code>MinIdleAgentsRouter</code> instance.
		 */
		public Router createRouter(CallCenter cc, RouterManager rm, RouterParams par) throws RouterCreationException {
			if (!par.getRouterPolicy().equals("MINIDLEAGENTS"))
				return null;
			rm.initRanksTG(par);
			rm.initRanksGT(par);
			rm.initWeightsTG(par);
			rm.initWeightsGT(par);
			// Delays are initialized as well because getDelaysGT below feeds them to the router.
			rm.initDelays(par);

			// Without the minIdleAgentsGT property, creation fails with IllegalArgumentException
			// rather than RouterCreationException.
			if (!rm.getProperties().containsKey("minIdleAgentsGT"))
				throw new IllegalArgumentException("Routing policy MINIDLEAGENTS is missing parameter "
						+ ": minIdleAgentsGT !");
			DoubleArray arr = (DoubleArray) rm.getProperties().get("minIdleAgentsGT");
			// Rows are agent groups and columns are call types, as the router constructor checks.
			double[][] min = (double[][]) ArrayConverter.unmarshalArray(arr);

			return new MinIdleAgentsRouter(rm.getRanksTG(), rm.getRanksGT(), rm.getWeightsTG(), rm.getWeightsGT(), rm.getDelaysGT(), min);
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
		RouterManager.addRouterFactory(new MinIdleAgentsRouterFactory());

		if (args.length < 2 || args.length > 3) {
			System.err.println("Usage: java MinIdleAgentsRouting <call center params> "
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
