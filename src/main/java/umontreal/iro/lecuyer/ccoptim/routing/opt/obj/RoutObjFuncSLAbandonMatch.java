package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Objective function for a routing optimizer with service
 * level, abandonment and matching rate performance measures. 
 *
 */
public class RoutObjFuncSLAbandonMatch extends AbstractRoutingObjFunc {

	/**
	 * The objective sub func for the service levels.
	 */
	private RoutObjFuncSLFeasible objFuncSL = null;
	
	/**
	 * The objective sub func for the abandonment.
	 */
	private RoutObjFuncAbandon objFuncAban = null;
	
	/**
	 * The objective sub func for the matching rates.
	 */
	private RoutObjFuncMatchRate objFuncMatch = null;
	
	/**
	 * Weight for the service level function.
	 */
	private double slWeight = 1.0;
	
	/**
	 * Weight for the abandonment function.
	 */
	private double abanWeight = 1.0;
	
	/**
	 * Weight for the match function.
	 */
	private double matchWeight = 1.0;
	
	/**
	 * Default constructor give the simulator/evaluator.<br>
	 * The coefficients for the service level objective function 
	 * are all set to one (i.e.: will try to push all the service 
	 * levels on the targets at same time), same thing for the 
	 * abandonment and matching objective functions.
	 * @param eval The simulator/evaluator.
	 */
	public RoutObjFuncSLAbandonMatch (CallCenterSim eval) {
		super(eval);
		// init has only one signature, so the cast just marks this null as the match matrix. All
		// three null coefficients go to the sub-functions, and RoutObjFuncSLFeasible turns its
		// null into ones.
		init(1.0, 1.0, 1.0, null, null, (double[][])null, true);
		printFunctionName();
	}
	
	/**
	 * Default constructor give the simulator/evaluator.
	 * The coefficients for the service level objective function 
	 * are all set to one.(i.e.: will try to push all the service 
	 * levels on the targets at same time), same thing for the 
	 * abandonment and matching objective functions.
	 * @param eval The simulator/evaluator.
	 * @param printName Print the function name and coefficient.
	 */
	public RoutObjFuncSLAbandonMatch (CallCenterSim eval, boolean printName) {
		super(eval);
		// printName also decides whether each of the three sub-functions prints during init.
		init(1.0, 1.0, 1.0, null, null, (double[][])null, printName);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * Default constructor give the simulator/evaluator and weight 
	 * values for the three functions.
	 * @param eval The simulator/evaluator.
	 * @param slWeight Weight for the service level objective function.
	 * @param abanWeight Weight for the abandonment objective function.
	 * @param matchWeight Weight for the matching rate objective function.
	 * @param sl Coefficient vector for the service level objective function.
	 * @param aban Coefficient vector for the abandonment objective function.
	 * @param match Coefficient matrix for the matching rate objective function.
	 */
	public RoutObjFuncSLAbandonMatch (CallCenterSim eval, 
			double slWeight, double abanWeight, double matchWeight, 
			double[] sl, double[] aban, double[][] match) {
		super(eval);
		init(slWeight, abanWeight, matchWeight, sl, aban, match, true);
		printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and weight 
	 * values for the three functions.
	 * @param eval The simulator/evaluator.
	 * @param slWeight Weight for the service level objective function.
	 * @param abanWeight Weight for the abandonment objective function.
	 * @param matchWeight Weight for the matching rate objective function.
	 * @param sl Coefficient vector for the service level objective function.
	 * @param aban Coefficient vector for the abandonment objective function.
	 * @param match Coefficient matrix for the matching rate objective function.
	 * @param printName Print the function name and coefficient.
	 */
	public RoutObjFuncSLAbandonMatch (CallCenterSim eval, 
			double slWeight, double abanWeight, double matchWeight, 
			double[] sl, double[] aban, double[][] match, boolean printName) {
		super(eval);
		init(slWeight, abanWeight, matchWeight, sl, aban, match, printName);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * All three sub-functions are built on the same evaluator, so one simulation run feeds every
	 * term. Any length error in sl surfaces here as an IllegalArgumentException from
	 * RoutObjFuncSLFeasible.
	 */
	private void init(double slWeight, double abanWeight, double matchWeight, 
			double[] sl, double[] ab, double[][] match, boolean printName) {
		this.slWeight = slWeight;
		this.abanWeight = abanWeight;
		this.matchWeight = matchWeight;
		objFuncSL = new RoutObjFuncSLFeasible(eval, sl, printName);
		objFuncAban = new RoutObjFuncAbandon(eval, ab, printName);
		// The match matrix is handed to RoutObjFuncMatchRate unchanged.
		objFuncMatch = new RoutObjFuncMatchRate(eval, match, printName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void printFunctionName() {
		System.out.println("Obj Func : " + getClass().getName());
		// Prints only the three weights. The sub-functions print their own coefficients from init
		// when printName is true.
		System.out.println("SL weight = " + slWeight + " , Aban weight = " + abanWeight + " , Match rate weight = " + matchWeight);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getScore() {
		// Three-term weighted sum. With weights 1, 2, 0.5 and sub-scores 25, 4, 10 the score is 25
		// + 8 + 5 = 38. A zero weight removes a term, but that sub-function's getScore is still
		// called.
		return (slWeight * objFuncSL.getScore()) + (abanWeight * objFuncAban.getScore()) + (matchWeight * objFuncMatch.getScore());
	}

}
