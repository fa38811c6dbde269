package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

/**
 * Objective function interface for routing optimization.
 *
 */
public interface RoutingObjectiveFunc {

	/**
	 * Method for printing the objective function name,
	 * and also the coefficients.
	 */
	public abstract void printFunctionName();
	
	/**
	 * Get the score from the obj function.
	 * @return The score.
	 */
	public abstract double getScore();
}
