package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.util.Diff;

/**
 * Class to analyze daily call center scenario data and determine which scenarios must be satisfied by the first stage
 * solution (use of first-stage variables {@code y_{i}}).
 * For each scenario, the initial workload arrival multiplier is examined, and the scenarios with the highest multipliers (i.e.,
 * most severe weekday rush hour scenarios) are assumed to be satisfied. For the lower-demand scenarios (weekends/holidays), we
 * assume that their probability mass is quite small and they can be ignored with minimal impact on finding an 
 * optimal solution.
 *
 */
public class ScenarioFixerDailyBusy extends AbstractScenarioFixer {

	public ScenarioFixerDailyBusy(ScenariosParams scp) {
		super(scp);
	}
	
	/** 
	 * {@inheritDoc}
	 * Scenarios exhibiting the highest initial workload multiplier are assumed to be satisfied.	
	 */
	@Override
	public void analyzeScenarios() {
		listSatisfy = new ArrayList<Integer>(numScenarios);
		listIgnore = new ArrayList<Integer>(numScenarios);
		// Every scenario goes to the satisfy or the ignore list, so this list always stays empty.
		listUndetermined = new ArrayList<Integer>(numScenarios);
		
		// Each scenario is keyed by the arrival multiplier of arrival process manager 0. The
		// resulting order comes from Diff's ordering.
		List<Diff<Integer, Double>> listMult = new ArrayList<Diff<Integer, Double>>(numScenarios);
		for (int s=0; s < numScenarios; ++s) {
			listMult.add(new Diff<Integer, Double>(s, listCallCenters.get(s).getArrivalProcessManager(0).getArrivalsMult()));
		}
		
		//sort highest arrival rate multipliers to the top (descending order)
		Collections.sort(listMult);

		//put scenario indices to fit and to ignore in separate lists
		double sumP = 0.0;
		// The 1e-10 slack stops round-off from admitting one more scenario once the target is
		// reached. The scenario that crosses the target is still satisfied. Example: probabilities
		// 0.5, 0.3, 0.2 in sorted order with target 0.8 satisfy the first two and ignore the
		// third.
		double targetP = scParams.chanceConstraintProb - 1.e-10;
		for (Diff<Integer, Double> d: listMult) {
			if (sumP < targetP) {
				listSatisfy.add(d.getEntity());
				sumP += scParams.getScenarioList().get(d.getEntity()).getProbability();
			}
			else {
				listIgnore.add(d.getEntity());
			}
		}
	}
	
	
}
