/*
 * Chooses how many agents get each pair of skills, and the routing, for a call center with only
 * inbound types, by combining queueing approximations with simulation. optimize builds an initial
 * two-column group-to-type matrix with one single-agent group per row. It then adds rows for the
 * worst-served types until simulated service levels meet every target. It then drops rows one at a
 * time, repairing each drop with row swaps, and finally merges identical rows into staffed groups.
 * The simulator, the parameter object and the router manager's matrix are shared state, and a new
 * matrix is pushed through setGroupToTypeMap, which resets the simulator.
 */
package umontreal.iro.lecuyer.ccoptim.ww;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangA;
import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangC;
import umontreal.iro.lecuyer.ccoptim.approx.mmc.MMcDelay;
import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureFormatText;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.RouterPolicyType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RoutingTableSources;
import umontreal.iro.lecuyer.contactcenters.msk.params.TypeToGroupMapSource;
import umontreal.iro.lecuyer.contactcenters.router.RoutingTableUtils;
import umontreal.iro.lecuyer.util.ArrayUtil;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

/**
 * Implements a greedy algorithm to simultaneously choose the number of agents
 * in each skill set and the routing matrix.
 */
public class WhittWallaceRoutingStaffing
{
	protected CallCenterParams ccParams;
	protected BatchSimParams simParams;
	/**
	 * Number of inbound contact types; row K of service-level results and targets holds the
	 * aggregate over all types.
	 */
	protected int K;
	protected int P;
	/**
	 * Current period from the simulation parameters; arrival and time generators are queried at
	 * index cp+1 for it.
	 */
	protected int cp;
	protected CallCenterSim sim;

	/**
	 * Creates a {@code WhittWallaceRoutingStaffing} object to optimize the staffing and
	 * routing for the call center described by the given parameters.
	 * 
	 * @param ccParams			the call center parameters
	 * @param simParams			the simulation parameters
	 */
	public WhittWallaceRoutingStaffing (CallCenterParams ccParams,
			BatchSimParams simParams)
	{
		// A creation failure prints the stack trace and terminates the JVM, so the remaining
		// fields are set only for a usable simulator.
		try {
			sim = new CallCenterSim(ccParams, simParams);
		} catch (CallCenterCreationException e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Only inbound types are supported because the matrix rows and targets are indexed by
		// inbound type alone.
		if (sim.getCallCenter().getNumOutContactTypes() > 0)
			throw new IllegalArgumentException(
					"The call center cannot have outbound calls");
		this.ccParams = ccParams;
		this.simParams = simParams;
		K = sim.getCallCenter().getNumInContactTypes();
		P = sim.getCallCenter().getNumMainPeriods();
		cp = simParams.getCurrentPeriod();
	}

	/**
	 * Computes the required number of agents needed in a single-skill model
	 * with parameters {@code lambda} (arrival rate), {@code mu} (service rate),
	 * and {@code pat} (abandonment rate) so that the service level, i.e.,
	 * the probability that a customer is answered within {@code awt} units of time,
	 * is at least {@code minSL}.
	 * 
	 */
	public static int getStaffingByErlang (double lambda, double mu,
			double pat, double awt, double minSL)
	{
		// Rates must be positive and patience nonnegative; a zero patience rate is allowed and
		// selects Erlang C below.
		if (lambda <= 0.0 || mu <= 0.0 || pat < 0.0)
			throw new IllegalArgumentException ();

		int n = 0;
		// The rounded-up offered load only sizes the Erlang A state space, max(10,
		// sqrt(load)+load); for example lambda 50 and mu 1 give 57.
		double load = Math.ceil (lambda/mu);
		MMcDelay mmc;
		// Negligible abandonment, or patience rate above 100 times the service rate, falls back to
		// the Erlang C model.
		if (pat < 1e-6 || pat/mu > 100.0)
			mmc = new ErlangC (lambda, mu);
		else
			mmc = new ErlangA (lambda, mu, pat,
					(int) Math.max (10.0, Math.sqrt (load) + load));
		n = mmc.minServer (awt, minSL);
		System.out.println("Number of agents: " + n);
		System.out.println("Service level: " + mmc.getServiceLevel (n, awt));
		return n;
	}

	/**
	 * Content-compared wrapper for a group-to-type matrix, used as a HashSet key to detect a
	 * matrix revisited during one swap sequence.
	 */
	protected static class RoutingMatrix
	{
		private int[][] groupToTypeMap;

		public RoutingMatrix (int[][] groupToTypeMap)
		{
			// Keys in a hash set must not change after insertion, so the stored matrix has to stay
			// apart from the array improveSolution keeps editing.
			this.groupToTypeMap = (int[][]) ArrayUtil.deepClone(groupToTypeMap,
					false);
		}

		@Override
		public int hashCode ()
		{
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + Arrays.deepHashCode (groupToTypeMap);
			return result;
		}

		@Override
		public boolean equals (Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final RoutingMatrix other = (RoutingMatrix) obj;
			if (!Arrays.deepEquals (groupToTypeMap, other.groupToTypeMap))
				return false;
			return true;
		}
	}

	/**
	 * One matrix row with a lexicographic order, letting a TreeMap count identical rows and list
	 * them sorted.
	 */
	protected static class MatrixRow implements Comparable<MatrixRow>
	{
		private int[] row;

		public MatrixRow (int[] row)
		{
			// The array is kept by reference, so changing it after use as a map key would corrupt
			// the map.
			this.row = row;
		}

		public int[] getRow ()
		{
			return row;
		}

		@Override
		public int hashCode ()
		{
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + Arrays.hashCode (row);
			return result;
		}

		@Override
		public boolean equals (Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final MatrixRow other = (MatrixRow) obj;
			if (!Arrays.equals (row, other.row))
				return false;
			return true;
		}

		@Override
		public int compareTo (MatrixRow o)
		{
			// A null row sorts before any non-null row.
			if (row == null) {
				if (o.row == null)
					return 0;
				else
					return -1;
			}

			if (o.row == null)
				return 1;

			// Entries are compared left to right, so [0,2] precedes [1,0]; when one row is a
			// prefix of the other, the shorter comes first.
			int l = Math.min (row.length, o.row.length);
			for (int i = 0; i < l; ++i) {
				if (row[i] < o.row[i])
					return -1;
				else if (row[i] > o.row[i])
					return 1;
			}
			if (row.length < o.row.length)
				return -1;
			else if (row.length > o.row.length)
				return 1;

			return 0;
		}
	}

	/**
	 * Rounds values to integers adding up to sum: each value is floored, then the entries with the
	 * largest fractional parts gain one each until the total reaches sum. For example, [1.6, 2.3,
	 * 1.1] with sum 5 floors to [1,2,1] and becomes [2,2,1]. No entry ever decreases, and at most
	 * one unit per entry is added.
	 */
	protected static int[] roundValues (double[] values, int sum)
	{
		int[] res = new int [values.length];
		LinkedList<Diff<Integer,Double>> list = new LinkedList<Diff<Integer,Double>>();
		int sumRound = 0;
		for (int i = 0; i < values.length; ++i) {
			res[i] = (int) Math.floor(values[i]);
			sumRound += res[i];
			Diff<Integer,Double> diff = new Diff<Integer,Double> (i, values[i] - res[i]);
			list.add(diff);
		}
		// Sorting and then reversing puts the largest fractional remainder first for removal.
		Collections.sort (list);
		Collections.reverse (list);
		// If the floors already reach or exceed sum, nothing is added.
		for (; sumRound < sum && !list.isEmpty(); ++sumRound) {
			Diff<Integer,Double> diff = list.removeFirst();
			res[diff.getEntity().intValue()]++;
		}
		return res;
	}

	protected void constructInitialRoutingMatrix ()
	{
		double[] lambdak = new double[K];
		double[] muk = new double[K];
		double[] patk = new double[K];
		double lambda = 0.0;
		for (int k = 0; k < K; ++k) {
			lambdak[k] = sim.getCallCenter().getArrivalProcess(k)
					.getExpectedArrivalRateB(cp+1);
			muk[k] = 1 / sim.getCallCenter().getCallFactory(k)
					.getServiceTimeGen().getMean(cp+1);
			patk[k] = 1 / sim.getCallCenter().getCallFactory(k)
					.getPatienceTimeGen().getMean(cp+1);
			lambda += lambdak[k];
		}
		// The aggregate service rate is the arrival-weighted harmonic mean: 1/mu = sum of
		// (lambda_k/lambda)/mu_k. Types at 10 and 30 calls with rates 1 and 0.5 give 1/mu = 1.75,
		// so mu is about 0.571.
		double mu = 0.0;
		for (int k = 0; k < K; ++k)
			mu += lambdak[k] / (lambda * muk[k]);
		mu = 1 / mu;
		// The aggregate patience rate is the arrival-weighted arithmetic mean of the per-type
		// rates.
		double pat = 0.0;
		for (int k = 0; k < K; ++k)
			pat += lambdak[k] * patk[k];
		pat /= lambda;

		System.out.print("lambda_k=[");
		for (int k = 0; k < K; ++k)
			System.out.printf ("%s%.3f", k > 0 ? ", " : "", lambdak[k]);
		System.out.println("]");
		System.out.print("mu_K=[");
		for (int k = 0; k < K; ++k)
			System.out.printf ("%s%.3f", k > 0 ? ", " : "", muk[k]);
		System.out.println("]");
		System.out.print("pat_K=[");
		for (int k = 0; k < K; ++k)
			System.out.printf ("%s%.3f", k > 0 ? ", " : "", patk[k]);
		System.out.println("]");
		System.out.printf ("lambda=%.3f, mu=%.3f, pat=%.3f\n", lambda, mu, pat);

		// Index K selects the aggregate waiting-time threshold and target, so the initial pooled
		// staffing aims at the global service level only.
		double awt = sim.getCallCenter()
			.getServiceLevelParams(0)
			.getAwt(K, cp, sim.getCallCenter().getDefaultUnit());
		double minSL = sim.getCallCenter().getServiceLevelParams(0)
			.getTarget(K, cp);
		System.out.printf ("Acceptable waiting time = %.3f %s\n", awt,
				sim.getCallCenter().getDefaultUnit());
		System.out.printf ("Service level target = %.3f\n", minSL);
		System.out.println();

		System.out.println ("Finding initial number of agents");
		int numAgents = getStaffingByErlang (lambda, mu, pat, awt, minSL);
		System.out.printf ("Staffing %d agents\n", numAgents);

		System.out.println ("Determining initial size of workgroups");
		// Offered loads in agent units, total and per type, feed a square-root staffing split.
		double alpha = lambda / mu;
		double[] alphak = new double[K];
		for (int k = 0; k < K; ++k)
			alphak[k] = lambdak[k] / muk[k];

		// x is chosen so that the r_k = alpha_k + x*sqrt(alpha_k) sum to numAgents. For loads
		// [4,9] and 16 agents, x = 3/5 = 0.6, r = [5.2,10.8], rounded to [5,11].
		double x = 0.0;
		for (int k = 0; k < K; ++k)
			x += Math.sqrt(alphak[k]);
		x = (numAgents - alpha) / x;

		double[] rk = new double[K];
		for (int k = 0; k < K; ++k)
			rk[k] = alphak[k] + x * Math.sqrt(alphak[k]);

		int[] ck = roundValues(rk, numAgents);
		System.out.println ("Initial size of workgroups = " + Arrays.toString(ck));

		// Workgroup k is split over secondary types l != k in proportion to their workgroup sizes:
		// r_l = c_k*c_l/(total - c_k). With c = [5,11], group 0 gets [0,5].
		int[][] ckk = new int[K][];
		for (int k = 0; k < K; ++k) {
			double div = numAgents - ck[k];
			for (int l = 0; l < K; ++l)
				rk[l] = k == l ? 0 : ck[k] * ck[l] / div;
			ckk[k] = roundValues(rk, ck[k]);
		}

		// Each agent becomes one row [primary type, secondary type], listed by primary and then
		// secondary type.
		int[][] groupToTypeMap = new int [numAgents][2];
		int idx = 0;
		for (int k = 0; k < K; ++k)
			for (int l = 0; l < K; ++l) {
				int n = ckk[k][l];
				for (int i = 0; i < n; ++i) {
					groupToTypeMap[idx][0] = k;
					groupToTypeMap[idx][1] = l;
					++idx;
				}
			}
		
		System.out.println ("Initial routing matrix");
		System.out.println (RoutingTableUtils.formatGroupToTypeMap(groupToTypeMap));

		// Agent groups are rebuilt so that group i holds exactly one agent in every period and
		// matches matrix row i.
		ccParams.getAgentGroups().clear();
		for (int i = 0; i < numAgents; ++i) {
			AgentGroupParams gpar = new AgentGroupParams ();
			gpar.setDetailed (true);
			int[] staffing = new int [P];
			Arrays.fill (staffing, 1);
			gpar.setStaffing (staffing);
			gpar.setSkillCount (groupToTypeMap[i].length);
			ccParams.getAgentGroups().add (gpar);
		}

		RouterParams rpar = ccParams.getRouter();
		rpar.setRouterPolicy(RouterPolicyType.AGENTSPREFWITHDELAYS.name());
		setGroupToTypeMap (rpar, groupToTypeMap);
		System.out.println();
	}

	/**
	 * Writes a group-to-type matrix into the router parameters, along with the ranks derived from
	 * it in both directions. The type-to-group ranks are the transpose of the group-to-type ranks.
	 * The simulator is reset so that the next evaluation uses the new routing.
	 */
	protected void setGroupToTypeMap (RouterParams rpar, int[][] groupToTypeMap)
	{
		// The explicit type-to-group map and the weights are cleared, and the source is set to
		// RANKS_TG, so the router derives its type-to-group routing from the ranks.
		rpar.setTypeToGroupMap(null);
		rpar.setGroupToTypeMap(ArrayConverter.marshalArray (groupToTypeMap));
		rpar.setRanksGT(ArrayConverter.marshalArray(RoutingTableUtils
				.getRanksFromGT(K, groupToTypeMap)));
		double[][] m = ArrayUtil.getTranspose (RoutingTableUtils
				.getRanksFromGT (K, groupToTypeMap));
		rpar.setRanksTG(ArrayConverter.marshalArray (m));
		rpar.setWeightsGT(null);
		rpar.setWeightsTG(null);
		RoutingTableSources rts = new RoutingTableSources ();
		rts.setTypeToGroupMap(TypeToGroupMapSource.RANKS_TG);
		rpar.setRoutingTableSources (rts);
		sim.reset ();
	}

	/**
	 * Reads service levels from the last evaluation, so sim.eval must run first. row receives the
	 * type with the largest shortfall (target minus level) and the second largest. The method
	 * returns true only when the aggregate and every type meet their targets.
	 */
	protected boolean findBestRowToAdd (int[] row)
	{
		if (row.length != 2)
			throw new IllegalArgumentException ();

		ServiceLevelParamReadHelper slp =
			sim.getCallCenter().getServiceLevelParams(0);
		DoubleMatrix2D sl = 
			sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
		// Column 0 of the service-level matrix is read; row K holds the aggregate.
		double gsl = sl.get(K, 0);
		double target = slp.getTarget(K, cp);
		boolean feasible = gsl >= target;
		int k1 = -1;
		int k2 = -1;
		double delta1 = Double.NEGATIVE_INFINITY;
		double delta2 = Double.NEGATIVE_INFINITY;
		for (int k = 0; k < K; ++k) {
			target = slp.getTarget(k, cp);
			double ksl = sl.get(k, 0);
			double delta = target - ksl;
			if (ksl < target)
				feasible = false;
			// This is a running top-two by shortfall, where ties keep the earlier type; shortfalls
			// [0.05,-0.02,0.10] give row [2,0]. With a single type, row[1] stays -1.
			if (delta > delta1) {
				delta2 = delta1;
				k2 = k1;
				delta1 = delta;
				k1 = k;
			}
			else if (delta > delta2) {
				delta2 = delta;
				k2 = k;
			}
		}
		row[0] = k1;
		row[1] = k2;

		System.out.printf ("\tGlobal service level : %.3f, " +
				"\t worst SL[%d] : %.3f\n",
				gsl, k1, sl.get(k1, 0));
		if (feasible)
			System.out.println("The solution is feasible");

		return feasible;
	}

	/**
	 * Picks a row whose removal should hurt least: the row whose primary type has the most slack
	 * (smallest target minus level). Among later rows with the same primary type as the current
	 * pick, it prefers the secondary type with more slack. Rows marked [-1,-1] are skipped, and
	 * the result is -1 when no valid row exists.
	 */
	protected int findBestRowToRemove ()
	{
		int[][] groupToTypeMap =
			sim.getCallCenter().getRouterManager().getGroupToTypeMap();
		// After a reset the router manager may not have built its matrix yet, so it is initialised
		// from the router parameters.
		if (groupToTypeMap == null) {
			sim.getCallCenter()
				.getRouterManager()
				.initGroupToTypeMap(ccParams.getRouter());
			groupToTypeMap =
				sim.getCallCenter().getRouterManager().getGroupToTypeMap();
		}
		ServiceLevelParamReadHelper slp =
			sim.getCallCenter().getServiceLevelParams(0);
		DoubleMatrix2D sl = 
			sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
		double minDelta1 = Double.POSITIVE_INFINITY;
		double minDelta2 = Double.POSITIVE_INFINITY;
		int bestRow = -1;

		for (int i = 0; i < groupToTypeMap.length; ++i) {
			int k1 = groupToTypeMap[i][0];
			int k2 = groupToTypeMap[i][1];
			if (k1 < 0 || k2 < 0)
				continue;
			double target1 = slp.getTarget(k1, cp);
			double k1sl = sl.get(k1, 0);
			double delta1 = target1 - k1sl;
			double target2 = slp.getTarget(k2, cp);
			double k2sl = sl.get(k2, 0);
			double delta2 = target2 - k2sl;

			if (delta1 < minDelta1) {
				minDelta1 = delta1;
				minDelta2 = delta2;
				bestRow = i;
			}
			else if (k1 == groupToTypeMap[bestRow][0] && delta2 < minDelta2) {
				minDelta2 = delta2;
				bestRow = i;
			}
		}

		return bestRow;
	}

	protected void findInitialFeasibleSolution ()
	{
		System.out.println ("Finding initial feasible solution");
		boolean feasible = false;
		int[] row = new int[2];
		// The loop has no iteration cap: it evaluates, then appends one single-agent group per
		// pass until findBestRowToAdd reports feasibility.
		sim.reset();
		if (sim.getCallCenter().getRouterManager().getGroupToTypeMap() == null) {
			sim.getCallCenter().getRouterManager()
			.initGroupToTypeMap(sim.getCallCenter().getCallCenterParams()
					.getRouter());
		}
		do {
			sim.eval();
			feasible = findBestRowToAdd (row);
			if (!feasible) {
				int k1 = row[0];
				int k2 = row[1];
				System.out.printf ("Adding row [%d, %d] to the routing matrix\n",
						k1, k2);
				// Add one agent in a new group
				AgentGroupParams gpar = new AgentGroupParams ();
				gpar.setDetailed (true);
				int[] staffing = new int [P];
				Arrays.fill (staffing, 1);
				gpar.setStaffing (staffing);
				RouterParams rpar = ccParams.getRouter ();
				int[][] groupToTypeMap =
					sim.getCallCenter().getRouterManager().getGroupToTypeMap();
				// The new row is appended at the end, and its group is appended to the agent
				// groups, keeping group index and row index aligned.
				groupToTypeMap = (int[][])
					ArrayUtil.resizeArray (groupToTypeMap, groupToTypeMap.length + 1);
				groupToTypeMap[groupToTypeMap.length-1] = new int[] {k1, k2};
				gpar.setSkillCount (2);
				ccParams.getAgentGroups().add (gpar);

				setGroupToTypeMap (rpar, groupToTypeMap);
				sim.reset();
				// The reset can leave the router manager's matrix unbuilt, and the next pass's row
				// count depends on it.
				if (sim.getCallCenter().getRouterManager().getGroupToTypeMap() == null) {
					sim.getCallCenter().getRouterManager()
					.initGroupToTypeMap(sim.getCallCenter().getCallCenterParams()
							.getRouter());
				}
			}
		} while (!feasible);

		int[][] groupToTypeMap =
			sim.getCallCenter().getRouterManager().getGroupToTypeMap();
		System.out.println ("Routing matrix");
		System.out.println (RoutingTableUtils.formatGroupToTypeMap(groupToTypeMap));
		System.out.println ("Service level with the initial solution");
		PerformanceMeasureFormatText pfmt = new PerformanceMeasureFormatText ();
		System.out.println(pfmt.formatStatisticsDetailed
				(sim, sim.getConfidenceLevel(), PerformanceMeasureType.SERVICELEVEL));
		System.out.println();
	}

	/**
	 * Tries to save agents. Each remove step clears one row and re-evaluates, then performs up to
	 * maxSwaps change steps that replace the most expendable row with the [worst, second worst]
	 * pair until all targets are met. A feasible outcome is recorded as the best and another
	 * removal follows; otherwise the last feasible matrix is restored. With maxSwaps 0, the first
	 * removal already ends the search.
	 */
	protected void improveSolution (int maxSwaps)
	{
		System.out.println ("Improving the solution");
		System.out.println ("Maximum skill set swaps per iteration: " + maxSwaps);

		RouterParams rpar = ccParams.getRouter ();
		int[][] groupToTypeMap =
			sim.getCallCenter().getRouterManager().getGroupToTypeMap();
		int[][] bestGroupToTypeMap = (int[][])
			ArrayUtil.deepClone (groupToTypeMap, false);
		PerformanceMeasureFormatText pfmt =
			new PerformanceMeasureFormatText ();
		String bestSLResults = pfmt.formatStatisticsDetailed (sim, sim
				.getConfidenceLevel(), PerformanceMeasureType.SERVICELEVEL);
		boolean done = false;
		int[] row = new int[2];
		Set<RoutingMatrix> matrices = new HashSet<RoutingMatrix>();
		int numRemoves = 0;
		int numSwaps = 0;

		while (!done) {
			// Relies on an evaluated simulation; on the first pass that is the final evaluation
			// from findInitialFeasibleSolution.
			int idx = findBestRowToRemove ();
			System.out.printf
				("Remove step %d: removing row %s from routing matrix\n",
						numRemoves, Arrays.toString (groupToTypeMap[idx]));
			// Rows are marked rather than deleted so that agent group indices stay aligned;
			// cleanGroupToTypeMap drops the marked rows later.
			groupToTypeMap[idx] = new int[] {-1, -1};
			setGroupToTypeMap(rpar, groupToTypeMap);
			sim.reset();
			++numRemoves;
			sim.eval();

			boolean feasible = false;
			// Cycle detection covers only the current remove step.
			matrices.clear ();
			int numSwapsForMove = 0;
			for (int sw = 0; sw < maxSwaps && !feasible; ++sw) {
				feasible = findBestRowToAdd (row);
				if (!feasible) {
					idx = findBestRowToRemove ();
					System.out.printf
						("Change step %d for remove step %d: " +
								"replacing row %s with %s in the routing matrix\n",
								numSwapsForMove, numRemoves-1, Arrays.toString (groupToTypeMap[idx]),
								Arrays.toString(row));
					// row is reused by later calls, so the matrix receives its own array.
					groupToTypeMap[idx] = row.clone ();

					RoutingMatrix matrix = new RoutingMatrix (groupToTypeMap);
					if (matrices.contains(matrix)) {
						System.out.println("Matrix already obtained, terminating");
						// Breaking leaves feasible false, which ends the whole improvement, not
						// just this remove step.
						break;
					}
					matrices.add (matrix);

					setGroupToTypeMap(rpar, groupToTypeMap);
					sim.reset();
					++numSwaps;
					++numSwapsForMove;
					sim.eval();
				}
			}

			if (feasible) {
				bestGroupToTypeMap = (int[][])
					ArrayUtil.deepClone(groupToTypeMap, false);
				bestSLResults = pfmt.formatStatisticsDetailed
					(sim, sim.getConfidenceLevel(), PerformanceMeasureType.SERVICELEVEL);
			}
			else {
				System.out.printf
					("Could not improve the solution after %d swaps, terminating\n",
							maxSwaps);
				done = true;
			}
		}

		// The best feasible matrix replaces whatever infeasible state the last remove step left.
		setGroupToTypeMap(rpar, bestGroupToTypeMap);
		sim.reset();

		System.out.printf ("%d remove steps, %d change steps\n", numRemoves,
				numSwaps);
		System.out.println ("Final routing matrix");
		System.out.println (RoutingTableUtils
				.formatGroupToTypeMap(bestGroupToTypeMap));
		System.out.println ("Service level with the improved solution");
		System.out.println (bestSLResults);
		System.out.println();
	}

	/**
	 * A negative entry marks a row cleared by improveSolution.
	 */
	protected static boolean isValidRow (int[] row)
	{
		if (row == null)
			return false;
		for (int i = 0; i < row.length; ++i)
			if (row[i] < 0)
				return false;
		return true;
	}

	/**
	 * Merges identical valid rows into one group each, staffed in every period by the number of
	 * copies. Groups are trimmed from the end and the survivors restaffed in sorted row order. For
	 * example, rows [0,1],[-1,-1],[0,1],[1,0] become groups [0,1] with 2 agents and [1,0] with 1.
	 * The number of agent groups is assumed to equal the matrix length.
	 */
	protected void cleanGroupToTypeMap ()
	{
		RouterParams rpar = ccParams.getRouter();
		if (sim.getCallCenter().getRouterManager().getGroupToTypeMap() == null)
			sim.getCallCenter().getRouterManager().initGroupToTypeMap(rpar);
		int[][] groupToTypeMap =
			sim.getCallCenter().getRouterManager().getGroupToTypeMap();
		SortedMap<MatrixRow,Integer> rows = new TreeMap<MatrixRow,Integer> ();
		for (int i = 0; i < groupToTypeMap.length; ++i) {
			if (isValidRow (groupToTypeMap[i])) {
				MatrixRow key = new MatrixRow (groupToTypeMap[i]);
				if (rows.containsKey(key)) {
					int count = rows.get(key);
					rows.put(key, count+1);
				}
				else
					rows.put(key, 1);
			}
		}
		int numRows = rows.size ();
		int numToRemove = groupToTypeMap.length - numRows;
		for (int i = 0; i < numToRemove; ++i)
			ccParams.getAgentGroups().remove(ccParams.getAgentGroups().size()-1);
		int[][] newGroupToTypeMap = new int [numRows][];
		int rowIndex = 0;
		int[] newStaffing = new int [P];
		for (Map.Entry<MatrixRow, Integer> e : rows.entrySet()) {
			int[] row = e.getKey().getRow();
			int count = e.getValue();
			newGroupToTypeMap[rowIndex] = row.clone();
			// newStaffing is reused across groups, so each group is given its own copy.
			Arrays.fill(newStaffing, count);
			ccParams.getAgentGroups().get(rowIndex).setStaffing(newStaffing.clone());
			System.out.println("group : " + rowIndex + " , count : " + count);
			++rowIndex;
		}
		setGroupToTypeMap(rpar, newGroupToTypeMap);
		sim.reset();
	}

	/**
	 * Pushes the router manager's current matrix back into the router parameters, so the
	 * marshalled parameters carry the final routing.
	 */
	public void writeResult (String outputFileName)
	{
		RouterParams rpar = ccParams.getRouter();
		if (sim.getCallCenter().getRouterManager().getGroupToTypeMap() == null)
			sim.getCallCenter().getRouterManager().initGroupToTypeMap(rpar);
		int[][] groupToTypeMap =
			sim.getCallCenter().getRouterManager().getGroupToTypeMap();
		setGroupToTypeMap(rpar, groupToTypeMap);
		CallCenterParamsConverter ccpc = new CallCenterParamsConverter();
		ccpc.marshalOrExit(ccParams, new File(outputFileName));
	}

	/**
	 * The order matters: each step works on the matrix, agent groups and evaluation left by the
	 * previous one, and the final step reshapes the groups.
	 */
	public void optimize (int maxSwaps)
	{
		constructInitialRoutingMatrix ();
		findInitialFeasibleSolution ();
		improveSolution (maxSwaps);
		cleanGroupToTypeMap ();
	}

	public void optimize (int maxSwaps, String outputFn)
	{
		optimize (maxSwaps);
		writeResult (outputFn);
	}

	/**
	 * Expects a call center parameter file, a simulation parameter file and an output file, plus
	 * an optional maximum number of swaps per remove step that defaults to 20.
	 */
	public static void main (String[] args) throws Exception
	{
		if (args.length < 3 || args.length > 4) {
			System.err.println ("Arguments: <call center parameters> <simulation parameters> <output file> [<max swaps>]");
			System.exit(1);
		}

		String ccParamsFn = args[0];
		String simParamsFn = args[1];
		String outputFn = args[2];
		int maxSwaps = 20;
		if (args.length > 3)
			maxSwaps = Integer.parseInt(args[3]);

		CallCenterParamsConverter ccpc = new CallCenterParamsConverter ();
		CallCenterParams ccParams = 
			(CallCenterParams) ccpc.unmarshalOrExit(new File(ccParamsFn));
		SimParamsConverter spc = new SimParamsConverter ();
		BatchSimParams simParams = (BatchSimParams)
			spc.unmarshalOrExit(new File(simParamsFn));

		WhittWallaceRoutingStaffing algo =
			new WhittWallaceRoutingStaffing (ccParams, simParams);
		algo.optimize (maxSwaps, outputFn);
	}
}
