package umontreal.iro.lecuyer.ccoptim.cp;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.util.Solver;

/**
 * Flow network used to generate the max-flow cuts of the cutting-plane
 * method. The nodes are the source (0), the call types (node <tt>i+1</tt>
 * for call type <tt>i</tt>), the agent groups (node
 * <tt>numTypes+1+g</tt> for group <tt>g</tt>) and the sink (last node).
 * The arc from the source to call type <tt>i</tt> has the load of the type
 * (load coefficient times arrival rate over service rate) as capacity, the
 * arc from a call type to a group that can serve it has an infinite capacity
 * and the arc from group <tt>g</tt> to the sink has the staffing of the group
 * as capacity. If the maximal flow is smaller than the total load, a minimum
 * cut gives a set of call types whose load cannot be served by the agents of
 * the groups that can serve them.
 */
public class MaxNetwork {
	private static final double EPS = 1e-9;

	private final int numTypes;
	private final int numGroups;
	private final int numNodes;
	private final double[][] capacity;
	private final double[][] flow;
	private double objValue = 0;
	private boolean solved = false;

	public MaxNetwork(int[] staffing, List<List<Integer>> callGroups,
			double[] arrivalRates, double[] serviceRatesIG,
			double[] loadConstrRHS) {
		numTypes = arrivalRates.length;
		numGroups = staffing.length;
		numNodes = numTypes + numGroups + 2;
		capacity = new double[numNodes][numNodes];
		flow = new double[numNodes][numNodes];

		for (int i = 0; i < numTypes; i++) {
			capacity[0][i + 1] = loadConstrRHS[i] * arrivalRates[i]
					/ serviceRatesIG[i];
			for (int g : callGroups.get(i))
				capacity[i + 1][numTypes + 1 + g] = Double.POSITIVE_INFINITY;
		}
		for (int g = 0; g < numGroups; g++)
			capacity[numTypes + 1 + g][numNodes - 1] = staffing[g];
	}

	/**
	 * Computes the maximal flow from the source to the sink, by shortest
	 * augmenting paths. The network is small, so the flow is computed
	 * directly; the given solver is not needed.
	 */
	public void findMaxFlow(Solver solver) {
		int sink = numNodes - 1;
		for (double[] row : flow)
			Arrays.fill(row, 0);
		objValue = 0;
		int[] pred = new int[numNodes];
		while (findPath(pred)) {
			double incr = Double.POSITIVE_INFINITY;
			for (int v = sink; v != 0; v = pred[v])
				incr = Math.min(incr, residual(pred[v], v));
			for (int v = sink; v != 0; v = pred[v]) {
				int u = pred[v];
				// cancel the reverse flow first
				double back = Math.min(flow[v][u], incr);
				flow[v][u] -= back;
				flow[u][v] += incr - back;
			}
			objValue += incr;
		}
		solved = true;
	}

	/**
	 * Returns the value of the maximal flow.
	 */
	public double getObjValue() {
		if (!solved)
			throw new IllegalStateException("The maximal flow has not been computed!");
		return objValue;
	}

	/**
	 * Returns the labels of the nodes on the source side of a minimum cut
	 * (the nodes that can still be reached from the source once the maximal
	 * flow is sent), or <tt>null</tt> if this side contains no call type,
	 * i.e., the flow saturates every arc leaving the source.
	 */
	public boolean[] findFlowCut() {
		if (!solved)
			throw new IllegalStateException("The maximal flow has not been computed!");
		int[] pred = new int[numNodes];
		findPath(pred);
		boolean[] label = new boolean[numNodes];
		boolean hasType = false;
		for (int v = 0; v < numNodes; v++) {
			label[v] = pred[v] >= 0;
			if (label[v] && v >= 1 && v <= numTypes)
				hasType = true;
		}
		return hasType ? label : null;
	}

	private double residual(int u, int v) {
		return capacity[u][v] - flow[u][v] + flow[v][u];
	}

	// Breadth-first search in the residual network from the source; pred[v]
	// is the predecessor of v on the path, or -1 if v cannot be reached.
	// Returns true if the sink can be reached.
	private boolean findPath(int[] pred) {
		Arrays.fill(pred, -1);
		pred[0] = 0;
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		queue.add(0);
		while (!queue.isEmpty()) {
			int u = queue.poll();
			for (int v = 0; v < numNodes; v++) {
				if (pred[v] < 0 && residual(u, v) > EPS) {
					pred[v] = u;
					queue.add(v);
				}
			}
		}
		return pred[numNodes - 1] >= 0;
	}
}
