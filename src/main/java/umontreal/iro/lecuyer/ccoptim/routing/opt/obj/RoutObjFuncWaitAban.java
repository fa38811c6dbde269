package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Objective function for a routing optimizer with a 
 * a waiting time and abandonment ratio performance measure.
 *
 */
public class RoutObjFuncWaitAban extends AbstractRoutingObjFunc {

	/**
	 * The coefficient vector for the score function for the waiting times.
	 */
	private double[] s = null;
	
	/**
	 * The coefficient vector for the score function for the abandonment ratios.
	 */
	private double[] t = null;
	
	/**
	 * The scaling factor for the waiting time objective.
	 */
	private double scalingFactor = 1.0;
	
	/**
	 * The exponent factor for the waiting time objective.
	 */
	private double exponent = 1.2;
	
	/**
	 * Default constructor with the simulator/evaluator. The coefficients
	 * for all the waiting times and abandonment ratios are all 
	 * set to one by default.
	 * @param eval The simulator/evaluator.
	 */
	public RoutObjFuncWaitAban(CallCenterSim eval) {
		super(eval);
		// Field initialisers have already run when this line executes, so this passes the defaults
		// scaling 1.0 and exponent 1.2.
		init(null, null, scalingFactor, exponent);
		printFunctionName();
	}
	/**
	 * Default constructor with the simulator/evaluator. The coefficients
	 * for all the waiting times and abandonment ratios are all 
	 * set to one by default.
	 * @param eval The simulator/evaluator.
	 * @param printName Whether to print the name and information.
	 */
	public RoutObjFuncWaitAban(CallCenterSim eval, boolean printName) {
		super(eval);
		init(null, null, scalingFactor, exponent);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and coefficient vector 
	 * of the score function.
	 * @param eval The simulator/evaluator.
	 * @param s Coefficient vector of the score function for the waiting times.
	 * @param t Coefficient vector of the score function for the abandonment ratios.
	 * @param scaling
	 * @param exponent
	 */
	public RoutObjFuncWaitAban(CallCenterSim eval, double[] s, double[] t, 
			double scaling, double exponent) {
		super(eval);
		init(s, t, scaling, exponent);
		printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and coefficient vector 
	 * of the score function.
	 * @param eval The simulator/evaluator.
	 * @param s Coefficient vector of the score function for the waiting times.
	 * @param t Coefficient vector of the score function for the abandonment ratios.
	 * @param scaling
	 * @param exponent
	 * @param printName Whether to print the name and information.
	 */
	public RoutObjFuncWaitAban(CallCenterSim eval, double[] s, double[] t, 
			double scaling, double exponent, boolean printName) {
		super(eval);
		init(s, t, scaling, exponent);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * s and t are checked separately, and each must be null (all ones) or have exactly maxTypes
	 * entries. Both are copied.
	 */
	private void init(double[] s, double[] t, 
			double scaling, double exponent) {
		
		// the scaling factor and exponent for the waiting times
		this.scalingFactor = scaling;
		// With a fractional exponent, Math.pow returns NaN for a negative base, so scaling times
		// any waiting time must stay non-negative.
		this.exponent = exponent;
		
		// the vector size is depending on the number
		// of service level targets given for each type..
		// because the waiting times are the size of the targets vector !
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
		
		if(t == null) { 
			this.t = new double[maxTypes];
			for (int i = 0; i < maxTypes; ++i) 
				this.t[i] = 1.0;
		}
		else {
			if(t.length != maxTypes)
				throw new IllegalArgumentException("Error : Invalid "
						+ "coefficient vector length for routing score function !");
			this.t = new double[t.length];
			for(int i = 0; i < t.length; ++i) 
				this.t[i] = t[i];
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void printFunctionName() {
		System.out.println("Obj Func : " + getClass().getName());
		System.out.println("s = " + Arrays.toString(s) + "\n");
		System.out.println("t = " + Arrays.toString(t) + "\n");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getScore() {
		double score = 0.0;
		// Both matrices are read at column 0 only, one row per coefficient index.
		DoubleMatrix2D wait = eval.getPerformanceMeasure(PerformanceMeasureType.WAITINGTIME);
		DoubleMatrix2D aban = eval.getPerformanceMeasure(PerformanceMeasureType.ABANDONMENTRATIO);
		
		// we consider the waiting times and abandonment ratios
		// from all types and the combined !
		for (int i = 0; i < s.length; ++i)
			score += s[i] * Math.pow(scalingFactor * wait.get(i, 0), exponent) + 
				t[i] * Math.pow(100.0 * aban.get(i, 0), 3);
		return score;
	}
}
