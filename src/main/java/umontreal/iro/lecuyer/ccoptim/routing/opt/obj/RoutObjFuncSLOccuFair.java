package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Combination of the RoutObjFuncSLFeasible and RoutObjFuncOccuFairness
 *
 */
public class RoutObjFuncSLOccuFair extends AbstractRoutingObjFunc {

	/**
	 * The objective sub func for the service levels.
	 */
	private RoutObjFuncSLFeasible objSL = null;
	
	/**
	 * The objective sub func for the occupation fairness.
	 */
	private RoutObjFuncOccuFairness objOccu = null;

	/**
	 * The first coefficient for the combination of SL/Occu.
	 */
	private double a = 1.0;
	
	/**
	 * The second coefficient for the combination of SL/Occu.
	 */
	private double b = 1.0;
	
	/**
	 * Default constructor with the simulator/evaluator.
	 * @param eval The simulator/evaluator.
	 */
	public RoutObjFuncSLOccuFair(CallCenterSim eval) {
		super(eval);
		
		// The sub-functions are built silent. printFunctionName then prints them after this
		// object's coefficients, so the output comes in one block.
		objSL = new RoutObjFuncSLFeasible(eval, false);
		objOccu = new RoutObjFuncOccuFairness(eval, false);
		printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator.
	 * @param eval The simulator/evaluator.
	 * @param printName Whether to print the name and information.
	 */
	public RoutObjFuncSLOccuFair(CallCenterSim eval, boolean printName) {
		super(eval);
		
		// a and b keep their default of 1.0 in this constructor and the one above.
		objSL = new RoutObjFuncSLFeasible(eval, false);
		objOccu = new RoutObjFuncOccuFairness(eval, false);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and combination 
	 * coefficients (for sl and occu).
	 * @param eval The simulator/evaluator.
	 * @param a
	 * @param b
	 */
	public RoutObjFuncSLOccuFair(CallCenterSim eval, double[] s1, double[] s2, 
			double a, double b) {
		super(eval);
	
		this.a = a;
		this.b = b;
		// s1 must be null or have the length RoutObjFuncSLFeasible requires, otherwise it throws.
		// s2 goes to RoutObjFuncOccuFairness as is.
		objSL = new RoutObjFuncSLFeasible(eval, s1, false);
		objOccu = new RoutObjFuncOccuFairness(eval, s2, false);
		printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and combination 
	 * coefficients (for sl and occu).
	 * @param eval The simulator/evaluator.
	 * @param a
	 * @param b
	 * @param printName Whether to print the name and information.
	 */
	public RoutObjFuncSLOccuFair(CallCenterSim eval, double[] s1, double[] s2, 
			double a, double b, boolean printName) {
		super(eval);
	
		this.a = a;
		this.b = b;
		objSL = new RoutObjFuncSLFeasible(eval, s1, false);
		objOccu = new RoutObjFuncOccuFairness(eval, s2, false);
		if(printName)
			printFunctionName();
	}

	@Override
	public void printFunctionName() {
		System.out.println("Obj Func : " + getClass().getName());
		System.out.printf("SL coeff = %f, Occu coeff = %f\n\n", a, b);
		objSL.printFunctionName();
		objOccu.printFunctionName();
	}

	@Override
	public double getScore() {
		// Linear combination of the two sub-scores. a = 2, b = 0.5 with sub-scores 25 and 8 gives
		// 54.
		return (a * objSL.getScore() + b * objOccu.getScore());
	}
}
