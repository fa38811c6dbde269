package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.util.List;

/**
 * Interface for analyzing scenario data and determining which scenarios must be retained/discarded.
 *
 */
public interface ScenarioFixer {

	/**
	 * Analyzes all necessary scenarios and creates lists of scenarios that must be satisfied,
	 * ignored, or undetermined.
	 */
	void analyzeScenarios();
	
	/**
	 * Returns a list of scenario indices that must be satisfied (i.e, fit by final solution for probability masses).
	 * @return scenario index list
	 */
	List<Integer> getScenarioToSatisfy();

	/**
	 * Returns a list of scenario indices that must be ignored (i.e., pushed out of contention in desired probability mass). 
	 * @return scenario index list
	 */
	List<Integer> getScenarioToIgnore();
	
	/**
	 * Returns a list of undetermined scenario indices, which means it is irrelevant for the purposes of solving
	 * the optimization problem (i.e., could be fit or ignored, CPLEX finds an appropriate allocation based on
	 * the overall problem requirements).
	 * @return undetermined scenario list
	 */
	List<Integer> getScenarioUndetermined();
	
	
}
