package umontreal.iro.lecuyer.ccoptim.fluid;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangA;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * Scenario generator for the call center congestion state (delay setup) based on a
 * single aggregate Erlang A (M/M/s+M) queue: as {@link DelayErlangCScenarioGen}, with
 * the waiting calls abandoning at the aggregate patience rate (the weighted harmonic
 * mean of the patience rates of the call types).
 */
public class DelayErlangAScenarioGen extends DelayErlangCScenarioGen {

	// aggregate (weighted harmonic mean) patience rate
	double aggPatienceRate;

	/**
	 * Constructor method using a MSK call center object.
	 * 
	 * @param cc
	 *          call center object
	 */
	public DelayErlangAScenarioGen(CallCenter cc) {
		super(cc);
		double sumPatience = 0;
		for (int i = 0; i < numTypes; i++) {
			double mean = cc.getCallFactory(i).getPatienceTimeGen().getMean(1);
			sumPatience += arrivalRates[i] * mean;
		}
		aggPatienceRate = sumArrival / sumPatience;
		if (verbose) {
			System.out.println("Aggregate MMC+M : patienceRate=" + aggPatienceRate);
		}
	}

	@Override
	protected double[][] getStateDistribution(int server, int capacity) {
		return getBirthDeathDist(sumArrival, aggServRate, aggPatienceRate, capacity, server);
	}

	/**
	 * Computes the minimum number of servers required to satisfy the target delay
	 * requirement in the aggregate Erlang A queue.
	 * 
	 * @param delayTarget
	 *          the target delay (e.g. 0.2 for 20%)
	 * 
	 * @return the minimum number of servers s_\min to satisfy the delay requirement
	 */
	@Override
	public int findMinServerDelay(double delayTarget) {
		return findMinServerErlangADelay(sumArrival, aggServRate, aggPatienceRate,
				getCapacity(delayTarget), delayTarget);
	}

	/**
	 * Finds the minimum number of servers required to satisfy the target delay requirement
	 * in an Erlang A queue with at most <tt>capacity</tt> waiting calls. The target delay must be in [0,1].
	 */
	public static int findMinServerErlangADelay(double arrivalRate, double serviceRate, double patienceRate,
			int capacity, double targetDelay) {

		// check input
		if (arrivalRate < 0 || serviceRate < 0 || patienceRate < 0 || capacity < 0) {
			throw new IllegalArgumentException("Find min server: the parameters cannot be negative!");
		}

		if (targetDelay < 0 || targetDelay > 1) {
			throw new IllegalArgumentException("The target delay must be in [0, 1].");
		}

		// no client
		if (arrivalRate == 0) {
			return 0;
		}

		// no service
		if (serviceRate == 0) {
			return Integer.MAX_VALUE;
		}

		ErlangA erlangA = new ErlangA(arrivalRate, serviceRate, patienceRate, capacity);

		// if one server has a lower probability of delay then return 1
		if (erlangA.getProbDelay(1) < targetDelay) {
			return 1;
		}

		// use the square root rule to initialize the lower and higher bracket
		double load = arrivalRate / serviceRate;
		int n1 = 1;
		int n2 = (int) Math.ceil(load + 2 * Math.sqrt(load));

		// increase the higher bracket server until the delay target is met
		while (erlangA.getProbDelay(n2) > targetDelay) {
			n1 = n2;
			// add at least 1 server
			n2 = (int) Math.max(n2 + 1, n2 + Math.sqrt(load));
		}

		// use bisection method to find the lowest valid server value
		while (n2 - n1 > 1) {
			int n = (n2 + n1) / 2;
			if (erlangA.getProbDelay(n) < targetDelay) {
				n2 = n;
			} else {
				n1 = n;
			}
		}
		return n2;
	}
}
