package umontreal.iro.lecuyer.ccoptim.fluid;

/**
 * Contract for scenario generators: scenarios are indexed [type][scenario], each entry is a number
 * of calls, and a minimum staffing is tied to a delay target.
 */
public interface DelayScenarioGenerator {
	
	/**
	 * Generates K scenarios for the call center congestion state (delay setup).
	 * 
	 * @param numScenario
	 *          number of scenario to generate(K)
	 * @param delayTarget
	 *          the target delay (e.g. 0.2 for 20%)
	 * 
	 * @return K scenarios indexed as scenarioLambda[type][scenario]
	 */
	public double[][] generateScenario(int numScenario, double delayTarget);
	
	/**
	 * Computes the minimum number of servers required to satisfy the target delay requirement.
	 * 
	 * @param delayTarget
	 *          the target delay (e.g. 0.2 for 20%)
	 * 
	 * @return the minimum number of servers s_\min to satisfy the delay requirement
	 */
	public int findMinServerDelay(double delayTarget);
}
