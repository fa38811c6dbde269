package umontreal.iro.lecuyer.ccoptim.fluid;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangC;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.probdist.DiscreteDistribution;
import umontreal.iro.lecuyer.randvar.RandomVariateGen;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Scenario generator for the call center congestion state (delay setup) based on a
 * single aggregate Erlang C (M/M/s) queue: the total arrival rate, the weighted
 * harmonic mean of the service rates, and the minimum number of servers s_min
 * meeting the delay target. The number of calls present at an arrival is drawn
 * from the state distribution of this queue with s_min servers; the calls
 * present get their type in proportion to the offered loads, and the arriving
 * call in proportion to the arrival rates.
 */
public class DelayErlangCScenarioGen implements DelayScenarioGenerator {

	// call center object (model)
	CallCenter cc = null;

	// print output
	boolean verbose = true;

	// number of agent groups, contact types
	int numGroups = -1;
	int numTypes = -1;

	// average arrival rate of each type
	double[] arrivalRates = null;

	// average service rate of each type
	double[] serviceRates = null;

	// total arrival rate and aggregate (weighted harmonic mean) service rate
	double sumArrival = 0;
	double aggServRate = 0;

	/**
	 * Constructor method using a MSK call center object.
	 * 
	 * @param cc
	 *          call center object
	 */
	public DelayErlangCScenarioGen(CallCenter cc) {
		this.cc = cc;
		init();
	}

	/**
	 * Initializes the model parameters.
	 */
	public void init() {
		numGroups = cc.getNumAgentGroups();
		numTypes = cc.getNumInContactTypes();

		// read the arrival rates and the service rates of the contact types
		arrivalRates = new double[numTypes];
		serviceRates = new double[numTypes];
		for (int i = 0; i < numTypes; i++) {
			arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB(1);
			MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimeGen();
			serviceRates[i] = 1 / sr.getMean(1);
		}

		// single representative aggregate call type
		sumArrival = 0;
		double sumLoad = 0;
		for (int i = 0; i < numTypes; i++) {
			sumArrival += arrivalRates[i];
			sumLoad += arrivalRates[i] / serviceRates[i];
		}
		aggServRate = sumArrival / sumLoad;
	}

	/**
	 * Returns the cap on the queue size of the aggregate queue: 5 standard
	 * deviations scaled by the delay target, at least 50.
	 */
	protected int getCapacity(double delayTarget) {
		return (int) Math.max(5 * Math.sqrt(sumArrival) * ((9 * delayTarget + 1)), 50);
	}

	/**
	 * Returns the state distribution of the aggregate queue with
	 * <tt>server</tt> servers and at most <tt>capacity</tt> waiting calls.
	 * 
	 * @return a [nClients][2] matrix with number of clients at first column and probability at second column
	 */
	protected double[][] getStateDistribution(int server, int capacity) {
		return getErlangCProbDelayDist(sumArrival, aggServRate, capacity, server);
	}

	/**
	 * Generates K scenarios for the call center congestion state (delay setup) using the
	 * state distribution of the aggregate queue.
	 * 
	 * @param numScenario
	 *          number of scenario to generate(K)
	 * @param delayTarget
	 *          the target delay (e.g. 0.2 for 20%)
	 * 
	 * @return K scenarios indexed as scenarioLambda[type][scenario]
	 */
	@Override
	public double[][] generateScenario(int numScenario, double delayTarget) {
		if (verbose) {
			System.out.println("Aggregate MMC : arrRate=" + sumArrival + ", servRate=" + aggServRate);
		}

		// find min server based on the given delay constraints
		int min = findMinServerDelay(delayTarget);
		if (verbose) {
			System.out.println("Call center : min server = " + min);
		}

		// state probabilities with the minimum number of servers
		double[][] m = getStateDistribution(min, getCapacity(delayTarget));
		double[] obs = new double[m.length];
		double[] prob = new double[m.length];
		for (int j = 0; j < m.length; j++) {
			obs[j] = m[j][0];
			prob[j] = m[j][1];
		}
		DiscreteDistribution stateDist = new DiscreteDistribution(obs, prob, obs.length);

		// set random object
		RandomStream rs = new MRG32k3a();
		long t = System.currentTimeMillis() % 2000;
		if (verbose) {
			System.out.println("[" + getClass().getSimpleName() + "] random init : " + t);
		}
		for (int step = 0; step < t; step++) {
			rs.resetNextSubstream();
		}
		RandomVariateGen stateGen = new RandomVariateGen(rs, stateDist);

		// call type of the calls present (proportional to the load) and of the
		// arriving call (proportional to the arrival rate)
		double sumLoad = 0;
		for (int i = 0; i < numTypes; i++) {
			sumLoad += arrivalRates[i] / serviceRates[i];
		}
		double[] obsType = new double[numTypes];
		double[] probLoad = new double[numTypes];
		double[] probArrival = new double[numTypes];
		for (int i = 0; i < numTypes; i++) {
			obsType[i] = i;
			probLoad[i] = arrivalRates[i] / serviceRates[i] / sumLoad;
			probArrival[i] = arrivalRates[i] / sumArrival;
		}
		RandomVariateGen typeGen = new RandomVariateGen(new MRG32k3a(),
				new DiscreteDistribution(obsType, probLoad, numTypes));
		RandomVariateGen arrivalGen = new RandomVariateGen(new MRG32k3a(),
				new DiscreteDistribution(obsType, probArrival, numTypes));

		// generate K scenarios
		double[][] scenarioLambda = new double[numTypes][numScenario];
		for (int s = 0; s < numScenario; s++) {
			// number of calls in the scenario (state + 1 arriving call)
			int numCalls = (int) Math.round(stateGen.nextDouble() + 1);
			for (int i = 0; i < numCalls - 1; i++) {
				scenarioLambda[(int) Math.round(typeGen.nextDouble())][s]++;
			}
			scenarioLambda[(int) Math.round(arrivalGen.nextDouble())][s]++;
		}
		return scenarioLambda;
	}

	/**
	 * Computes the minimum number of servers required to satisfy the target delay
	 * requirement in the aggregate queue. This is an approximation: it does not
	 * guarantee that the multi-skill center with this number of servers reaches the target.
	 * 
	 * @param delayTarget
	 *          the target delay (e.g. 0.2 for 20%)
	 * 
	 * @return the minimum number of servers s_\min to satisfy the delay requirement
	 */
	@Override
	public int findMinServerDelay(double delayTarget) {
		return findMinServerErlangCDelay(sumArrival, aggServRate, getCapacity(delayTarget), delayTarget);
	}

	/**
	 * Finds the minimum number of servers required to satisfy the target delay requirement
	 * in an Erlang C queue with at most <tt>capacity</tt> waiting calls. The target delay must be in [0,1].
	 */
	public static int findMinServerErlangCDelay(double arrivalRate, double serviceRate, int capacity,
			double targetDelay) {

		// check input
		if (arrivalRate < 0 || serviceRate < 0 || capacity < 0) {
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

		// if one server has a lower probability of delay then return 1
		if (ErlangC.getProbDelay(arrivalRate, serviceRate, capacity, 1) < targetDelay) {
			return 1;
		}

		// use the square root rule to initialize the lower and higher bracket
		double load = arrivalRate / serviceRate;
		int n1 = (int) Math.floor(load);
		int n2 = (int) Math.ceil(load + 2 * Math.sqrt(load));

		// increase the higher bracket server until the delay target is met
		while (ErlangC.getProbDelay(arrivalRate, serviceRate, capacity, n2) > targetDelay) {
			n1 = n2;
			// add at least 1 server
			n2 = (int) Math.max(n2 + 1, n2 + Math.sqrt(load));
		}

		// use bisection method to find the lowest valid server value
		while (n2 - n1 > 1) {
			int n = (n2 + n1) / 2;
			if (ErlangC.getProbDelay(arrivalRate, serviceRate, capacity, n) < targetDelay) {
				n2 = n;
			} else {
				n1 = n;
			}
		}
		return n2;
	}

	/**
	 * Computes the call distribution of the Erlang C system with <tt>server</tt> servers
	 * and at most <tt>capacity</tt> waiting calls (birth rate lambda, death rate min(k, server) mu).
	 * 
	 * @return a [nClients][2] matrix with number of clients at first column and probability at second column
	 */
	public static double[][] getErlangCProbDelayDist(double arrivalRate, double serviceRate, int capacity,
			int server) {
		if (arrivalRate / serviceRate >= server) {
			throw new IllegalArgumentException("Warning : Erlang C system is unstable !");
		}
		return getBirthDeathDist(arrivalRate, serviceRate, 0, capacity, server);
	}

	/**
	 * Computes the stationary distribution of the birth-death queue with arrival rate
	 * <tt>arrivalRate</tt>, <tt>server</tt> servers of rate <tt>serviceRate</tt>,
	 * abandonment rate <tt>patienceRate</tt> per waiting call and at most
	 * <tt>capacity</tt> waiting calls: state k has death rate
	 * min(k, server) mu + max(k - server, 0) theta.
	 * 
	 * @return a [server + capacity + 1][2] matrix with number of clients at first column and
	 *         probability at second column
	 */
	static double[][] getBirthDeathDist(double arrivalRate, double serviceRate, double patienceRate,
			int capacity, int server) {
		if (arrivalRate < 0 || serviceRate <= 0 || patienceRate < 0 || capacity < 0 || server <= 0) {
			throw new IllegalArgumentException("Invalid parameters for the state distribution !");
		}
		int maxclient = server + capacity;
		double[][] dist = new double[maxclient + 1][2];

		// logarithms of the unnormalized probabilities relative to state 0 (a^k/k! overflows for large loads)
		double[] logP = new double[maxclient + 1];
		double top = 0;
		for (int k = 1; k <= maxclient; k++) {
			logP[k] = logP[k - 1] + Math.log(arrivalRate
					/ (Math.min(k, server) * serviceRate + Math.max(k - server, 0) * patienceRate));
			top = Math.max(top, logP[k]);
		}
		double sum = 0;
		for (int k = 0; k <= maxclient; k++) {
			dist[k][0] = k; // number of clients
			dist[k][1] = Math.exp(logP[k] - top);
			sum += dist[k][1];
		}
		// normalize
		for (int k = 0; k <= maxclient; k++) {
			dist[k][1] /= sum;
		}
		return dist;
	}
}
