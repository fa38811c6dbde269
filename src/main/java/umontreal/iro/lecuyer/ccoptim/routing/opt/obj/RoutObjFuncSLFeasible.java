package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Objective function for a routing optimizer with a 
 * a service level performance measure.
 *
 */
public class RoutObjFuncSLFeasible extends AbstractRoutingObjFunc {

	/**
	 * The coefficient vector for the score function.
	 */
	private double[] s = null;
	
	/**
	 * Default constructor with the simulator/evaluator.
	 * The coefficients for all service levels are set to one.
	 * @param eval The simulator/evaluator.
	 */
	public RoutObjFuncSLFeasible(CallCenterSim eval) {
		super(eval);
		init(null);
		printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and a boolean to print
	 * function name and information.
	 * The coefficients for all service levels are set to one.
	 * @param eval The simulator/evaluator.
	 * @param printName Whether to print the name and information.
	 */
	public RoutObjFuncSLFeasible(CallCenterSim eval, boolean printName) {
		super(eval);
		init(null);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and the coefficient vector.
	 * @param eval The simulator/evaluator.
	 * @param s Coefficients for the score function.
	 */
	public RoutObjFuncSLFeasible(CallCenterSim eval, double[] s) {
		super(eval);
		init(s);
		printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and the coefficient vector.
	 * @param eval The simulator/evaluator.
	 * @param s Coefficients for the score function.
	 * @param printName Whether to print the name and information.
	 */
	public RoutObjFuncSLFeasible(CallCenterSim eval, double[] s, boolean printName) {
		super(eval);
		init(s);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * The vector has 1 entry when numTypes is 0 or 1, otherwise numTypes + 1, with the combined
	 * row last (numTypes 3 gives 4). Null means all ones. Any other length throws
	 * IllegalArgumentException. The input is copied, so later changes by the caller have no
	 * effect.
	 */
	private void init(double[] s) {
		
		// the vector size is depending on the number
		// of service level targets given for each type..
		int maxTypes = (numTypes <= 1) ? 1 : numTypes + 1;
		
		if(s == null) { 
			this.s = new double[maxTypes];
			for (int i = 0; i < maxTypes; ++i) 
				this.s[i] = 1.0;
		}
		else {
			if(s.length != maxTypes)
				throw new IllegalArgumentException("Error : Invalid "
						+ "coefficient vector length for routing score function !");
			this.s = new double[s.length];
			for(int i = 0; i < s.length; ++i) 
				this.s[i] = s[i];
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void printFunctionName() {
		System.out.println("Obj Func : " + getClass().getName());
		System.out.println("s = " + Arrays.toString(s) + "\n");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getScore() {
		double score = 0.0;
		// Only service level parameter set 0 is used, and its targets are read at column 0.
		ServiceLevelParamReadHelper slp = cc.getServiceLevelParams(0);
		DoubleMatrix2D sl = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
		
		// we take the matrix column 0 always !
		for (int i = 0; i < s.length; ++i)
			score += s[i] * 
				Math.pow(100.0 * Math.max(0, slp.getTarget(i, 0) - sl.get(i, 0)), 2);
		return score;
	}

}
