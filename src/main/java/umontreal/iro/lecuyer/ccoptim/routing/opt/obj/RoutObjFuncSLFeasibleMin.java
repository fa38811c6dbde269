package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Objective function for a routing optimizer with a 
 * a service level performance measure.<br>
 * The main difference with the RoutObjFuncSLFeasible function is 
 * that this sub function is in priority to treat
 * all targets that are not over coming. Otherwise, if all
 * service levels overcome their targets, the score value will 
 * be based on the minimum distance above a target.
 */
public class RoutObjFuncSLFeasibleMin extends AbstractRoutingObjFunc {

	/**
	 * The coefficient vector for the score function.
	 */
	private double[] s = null;
	
	/**
	 * Default constructor with the simulator/evaluator.
	 * The coefficients for all service levels are set to one.
	 * @param eval The simulator/evaluator.
	 */
	public RoutObjFuncSLFeasibleMin(CallCenterSim eval) {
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
	public RoutObjFuncSLFeasibleMin(CallCenterSim eval, boolean printName) {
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
	public RoutObjFuncSLFeasibleMin(CallCenterSim eval, double[] s) {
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
	public RoutObjFuncSLFeasibleMin(CallCenterSim eval, double[] s, boolean printName) {
		super(eval);
		init(s);
		if(printName)
			printFunctionName();
	}
	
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
		// Uses service level parameter set 0 and column 0 of both targets and measures, as in
		// RoutObjFuncSLFeasible.
		ServiceLevelParamReadHelper slp = cc.getServiceLevelParams(0);
		DoubleMatrix2D sl = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
		
		// we take the matrix column 0 always !
		for (int i = 0; i < s.length; ++i)
			score += 10000.0 * s[i] * 
				Math.pow(Math.max(0, slp.getTarget(i, 0) - sl.get(i, 0)), 2);
		
		// a tricky thing : if the maximum overcomes difference
		// is zero or a negative value, then all targets are overcoming
		// (does not matter how high it is), so we search the minimum difference !
		if(score <= 0.0) {
			double min = Double.POSITIVE_INFINITY;
			// This search ignores the coefficients and looks at every index, including
			// zero-weighted ones.
			for (int i = 0; i < s.length; ++i)
				if(sl.get(i, 0) - slp.getTarget(i, 0) < min)
					min = sl.get(i, 0) - slp.getTarget(i, 0); // could be negative !
			
			// A smaller margin gives a higher score. Margins 0.03 and 0.10 give -3, while a
			// zero-weighted miss of 0.02 gives +2. An exact hit gives 0, which matches the penalty
			// branch at the boundary.
			score = -1.0 * min * 100.0;
		}
		
		return score;
	}
	

}
