package umontreal.iro.lecuyer.ccoptim.stochcp;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Implements
 * {@link LocalSearchSingle}.
 *
 */
public class LocalSearchSingleImpl extends AbstractLocalSearchSingle {
    /**
     * A flag indicating whether the best-recorded solution is feasible.
     */
    private boolean isBestSolFeasible = false;

    /**
     * Creates and initializes the local search engine,
     * which uses the specified
     * {@linkplain CallCenterSim} setup,
     * and some staff/increase-decrease costs.
     *
     * @param sim         instance of the simulator built from simulation and CC
     *                    parameters.
     * @param staffCost   staffing cost of each agent group.
     * @param rPlusCost   cost of increasing each agent group by one agent.
     * @param rMinusCost  cost of decreasing each agent group by one agent.
     */
    public LocalSearchSingleImpl (CallCenterSim sim, double[] staffCost, double[] rPlusCost, double[] rMinusCost) {
        super (sim, staffCost, rPlusCost, rMinusCost);
    }

    /**
     * Optimize starting from a given initial staffing
     * {@code (staffInit, rPlusInit, rMinusInit)}.
     *
     * @param staffInit staffing solution.
     * @param rPlusInit increase solution.
     * @param rMinusInit decrease solution.
     * @param maxIter    maximum number of iterations.
     * @param maxCPUSec  maximum number of seconds of CPU run time.
     * @return the best solution found by the local search.
     */
    public Solution optimize (int[] staffInit, int[] rPlusInit, int[] rMinusInit, int maxIter, int maxCPUSec) {
        Clock clock = new RealTimeClock ();
        // The initial solution becomes the best one whether or not it is feasible.
        bestSolution = new Solution (staffInit, rPlusInit, rMinusInit, computeCost (staffInit, rPlusInit, rMinusInit));
        double cost = bestSolution.getCost ();
        int[] staffing = new int[numGroups];
        int[] rPlus = new int[numGroups];
        int[] rMinus = new int[numGroups];
        // The search mutates these copies, never the caller's arrays. Each initial array must hold
        // at least numGroups entries.
        System.arraycopy (staffInit, 0, staffing, 0, numGroups);
        System.arraycopy (rPlusInit, 0, rPlus, 0, numGroups);
        System.arraycopy (rMinusInit, 0, rMinus, 0, numGroups);
        int it = 0;
        boolean finished = false;
        while (!finished) {
            ++it;
            verbosePrintln ("\nIteration: " + it + "------------------");
            verbosePrintln ("Best solution: ");
            verbosePrintln (bestSolution.toString ());
            DoubleMatrix2D sl = evalSL (bestSolution.getStaffing (), bestSolution.getRPlus (), bestSolution.getRMinus ());
            // The best solution is re-simulated every iteration because the simulation length
            // grows between iterations (see increaseSimLength), so an earlier feasibility verdict
            // may no longer hold.
            isBestSolFeasible = isFeasible (sl);
            verbosePrintln ("Is best solution feasible: " + isBestSolFeasible);
            verbosePrintln ("Current solution:");
            cost = computeCost (staffing, rPlus, rMinus);
            printSolution (staffing, rPlus, rMinus, cost);

            verbosePrintln ("--- Start adding ---");
            // A tolerance of zero means adding continues until the constraints hold exactly.
            add (staffing, rPlus, rMinus, 0.0);
            verbosePrintln ("--- Start removing ---");
            remove (staffing, rPlus, rMinus);
            cost = computeCost (staffing, rPlus, rMinus);
            updateBestSolution (staffing, rPlus, rMinus);
            // perform random changes
            verbosePrintln ("--- Start random change ---");
            verbosePrintln ("Staffing before change: ");
            cost = computeCost (staffing, rPlus, rMinus);
            printSolution (staffing, rPlus, rMinus, cost);
            // Scales with the number of groups plus a floor of two. For example, 15 groups give
            // ceil(1.5) + 2 = 4 changes, and 3 groups give 1 + 2 = 3.
            int numChanges = (int) Math.ceil (numGroups * 0.1) + 2;
            verbosePrintln ("Apply random changes: " + numChanges);
            randomChange (staffing, rPlus, rMinus, numChanges);
            verbosePrintln ("Staffing after change: ");
            cost = computeCost (staffing, rPlus, rMinus);
            printSolution (staffing, rPlus, rMinus, cost);

            // stop search when reach maximum iteration
            if (it >= maxIter) {
                verbosePrintln ("Reached maximum iterations! Stopping local search.");
                finished = true;
            }
            else if (clock.getSeconds () >= maxCPUSec) {
                verbosePrintln ("Reached maximum CPU time! Stopping local search.");
                finished = true;
            }
            else {
                // Lengthens the simulation only when another iteration will follow.
                UtilStochCP.increaseSimLength (sim, incrSimFactor, verbose);
            }
        }

        return bestSolution;
    }

    /**
     * Update the best-found solution with the given solution. If a better solution
     * is found given the service level constraints, record it as the new
     * {@link #bestSolution}.
     *
     * @param staffing
     * @param rPlus
     * @param rMinus
     * @return true if a better solution is updated. false otherwise.
     */
    protected boolean updateBestSolution (int[] staffing, int[] rPlus, int[] rMinus, DoubleMatrix2D sl) {
        if (!isFeasible (sl)) {
            return false;
        }
        return updateBestSolution (staffing, rPlus, rMinus);
    }

    /**
     * Update the best-found solution with the given solution. If a better solution
     * is found given the service level constraints, record it as the new
     * {@link #bestSolution}.
     *
     * @param staffing
     * @param rPlus
     * @param rMinus
     * @return true if a better solution is updated. false otherwise.
     */
    protected boolean updateBestSolution (int[] staffing, int[] rPlus, int[] rMinus) {
        double cost = computeCost (staffing, rPlus, rMinus);
        // This overload does not check feasibility itself. The first solution offered while the
        // best is marked infeasible replaces it regardless of cost and sets the flag; the
        // four-argument overload checks feasibility first.
        if (!isBestSolFeasible) { // best solution found so far is not feasible, record this solution (which maybe infeasible)
            bestSolution = new Solution (staffing, rPlus, rMinus, cost);
            isBestSolFeasible = true;
            verbosePrintln ("Found better (feasible) solution. Cost: " + cost);
            return true;
        }
        else { // best solution found so far is feasible, compare the cost with the current solution known to be feasible.
            if (cost < bestSolution.getCost ()) { // a cheaper solution found.
                bestSolution = new Solution (staffing, rPlus, rMinus, cost);
                verbosePrintln ("Found better solution. Cost: " + cost);
                return true;
            }
        }
        return false;
    }

    /**
     * perform random changes -- increase one agent randomly or decrease one agent
     * randomly.
     *
     * @param staffing
     * @param rPlus
     * @param rMinus
     * @param numChanges number of random changes to be applied on the solution.
     */
    public void randomChange (int[] staffing, int[] rPlus, int[] rMinus, int numChanges) {

        RandomStream rs = new MRG32k3a ();
        for (int i = 0; i < numChanges; i++) {
            // SSJ nextInt bounds are inclusive, so this draws uniformly from 0 to numGroups - 1.
            int group = rs.nextInt (0, numGroups - 1);

            boolean moveUp = false; // change increase / decrease

            // change increase to decrease / change decrease to increase
            if (rs.nextDouble () >= 0.5) {
                moveUp = true;
            }

            // A group with one or no effective agent is always moved up. A down move therefore
            // happens only from two or more agents and never leaves a group below one.
            if (staffing[group] + rPlus[group] - rMinus[group] <= 1) {
                moveUp = true;
            }

            if (moveUp) {
                // A pending decrease is cancelled before an increase is added, so the net
                // effective change is +1 either way.
                if (rMinus[group] > 0) {
                    rMinus[group]--;
                }
                else {
                    rPlus[group]++;
                }
            }
            else {
                // decrease
                if (rPlus[group] > 0) {
                    rPlus[group]--;
                }
                else {
                    rMinus[group]++;
                }
            }
        }
    }

    /**
     * Add agents from the worst call type until all contacts satisfy the service
     * level constraints with given slTol tolerance.
     * <p>
     * <b>FIXME</b> What is the criteria to choose the best agent groups? Currently
     * the best group that decreases the service level is determined by the served
     * calls corresponding to this service level gap.
     */
    protected void add (int[] staffing, int[] rPlus, int[] rMinus, double slTol) {
        int[] newStaffing = UtilStochCP.getEffectiveStaffing (staffing, rPlus, rMinus);
        DoubleMatrix2D sl = evalSL (newStaffing);
        DoubleMatrix2D served = sim.getPerformanceMeasure (PerformanceMeasureType.SERVEDRATES);
        printSL (sl);
        // Each pass adds exactly one agent and re-simulates, so the loop runs until the
        // tolerance-adjusted constraints hold or an exception is thrown.
        while (!isFeasible (sl, slTol)) {
            Set<Integer> interSet = new TreeSet<Integer> ();
            double[] diff = differenceSL (sl);
            // diff has numTypes + 1 entries. If the largest gap is at index numTypes, or no gap is
            // positive, the utilization branch below is used instead of a per-type choice.
            int k = argmax (diff); // index of the type with the highest difference between the service level
            // and its target.
            int i = -1;
            if (diff[k] > 0 && k < numTypes) {
                for (Integer g : callGroups.get (k)) {
                    // Only groups with at least one effective agent qualify, because
                    // servedPerAgent divides by the group's staffing.
                    if (newStaffing[g] >= 1) {
                        interSet.add (g);
                    }
                }
                if (interSet.size () > 0) {
                    i = argmaxSet (interSet, served, newStaffing, staffCost, k);
                }
                else {
                    // no staffed group can answer call type k.
                    // add 1 agent to a dedicated group that can answer k.
                    // choose the cheapest dedicated group to answer k.
                    int minG = -1;
                    double minCost = Double.POSITIVE_INFINITY;
                    for (Integer g : callGroups.get (k)) {
                        // The strict comparison keeps the first cheapest group on ties. If no
                        // group can serve type k, minG stays -1 and the exception below is thrown.
                        if (staffCost[g] < minCost) {
                            minCost = staffCost[g];
                            minG = g;
                        }
                    }
                    if (minG < 0) {
                        throw new IllegalStateException ("Cannot find any group that can serve call type " + k);
                    }
                    i = minG;
                    verbosePrintln (
                            "Add: Warning! No staffed group can answer call type " + k + ". Adding 1 agent to cheapest group " + minG);
                }
            }
            else {
                // add to the group with the largest utilization rate
                double[] frac = new double[numGroups];
                for (int j = 0; j < numGroups; j++) {
                    if (newStaffing[j] > 0) {
                        double num = 0;
                        for (k = 0; k < numTypes; k++) {
                            if (skillSetList.get (j).contains (k)) {
                                num += served.get (k, j) / serviceRates[k][j];
                            }
                        }
                        // Workload per agent and per unit of staff cost. For example, a served
                        // rate of 6 at service rate 2 gives 3 busy agents; with 4 agents at cost
                        // 1.5 this gives 3 / 6 = 0.5. Unstaffed groups score 0 so they are never
                        // picked here.
                        frac[j] = num / (newStaffing[j] * staffCost[j]);
                    }
                    else {
                        frac[j] = 0.0;
                    }
                }
                i = argmax (frac);
            }

            // Cancels a pending decrease before adding an increase, mirroring randomChange.
            if (rMinus[i] == 0) {
                rPlus[i]++;
            }
            else {
                rMinus[i]--;
            }

            newStaffing = UtilStochCP.getEffectiveStaffing (staffing, rPlus, rMinus);
            double cost = computeCost (staffing, rPlus, rMinus);
            printSolution (staffing, rPlus, rMinus, cost);
            sl = evalSL (newStaffing);
            served = sim.getPerformanceMeasure (PerformanceMeasureType.SERVEDRATES);
            printSL (sl);
            // Recorded only if this staffing is feasible.
            updateBestSolution (staffing, rPlus, rMinus, sl);
        }
    }

    /**
     * Remove agents from the group with the least utilization while satisfying the
     * service level constraints. This function perform remove until no agent can be
     * removed.
     */
    protected void remove (int[] staffing, int[] rPlus, int[] rMinus) {
        // Candidates are groups with at least one effective agent. A group leaves the set for good
        // once a trial removal fails or its staffing reaches zero.
        Set<Integer> SetL = new TreeSet<Integer> ();
        for (int i = 0; i < numGroups; i++) {
            if (staffing[i] + rPlus[i] - rMinus[i] >= 1) {
                SetL.add (i);
            }
        }
        int[] newStaffing = UtilStochCP.getEffectiveStaffing (staffing, rPlus, rMinus);
        DoubleMatrix2D sl = evalSL (newStaffing);
        DoubleMatrix2D served = sim.getPerformanceMeasure (PerformanceMeasureType.SERVEDRATES);
        int iter = 0;
        // Each pass removes at most one agent, at the first candidate whose removal stays
        // feasible.
        while (isFeasible (sl) && !SetL.isEmpty ()) {
            ++iter;
            double[][] busyTimeFrac = getBusyFrac (served, serviceRates);
            List<Diff<Integer, Double>> costMultList = new ArrayList<Diff<Integer, Double>> (SetL.size ());
            for (Integer g : SetL) {
                double score = 0.0;
                for (Integer type : skillSetList.get (g)) {
                    // Weights each type's service-level surplus over its target by the group's
                    // busy fraction for that type, then scales by the group's staff cost.
                    score += busyTimeFrac[g][type] * (sl.get (type, currPeriod)
                            - sim.getCallCenter ().getServiceLevelParams (0).getTarget (type, currPeriod));
                }

                score *= staffCost[g];

                costMultList.add (new Diff<Integer, Double> (g, score));
            }

            // Candidates are tried from the end of Diff's natural ordering.
            Collections.sort (costMultList);
            Collections.reverse (costMultList);
            double[] costmulti = new double[costMultList.size ()];
            int[] index = new int[costMultList.size ()];
            for (int i = 0; i < costMultList.size (); i++) {
                Diff<Integer, Double> d = costMultList.get (i);
                index[i] = d.getEntity ();
                costmulti[i] = d.getValue ();
            }

            boolean changePlus = false;
            for (Diff<Integer, Double> d : costMultList) {
                int group = d.getEntity ();
                changePlus = true;
                // Prefers cancelling a pending increase. changePlus records which counter was
                // touched so a failed trial can be undone exactly.
                if (rPlus[group] > 0) {
                    --rPlus[group];
                }
                else {
                    ++rMinus[group];
                    changePlus = false;
                }

                newStaffing = UtilStochCP.getEffectiveStaffing (staffing, rPlus, rMinus);
                sl = evalSL (newStaffing);
                served = sim.getPerformanceMeasure (PerformanceMeasureType.SERVEDRATES);
                // When a trial fails, sl is not re-evaluated after the undo, so it still holds the
                // infeasible result. If every candidate fails, the enclosing while loop therefore
                // stops on that stale value, with SetL emptied as well.
                if (isFeasible (sl)) {
                    double cost = computeCost (staffing, rPlus, rMinus);
                    verbosePrintln ("It[" + iter + "] Remove from group: " + group);
                    printSolution (staffing, rPlus, rMinus, cost);
                    printSL (sl);
                    // The group is dropped once its effective staffing is zero so it is never
                    // reduced below zero.
                    if (newStaffing[group] == 0) { // no agent
                        SetL.remove (group); // remove this group from candidate list 'SetL'
                    }
                    break;
                }
                else {
                    SetL.remove (group); // remove this group from candidate list 'SetL'
                    // undo the removal
                    if (changePlus) {
                        ++rPlus[group];
                    }
                    else {
                        --rMinus[group];
                    }
                }
            }
        }
        newStaffing = UtilStochCP.getEffectiveStaffing (staffing, rPlus, rMinus);
        double cost = computeCost (staffing, rPlus, rMinus);
        printSolution (staffing, rPlus, rMinus, cost);
        sl = evalSL (newStaffing);
        printSL (sl);
    }

    /**
     * Switch agents from the group with the highest score to the group with the
     * lowest score. This function performs up to maxIt switches.
     *
     * @param staffing
     * @param rPlus
     * @param rMinus
     * @param maxIt
     */
    protected void switching (int[] staffing, int[] rPlus, int[] rMinus, int maxIt) {
        Set<Integer> SetL = new TreeSet<Integer> ();
        for (int i = 0; i < numGroups; i++) {
            if (staffing[i] + rPlus[i] - rMinus[i] >= 1) {
                SetL.add (i);
            }
        }
        int[] NewStaffing = UtilStochCP.getEffectiveStaffing (staffing, rPlus, rMinus);
        DoubleMatrix2D sl = evalSL (NewStaffing);
        DoubleMatrix2D served = sim.getPerformanceMeasure (PerformanceMeasureType.SERVEDRATES);
        for (int it = 0; it < maxIt; it++) {
            SetL.clear ();
            for (int i = 0; i < numGroups; i++) {
                if (staffing[i] + rPlus[i] - rMinus[i] >= 1) {
                    SetL.add (i);
                }
            }
            // A switch needs two distinct groups. With more than one candidate, the first and last
            // entries differ, so grpRemove and grpAdd are never the same group.
            if (SetL.size () > 1) {
                double[][] busytimefrac = getBusyFrac (served, serviceRates);
                List<Diff<Integer, Double>> costMultList = new ArrayList<Diff<Integer, Double>> (SetL.size ());
                for (Integer g : SetL) {
                    double score = 0.0;
                    for (Integer type : skillSetList.get (g)) {
                        score += busytimefrac[g][type] * (sl.get (type, currPeriod)
                                - sim.getCallCenter ().getServiceLevelParams (0).getTarget (type, currPeriod));
                    }

                    score *= staffCost[g];

                    costMultList.add (new Diff<Integer, Double> (g, score));
                }
                Collections.sort (costMultList);
                Collections.reverse (costMultList);

                // The highest-ranked group loses an agent and the lowest-ranked gains one. No
                // feasibility check or best-solution update is made here.
                int grpRemove = costMultList.get (0).getEntity ();
                int grpAdd = costMultList.get (costMultList.size () - 1).getEntity ();
                if (rPlus[grpRemove] > 0) {
                    --rPlus[grpRemove];
                }
                else {
                    ++rMinus[grpRemove];
                }

                if (rMinus[grpAdd] > 0) {
                    --rMinus[grpAdd];
                }
                else {
                    ++rPlus[grpAdd];
                }

                double[] costmulti = new double[costMultList.size ()];
                int[] index = new int[costMultList.size ()];
                for (int i = 0; i < costMultList.size (); i++) {
                    Diff<Integer, Double> d = costMultList.get (i);
                    index[i] = d.getEntity ();
                    costmulti[i] = d.getValue ();
                }

                NewStaffing = UtilStochCP.getEffectiveStaffing (staffing, rPlus, rMinus);
                double cost = computeCost (staffing, rPlus, rMinus);
                verbosePrintln ("It[" + it + "]:");
                printSolution (staffing, rPlus, rMinus, cost);
                sl = evalSL (NewStaffing);
                served = sim.getPerformanceMeasure (PerformanceMeasureType.SERVEDRATES);
                printSL (sl);
            }
            else {
                verbosePrintln ("Not enough valid group to perform switch. Stopping switch.");
                break;
            }
        }
    }

    /** Get the differences of SL constraints and the current SL given a solution.
     *
     * @return difference SL constraints and the current SL.
     */
    protected double[] differenceSL (DoubleMatrix2D sl) {
        // Positive entries mean the service level is below its target. The SL matrix must have
        // numTypes + 1 rows, one per type plus the last index.
        double[] diff = new double[numTypes + 1];
        for (int k = 0; k <= numTypes; k++) {
            diff[k] = sim.getCallCenter ().getServiceLevelParams (0).getTarget (k, currPeriod) - sl.get (k, currPeriod);
        }
        return diff;
    }

    /**
     * Choose the maximum element of an array.
     *
     * @param p
     * @return index of the maximum element in a double array
     */
    public static int argmax (double[] p) {

        // Ties keep the first index. An empty array returns 0 without checking.
        int indmax = 0;

        for (int i = 1; i < p.length; i++) {
            if (p[i] > p[indmax]) {
                indmax = i;
            }
        }
        return indmax;
    }

    /**
     * A function that calculates servedCalls per agent cost by a given group of agent.
     * The lower the function value, the lower utility this group-call pair is.
     */

    protected double servedPerAgent (DoubleMatrix2D served, int[] newStaffing, double[] staffCost, int i, int k) {
        // Zero staffing gives an infinite or NaN value. add passes only groups with at least one
        // agent.
        double func = served.get (k, i) / (newStaffing[i] * staffCost[i]);
        return func;
    }

    protected int argmaxSet (Set<Integer> C, DoubleMatrix2D served, int[] newStaffing, double[] staffCost, int type) {

        // Returns -1 for an empty set, or if no value exceeds negative infinity (for example, all
        // NaN). Ties keep the smallest group, since callers pass a TreeSet.
        int maxArg = -1;
        double maxValue = Double.NEGATIVE_INFINITY;
        for (Integer c : C) {
            double value = servedPerAgent (served, newStaffing, staffCost, c, type);
            if (value > maxValue) {
                maxValue = value;
                maxArg = c;
            }
        }
        return maxArg;
    }

    /**
     * Find the intersection of the elements of two sets.
     *
     * @return set of intersection the elements of both sets.
     */
    public static Set<Integer> intersection (Set<Integer> s1, Set<Integer> s2) {
        // The result is a new ascending set; neither input is modified.
        Set<Integer> inter = new TreeSet<Integer> ();
        for (Integer e : s1) {
            if (s2.contains (e)) {
                inter.add (e);
            }
        }
        return inter;

    }

    protected Set<Integer> effectiveGroups (int[] newStaffing) {
        Set<Integer> Set1 = new TreeSet<Integer> ();
        for (int i = 0; i < numGroups; i++) {
            if (newStaffing[i] >= 1) {
                Set1.add (i);
            }
        }
        return Set1;
    }

    /**
     * Get busy time fraction of agent group for each type of calls.
     * Numerator: served rate of a call type by an agent group divided by its service rate.
     * Denominator: sum of the numerators over all call types the agent group can serve.
     *
     * @return busy fraction of successfully administered calls.
     */
    protected double[][] getBusyFrac (DoubleMatrix2D served, double[][] serviceRates) {
        // The result is indexed [group][type], while served is indexed (type, group). A group that
        // served nothing in its skill set gets a zero denominator and NaN fractions.
        double[][] busyfrac = new double[numGroups][numTypes];

        for (int i = 0; i < numGroups; i++) {
            double den = 0;
            for (int j = 0; j < numTypes; j++) {
                if (skillSetList.get (i).contains (j)) {
                    den += served.get (j, i) / serviceRates[j][i];
                }
            }
            for (int k = 0; k < numTypes; k++) {
                double num = served.get (k, i) / serviceRates[k][i];
                busyfrac[i][k] = num / den;
            }
        }

        return busyfrac;
    }

    public String formatTargetSL () {
        double[] target = new double[numTypes + 1];
        for (int k = 0; k <= numTypes; k++) {
            target[k] = cc.getServiceLevelParams (0).getTarget (k, currPeriod);
        }

        return "Target SL: " + Arrays.toString (target);
    }

    private void printSL (DoubleMatrix2D sl) {
        verbosePrintln (UtilStochCP.formatSL (sl, currPeriod));
    }

    public static void main (String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println (
                    "Arguments: <call center parameter file> <simulation parameter file> <premiumCost> <rPlusCostMult> <rMinusCostMult>");
            System.exit (1);
        }

        String ccfn = args[0];
        String simfn = args[1];
        double premiumCost = Double.parseDouble (args[2]);
        double rPlusCostMult = Double.parseDouble (args[3]);
        double rMinusCostMult = Double.parseDouble (args[4]);
        // Increasing a group must cost at least its base staff cost, and decreasing at most that
        // cost.
        if (rPlusCostMult < 1) {
            throw new IllegalArgumentException ("rPlusCostMult cannot be smaller than 1!");
        }
        if (rMinusCostMult > 1) {
            throw new IllegalArgumentException ("rMinusCostMult cannot be greater than 1!");
        }

        /* read cc and sim params */
        CallCenterParamsConverter cnvCC = new CallCenterParamsConverter ();
        CallCenterParams mskParams = (CallCenterParams) cnvCC.unmarshalOrExit (new File (ccfn));
        SimParamsConverter cnvSim = new SimParamsConverter ();
        SimParams simParams = (SimParams) cnvSim.unmarshalOrExit (new File (simfn));
        CallCenterSim sim = new CallCenterSim (mskParams, simParams);
        CallCenter cc = sim.getCallCenter ();

        /* compute additional parameters */
        // number of agent groups
        int numGroups = cc.getNumAgentGroups (); // agent group
        // total number of types of callers
        int numTypes = cc.getNumContactTypes (); // caller
        // cost parameter for each group
        double[] staffCost = new double[numGroups];
        double[] rPlusCost = new double[numGroups];
        double[] rMinusCost = new double[numGroups];
        Router r = cc.getRouter ();
        for (int g = 0; g < numGroups; g++) {
            int c = 0;
            for (int k = 0; k < numTypes; k++) {
                if (r.canServe (g, k)) {
                    ++c;
                }
            }
            // Premium cost function: Cost = 1 + premiumCost*(# of skills - 1)
            staffCost[g] = 1 + (c - 1) * premiumCost;
            rPlusCost[g] = staffCost[g] * rPlusCostMult;
            rMinusCost[g] = staffCost[g] * rMinusCostMult;
        }

        int[] staffing = new int[numGroups];
        int[] rPlus = new int[numGroups];
        int[] rMinus = new int[numGroups];
        // Starts from the period-0 staffing of the model, with no increases or decreases.
        for (int i = 0; i < numGroups; i++) {
            staffing[i] = cc.getAgentGroupManager (i).getStaffing (0);
        }

        LocalSearchSingleImpl ls = new LocalSearchSingleImpl (sim, staffCost, rPlusCost, rMinusCost);
        ls.setVerbose (true);

        System.out.println (ls.formatTargetSL ());

        System.out.println ("Execute local search.");
        // Runs at most 4 iterations or 600 seconds.
        Solution sol = ls.optimize (staffing, rPlus, rMinus, 4, 10 * 60);
        System.out.println ("Finished local search.");

        int[] NewStaffing = UtilStochCP.getEffectiveStaffing (sol.getStaffing (), sol.getRPlus (), sol.getRMinus ());

        DoubleMatrix2D sl = ls.evalSL (NewStaffing);

        System.out.println (sol.toString ());
        System.out.println (UtilStochCP.formatSL (sl, ls.currPeriod));
    }

}
