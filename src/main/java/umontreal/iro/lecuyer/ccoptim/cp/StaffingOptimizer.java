package umontreal.iro.lecuyer.ccoptim.cp;

/**
 * Common interface of the staffing optimizers: after {@link #optimize()},
 * the best staffing vector found and its cost can be read.
 */
public interface StaffingOptimizer {

	/**
	 * Runs the optimization.
	 */
	public void optimize() throws OptimizerException;

	/**
	 * Returns the best staffing vector found, one element for each agent group.
	 */
	public int[] getBestStaffing();

	/**
	 * Returns the cost of the best staffing vector found.
	 */
	public double getBestStaffingCost();
}
