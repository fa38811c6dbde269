package umontreal.iro.lecuyer.ccoptim.util;

/**
 * Interface representing a function for which a real value is computed using an
 * array of parameters taken from the real number space.
 * 
 */

public interface NumFunctionArgs extends NumFunction {

	/**
	 * Set the paramaters for this instance of numerical function.
	 * 
	 * @param params
	 *           parameters to evaluate the function at
	 */
	void setParams(double[] params);

	/**
	 * Return parameters.
	 * @return array containing parameters
	 */
	double[] getParams();
}
