package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Objective function for a routing optimizer with a 
 * a waiting time performance measure.
 *
 */
public class RoutObjFuncWait extends AbstractRoutingObjFunc {

	/**
	 * The coefficient vector for the score function.
	 */
	private double[] s = null;
	
	/**
	 * Default constructor with the simulator/evaluator. The coefficients
	 * for all the waiting times (for each type and also the combined) 
	 * are set to one.
	 * @param eval The simulator/evaluator.
	 */
	public RoutObjFuncWait(CallCenterSim eval) {
		super(eval);
		init(null);
		printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator. The coefficients
	 * for all the waiting times (for each type and also the combined) 
	 * are set to one.
	 * @param eval The simulator/evaluator.
	 * @param printName Whether to print the name and information.
	 */
	public RoutObjFuncWait(CallCenterSim eval, boolean printName) {
		super(eval);
		init(null);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and coefficient vector 
	 * of the score function.
	 * @param eval The simulator/evaluator.
	 * @param s Coefficient vector of the score function.
	 */
	public RoutObjFuncWait(CallCenterSim eval, double[] s) {
		super(eval);
		init(s);
		printFunctionName();
	}
	
	/**
	 * Default constructor with the simulator/evaluator and coefficient vector 
	 * of the score function.
	 * @param eval The simulator/evaluator.
	 * @param s Coefficient vector of the score function.
	 * @param printName Whether to print the name and information.
	 */
	public RoutObjFuncWait(CallCenterSim eval, double[] s, boolean printName) {
		super(eval);
		init(s);
		if(printName)
			printFunctionName();
	}
	
	/**
	 * Uses the same sizing rule as the service level function, so s lines up row by row with the
	 * waiting time matrix, combined row last.
	 */
	private void init(double[] s) {
				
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
		// Only column 0 of the waiting time matrix is read.
		DoubleMatrix2D wait = eval.getPerformanceMeasure(PerformanceMeasureType.WAITINGTIME);
		
		// we consider the waiting times from 
		// all types and the combined !
		for (int i = 0; i < s.length; ++i)
			score += s[i] * wait.get(i, 0) * wait.get(i, 0);
		return score;
	}
}
