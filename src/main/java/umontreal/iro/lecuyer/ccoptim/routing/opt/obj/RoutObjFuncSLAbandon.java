package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Objective function for a routing optimizer with service
 * level and abandonment performance measures. 
 *
 */
public class RoutObjFuncSLAbandon extends AbstractRoutingObjFunc {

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
	public RoutObjFuncSLAbandon (CallCenterSim eval) {
		super(eval);
		// Passing true to init lets both sub-functions print their own coefficients before this
		// object prints its weights.
		init(1.0, 1.0, null, null, true);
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
	public RoutObjFuncSLAbandon (CallCenterSim eval, boolean printName) {
		super(eval);
		// The same flag decides whether the sub-functions print during init, so false keeps
		// construction silent.
		init(1.0, 1.0, null, null, printName);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * Default constructor give the simulator/evaluator and weight 
	 * values for the SL and abandonment functions.
	 * @param eval The simulator/evaluator.
	 * @param slWeight
	 * @param abanWeight
	 * @param sl
	 * @param aban
	 */
	public RoutObjFuncSLAbandon (CallCenterSim eval, 
			double slWeight, double abanWeight, double[] sl, double[] aban) {
		super(eval);
		init(slWeight, abanWeight, sl, aban, true);
		printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and weight 
	 * values for the service level and abandonment functions.
	 * @param eval The simulator/evaluator.
	 * @param slWeight Weight for the service level objective function.
	 * @param abanWeight Weight for the abandonment objective function.
	 * @param sl Coefficient vector for the service level objective function.
	 * @param aban Coefficient vector for the abandonment objective function.
	 * @param printName Print the function name and coefficient.
	 */
	public RoutObjFuncSLAbandon (CallCenterSim eval, 
			double slWeight, double abanWeight, double[] sl, double[] aban, boolean printName) {
		super(eval);
		init(slWeight, abanWeight, sl, aban, printName);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * Both sub-functions share this object's evaluator, so their scores read the same simulation
	 * results. A null sl is passed on, and RoutObjFuncSLFeasible then fills it with ones.
	 */
	private void init(double slWeight, double abanWeight, double[] sl, double[] ab, boolean printName) {
		this.slWeight = slWeight;
		this.abanWeight = abanWeight;
		// Throws IllegalArgumentException unless sl is null or has 1 entry (one type or fewer) or
		// numTypes + 1 entries.
		objFuncSL = new RoutObjFuncSLFeasible(eval, sl, printName);
		objFuncAban = new RoutObjFuncAbandon(eval, ab, printName);
	}

	@Override
	public void printFunctionName() {
		System.out.println("Obj Func: " + getClass().getName());
		System.out.println("SL weight = " + slWeight + " , Aban weight = " + abanWeight);
	}

	@Override
	public double getScore() {
		// Weighted sum of the two sub-scores, for example 2 * 25 + 1 * 4 = 54. A zero weight
		// removes a term, but that sub-score is still computed.
		return (slWeight * objFuncSL.getScore()) + (abanWeight * objFuncAban.getScore());
	}

}
