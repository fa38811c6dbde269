package umontreal.iro.lecuyer.ccoptim.stochcp;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangA;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * Class to derive the maximum abandonment ratio for all call types, given the target service level for each call type.
 *
 */
public class ServiceLevelToAbanRatio implements AbanRatioFinder {

	private CallCenter cc;
	private int currPeriod;
	private ServiceRateSelection serviceRateMode;

	/**
	 * Indicates which service rate mode to be used for maximum abandonment ratio determination using Erlang-A algorithm
	 *
	 */
	@XmlType(name = "ServiceRateSelection")
	@XmlEnum
	public static enum ServiceRateSelection {
		@XmlEnumValue("FASTEST") FASTEST("FASTEST")
		,@XmlEnumValue("MEAN") MEAN("MEAN")
		;
		private final String name;
		ServiceRateSelection(String name) {
			this.name = name;
		}
		@Override
		public String toString() {
			return name;
		}
		/**
		 * Matches the constant name, ignoring case. Unknown names throw IllegalArgumentException.
		 */
		public static ServiceRateSelection fromValue(String name) {
			for (ServiceRateSelection m : ServiceRateSelection.values()) {
				if (m.name().equalsIgnoreCase(name))
					return m;
			}
			throw new IllegalArgumentException("Service rate selection name is invalid: " + name);
		}
	}


	/**
	 * Constructs a new object to generate scenario maximum abandonment ratios. Assumes the mode uses the current period found in the 
	 * CallCenter schedule and is independent of actual arrival rate data unless used in the {@link #findMaxAbanRatio(double[])} method.
	 * @param cc CallCenter object with parameter values
	 * @param currentPeriod current period; default to call centers run in steady state, use the same value for every period
	 * @param rateMode service rate selection mode; determines type of service rate used as input to Erlang-A algorithm
	 */
	public ServiceLevelToAbanRatio(CallCenter cc, int currentPeriod, ServiceRateSelection rateMode) {
		this.cc = cc;
		this.currPeriod = currentPeriod;
		this.serviceRateMode = rateMode;
	}


	/**
	 * {@inheritDoc}
	 * Approximates a set of maximum abandonment ratios, where each ratio corresponds to a particular call type's
	 * target service level.<br><br>
	 * For a multi-skilled call center, an additional maximum abandonment ratio will be computed to guarantee the global service level.
	 * <br><br>
	 * A change in the {@link ServiceRateSelection} mode which may be modified after initialization of this object will be used when
	 * calling this method.<br><br>
	 * The returned array will be of size <code>numCallTypes</code> if numCallTypes = 1.
	 * The array size will be <code>numCallTypes</code>+1 if numCallTypes > 1, with a global aband. ratio in the last element.
	 *  
	 */
	@Override
	public double[] findMaxAbanRatio() {
		int numTypes = cc.getNumInContactTypes();
		double[] arrivalRates = new double[numTypes];
		for (int k=0; k < numTypes; ++k) {
			// Generators are read at currPeriod+1, while the service-level parameters below take
			// currPeriod itself; the two indexings differ by one.
			arrivalRates[k] = cc.getArrivalProcess(k).getExpectedArrivalRateB(currPeriod+1);
		}
		return findMaxAbanRatio(arrivalRates);
	}

	/**
	 * {@inheritDoc}
	 * Approximates a set of maximum abandonment ratios, using a particular parameter for arrival rates.
	 * See {@link #findMaxAbanRatio()} for more details.<br><br>
	 * <br><br>
	 * The returned array will be of size <code>numCallTypes</code> if numCallTypes = 1.
	 * The array size will be <code>numCallTypes</code>+1 if numCallTypes > 1, with a global aband. ratio in the last element.
	 * 
	 * @param arrivalRates hourly arrival rates of each type
	 */
	@Override
	public double[] findMaxAbanRatio(double[] arrivalRates) {
		int numTypes = cc.getNumInContactTypes();
		int numGroups = cc.getNumAgentGroups();
		ServiceLevelParamReadHelper slp = cc.getServiceLevelParams(0);

		// The array must hold exactly one rate per call type.
		if (arrivalRates.length != numTypes)
			throw new IllegalArgumentException("Vector length of arrival rates does not match the number of call types!");

		// Multi-type centers get one extra slot, at index numTypes, for the global ratio.
		double[] aban = null;
		//multi-skilled call center
		if (numTypes > 1)
			aban = new double[numTypes+1];	//aban. ratios for all call types and one for global service level
		else
			aban = new double[1];	//only one aban. ratio if Mono-skilled

		// This is the argument itself, not a copy; it is only read.
		double[] arrivalRatesGlobal = arrivalRates;
		double[] serviceRatesGlobal = new double[numTypes];
		double[] patienceRatesGlobal = new double[numTypes];

		for (int k=0; k < numTypes; ++k) {
			double arrivalRate = arrivalRates[k];
			//Create array of service rates for current call type
			double[] serviceRates = new double[numGroups];
			for (int g=0; g < numGroups; ++g) {
				MultiPeriodGen sr = cc.getCallFactory(k).getServiceTimesManager().getServiceTimeGen(g);
				// Groups with no generator or a non-positive mean keep rate 0. FASTEST still takes
				// the maximum, while MEAN skips them.
				if (sr != null && sr.getMean(currPeriod+1) > 0) {
					serviceRates[g] = 1.0 / sr.getMean(currPeriod+1);	//service rate is reciprocal of the mean service time (i.e. rate=1/mean)
				}
			}
			
			double patienceRate = 0.0;
			double patTime = cc.getCallFactory(k).getPatienceTimeGen().getMean(currPeriod+1);
			// An infinite or non-positive mean patience leaves the rate at 0, which is rejected
			// just below.
			if (patTime > 0 && patTime < Double.POSITIVE_INFINITY) {
				patienceRate = 1.0 / patTime;	//patience rate is reciprocal of the patience time (i.e. rate = 1/mean)
			}
			//make sure a positive patience rate is provided
			if (patienceRate <= 0)
				throw new IllegalStateException("Cannot generate maximum abandonment ratio for call type " + k + " because there is no patience rate!");

			// Cached per type for the global aggregate. findAbanRatioErlangA throws on a
			// non-positive rate, so every cached rate is positive by the time the global loop
			// divides by it.
			serviceRatesGlobal[k] = getServiceRate(serviceRates, this.serviceRateMode);
			patienceRatesGlobal[k] = patienceRate;
			double awt = slp.getAwt(k, currPeriod, cc.getDefaultUnit());	//all awt's in same unit to avoid confusion
			double slTarget = slp.getTarget(k, currPeriod);		//fraction instead of percentage
			aban[k] = findAbanRatioErlangA(arrivalRate, serviceRates, patienceRate, awt, slTarget, this.serviceRateMode);
		}

		//determine the global maximum aban. ratio given the amalgamated arrival rates/etc.
		// For single call types, this will be irrelevant since the global SL, etc, = the SL for the single call type.
		if (numTypes > 1) {
			double sumArrival = 0.0;
			double aggService = 0.0;
			double aggPatience = 0.0;
			// Example: arrival rates 10 and 30 with service rates 2 and 6 give 10/2 + 30/6 = 10,
			// so aggService = 40/10 = 4. Patience rates 0.5 and 0.1 give (5 + 3)/40 = 0.2.
			for (int k=0; k < numTypes; ++k) {
				sumArrival += arrivalRatesGlobal[k];
				aggService += arrivalRatesGlobal[k] / serviceRatesGlobal[k];
				aggPatience += arrivalRatesGlobal[k] * patienceRatesGlobal[k];
			}
			// If every arrival rate is zero, the means below would divide by zero.
			if (sumArrival <= 0)
				throw new IllegalStateException("Error: sum of arrival rates is 0 or less!");
			aggService = sumArrival / aggService;		//weighted harmonic mean
			aggPatience = aggPatience / sumArrival;	//weighted arithmetic mean

			// Global service-level parameters sit at index numTypes, after the per-type ones.
			double awt = slp.getAwt(numTypes, currPeriod, cc.getDefaultUnit());
			double slTarget = slp.getTarget(numTypes, currPeriod);
			// A one-element array makes both FASTEST and MEAN return aggService itself.
			aban[numTypes] = findAbanRatioErlangA(sumArrival, new double[]{aggService}, aggPatience, awt, slTarget, this.serviceRateMode);

		}

		return aban;
	}

	/**
	 * Returns the service rate to be used in the Erlang-A algorithm, given array with all available agent group service rates
	 * for a particular call type, using the specified service selection <code>mode</code>.
	 * @param serviceRates array with service rates available for a particular call type
	 * @param mode service rate selection mode; determines service rate to return
	 * @return service rate to be used for Erlang A staffing minimum server determination
	 */
	private static double getServiceRate(double[] serviceRates, ServiceRateSelection mode) {
		// Stays negative infinity only for a mode not handled below.
		double servRate = Double.NEGATIVE_INFINITY;
		switch (mode) {
		case FASTEST:
			servRate = selectFastestRate(serviceRates);
			break;
		case MEAN:
			servRate = selectMeanRate(serviceRates);
			break;
		}
		return servRate;
	}

	/**
	 * Approximates the maximum abandonment ratio for a call type using the Erlang-A algorithm. 
	 * The solved number of servers <i>s</i> is used as an approximation; waiting probability <i>P(W)</i> is inverted to find the maximum abandon ratio.<br><br>
	 * \(approx. minserv = \max\left({1,s_{prev} + \left\lceil{\frac{\widetilde{P}_w}{1 - (\lambda/(s_{prev}\mu)) - \tau \theta / \lambda}}\right\rceil}\right)\) <br>
	 * \(W_w = \frac{(\lambda/\mu)^{s}}{s!(s\mu + \tau)}p_{0}\)  where \(p_{0} = \left[{\sum^{s-1}_{k=0}\frac{(\lambda / \mu)^{k}}{k!} + \frac{(\lambda / \mu)^{s}}{s!}\frac{s\mu + \tau}{s\mu - \tau}}\right]^{-1}\) <br><br>
	 * @param arrivalRate Poisson arrival rate, calls/unit of time
	 * @param serviceRates exponential service rates for all agent groups
	 * @param patienceRate gamma patience rate, calls/unit of time
	 * @param AWT target average waiting time in queue
	 * @param slTarget target service level percentage (fraction)
	 * @param mode which agent service rate mode to use
	 * @return maximum abandon ratio (fraction) for call type
	 */
	public static double findAbanRatioErlangA(double arrivalRate, double[] serviceRates, double patienceRate, 
			double AWT, double slTarget, ServiceRateSelection mode) {
		double servRate = getServiceRate(serviceRates, mode);
		return findAbanRatioErlangA(arrivalRate, servRate, patienceRate, AWT, slTarget);
	}

	/**
	 * Approximates the maximum abandonment ratio for a call type using the Erlang-A algorithm. 
	 * The solved number of servers <i>s</i> is used as an approximation; waiting probability <i>P(W)</i> is inverted to find the maximum abandon ratio.<br><br>
	 * \(approx. minserv = \max\left({1,s_{prev} + \left\lceil{\frac{\widetilde{P}_w}{1 - (\lambda/(s_{prev}\mu)) - \tau \theta / \lambda}}\right\rceil}\right)\) <br>
	 * \(W_w = \frac{(\lambda/\mu)^{s}}{s!(s\mu + \tau)}p_{0}\)  where \(p_{0} = \left[{\sum^{s-1}_{k=0}\frac{(\lambda / \mu)^{k}}{k!} + \frac{(\lambda / \mu)^{s}}{s!}\frac{s\mu + \tau}{s\mu - \tau}}\right]^{-1}\) <br><br>
	 * @param arrivalRate Poisson arrival rate, calls/unit of time
	 * @param serviceRate service rate, where expected service time is \(\mu = \frac{1}{E(S)}\)
	 * @param patienceRate gamma patience rate, calls/unit of time
	 * @param AWT target average waiting time in queue
	 * @param slTarget target service level percentage (fraction)
	 * @return maximum abandon ratio (fraction) for call type
	 */
	public static double findAbanRatioErlangA(double arrivalRate, double serviceRate, double patienceRate, 
			double AWT, double slTarget) {
		// Reached when every group rate for the type was 0, or the array was empty.
		if (serviceRate <= 0)
			throw new IllegalArgumentException("There are no positive service rates for a call type!");
		// The server count is kept fractional and passed on unrounded to the abandonment
		// approximation.
		double minAgents = ErlangA.minServerApproxDouble(arrivalRate, serviceRate, patienceRate, AWT, slTarget);
		double aban = ErlangA.getAbandonProbApprox(arrivalRate, serviceRate, patienceRate, minAgents);
		return aban;
	}

	/**
	 * Selects the highest or "fastest" service rate among all agent group service rates given an array.
	 * @param serviceRates array of service rates
	 * @return highest rate detected
	 */
	private static double selectFastestRate(double[] serviceRates) {
		// Returns negative infinity for an empty array and 0 when all rates are 0;
		// findAbanRatioErlangA rejects both.
		double max = Double.NEGATIVE_INFINITY;
		for (int g=0; g < serviceRates.length; ++g) {
			if (serviceRates[g] > max)
				max = serviceRates[g];
		}
		return max;
	}

	/**
	 * Selects the mean service rate among all agent groups given an array. This mean will ignore zero service rates, and only 
	 * positive service rates.
	 * @param serviceRates array of service rates
	 * @return mean service rate
	 */
	private static double selectMeanRate(double[] serviceRates) {
		double mean = 0.0;
		int count = 0;
		for (int g=0; g < serviceRates.length; ++g) {
			if (serviceRates[g] > 0) {
				mean += serviceRates[g];
				++count;
			}
		}
		// With no positive rate the mean stays 0, which findAbanRatioErlangA rejects.
		if (count > 0)
			mean /= count;
		return mean;
	}

}
