package umontreal.iro.lecuyer.ccoptim.cp;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * Simple greedy local search run after the cutting-plane method. Starting
 * from a feasible staffing, it removes agents one at a time, from the most
 * expensive agent group to the cheapest one, as long as the evaluated service
 * levels (global and per call type) still meet their targets.
 * Since removing an agent is not expected to raise the service levels, a group from which
 * an agent cannot be removed is not tried again.
 */
public class SimpleGreedySearch {
	private final CallCenter cc;
	private final ContactCenterEval eval;
	private final double[] agentCosts;
	private final int currentPeriod;
	private final int numGroups;
	private final int numTypes;

	// Number of evaluations and time spent in evaluations
	private int evalCount = 0;
	private double evalTimeSec = 0;

	/**
	 * Creates the search.
	 * @param cc the call center model.
	 * @param eval the evaluator of the staffing vectors.
	 * @param agentCosts the cost of an agent of each group.
	 * @param currentPeriod the period whose service-level targets must be met.
	 */
	public SimpleGreedySearch(CallCenter cc, ContactCenterEval eval,
			double[] agentCosts, int currentPeriod) {
		this.cc = cc;
		this.eval = eval;
		this.agentCosts = agentCosts;
		this.currentPeriod = currentPeriod;
		this.numGroups = cc.getNumAgentGroups();
		this.numTypes = cc.getNumInContactTypes();
	}

	/**
	 * Runs the search from the given staffing and returns the staffing found.
	 * The given array is not changed.
	 */
	public int[] search(int[] staffing) {
		int[] numAgents = staffing.clone();

		// groups from the most expensive to the cheapest
		List<Integer> groups = new ArrayList<Integer>(numGroups);
		for (int i = 0; i < numGroups; i++)
			groups.add(i);
		Collections.sort(groups, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(agentCosts[b], agentCosts[a]);
			}
		});

		for (int g : groups) {
			while (numAgents[g] > 0) {
				numAgents[g]--;
				if (!isFeasible(evalStaffing(numAgents))) {
					numAgents[g]++;
					break;
				}
			}
		}
		return numAgents;
	}

	public int getEvalCount() {
		return evalCount;
	}

	public double getEvalTimeSeconds() {
		return evalTimeSec;
	}

	private DoubleMatrix2D evalStaffing(int[] staffing) {
		Clock timer = new RealTimeClock();
		eval.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);
		eval.eval();
		evalCount++;
		evalTimeSec += timer.getSeconds();
		return eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
	}

	// Same test as TestSimulator.isFeasible
	private boolean isFeasible(DoubleMatrix2D sl) {
		if (sl.get(sl.rows() - 1, 0) < cc.getServiceLevelParams(0).getTarget(numTypes, currentPeriod) - 1e-10)
			return false;
		for (int i = 0; i < numTypes; i++) {
			if (!Double.isNaN(sl.get(i, 0))
					&& sl.get(i, 0) < cc.getServiceLevelParams(0).getTarget(i, currentPeriod) - 1e-10)
				return false;
		}
		return true;
	}
}
