package umontreal.iro.lecuyer.ccoptim.ww;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureFormatText;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.util.ArrayUtil;

/**
 * Implements the agent staffing for service level constraints algorithm from
 * Whitt and Wallace.
 */
public class WhittWallaceStaffing extends WhittWallaceRoutingStaffing {

    /**
     * Premium for multi-skill agents.
     */
    protected double costPremium = 0.05;
    /**
     * Number of agent groups
     */
    protected int I = 0;
    private final double[] groupCost;
    /**
     * Indexed on service type, each entry is a set of indexes of agent groups
     * that have that skill.
     */
    private final ArrayList<Set<Integer>> typesGroups;
    private int[] staffing = null;

    /**
     * Creates an object to find an agent staffing that satisfies service level
     * constraints using the method of Whitt and Wallace.
     * 
     * @param ccParams JAXB parameter object containing the call center data
     * @param simParams JAXB parameter object containing the simulation data
     * @param costPremium premium to apply to multi-skill agents
     */
    public WhittWallaceStaffing(CallCenterParams ccParams,
	    BatchSimParams simParams, double costPremium) {
	super(ccParams, simParams);
	this.I = sim.getCallCenter().getNumAgentGroups();
	this.groupCost = new double[I];
	this.costPremium = costPremium;

	typesGroups =	new ArrayList<Set<Integer>>(K);
	staffing = new int[I];
	Arrays.fill(staffing, 0);
	for (int k = 0; k < K; k++)
	    typesGroups.add(new HashSet<Integer>());

	Router rpar = sim.getCallCenter().getRouter();
	for (int i = 0; i < I; i++) {
	    int skillCount = 0;
	    for (int k = 0; k < K; k++)
		if (rpar.canServe(i, k)) {
		    typesGroups.get(k).add(i);
		    skillCount++;
		}
	    // A negative premium selects the model's busy cost instead of the skill-count formula.
	    // With premium 0.05, a three-skill group costs 1 + 2*0.05 = 1.10.
	    if (costPremium < 0)
		groupCost[i] =
		    sim.getCallCenter().getAgentGroupManager(i).getBusyCost();
	    else
		/*
		 * each skill beyond the first adds the premium to the cost.
		 */
		groupCost[i] = 1.0 + (skillCount - 1) * costPremium;
	}

    }

    /**
     * Returns the index of the agent group that can serve both types k1 and
     * k2 at the cheapest cost; returns -1 if no agent group can serve both.
     * 
     * @param k1 customer type 1
     * @param k2 customer type 2
     * @return see description
     */
    private int findCheapestGroup(int k1, int k2) {
	int cheapestGroup = -1;
	double cheapestCost = Double.POSITIVE_INFINITY;
	// With k1 == k2 this is the cheapest group having skill k1. On equal costs the first group met
	// in set iteration order is kept, because the comparison is strict.
	for (int i : typesGroups.get(k1))
	    if (typesGroups.get(k2).contains(i) && groupCost[i] < cheapestCost) {
		cheapestGroup = i;
		cheapestCost = groupCost[i];
	    }
	return cheapestGroup;
    }

    /**
     * Returns the index of the most expensive agent group with at least one
     * agent that can serve both types k1 and k2; returns -1 if there is none.
     * 
     * @param k1 customer type 1
     * @param k2 customer type 2
     * @param staffing list of number of agents allocated to each workgroup
     * @return see description
     */
    private int findMostExpensiveGroup(int k1, int k2, int[] staffing) {
	int mostExpensiveGroup = -1;
	double cost = Double.NEGATIVE_INFINITY;
	// Only groups with at least one agent qualify, so decrementing the returned group never goes
	// below zero.
	for (int i : typesGroups.get(k1))
	    if (staffing[i] > 0 && typesGroups.get(k2).contains(i) &&
		groupCost[i] > cost) {
		mostExpensiveGroup = i;
		cost = groupCost[i];
	    }
	return mostExpensiveGroup;
    }

    protected void constructInitialStaffing2Skills() {
	double lambda, mu, pat;
	double[] lambdak = new double[K];
	double[] muk = new double[K];
	double[] patk = new double[K];
	lambda = 0;
	for (int k = 0; k < K; k++) {
	    lambdak[k] =
		sim.getCallCenter().getArrivalProcess(k)
		    .getExpectedArrivalRateB(cp + 1);
	    muk[k] =
		1 / sim.getCallCenter().getCallFactory(k).getServiceTimeGen()
		    .getMean(cp + 1);
	    patk[k] =
		1 / sim.getCallCenter().getCallFactory(k).getPatienceTimeGen()
		    .getMean(cp + 1);
	    lambda += lambdak[k];
	}
	mu = 0;
	for (int k = 0; k < K; k++)
	    mu += lambdak[k] / (lambda * muk[k]);

	// Aggregate service rate is the reciprocal of the mean service time, weighted by each type's
	// share of arrivals. For example, with lambda_k = 1 and 3 and mu_k = 1 and 0.5, the mean time
	// is 0.25*1 + 0.75*2 = 1.75, so mu is about 0.571.
	mu = 1.0 / mu;

	pat = 0;
	for (int k = 0; k < K; k++)
	    pat += lambdak[k] * patk[k];
	// Unlike mu, abandonment is averaged directly as a rate weighted by arrivals, not through the
	// mean patience time.
	pat /= lambda;

	System.out.print("lambda_k=[");
	for (int k = 0; k < K; k++)
	    System.out.printf("%s%.3f", k > 0 ? ", " : "", lambdak[k]);
	System.out.println("]");
	System.out.print("mu_K=[");
	for (int k = 0; k < K; k++)
	    System.out.printf("%s%.3f", k > 0 ? ", " : "", muk[k]);
	System.out.println("]");
	System.out.print("pat_K=[");
	for (int k = 0; k < K; k++)
	    System.out.printf("%s%.3f", k > 0 ? ", " : "", patk[k]);
	System.out.println("]");
	System.out.printf("lambda=%.3f, mu=%.3f, pat=%.3f\n", lambda, mu, pat);

	double awt, minSL;
	// A single Erlang computation is done on the aggregated rates, using the overall acceptable
	// waiting time and target for period cp.
	awt =
	    sim.getCallCenter().getServiceLevelParams(0).getAwt(K, cp,
						sim.getCallCenter()
						    .getDefaultUnit());
	minSL = sim.getCallCenter().getServiceLevelParams(0).getTarget(K, cp);

	System.out.printf("Acceptable waiting time = %.3f %s\n", awt,
			  sim.getCallCenter().getDefaultUnit());
	System.out.printf("Service level target = %.3f\n", minSL);
	System.out.println();

	System.out.println("Finding initial number of agents");
	// The returned total is split among types in step 2.
	int numAgents = getStaffingByErlang(lambda, mu, pat, awt, minSL);
	System.out.printf("Staffing %d agents\n", numAgents);

	/*
	 * (Step 2)
	 * 
	 * We solve the continuous relaxation of the problem
	 */
	System.out.println("Determining initial size of workgroups");
	double alpha = lambda / mu;
	double alphak[] = new double[K];
	for (int k = 0; k < K; k++)
	    alphak[k] = lambdak[k] / muk[k];
	double x = 0;
	for (int k = 0; k < K; k++)
	    x += Math.sqrt(alphak[k]);
	// Because alpha equals the sum of alpha_k, this x makes the r_k sum to numAgents. For example,
	// with alpha_k = 4 and 9 and 17 agents, x = (17-13)/5 = 0.8, giving r_k = 5.6 and 11.4.
	x = (numAgents - alpha) / x;

	double[] rk = new double[K];
	for (int k = 0; k < K; k++)
	    rk[k] = alphak[k] + x * Math.sqrt(alphak[k]);

	int[] ck = roundValues(rk, numAgents);

	System.out.println("Initial size of workgroups = " + Arrays.toString(ck));

	/*
	 * (Step 3) initial pooling structure For each service type,
	 * allocate servers to workgroups.
	 */
	int[][] ckk = new int[K][];
	for (int k1 = 0; k1 < K; k1++) {
	    // div is a double, so ck[k1]*ck[k2]/div below is not integer division. Making it an int
	    // would truncate each share.
	    double div = 0.0;
	    for (int k2 = 0; k2 < K; k2++)
		if (findCheapestGroup(k1, k2) > -1)
		    div += ck[k2];

	    // Type k1's ck[k1] agents are split among partner types k2 in proportion to ck[k2]. Only
	    // partners that share some group with k1 count, and k2 == k1 counts when a group serves
	    // k1. For example, with ck = [6, 4] and both pairs served, type 0 gets 3.6 with itself and
	    // 2.4 with type 1.
	    for (int k2 = 0; k2 < K; k2++) {
		if (div == 0)
		    rk[k2] = 0;
		else if (findCheapestGroup(k1, k2) > -1)
		    rk[k2] = ck[k1] * ck[k2] / div;
		else
		    rk[k2] = 0;
	    }

	    ckk[k1] = roundValues(rk, ck[k1]);
	}

	Arrays.fill(staffing, 0);
	int idx = 0;
	// Each ordered pair adds to the cheapest group serving both types, so a group skilled in k1
	// and k2 receives shares from both (k1,k2) and (k2,k1). A positive ckk for a pair with no
	// shared group would index staffing at -1.
	for (int k1 = 0; k1 < K; k1++)
	    for (int k2 = 0; k2 < K; k2++)
		if (ckk[k1][k2] > 0)
		    staffing[findCheapestGroup(k1, k2)] += ckk[k1][k2];

	for (idx = 0; idx < I; idx++) {
	    int[] newStaffing = new int[P];
	    Arrays.fill(newStaffing, staffing[idx]);
	    // The same count is written for every one of the P periods.
	    ccParams.getAgentGroups().get(idx).setStaffing(newStaffing);
	}
	int sumAgents = 0;
	for (idx = 0; idx < I; idx++)
	    sumAgents += staffing[idx];
	System.out.println("Total number of agents : " + sumAgents);
	System.out.println("Staffing vector : " + Arrays.toString(staffing));
	System.out.printf("Staffing cost : %.3f\n", getStaffingCost());
	System.out.println();
    }

    protected void constructInitialStaffing1Skill() {
	double lambda, mu, pat;
	double[] lambdak = new double[K];
	double[] muk = new double[K];
	double[] patk = new double[K];
	lambda = 0;
	for (int k = 0; k < K; k++) {
	    lambdak[k] =
		sim.getCallCenter().getArrivalProcess(k)
		    .getExpectedArrivalRateB(cp + 1);
	    muk[k] =
		1 / sim.getCallCenter().getCallFactory(k).getServiceTimeGen()
		    .getMean(cp + 1);
	    patk[k] =
		1 / sim.getCallCenter().getCallFactory(k).getPatienceTimeGen()
		    .getMean(cp + 1);
	    lambda += lambdak[k];
	}
	mu = 0;
	for (int k = 0; k < K; k++)
	    mu += lambdak[k] / (lambda * muk[k]);

	mu = 1.0 / mu;

	pat = 0;
	for (int k = 0; k < K; k++)
	    pat += lambdak[k] * patk[k];
	pat /= lambda;

	System.out.print("lambda_k=[");
	for (int k = 0; k < K; k++)
	    System.out.printf("%s%.3f", k > 0 ? ", " : "", lambdak[k]);
	System.out.println("]");
	System.out.print("mu_K=[");
	for (int k = 0; k < K; k++)
	    System.out.printf("%s%.3f", k > 0 ? ", " : "", muk[k]);
	System.out.println("]");
	System.out.print("pat_K=[");
	for (int k = 0; k < K; k++)
	    System.out.printf("%s%.3f", k > 0 ? ", " : "", patk[k]);
	System.out.println("]");
	System.out.printf("lambda=%.3f, mu=%.3f, pat=%.3f\n", lambda, mu, pat);

	double awt, minSL;
	awt =
	    sim.getCallCenter().getServiceLevelParams(0).getAwt(K, cp,
						sim.getCallCenter()
						    .getDefaultUnit());
	minSL = sim.getCallCenter().getServiceLevelParams(0).getTarget(K, cp);

	System.out.printf("Acceptable waiting time = %.3f %s\n", awt,
			  sim.getCallCenter().getDefaultUnit());
	System.out.printf("Service level target = %.3f\n", minSL);
	System.out.println();

	System.out.println("Finding initial number of agents");
	int numAgents = getStaffingByErlang(lambda, mu, pat, awt, minSL);
	System.out.printf("Staffing %d agents\n", numAgents);

	/*
	 * (Step 2)
	 * 
	 * We solve the continuous relaxation of the problem
	 */
	System.out.println("Determining initial size of workgroups");
	double alpha = lambda / mu;
	double alphak[] = new double[K];
	for (int k = 0; k < K; k++)
	    alphak[k] = lambdak[k] / muk[k];
	double x = 0;
	for (int k = 0; k < K; k++)
	    x += Math.sqrt(alphak[k]);
	x = (numAgents - alpha) / x;

	double[] rk = new double[K];
	for (int k = 0; k < K; k++)
	    rk[k] = alphak[k] + x * Math.sqrt(alphak[k]);

	int[] ck = roundValues(rk, numAgents);

	System.out.println("Initial size of workgroups = " + Arrays.toString(ck));

	/*
	 * (Step 3) initial pooling structure For each service type,
	 * allocate servers to workgroups.
	 */

	Arrays.fill(staffing, 0);
	int idx = 0;
	// Each type's agents go to the cheapest group having that skill. A type with no group would
	// index staffing at -1.
	for (int k = 0; k < K; k++)
	    staffing[findCheapestGroup(k, k)] += ck[k];

	for (idx = 0; idx < I; idx++) {
	    int[] newStaffing = new int[P];
	    Arrays.fill(newStaffing, staffing[idx]);
	    ccParams.getAgentGroups().get(idx).setStaffing(newStaffing);
	}
	int sumAgents = 0;
	for (idx = 0; idx < I; idx++)
	    sumAgents += staffing[idx];
	System.out.println("Total number of agents : " + sumAgents);
	System.out.println("Staffing vector : " + Arrays.toString(staffing));
	System.out.printf("Staffing cost : %.3f\n", getStaffingCost());
	System.out.println();
    }

    private static class SortItem implements Comparable<SortItem> {
	private final int index;
	private final double value;

	private SortItem(int index, double value) {
	    this.index = index;
	    this.value = value;
	}

	/**
	 * @return the index
	 */
	private int getIndex() {
	    return index;
	}

	/**
	 * @return the value
	 */
	private double getValue() {
	    return value;
	}

	@Override
	public int compareTo(SortItem o) {
	    // Equal values compare as 0, so the PriorityQueue order among ties is unspecified.
	    if (value < o.getValue())
		return -1;
	    else if (value > o.getValue())
		return 1;
	    else
		return 0;
	}

	@Override
	public String toString() {
	    return "[" + index + "]:" + value;
	}
    }

    /**
     * Return the index of the agent group to increment.
     */
    protected int findBestRowToAdd() {
	// find the index of the call type k with the lowest
	// service level first call type with the lowest
	// difference between the SL of k and its target

	ServiceLevelParamReadHelper slp =
	    sim.getCallCenter().getServiceLevelParams(0);
	DoubleMatrix2D sl =
	    sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
	// Index K is the aggregate over all call types, matched by the target read with index K.
	double gsl = sl.get(K, 0);
	double gminsl = slp.getTarget(K, cp);

	// Find which call type has the lowest service level.
	Queue<SortItem> queue = new PriorityQueue<SortItem>();
	for (int k = 0; k < K; k++) {
	    queue.add(new SortItem(k, sl.get(k, 0) - slp.getTarget(k, cp)));
	}
	// The queue head has the smallest SL minus target, so a non-negative head means every call
	// type meets its own target.
	if (queue.peek().getValue() >= 0) {

	    // The SL of all types are above the target, it is possible that the
	    // global SL is below the target
	    if (sl.get(K, 0) >= slp.getTarget(K, cp)) {
		System.out.println("\tGlobal service level : OKAY, " +
		    "\t SL per call type : " + "OKAY ");
		return -1; // signal that the solution is feasible.
	    }
	    // There could be a customer k1 with very low wait times meaning that
	    // k1 has a SL of 1, so if we only consider k1, we will not find
	    // the customer with the lowest SL. In this case, pick the customer
	    // with the lowest service level.
	    int k = 0, lowk = 0;
	    // This picks the lowest raw SL, not the smallest margin over target, since every margin is
	    // already non-negative here.
	    for (k = 1; k < K; k++)
		if (sl.get(k, 0) < sl.get(lowk, 0))
		    lowk = k;

	    // pick the group with the least expensive addition
	    System.out.printf
		("\tGlobal service level : %.3f, \t SL per call type : OKAY\n",
		 gsl);

	    return findCheapestGroup(lowk, lowk);
	} else {
	    // identify the call type k1 of with the lowest SL.
	    int k1 = queue.poll().getIndex();

	    int k2 = -1;

	    System.out.printf
		(
		 "\tGlobal service level : %.3f, \t worst SL[%d] : %.3f\n",
		 gsl, k1, sl.get(k1, 0));

	    // The worst type is paired with the next-worst types in order until some group serves
	    // both. The cheapest such group gets the agent.
	    while (!queue.isEmpty() && k2 == -1)
		k2 = findCheapestGroup(k1, queue.poll().getIndex());

	    // With no shared group, this falls back to the cheapest group serving k1 alone.
	    if (k2 == -1)
		return findCheapestGroup(k1, k1);
	    else
		return k2;
	}
    }

    @Override
    protected void findInitialFeasibleSolution() {
	sim.reset();

	System.out.println("Finding initial feasible solution");
	boolean feasible = false;
	// One agent is added per simulation until findBestRowToAdd signals feasibility with -1. Each
	// change to ccParams is followed by sim.reset() before the next eval.
	do {
	    sim.eval();
	    int group = findBestRowToAdd();
	    if (group < 0)
		feasible = true;
	    if (!feasible) {
		System.out.println("Group to increment : " + group);
		staffing[group]++;
		int[] newStaffing = new int[P];
		Arrays.fill(newStaffing, staffing[group]);
		ccParams.getAgentGroups().get(group).setStaffing(newStaffing);
		sim.reset();
	    }
	} while (!feasible);
	System.out.println("Service level with the initial solution");
	PerformanceMeasureFormatText pfmt =
	    new PerformanceMeasureFormatText();
	System.out.println(pfmt.formatStatisticsDetailed(sim,
							 sim
							     .getConfidenceLevel(),
							 PerformanceMeasureType.SERVICELEVEL));
	System.out.println("Staffing vector :" + Arrays.toString(staffing));
	System.out.printf("Staffing cost : %.3f\n", getStaffingCost());
	System.out.println();
    }

    /**
     * Returns index i of the agent group to remove.
     */
    @Override
    protected int findBestRowToRemove() {
	ServiceLevelParamReadHelper slp =
	    sim.getCallCenter().getServiceLevelParams(0);
	DoubleMatrix2D sl =
	    sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);

	// The ordering is reversed from findBestRowToAdd, so the head is the type with the largest
	// surplus over its target.
	Queue<SortItem> queue = new PriorityQueue<SortItem>();
	for (int k = 0; k < K; k++)
	    queue.add(new SortItem(k, slp.getTarget(k, cp) - sl.get(k, 0)));

	int k1 = queue.poll().getIndex();

	int k2 = -1;
	// The removal comes from the most expensive staffed group shared with the next-largest-surplus
	// type. The staffing > 0 filter keeps counts from going negative.
	while (!queue.isEmpty() && k2 == -1)
	    k2 = findMostExpensiveGroup(k1, queue.poll().getIndex(), staffing);
	if (k2 == -1)
	    return findMostExpensiveGroup(k1, k1, staffing);
	else
	    return k2;

    }

    @Override
    public void improveSolution(int maxSwaps) {
	System.out.println("Improving the solution");
	System.out.println("Maximum skill set swaps per iteration: " + maxSwaps);
	PerformanceMeasureFormatText pfmt =
	    new PerformanceMeasureFormatText();
	int[] bestStaffing = (int[]) ArrayUtil.deepClone(staffing, false);
	String bestSLResults =
	    pfmt.formatStatisticsDetailed(sim,
					  sim.getConfidenceLevel(),
					  PerformanceMeasureType.SERVICELEVEL);

	boolean done = false;
	// Cleared for each removal, so repeats are detected only within one removal's swaps.
	Set<Integer> solHash = new HashSet<Integer>(maxSwaps);
	int numRemoves = 0;
	int numSwaps = 0;
	// Each round removes one agent, then tries up to maxSwaps one-agent transfers to regain
	// feasibility. The first round that fails ends the search.
	while (!done) {
	    int idx = findBestRowToRemove();
	    System.out.printf("Remove step %d: removing 1 agent from group %d\n",
			      numRemoves, idx);
	    staffing[idx]--;
	    int newStaffing[] = new int[P];
	    Arrays.fill(newStaffing, staffing[idx]);
	    ccParams.getAgentGroups().get(idx).setStaffing(newStaffing);
	    sim.reset();
	    numRemoves++;
	    System.out.println("Performing simulation");
	    sim.eval();
	    boolean feasible = false;
	    solHash.clear();
	    int numSwapsForMove = 0;

	    // A check that passes right after the removal keeps the removal with no swap.
	    for (int sw = 0; sw < maxSwaps && !feasible; sw++) {

		int addidx = findBestRowToAdd();
		if (addidx < 0)
		    feasible = true;

		if (!feasible) {

		    idx = findBestRowToRemove();
		    System.out
			.printf
			("Swap step %d for remove step %d: transfering 1 agent from group %d to %d\n",
			 numSwapsForMove, numRemoves - 1, idx, addidx);

		    // The swap is applied before the repeat check. On a repeat the loop breaks, feasible
		    // stays false and the outer loop ends, so this altered vector is replaced by
		    // bestStaffing afterwards.
		    staffing[addidx]++;
		    staffing[idx]--;

		    // Visited vectors are tracked only by Arrays.hashCode. Two different vectors with
		    // equal hashes are treated as a repeat and also stop the swaps.
		    if (!solHash.contains(Arrays.hashCode(staffing))) {
			solHash.add(Arrays.hashCode(staffing));

			newStaffing = new int[P];
			Arrays.fill(newStaffing, staffing[addidx]);
			ccParams.getAgentGroups().get(addidx)
			    .setStaffing(newStaffing);
			newStaffing = new int[P];
			Arrays.fill(newStaffing, staffing[idx]);
			ccParams.getAgentGroups().get(idx).setStaffing(newStaffing);
			sim.reset();
			numSwaps++;
			numSwapsForMove++;
			sim.eval();
		    } else {
			System.out.println("Staffing already tested, terminating");
			break;
		    }
		}

	    }
	    if (feasible) {
		// Copied because staffing keeps being mutated by later remove and swap steps.
		bestStaffing = (int[]) ArrayUtil.deepClone(staffing, false);
		bestSLResults =
		    pfmt.formatStatisticsDetailed(sim,
						  sim
						      .getConfidenceLevel(),
						  PerformanceMeasureType.SERVICELEVEL);
	    } else {
		done = true;
		System.out.printf
		    ("Could not improve the solution after %d swaps, terminating\n",
		     maxSwaps);
		break;
	    }
	}

	// The last remove/swap round left staffing and ccParams infeasible. Every group is rewritten
	// from the best feasible vector so the written parameters match it.
	staffing = (int[]) ArrayUtil.deepClone(bestStaffing, false);

	int idx;
	for (idx = 0; idx < I; idx++) {
	    int newStaffing[] = new int[P];
	    Arrays.fill(newStaffing, staffing[idx]);
	    ccParams.getAgentGroups().get(idx).setStaffing(newStaffing);
	}
	sim.reset();

	System.out.printf("%d remove steps, %d swap steps\n",
			  numRemoves, numSwaps);
	System.out.println("Service level with the improved solution");
	System.out.println(bestSLResults);
	System.out.println("Final staffing vector : " +
	    Arrays.toString(staffing));
	System.out.println("Final cost : " + getStaffingCost());
	System.out.println();
    }

    /**
     * Returns the staffing cost for the current staffing.
     * 
     * @return the sum of staffing times their weights.
     */
    public double getStaffingCost() {
	double sum = 0.0;
	for (int i = 0; i < staffing.length; i++)
	    sum += staffing[i] * groupCost[i];
	return sum;
    }

    /**
     * Returns the staffing cost for the given staffing.
     * 
     * @return the sum of staffing times their weights.
     */
    public double getStaffingCost(int[] staffing) {
	double sum = 0.0;
	for (int i = 0; i < staffing.length; i++)
	    sum += staffing[i] * groupCost[i];
	return sum;
    }

    @Override
    public void writeResult(String outputFileName) {
	CallCenterParamsConverter ccpc = new CallCenterParamsConverter();
	ccpc.marshalOrExit(ccParams, new File(outputFileName));
    }

    @Override
    public void optimize(int maxSwaps) {
	// Order matters. The construction seeds staffing, the add loop makes it feasible by
	// simulation, and improveSolution only removes or transfers from a feasible start.
	constructInitialStaffing2Skills();
	findInitialFeasibleSolution();
	improveSolution(maxSwaps);

    }

    @Override
    public void optimize(int maxSwaps, String outputFn) {
	optimize(maxSwaps);
	writeResult(outputFn);
    }

    public static void main(String[] args) throws Exception {
	if (args.length < 4 || args.length > 5) {
	    System.err.println("Arguments: " +
		"<call center parameters> <simulation parameters> " +
		"<output file> " + "<cost premium> " +
		"[<maxSwaps>]");
	    System.exit(1);
	}

	String ccParamsFn = args[0];
	String simParamsFn = args[1];
	String outputFn = args[2];
	double costPremium = Double.parseDouble(args[3]);
	// Default number of swaps per removal when the fifth argument is absent.
	int maxSwaps = 20;
	if (args.length > 4)
	    maxSwaps = Integer.parseInt(args[4]);

	CallCenterParamsConverter ccpc = new CallCenterParamsConverter();
	CallCenterParams ccParams =
	    (CallCenterParams) ccpc.unmarshalOrExit(new File(ccParamsFn));
	SimParamsConverter spc = new SimParamsConverter();
	BatchSimParams simParams =
	    (BatchSimParams) spc.unmarshalOrExit(new File(simParamsFn));

	WhittWallaceStaffing algo =
	    new WhittWallaceStaffing(ccParams, simParams, costPremium);
	algo.optimize(maxSwaps, outputFn);

    }

}
