package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Objective function for a routing optimizer with service
 * level and abandonment performance measures. 
 * The weight for all samples for each customer
 * type is the arrival rate, so we weigh each of 
 * them by the arrival rate.
 *
 */
public class RoutObjFuncSLAbandonArrival extends AbstractRoutingObjFunc {

	/**
	 * The objective sub func for the service levels.
	 */
	private RoutObjFuncSLFeasible objFuncSL = null;
	
	/**
	 * The objective sub func for the abandonments.
	 */
	private RoutObjFuncAbandon objFuncAban = null;
	
	/**
	 * Weight for the service level function.
	 */
	private double slWeight = 1.0;
	
	/**
	 * Weight for the abandonment function.
	 */
	private double abanWeight = 1.0;
	
	/**
	 * Default constructor give the simulator/evaluator.<br>
	 * The coefficients for the service level objective function 
	 * are all set to one (i.e.: will try to push all the service 
	 * levels on the targets at same time), same thing for the 
	 * abandonment objective function.
	 * @param eval The simulator/evaluator.
	 */
	public RoutObjFuncSLAbandonArrival (CallCenterSim eval) {
		super(eval);
		init(1.0, 1.0, true);
		printFunctionName();
	}
	
	/**
	 * Default constructor give the simulator/evaluator.
	 * The coefficients for the service level objective function 
	 * are all set to one.(i.e.: will try to push all the service 
	 * levels on the targets at same time), same thing for the 
	 * abandonment objective function.
	 * @param eval The simulator/evaluator.
	 * @param printName Print the function name and coefficient.
	 */
	public RoutObjFuncSLAbandonArrival (CallCenterSim eval, boolean printName) {
		super(eval);
		init(1.0, 1.0, printName);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * Default constructor give the simulator/evaluator and weight 
	 * values for the SL and abandonment functions.
	 * @param eval The simulator/evaluator.
	 * @param slWeight
	 * @param abanWeight
	 */
	public RoutObjFuncSLAbandonArrival (CallCenterSim eval, 
			double slWeight, double abanWeight) {
		super(eval);
		init(slWeight, abanWeight, true);
		printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and weight 
	 * values for the service level and abandonment functions.
	 * @param eval The simulator/evaluator.
	 * @param slWeight Weight for the service level objective function.
	 * @param abanWeight Weight for the abandonment objective function.
	 * @param printName Print the function name and coefficient.
	 */
	public RoutObjFuncSLAbandonArrival (CallCenterSim eval, 
			double slWeight, double abanWeight, boolean printName) {
		super(eval);
		init(slWeight, abanWeight, printName);
		if(printName)
			printFunctionName();
	}
	
	private void init(double slWeight, double abanWeight, boolean printName) {
		this.slWeight = slWeight;
		this.abanWeight = abanWeight;
		// One slot per customer type, plus a last slot for the combined row.
		double[] weight = new double[numTypes + 1];
		// Type i is weighted by its expected arrival rate, so busier types count more. With rates
		// 10 and 30, a shortfall on type 1 weighs three times one on type 0.
		for (int i = 0; i < numTypes; ++i) 
			weight[i] = cc.getArrivalProcess(i)
							.getExpectedArrivalRateB(1);
		// The combined row gets zero so it adds nothing to either sub-score. The array is already
		// zero-filled, but this keeps the rule visible.
		weight[numTypes] = 0.0;
		// The same array goes to both sub-functions. RoutObjFuncSLFeasible copies it into its own
		// array.
		objFuncSL = new RoutObjFuncSLFeasible(eval, weight, printName);
		objFuncAban = new RoutObjFuncAbandon(eval, weight, printName);
	}

	@Override
	public void printFunctionName() {
		System.out.println("Obj Func : " + getClass().getName());
		System.out.println("SL weight = " + slWeight + " , Aban weight = " + abanWeight);
	}

	@Override
	public double getScore() {
		// Weighted sum of the arrival-weighted SL and abandonment sub-scores.
		return (slWeight * objFuncSL.getScore()) + (abanWeight * objFuncAban.getScore());
	}

}
