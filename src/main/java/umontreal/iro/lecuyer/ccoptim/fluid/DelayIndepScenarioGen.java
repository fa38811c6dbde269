package umontreal.iro.lecuyer.ccoptim.fluid;

import java.io.File;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangC;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.probdist.DiscreteDistribution;
import umontreal.iro.lecuyer.randvar.RandomVariateGen;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

// Scenario generator drawing the number of calls of each contact type independently
// from an Erlang C state distribution
public class DelayIndepScenarioGen implements DelayScenarioGenerator {

	// call center object (model)
	CallCenter cc = null;

	// print output
	boolean verbose = true;

	// number of agent groups, contact types, etc.
	int numGroups = -1;
	/**
	 * numGroups and numTypes stay -1 until init() runs, and every array below is sized from them.
	 */
	int numTypes = -1;

	// average arrival rate
	double[] arrivalRates = null;

	// average service rate
	double[] serviceRates = null;

	// which group can serve which type (indexed as canServe[group][type])
	boolean[][] canServe = null;
	/**
	 * groupSets[type] lists the groups that can serve the type, in increasing group index; it is
	 * an empty array when no group can.
	 */
	int[][] groupSets = null; // indexed as groupSets[type][sub-idx]

	// number of scenarios
	int numScenario = 0;

	/**
	 * Constructor method using a MSK call center object.
	 * 
	 * @param cc
	 *          call center object
	 */
	public DelayIndepScenarioGen(CallCenter cc) {
		this.cc = cc;
		// init() must finish before generateScenario, which reads arrivalRates and serviceRates.
		init();
	}

	/**
	 * Initializes the model parameters.
	 */
	public void init() {
		// get the call center number of groups and types
		numGroups = cc.getNumAgentGroups();
		numTypes = cc.getNumInContactTypes();

		// assume a static routing table
		Router router = cc.getRouter();

		// store router canServe in [group][type] matrix
		canServe = new boolean[numGroups][numTypes];
		// The router is read once, here; routing changes made after init() are not seen by
		// canServe or groupSets.
		for (int i = 0; i < numGroups; i++) {
			for (int k = 0; k < numTypes; k++) {
				if (router.canServe(i, k)) {
					canServe[i][k] = true;
				} else {
					canServe[i][k] = false;
				}
			}
		}

		// build the server groups for each contact type
		groupSets = new int[numTypes][];
		// Two passes per type: the first counts the serving groups so the second can fill an array
		// of exactly that size.
		for (int i = 0; i < numTypes; i++) {
			// get the in-degree of type i
			int count = 0;
			for (int g = 0; g < numGroups; g++) {
				if (canServe[g][i]) {
					count++;
				}
			}
			// fill group set of type i
			groupSets[i] = new int[count];
			for (int g = 0, c = 0; g < numGroups && c < count; g++) {
				if (canServe[g][i]) {
					groupSets[i][c++] = g;
				}
			}
		}

		// read the arrival rates from the contact types
		arrivalRates = new double[numTypes];
		for (int i = 0; i < numTypes; i++) {
			// One rate per type is kept, and it is treated as constant by every later computation.
			arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB(0);
		}

		// read the call service rates
		serviceRates = new double[numTypes];
		for (int i = 0; i < numTypes; i++) {
			MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimeGen();
			// The rate is the reciprocal of the mean service time; a zero mean gives an infinite
			// double rate.
			serviceRates[i] = 1 / sr.getMean(1);
		}
	}

	/**
	 * Generates K scenarios for the call center congestion state (delay setup) using Erlang-C approximation.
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
		// init random generators
		RandomVariateGen[] randGen = new RandomVariateGen[numTypes];

		// define probability table for each contact type
		double[][][] m = new double[numTypes][][];

		// Each type gets its own cap, server count, state table and random stream, so the types
		// are drawn independently.
		for (int i = 0; i < numTypes; i++) {

			// cap on the system size: 5 standard deviations scaled by the delay target, at least 50
			int cap = (int) Math.max(5 * Math.sqrt(arrivalRates[i]) * ((9 * delayTarget + 1)), 50);

			// find min server based on the given delay constraints
			int min = findMinServerErlangCDelay(arrivalRates[i], serviceRates[i], cap, delayTarget);
			System.out.println("Call type " + i + " : min server = " + min);
			// compute delay probabilities
			m[i] = getErlangCProbDelayDist(arrivalRates[i], serviceRates[i], cap, min);
			// no arrivals: the system is always empty
			if (m[i] == null && arrivalRates[i] == 0) {
				m[i] = new double[][] { { 0, 1 } };
			}

			// init random generators
			double[] obs = new double[m[i].length];
			double[] prob = new double[m[i].length];
			for (int j = 0; j < m[i].length; j++) {
				obs[j] = m[i][j][0];
				prob[j] = m[i][j][1];
			}
			DiscreteDistribution d = new DiscreteDistribution(obs, prob, obs.length);
			RandomStream rs = new MRG32k3a();
			// Skipping a clock-dependent number of substreams, from 0 to 1999, makes successive
			// runs draw different scenarios, so the output is not reproducible.
			long t = System.currentTimeMillis() % 2000;
			System.out.println("[Indep scenario generator] random init : " + t );
			for (int step = 0; step < t; step++) {
				rs.resetNextSubstream();
			}

			randGen[i] = new RandomVariateGen(rs, d);
		}

		// generate K scenarios
		double[][] scenarioLambda = new double[numTypes][numScenario];
		// Each entry is a number of calls in that type's own Erlang C system, drawn separately
		// from the other types.
		for (int s = 0; s < numScenario; s++) {
			for (int i = 0; i < numTypes; i++) {
				scenarioLambda[i][s] = randGen[i].nextDouble();
			}
		}

		// hack adding 1 call for some type depending on proportion of arrival rate
		// get total arrival rate
		double sumArrival = 0;
		// Every scenario gets exactly one extra call, typed in proportion to arrival rate; with
		// rates 30 and 10, type 0 gets it with probability 0.75.
		for (int i = 0; i < numTypes; i++) {
			sumArrival += arrivalRates[i];
		}
		// distribution of call type i
		double[] obsLambda = new double[numTypes];
		double[] probLambda = new double[numTypes];
		for (int i = 0; i < numTypes; i++) {
			obsLambda[i] = i;
			// If every arrival rate is 0, sumArrival is 0 and these probabilities are NaN.
			probLambda[i] = arrivalRates[i] / sumArrival;
		}
		// discrete distribution
		DiscreteDistribution dLambda = new DiscreteDistribution(obsLambda, probLambda, numTypes);
		RandomVariateGen rLambda = new RandomVariateGen(new MRG32k3a(), dLambda);
		// generate K scenarios
		for (int s = 0; s < numScenario; s++) {
			// The values of this distribution are the type indices, so rounding gives back an
			// exact index.
			int type = (int) Math.round(rLambda.nextDouble());
			scenarioLambda[type][s] += 1;
		}

		// Each column sums to the drawn per-type states plus one.
		return scenarioLambda;
	}

	/**
	 * Computes the minimum number of servers required to satisfy the target delay requirement.
	 * 
	 * @param delayTarget
	 *          the target delay (e.g. 0.2 for 20%)
	 * 
	 * @return the minimum number of servers s_\min to satisfy the delay requirement
	 */
	@Override
	public int findMinServerDelay(double delayTarget) {

		// assume a single representative aggregate call type:
		// - sum of arrival rates
		// - weighted harmonic mean of service rates
		// warning!!! this formula is an approximation and does not guarantee that
		// the minimum number of servers for MSK-based will reach the target delay

		// get total arrival rate
		double sumArrival = 0;
		// The aggregate service rate is the total of lambda divided by the total of lambda/mu,
		// which keeps the total load. Example: lambda 10 and 20 with mu 1 and 2 give 30 / 20 =
		// 1.5.
		for (int i = 0; i < numTypes; i++) {
			sumArrival += arrivalRates[i];
		}

		// weighted harmonic mean of service rates
		double aggServRate = 0;
		for (int i = 0; i < numTypes; i++) {
			aggServRate += (arrivalRates[i] / serviceRates[i]);
		}
		aggServRate = sumArrival / aggServRate;

		// cap on the system size: 5 standard deviations scaled by the delay target, at least 50
		int cap = (int) Math.max(5 * Math.sqrt(sumArrival) * ((9 * delayTarget + 1)), 50);

		// This calls the static search of DelayErlangCScenarioGen, not the private method of this
		// class.
		return DelayErlangCScenarioGen.findMinServerErlangCDelay(sumArrival, aggServRate, cap, delayTarget);
	}

	/**
	 * Finds the minimum number of servers required to satisfy the target delay requirement. The target delay must be in [0,1].
	 * 
	 */
	private int findMinServerErlangCDelay(double arrivalRate, double serviceRate, int capacity, double targetDelay) {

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
			// With no service, no finite staffing meets the target, and Integer.MAX_VALUE stands
			// for that.
			return Integer.MAX_VALUE;
		}

		// if one server has a lower probability of delay then return 1
		if (ErlangC.getProbDelay(arrivalRate, serviceRate, capacity, 1) < targetDelay) {
			return 1;
		}

		// use the square root rule to initialize the lower and higher bracket
		double load = arrivalRate / serviceRate;
		// Example: a load of 25 gives the bracket n1 = 25, n2 = 35.
		int n1 = (int) Math.floor(load);
		int n2 = (int) Math.ceil(load + 2 * Math.sqrt(load));

		double delay;

		// increase the higher bracket server until the delay target is met
		while ((delay = ErlangC.getProbDelay(arrivalRate, serviceRate, capacity, n2)) > targetDelay) {
			// The n2 that failed the target becomes the lower bracket. From here on, n1 fails the
			// target and n2 meets it.
			n1 = n2;
			// add at least 1 server
			n2 = (int) Math.max(n2 + 1, n2 + Math.sqrt(load));
		}

		// use bisection method to find the lowest valid server value
		int n = 1;
		while (n2 - n1 > 1) {
			// (n2 + n1) / 2 is integer division, so the midpoint is already rounded down before
			// Math.round.
			n = Math.round((n2 + n1) / 2);
			delay = ErlangC.getProbDelay(arrivalRate, serviceRate, capacity, n);
			if (delay < targetDelay) {
				n2 = n;
			} else {
				n1 = n;
			}
		}
		// n1 and n2 are now adjacent, so n2 is the smallest count in the bracket that meets the
		// target.
		return n2;
	}

	/*
	 * Computes the call distribution of Erlang C probability system
	 * 
	 * @param arrivalRate : arrival rate(lambda)
	 * 
	 * @param serviceRate : service rate(mu)
	 * 
	 * @param capacity : upper bound on the queue size
	 * 
	 * @param server : number of servers
	 * 
	 * @return a [nClients][2] matrix with number of clients at first column and probability at second column
	 */
	private double[][] getErlangCProbDelayDist(double arrivalRate, double serviceRate, int capacity, int server) {

		// check input
		if (arrivalRate < 0 || serviceRate < 0 || capacity < 0 || server < 0) {
			throw new IllegalArgumentException("Cannot set negative parameters for Erlang C formula !");
		}
		// server + capacity would overflow int with this capacity.
		if (capacity == Integer.MAX_VALUE) {
			throw new IllegalArgumentException("The parameters cannot be negative!");
		}

		// no client
		if (arrivalRate == 0) {
			// The caller turns this null into a point mass at 0 calls.
			return null;
		}

		// no service or no server
		if (serviceRate == 0) {
			return null;
		}
		if (server == 0) {
			return null;
		}

		// The load must stay below the server count; for example, a load of 12 with 12 servers
		// throws.
		if (arrivalRate / serviceRate >= server) {
			throw new IllegalArgumentException("Warning : Erlang C system is unstable !");
		}

		// compute initialization
		double sumLoad = 0;
		// tempLoad holds pi_k / pi_0: (lambda/mu)^k / k! below server, and a further factor
		// lambda/(server mu) < 1 for each state beyond it.
		double tempLoad = 1;
		int maxclient = server + capacity;

		// normalize the sol
		for (int k = 1; k < server; k++) {
			// probability of k calls in system vs. 0 calls in system
			tempLoad = tempLoad * arrivalRate / (k * serviceRate);
			sumLoad = sumLoad + tempLoad;
		}

		double t = sumLoad + 1;
		// states with waiting calls
		for (int k = server; k <= maxclient; k++) {
			tempLoad = tempLoad * arrivalRate / (server * serviceRate);
			// For large k the ratio underflows to 0, and later terms would add nothing.
			if (tempLoad <= 0) {
				// abort computation if reaches 0 because double precision limits
				break;
			}

			sumLoad = sumLoad + tempLoad;
		}
		// The added 1 is the ratio for state 0, so pi0 = 1 / (1 + the sum of the ratios).
		sumLoad = sumLoad + 1;
		double pi0 = 1 / sumLoad;

		// build the distribution
		double[][] dist = new double[server + capacity + 1][2];

		// set 0 clients in the system probability
		double p = pi0;
		dist[0][0] = 0; // no client case
		dist[0][1] = pi0; // probability

		// build the distribution
		for (int k = 1; k < server; k++) {
			// Example: lambda 2, mu 1 and 3 servers give pi1 = 2 pi0, pi2 = 2 pi0, then pi3 =
			// (4/3) pi0.
			p = p * arrivalRate / (k * serviceRate);
			dist[k][0] = k; // number of clients
			dist[k][1] = p;
		}
		// states with waiting calls
		for (int k = server; k <= maxclient; k++) {
			// These are the same ratios as the normalizing sum, so the rows add to 1 up to
			// rounding.
			p = p * arrivalRate / (server * serviceRate);
			dist[k][0] = k; // number of clients
			dist[k][1] = p;
		}
		return dist;
	}

	/**
	 * Computes the state distribution based on the call type distribution and frequency over multiple scenarios.
	 * 
	 * @param numScenario
	 *          number of scenario to generate(K)
	 * @param delayTarget
	 *          the target delay (e.g. 0.2 for 20%)
	 * 
	 * @return array of the call center congestion state (delay setup) where dist[x] = probability of having x customers
	 */
	public double[] computeStateDistribution(int numScenario, double delayTarget) {

		// generate K scenarios
		double[][] scenarioLambda = generateScenario(numScenario, delayTarget);

		// find the maximum number of calls in the system over K scenario
		int maxNumCall = 0;
		// The first pass finds the largest total, which sizes dist.
		for (int s = 0; s < numScenario; s++) {
			int c = 0;
			for (int i = 0; i < numTypes; i++) {
				// The compound assignment truncates the double to int; the entries are whole
				// counts, so this is exact.
				c += scenarioLambda[i][s];
			}
			if (c > maxNumCall) {
				maxNumCall = c;
			}
		}

		// build distribution dist[x] = probability of having x customers
		double[] dist = new double[maxNumCall + 1];
		for (int s = 0; s < numScenario; s++) {
			int c = 0;
			for (int i = 0; i < numTypes; i++) {
				c += scenarioLambda[i][s];
			}
			// Each scenario adds 1 to one cell. With numScenario 0, dist has one cell and
			// normalizing gives NaN.
			dist[c]++;
		}

		// normalize
		for (int i = 0; i < dist.length; i++) {
			dist[i] = dist[i] / (double) numScenario;
		}

		return dist;
	}

	/**
	 * Stand-alone entry point, mostly for debugging.
	 * 
	 * @param args
	 *          program arguments
	 */

	public static void main(String[] args) throws Exception {
		if (!(args.length >= 3)) {
			System.err.println("Must enter: <call center file> <number of scenarios> <delay target> ");
			System.exit(-1);
		}

		String mskParamsFilename = args[0];
		/*
		 * Unmarshalling the call center parameters and creating the call center.
		 */
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		CallCenterParams mskccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskParamsFilename));
		CallCenter cc = new CallCenter(mskccParams);
		// The model is created before the constructor's init() reads its groups, router and
		// processes.
		cc.create();

		int n = Integer.parseInt(args[1]);
		double delay = Double.parseDouble(args[2]);

		DelayIndepScenarioGen gen = new DelayIndepScenarioGen(cc);
		double[] stateDist = gen.computeStateDistribution(n, delay);

		// print the state distribution
		for (int i = 0; i < stateDist.length; i++) {
			System.out.printf("%d %.8f\n", i, stateDist[i]);
		}

	}

}
