package umontreal.iro.lecuyer.ccoptim.fluid;

import java.io.File;

import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.probdist.DiscreteDistribution;
import umontreal.iro.lecuyer.randvar.RandomVariateGen;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Draws the total number of calls from a simulated state distribution, then assigns types to the
 * calls. The model may have at most one agent group.
 */
public class DelaySimScenarioGen implements DelayScenarioGenerator{

	// call center object (model)
	CallCenter cc = null;

	// simulation object
	CallCenterSim sim = null;

	// probability distribution class of the call center
	CallCenterCallDist ccDist = null;

	// print output
	boolean verbose = true;

	// number of agent groups, contact
	int numGroups = -1;
	int numTypes = -1;

	// average arrival rate from all types
	double[] arrivalRates = null;

	// average service rate from all types
	double[] serviceRates = null;

	// number of scenarios
	int numScenario = 0;

	/**
	 * Constructor method using a MSK call center object.
	 * 
	 * @param cc
	 *          call center object
	 * @param ccDist
	 *          call distribution collected from the simulation
	 */
	public DelaySimScenarioGen(CallCenter cc, CallCenterCallDist ccDist ) {
		this.cc = cc;
		this.ccDist = ccDist;
		init();
	}

	/**
	 * Initializes the model parameters.
	 */
	public void init() {
		// get the call center number of groups and types
		numGroups = cc.getNumAgentGroups();
		numTypes = cc.getNumInContactTypes();

		// This ends the whole JVM instead of throwing, so callers cannot recover from it.
		if (numGroups > 1) {
			System.err.println("There should be only 1 generalist group !");
			System.exit(1);
		}

		// read the arrival rates from the contact types
		arrivalRates = new double[numTypes];
		for (int i = 0; i < numTypes; i++) {
			arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB(1);
		}

		// read the call service rates
		serviceRates = new double[numTypes];
		for (int i = 0; i < numTypes; i++) {
			MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimeGen();
			serviceRates[i] = 1 / sr.getMean(1);
		}
	}

	/**
	 * Generates K scenarios for the call center congestion state (delay setup) using the simulated state distribution.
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
		RandomVariateGen stateGen = null;

		// average arrival rate
		double sumArrival = 0;
		for (int i = 0; i < numTypes; i++) {
			sumArrival += arrivalRates[i];
		}

		// average harmonic service rate
		double aggServRate = 0;
		for (int i = 0; i < numTypes; i++) {
			aggServRate += (arrivalRates[i] / serviceRates[i]);
		}
		// The total load is kept: lambda 10 and 20 with mu 1 and 2 give an aggregate rate of 1.5.
		aggServRate = sumArrival / aggServRate;
		System.out.println("Aggregate MMC : arrRate=" + sumArrival + ", servRate=" + aggServRate);


		// find the delay probabilities from the call center distribution
		double[][] m = null;

		// find min server based on the given delay constraints
		int min = findMinServerDelay(delayTarget);
		// min is only printed; the scenarios come from the simulated distribution.
		System.out.println("Call center : min server = " + min);
		// get the state probabilities
		m = ccDist.getStateDistribution();

		// init random generators
		double[] obs = new double[m.length];
		double[] prob = new double[m.length];
		for (int j = 0; j < m.length; j++) {
			obs[j] = m[j][0];
			prob[j] = m[j][1];
		}
		DiscreteDistribution stateDist = new DiscreteDistribution(obs, prob, obs.length);

		// set random object
		RandomStream rs = new MRG32k3a();
		// A clock-dependent skip of 0 to 1999 substreams, so runs are not reproducible.
		long t = System.currentTimeMillis() % 2000;
		System.out.println("[Sim scenario generator] random init : " + t );
		for (int step = 0; step < t; step++) {
			rs.resetNextSubstream();
		}
		stateGen = new RandomVariateGen(rs, stateDist);

		// get the call type distribution object
		double[][] typeDistProb = ccDist.getCallTypeDistribution();

		// total offered load
		double sumLoad = 0;
		for (int i = 0; i < numTypes; i++) {
			sumLoad += (arrivalRates[i]) / serviceRates[i];
		}

		// store the type distribution probabilities
		double[] obsType = new double[numTypes];
		double[] probLoad = new double[numTypes];
		double[] probArrival = new double[numTypes];
		for (int i = 0; i < numTypes; i++) {
			obsType[i] = typeDistProb[i][0];
			probLoad[i] = typeDistProb[i][1];
			// Each row's arrival probability is looked up by the type index stored in that row, so
			// the rows may come in any order.
			probArrival[i] = arrivalRates[(int) Math.round(typeDistProb[i][0])] / sumArrival;
		}

		// call type distribution from the simulation
		DiscreteDistribution typeDist = new DiscreteDistribution(obsType, probLoad, numTypes);
		// Two separate generators: the calls already in the system follow the simulated type mix,
		// and the arriving call follows the arrival rates.
		RandomVariateGen typeGen = new RandomVariateGen(new MRG32k3a(), typeDist);

		// call type distribution proportional to the arrival rates
		DiscreteDistribution arrivalDist = new DiscreteDistribution(obsType, probArrival, numTypes);
		RandomVariateGen arrivalGen = new RandomVariateGen(new MRG32k3a(), arrivalDist);

		// generate K scenarios
		double[][] scenarioLambda = new double[numTypes][numScenario];
		for (int s = 0; s < numScenario; s++) {

			// number of calls in the scenario (state + 1 arriving call)
			int numCalls = (int) Math.round(stateGen.nextDouble() + 1);

			if (numTypes > 1) {
				// the calls already in the system get their type from the simulated type distribution
				for (int i = 0; i < numCalls - 1; i++) {
					int type = (int) Math.round(typeGen.nextDouble());
					scenarioLambda[type][s]++;
				}
				// the arriving call gets its type from the arrival distribution
				int type = (int) Math.round(arrivalGen.nextDouble());
				scenarioLambda[type][s]++;

			} else {

				// if only 1 type
				scenarioLambda[0][s] = numCalls;
			}

		}

		return scenarioLambda;
	}
	
	@Override
	public int findMinServerDelay(double delayTarget) {

		// staffing of the single agent group in the first period
		int group = 0;
		int period = 0;
		int index = period;

		// Returns the staffing of group 0 in period 0; delayTarget is not used.
		return cc.getAgentGroupManager(group).getStaffing(index);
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
		// The first pass sizes dist from the largest total.
		for (int s = 0; s < numScenario; s++) {
			int c = 0;
			for (int i = 0; i < numTypes; i++) {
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
			// With numScenario 0, normalizing gives NaN.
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
		if (args.length < 3) {
			System.err.println("Must enter: <call center file> <batch sim file> <number of scenarios>");
			System.exit(-1);
		}

		// call center file name
		String mskParamsFilename = args[0];

		// simulation parameter file
		String simParamsFilename = args[1];

		// number of scenario
		int numScenario = Integer.parseInt(args[2]);

		/*
		 * Unmarshalling the call center parameters and creating the simulator.
		 */
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		CallCenterParams mskccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskParamsFilename));


		SimParamsConverter cnvSim = new SimParamsConverter();
		SimParams simp = (SimParams) cnvSim.unmarshalOrExit(new File(simParamsFilename));
		CallCenterSim sim = new CallCenterSim(mskccParams, simp);

		CallCenter cc = sim.getCallCenter();
		CallCenterCallDist cccd = new CallCenterCallDist(cc);

		// collect the call distribution during the simulation
		int numTypes = cc.getNumInContactTypes();
		// The listeners are registered before eval() so that cccd sees every new and exiting
		// contact.
		for (int i = 0; i < numTypes; i++) {
			sim.getCallCenter().getArrivalProcess(i).addNewContactListener(cccd);
		}
		sim.getCallCenter().getRouter().addExitedContactListener(cccd);
		sim.eval();

		// grab the distribution
		DelaySimScenarioGen gen = new DelaySimScenarioGen(cc, cccd);

		// The delay target does not affect sampling in this generator, so 0.0 is passed.
		double[] stateDist = gen.computeStateDistribution(numScenario, 0.0);

		// print the state distribution
		for (int i = 0; i < stateDist.length; i++) {
			System.out.printf("%d %.8f\n", i, stateDist[i]);
		}

	}


}
