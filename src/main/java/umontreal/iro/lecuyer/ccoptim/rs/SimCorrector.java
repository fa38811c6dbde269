package umontreal.iro.lecuyer.ccoptim.rs;

import cern.colt.matrix.DoubleMatrix2D;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Corrects a staffing vector by simulation. These are the simulation twins of
 * the searches of {@link RandomizedSearch}, which use the loss-delay
 * approximation: {@link #getFeasible} adds agents until the simulated service
 * levels meet their targets, {@link #removeAgents} removes agents while the
 * staffing stays feasible and {@link #switchAgents} moves agents to cheaper
 * groups while the staffing stays feasible.
 * Since a simulation takes much longer than an approximation, agents are
 * added, removed and moved one at a time.
 * <p>The targets are those of the call center for the given period; the
 * simulator must give the service levels (<tt>SERVICELEVEL</tt>) and the
 * served rates (<tt>SERVEDRATES</tt>).
 */
public class SimCorrector {

	/**
	 * Which targets {@link SimCorrector#getFeasible} tries to meet first.
	 */
	@XmlType(name = "simFeasiblePriority")
	@XmlEnum
	public enum SimFeasiblePriority {
		/**
		 * The call types first: while a call type misses its target, an agent
		 * is added to serve the call type with the largest shortfall; then the
		 * global target.
		 */
		CALLTYPES,
		/**
		 * The global target first, then the call types (the order of
		 * {@link RandomizedSearch}).
		 */
		GLOBAL
	}

	// Core objects
	private final ContactCenterEval sim;
	private final CallCenter cc;
	private final int currentPeriod;

	private final int numGroups;
	private final int numTypes;
	private final double[] agentCosts;
	private final double[][] serviceRates; // use 1/E[service duration]
	private final boolean[][] canServe;    // [group][type]
	private double globalSL = -1;          // global SL of the current staffing

	private boolean verbose = false;

	private static final DecimalFormat df = new DecimalFormat("0.000");

	// Performance counters
	private long totalNumSim = 0;
	private double timeSimMsec = 0;
	private double timeGetFeasibleMsec = 0;
	private double timeRemoveMsec = 0;
	private double timeSwitchMsec = 0;

	/**
	 * Creates the corrector.
	 * @param sim the simulator used to evaluate the staffing vectors.
	 * @param cc the call center model.
	 * @param agentCosts the cost of an agent of each group.
	 * @param currentPeriod the period whose service-level targets must be met.
	 */
	public SimCorrector(ContactCenterEval sim, CallCenter cc, double[] agentCosts, int currentPeriod) {
		this.sim = sim;
		this.cc = cc;
		this.agentCosts = agentCosts;
		this.currentPeriod = currentPeriod;
		numGroups = cc.getNumAgentGroups();
		numTypes = cc.getNumInContactTypes();

		serviceRates = new double[numTypes][numGroups];
		canServe = new boolean[numGroups][numTypes];
		Router router = cc.getRouter();
		for (int i = 0 ; i < numGroups ; i++) {
			for (int j = 0 ; j < numTypes ; j++) {
				canServe[i][j] = router.canServe(i, j);
			}
		}
		for (int i = 0 ; i < numTypes ; i++) {
			for (int j = 0 ; j < numGroups ; j++) {
				MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimesManager().getServiceTimeGen(j);
				if (sr != null) {
					serviceRates[i][j] = 1.0 / sr.getMean(currentPeriod+1);
				}
			}
		}
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Same as {@link #getFeasible(int[], SimFeasiblePriority, int)} without time limit.
	 */
	public int[] getFeasible(int[] staffing, SimFeasiblePriority priority) {
		return getFeasible(staffing, priority, Integer.MAX_VALUE);
	}

	/**
	 * Adds agents one at a time until the simulated global and per call type
	 * service levels meet their targets, or until the time limit is reached.
	 * @param staffing the staffing to correct; it is not changed.
	 * @param priority which targets are met first.
	 * @param maxCPUSec the time limit in seconds.
	 * @return the corrected staffing.
	 */
	public int[] getFeasible(int[] staffing, SimFeasiblePriority priority, int maxCPUSec) {
		Clock timer = new RealTimeClock();
		long simCall = 0;

		int[] numAgents = staffing.clone();
		if (maxCPUSec <= 0) return numAgents;

		DoubleMatrix2D sl = simEval(numAgents);
		simCall++;

		int it = 1;
		int index;
		while (!checkFeasibility(sl)) {
			index = findNextAgentIncrementFeasible(priority, sl, numAgents);
			numAgents[index]++;
			sl = simEval(numAgents);
			simCall++;
			if (verbose) System.out.println("it:"+it+" \ti="+index+" \tcost="+df.format(getTotalCost(numAgents))+" \tag#="+getTotalAgents(numAgents)+" \tgSL="+df.format(sl.get(sl.rows()-1, 0)));
			it++;

			if (maxCPUSec < timer.getSeconds()) break;
		}
		globalSL = sl.get(sl.rows()-1, 0);

		if (verbose) {
			System.out.println("getSimFeasible, simCall = " + simCall);
			System.out.println("Time spent in getSimFeasible = " + timer.toString());
		}
		timeGetFeasibleMsec += timer.getMilliSeconds();

		return numAgents;
	}

	/**
	 * Finds the group to which an agent is added by {@link #getFeasible}.
	 * For the global target, it is the group with the largest ratio of its
	 * simulated service load over its number of agents times its cost. For the
	 * call types, it is, among the staffed groups that can serve the call type
	 * with the largest shortfall, the one that devotes the largest part of its
	 * load to that call type (the cheapest group that can serve it if none is
	 * staffed).
	 */
	private int findNextAgentIncrementFeasible(SimFeasiblePriority priority, DoubleMatrix2D sl, int[] staffing) {
		DoubleMatrix2D served = sim.getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES);

		int worstCall = -1;
		double slack = 0;
		for (int i = 0 ; i < numTypes ; i++) {
			double temp = getTarget(i) - sl.get(i, 0);
			if (temp > slack) {
				worstCall = i;
				slack = temp;
			}
		}
		boolean globalOK = sl.get(sl.rows()-1, 0) >= getTarget(numTypes);

		int index = -1;
		if (worstCall < 0 || (priority == SimFeasiblePriority.GLOBAL && !globalOK)) {
			// increment group with highest service load / (agents * cost)
			double maxRatio = -1;
			for (int i = 0 ; i < numGroups ; i++) {
				if (staffing[i] <= 0) continue;
				double ratio = 0;
				for (int j = 0 ; j < numTypes ; j++) {
					if (serviceRates[j][i] > 0) {
						ratio += served.get(j, i) / serviceRates[j][i];
					}
				}
				ratio /= (staffing[i] * agentCosts[i]);
				if (ratio > maxRatio) {
					maxRatio = ratio;
					index = i;
				}
			}
			if (index < 0) index = findCheapestGroup(-1);
		} else {
			// group that can serve the worst call and devotes to it the largest part of its load
			double ratio = -1;
			for (int i = 0 ; i < numGroups ; i++) {
				if (canServe[i][worstCall] && staffing[i] > 0) {
					double temp = 0;
					for (int j = 0 ; j < numTypes ; j++) {
						if (serviceRates[j][i] > 0) {
							temp += served.get(j, i) / serviceRates[j][i];
						}
					}
					temp = temp > 0 ? served.get(worstCall, i) / serviceRates[worstCall][i] / temp : 0;
					if (temp > ratio) {
						ratio = temp;
						index = i;
					}
				}
			}
			if (index < 0) index = findCheapestGroup(worstCall);
		}
		return index;
	}

	// Cheapest group that can serve the call type (any type if type < 0)
	private int findCheapestGroup(int type) {
		int index = -1;
		for (int i = 0 ; i < numGroups ; i++) {
			boolean skill = false;
			for (int j = 0 ; j < numTypes ; j++) {
				if (canServe[i][j] && (type < 0 || j == type)) skill = true;
			}
			if (skill && (index < 0 || agentCosts[i] < agentCosts[index])) index = i;
		}
		return index;
	}

	/**
	 * Same as {@link #removeAgents(int[], int)} without time limit.
	 */
	public int[] removeAgents(int[] staffing) {
		return removeAgents(staffing, Integer.MAX_VALUE);
	}

	/**
	 * Greedy descent that removes one agent at a time while the staffing
	 * stays feasible. At each step, the removal of one agent from each staffed
	 * group is simulated and, among the feasible ones, the removal with the
	 * smallest loss of global service level per unit of cost is kept.
	 * @param staffing a feasible staffing; it is not changed.
	 * @param maxCPUSec the time limit in seconds.
	 * @return the staffing after the removals.
	 */
	public int[] removeAgents(int[] staffing, int maxCPUSec) {
		Clock timer = new RealTimeClock();
		long simCall = 0;

		int[] numAgents = staffing.clone();
		if (maxCPUSec <= 0) return numAgents;

		DoubleMatrix2D sl = simEval(numAgents);
		simCall++;
		globalSL = sl.get(sl.rows()-1, 0);

		int it = 1;
		findq: while (!(maxCPUSec < timer.getSeconds())) {
			int minIndex = -1;
			double minRatio = Double.POSITIVE_INFINITY;
			double minGlobalSL = -1;
			for (int i = 0 ; i < numGroups ; i++) {
				if (numAgents[i] < 1) continue;
				if (maxCPUSec < timer.getSeconds()) break findq;

				numAgents[i]--;
				sl = simEval(numAgents);
				simCall++;
				numAgents[i]++;
				if (checkFeasibility(sl)) {
					double temp = (globalSL - sl.get(sl.rows()-1, 0)) / agentCosts[i];
					if (temp < minRatio) {
						minIndex = i;
						minRatio = temp;
						minGlobalSL = sl.get(sl.rows()-1, 0);
					}
				}
			}
			if (minIndex < 0) break;

			numAgents[minIndex]--;
			globalSL = minGlobalSL;
			if (verbose) System.out.println("it:"+it+" \tremove= "+minIndex+" \tcost="+df.format(getTotalCost(numAgents))+" \tsumAgents#="+getTotalAgents(numAgents)+ " \tgSL="+df.format(globalSL));
			it++;
		}
		if (verbose) System.out.println("removeAgentViaSim, simCall = " + simCall);
		if (verbose) System.out.println("Time spent in removeAgentViaSim = " + timer.toString());

		timeRemoveMsec += timer.getMilliSeconds();

		return numAgents;
	}

	/**
	 * Same as {@link #switchAgents(int[], int, int)} without time limit,
	 * trying every cheaper group in the first pass.
	 */
	public int[] switchAgents(int[] staffing) {
		return switchAgents(staffing, Integer.MAX_VALUE, Math.max(1, numGroups));
	}

	/**
	 * Moves agents, one at a time, to cheaper groups while the staffing stays
	 * feasible. The pivot is the most expensive staffed group not yet known to
	 * be impossible to switch; moving one of its agents to each of the
	 * <tt>maxCand</tt> cheapest other groups is simulated and the feasible move
	 * with the smallest loss of global service level per unit of saved cost is
	 * kept; if none is feasible, the first feasible move to one of the
	 * remaining cheaper groups is kept. When no move of the pivot is feasible,
	 * the pivot is marked and another one is tried.
	 * @param staffing a feasible staffing; it is not changed.
	 * @param maxCPUSec the time limit in seconds.
	 * @param maxCand the number of cheaper groups compared in the first pass.
	 * @return the staffing after the moves.
	 */
	public int[] switchAgents(int[] staffing, int maxCPUSec, int maxCand) {
		Clock timer = new RealTimeClock();
		long simCall = 0;

		if (maxCand < 1) throw new IllegalArgumentException("maxCand must be greater than 0.");

		int[] numAgents = staffing.clone();
		if (maxCPUSec <= 0) return numAgents;

		DoubleMatrix2D sl = simEval(numAgents);
		simCall++;
		globalSL = sl.get(sl.rows()-1, 0);

		// pivot groups that could not be switched
		Set<Integer> infeasible = new HashSet<Integer>();

		int it = 1;
		findq: while (true) {
			if (timer.getSeconds() >= maxCPUSec) break;

			int pivot = -1;
			for (int i = 0 ; i < numGroups ; i++) {
				if (numAgents[i] >= 1 && !infeasible.contains(i)
						&& (pivot < 0 || agentCosts[i] > agentCosts[pivot]))
					pivot = i;
			}
			if (pivot < 0) break;

			final double pivotCost = agentCosts[pivot];
			List<Integer> S = new ArrayList<Integer>();
			for (int i = 0 ; i < numGroups ; i++) {
				if (i != pivot && agentCosts[i] < pivotCost) S.add(i);
			}
			Collections.sort(S, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return Double.compare(agentCosts[a], agentCosts[b]);
				}
			});
			int N2 = Math.min(maxCand, S.size());

			numAgents[pivot]--;
			int minIndex = -1;
			double minRatio = Double.POSITIVE_INFINITY;
			double minGlobalSL = -1;
			for (int i = 0 ; i < N2 ; i++) {
				if (timer.getSeconds() > maxCPUSec) {
					numAgents[pivot]++;
					break findq;
				}
				int g = S.get(i);
				numAgents[g]++;
				sl = simEval(numAgents);
				simCall++;
				numAgents[g]--;
				if (checkFeasibility(sl)) {
					double temp = (globalSL - sl.get(sl.rows()-1, 0)) / (pivotCost - agentCosts[g]);
					if (temp < minRatio) {
						minIndex = g;
						minRatio = temp;
						minGlobalSL = sl.get(sl.rows()-1, 0);
					}
				}
			}
			if (minIndex < 0) {
				for (int j = N2 ; j < S.size() ; j++) {
					if (timer.getSeconds() > maxCPUSec) {
						numAgents[pivot]++;
						break findq;
					}
					int g = S.get(j);
					numAgents[g]++;
					sl = simEval(numAgents);
					simCall++;
					numAgents[g]--;
					if (checkFeasibility(sl)) {
						minIndex = g;
						minGlobalSL = sl.get(sl.rows()-1, 0);
						break;
					}
				}
			}

			if (minIndex > -1) {
				numAgents[minIndex]++;
				globalSL = minGlobalSL;
				infeasible.clear();
				if (verbose) System.out.println("it:"+it+" \tfrom="+pivot+" \tto="+minIndex+" \tcost="+df.format(getTotalCost(numAgents))+" \tsumAgents="+getTotalAgents(numAgents)+" \tgSL="+df.format(globalSL));
				it++;
			} else {
				// no feasible move for this pivot
				numAgents[pivot]++;
				infeasible.add(pivot);
			}
		}

		if (verbose) System.out.println("switchAgentViaSim, simCall = " + simCall);
		if (verbose) System.out.println("Time spent in switchAgentViaSim = " + timer.toString());

		timeSwitchMsec += timer.getMilliSeconds();

		return numAgents;
	}

	/**
	 * Checks whether the simulated global and per call type service levels
	 * meet the targets of the call center for the current period.
	 */
	private boolean checkFeasibility(DoubleMatrix2D sl) {
		if (sl.get(sl.rows()-1, 0) < getTarget(numTypes)) return false;

		for (int i = 0 ; i < numTypes ; i++) {
			if (sl.get(i, 0) < getTarget(i)) return false;
		}
		return true;
	}

	private double getTarget(int type) {
		return cc.getServiceLevelParams(0).getTarget(type, currentPeriod);
	}

	private DoubleMatrix2D simEval(int[] staffing) {
		Clock timer = new RealTimeClock();
		sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);
		sim.eval();

		totalNumSim++;
		timeSimMsec += timer.getMilliSeconds();

		return sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
	}

	private double getTotalCost(int[] staffing) {
		double cost = 0;
		for (int i = 0 ; i < staffing.length ; i++) {
			cost += staffing[i]*agentCosts[i];
		}
		return cost;
	}

	private static int getTotalAgents(int[] staffing) {
		int total = 0;
		for (int i = 0 ; i < staffing.length ; i++) {
			total += staffing[i];
		}
		return total;
	}

	/**
	 * Returns the total number of simulations done by this object.
	 */
	public long getTotalNumSim() {
		return totalNumSim;
	}

	/**
	 * Returns the total time spent in simulations, in seconds.
	 */
	public double getSimTimeSec() {
		return timeSimMsec / 1000;
	}

	public double getGetFeasibleTimeSec() {
		return timeGetFeasibleMsec / 1000;
	}

	public double getRemoveAgentsTimeSec() {
		return timeRemoveMsec / 1000;
	}

	public double getSwitchAgentsTimeSec() {
		return timeSwitchMsec / 1000;
	}
}
