package umontreal.iro.lecuyer.ccoptim.util;

/**
 * Interface representing a numerical function in a multi-dimensional space.
 * 
 */
public interface MultiDimNumFunction {
	
	/**
	 * Evaluate function at the point given by parameters <code>x</code>.
	 * @param x array containing function parameters
	 * @return evaluation
	 */
	double eval(double[] x);
	
	/**
	 * Return number of dimensions.
	 * @return number of dimensions of the function
	 */
	int getNumDimensions();

}
