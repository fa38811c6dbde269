/*
 * Schedules agents of a multi-skill call center in two steps and reports how well the schedule
 * meets service-level targets. First, solveStaffingProblems runs a randomized search for each
 * period on its own, driven by a loss-delay approximation and batch simulation, which gives a
 * group-by-period staffing y. Second, createProblem builds a CPLEX integer program that picks
 * agents per group and shift so that shift coverage, plus transfers between groups with nested
 * skill sets (the neighbour lists from createSSet), covers y at least cost. solve runs these steps
 * in the order they need, reads back shift counts and transfers into Z, simulates the result and
 * logs unmet targets to OUTPUT.txt; the transfer-aware staffing methods and the exports need that
 * successful solve first. main repeats the procedure over several replications, re-checks each
 * schedule with a longer simulation and writes a summary to BRIEF.txt.
 */
package umontreal.iro.lecuyer.ccoptim.scheduling.ts;

import cern.colt.matrix.DoubleMatrix2D;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloLinearIntExpr;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.CpxException;
import ilog.cplex.IloCplex;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.helpers.DefaultValidationEventHandler;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

import umontreal.iro.lecuyer.ccoptim.approx.LossDelayApprox;
import umontreal.iro.lecuyer.ccoptim.approx.LossDelayParams;
import umontreal.iro.lecuyer.ccoptim.rs.RandomizedSearch;
import umontreal.iro.lecuyer.ccoptim.rs.RandomizedSearchParams;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.stat.Tally;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

/**
 * One instance holds one run of the two-step procedure: main builds a fresh instance per
 * replication with its own output folder and calls solve() once. The fields below are filled in a
 * fixed order: init sets the model data, solve builds the skill-set neighbour lists, then y, then
 * the solver objects and Z.
 */
public class TwoStep {

    /**
     * For every group contains an array with all the call types it can serve
     */
    private ArrayList<List<Integer>> skillSets;
    /**
     * Staffing solution (groups x periods) for phase 1
     */
    private int[][] y;
    /**
     * For every shift contains an array with all the periods it covers
     */
    private int[][] shiftsVSperiods;

    /**
     * Number of time periods in which the day is divided
     */
    private int numPeriods;
    /**
     * Number of shifts
     **/
    private int numShifts;
    /**
     * Number of groups
     **/
    private int numGroups;
    /**
     * Number of call types
     **/
    private int numTypes;
    /**
     * Cost of assigning an agent of group t to shift s
     */
    private double[][] cost;
    /**
     * Shift lengths
     */
    private int[] shiftLengths;

    /**
     * For every group, the groups whose skill set is a minimal superset of its
     * skill set
     */
    private ArrayList<List<Integer>> Splus;
    /**
     * For every group, the groups whose skill set is a maximal subset of its
     * skill set
     */
    private ArrayList<List<Integer>> Sminus;

    /**
     * Log stream
     */
    private PrintWriter log;

    /**
     * Total measured time for solve()
     */
    private double totalTime;

    /**
     * All setup happens in init, which also opens folder + "OUTPUT.txt". The folder string is
     * joined to file names without a separator, so it must already exist and end with one, as
     * main's "rep" folders do.
     */
    public TwoStep(CallCenterParams ccParams, TwoStepParams tsParams, LossDelayParams ldParams, RandomizedSearchParams rsParams,
            CallCenterSim rsSim, BatchSimParams batchParams, CallCenterSim schedSim, String folder, RandomStream rsRand) {
        init(ccParams, tsParams, ldParams, rsParams, rsSim, batchParams, schedSim, folder, rsRand);
    }

    private void init(CallCenterParams ccParams, TwoStepParams tsParams, LossDelayParams ldParams, RandomizedSearchParams rsParams,
            CallCenterSim rsSim, BatchSimParams batchParams, CallCenterSim schedSim, String folder, RandomStream rsRand) {
        this.ccParams = ccParams;
        this.folder = folder;
        this.batchParams = batchParams;
        this.ldParams = ldParams;
        this.rsParams = rsParams;
        this.rsSim = rsSim;
        this.schedSim = schedSim;
        this.rsRand = rsRand;

        // The group, type and period counts below are all read from the scheduling simulator's
        // model. The search simulator rsSim is only handed on to RandomizedSearch.
        callcenter = schedSim.getCallCenter();

        this.tsParams = tsParams;
        // These three checks force the randomized search to use the two-step run's cost model,
        // skill premium and verbosity. rsParams is changed in place, so the override stays on the
        // caller's object and carries over to later replications that share it.
        if (rsParams.useBusyCost != tsParams.useBusyCost) {
            rsParams.useBusyCost = tsParams.useBusyCost;
            System.out.println("[Warning] Overriding useBusyCost in RandomizedSearchParams to: "
                    + tsParams.useBusyCost);
        }
        if (rsParams.skillCost != tsParams.skillPremiumCost) {
            rsParams.skillCost = tsParams.skillPremiumCost;
            System.out.println("[Warning] Overriding skillPremiumCost in RandomizedSearchParams to: "
                    + tsParams.skillPremiumCost);
        }
        if (rsParams.verbose != tsParams.verbose) {
            rsParams.verbose = tsParams.verbose;
            System.out.println("[Warning] Overriding verbose in RandomizedSearchParams to: " + tsParams.verbose);
        }

        numTypes = callcenter.getNumInContactTypes();
        numGroups = callcenter.getNumAgentGroups();
        numPeriods = callcenter.getNumMainPeriods();
        // Each row of the shift matrix is one shift, so cover is indexed [shift][period] while
        // psMatrix below is indexed [period][shift].
        numShifts = ccParams.getShiftMatrix().getRows().size();
        Splus = null;
        Sminus = null;

        // initialize shift matrix
        boolean[][] cover = (boolean[][]) ArrayConverter.unmarshalArray(ccParams.getShiftMatrix());

        // psMatrix is the transpose of cover stored as 0/1 bytes. Because it holds numbers, it can
        // serve directly as a coefficient in the coverage sums, the shift-length count and the
        // CPLEX constraints.
        psMatrix = new byte[numPeriods][numShifts];
        for (int p = 0; p < numPeriods; ++p) {
            for (int s = 0; s < numShifts; ++s) {
                if (cover[s][p]) {
                    psMatrix[p][s] = 1;
                } else {
                    psMatrix[p][s] = 0;
                }
            }
        }

        // initialize skill set: get all call types which each group can serve
        Router router = callcenter.getRouter();
        // skillSets.get(g) lists, in ascending order, every call type j for which
        // router.canServe(g, j) holds. A group that serves no type gets an empty list, and
        // containsAll treats an empty list as a subset of every other skill set.
        skillSets = new ArrayList<>(numGroups);

        for (int i = 0; i < numGroups; i++) {
            skillSets.add(new ArrayList<Integer>());
        }
        for (int i = 0; i < numGroups; i++) {
            for (int j = 0; j < numTypes; j++) {
                if (router.canServe(i, j)) {
                    skillSets.get(i).add(j);
                }
            }
        }
        if (tsParams.verbose) {
            for (int i = 0; i < numGroups; i++) {
                System.out.println("skillSet group[" + i + "]: " + skillSets.get(i).toString());
            }
        }

        // shiftLengths is computed only after psMatrix is filled, because the default length
        // counts the periods a shift covers.
        shiftLengths = getShiftLengths();

        // Initialize cost matrix
        cost = new double[numGroups][numShifts];
        // initSkillCounts must run before getSkillCount is read in the skill-premium branch below.
        callcenter.getRouterManager().initSkillCounts(ccParams.getRouter());
        if (tsParams.useBusyCost) {
            // c_t_s = c_t*f_s
            for (int i = 0; i < numGroups; i++) {
                for (int q = 0; q < numShifts; q++) {
                    // Busy-cost model: cost is the group's busy cost times the shift length. For
                    // example, a busy cost of 2.0 on a shift covering 8 periods gives 16.0.
                    cost[i][q] = callcenter.getAgentGroupManager(i).getBusyCost() * shiftLengths[q];
                }
            }
        } else {
            // c_t_s = (1+alpha*(leng(st)−1))*fs
            for (int i = 0; i < numGroups; i++) {
                for (int q = 0; q < numShifts; q++) {
                    // Skill-premium model: each skill beyond the first adds alpha to a base of 1,
                    // then the result is scaled by shift length. For example, 3 skills, alpha 0.1
                    // and length 8 give (1 + 2 * 0.1) * 8 = 9.6, while a single-skill group pays
                    // exactly the length.
                    cost[i][q] = (1.0 + (callcenter.getRouterManager().getSkillCount(i) - 1) * tsParams.skillPremiumCost)
                            * shiftLengths[q];
                }
            }
        }

        // shiftsVSperiods[s] lists the periods shift s covers, in ascending order. A shift
        // covering nothing gets an empty array.
        shiftsVSperiods = new int[numShifts][];
        for (int i = 0; i < numShifts; i++) {
            ArrayList<Integer> p = new ArrayList<>();
            for (int j = 0; j < numPeriods; j++) {
                if (psMatrix[j][i] == 1) {
                    p.add(j);
                }
            }
            shiftsVSperiods[i] = new int[p.size()];
            for (int j = 0; j < p.size(); j++) {
                shiftsVSperiods[i][j] = p.get(j);
            }
        }

        try {
            // Every later log call writes to this writer. If opening fails, the exception is
            // printed and construction still completes.
            log = new PrintWriter(new BufferedWriter(new FileWriter(folder + "OUTPUT.txt")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the call center's properties carry an int[] under "shiftLengths", it is used as is and
     * must have exactly numShifts entries, or an IllegalArgumentException is thrown. Otherwise
     * each length is the count of covered periods; for example, a shift covering periods 3, 4, 5
     * and 7 has length 4 even with the gap.
     */
    protected int[] getShiftLengths() {
        int[] l = null;

        if (callcenter.getProperties().containsKey("shiftLengths")) {
            l = (int[]) callcenter.getProperties().get("shiftLengths");
            if (l.length != numShifts) {
                throw new IllegalArgumentException(
                        "Property shiftLengths does not have the same size as the number of shifts !");
            }
        } else {
            l = new int[numShifts];
            for (int s = 0; s < numShifts; s++) {
                int count = 0;
                for (int p = 0; p < numPeriods; p++) {
                    count += psMatrix[p][s];
                }
                l[s] = count;
            }
        }
        if (tsParams.verbose) {
            System.out.println("Shift length : ");
            for (int i = 1; i <= numShifts; i++) {
                // Prints ten lengths per line: every tenth value is followed by a newline instead
                // of a comma.
                System.out.printf("%d%s", l[i - 1], (i % 10) == 0 ? "\n" : ",");
            }
            System.out.println();
        }

        return l;
    }

    /**
     * Turns a group-by-shift schedule into group-by-period staffing, including transfers when they
     * are enabled, and has schedSim simulate it. When transfers are on, Z must already hold solver
     * values, so this is only valid after solve has read the solution.
     */
    public DoubleMatrix2D simEvalScheduling(int[][] x) {

        int[][] staffing = getStaffing(x);

        // The staffing vector is group-major: group g, period p goes to index numPeriods * g + p.
        // With 4 periods, group 1 in period 2 lands at index 6.
        int[] staffing1 = new int[numGroups * numPeriods];
        for (int g = 0; g < numGroups; ++g) {
            for (int p = 0; p < numPeriods; ++p) {
                staffing1[numPeriods * g + p] = staffing[g][p];
            }
        }
        schedSim.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing1);
        schedSim.eval();
        return schedSim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
    }

    /**
     * Logs every type-period pair with its service level and target, and flags shortfalls with a
     * violation rate of (target - sl) / target. For example, target 0.8 and sl 0.72 give 0.1. It
     * then does the same for each type over all periods, for all types in each period, and for the
     * global value. Any exception is logged to the same file, and the checks after it are skipped.
     */
    private void printViolatedConstraints(DoubleMatrix2D sl) {
        log.println("\n\n---------------------------------- Constraints -------------------------------\n");
        ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

        try {
            for (int i = 0; i < numTypes; ++i) {
                for (int j = 0; j < numPeriods; ++j) {
                    if (sl.get(i, j) < slp.getTarget(i, j)) {
                        log.println("Violated constraint on call type " + i + ", period " + j + " : "
                                + sl.get(i, j) + ", target " + slp.getTarget(i, j));
                        log.println("violation rate: "
                                + ((slp.getTarget(i, j) - sl.get(i, j)) / (double) slp.getTarget(i, j)));

                    }
                    log.println(
                            "Call " + i + " period " + j + ", sl: " + sl.get(i, j) + " - target: " + slp.getTarget(i, j));
                }
            }

            // satisfy constraints for all periods
            int maxP = (numPeriods == 1) ? 0 : numPeriods;

            // The service-level matrix carries an aggregate row at index numTypes and an aggregate
            // column at index numPeriods. When there is only one type or one period, index 0 is
            // used for both the single value and the aggregate. For example, with 5 periods,
            // column 5 holds the all-periods value.
            int globalCall = (numTypes == 1) ? 0 : numTypes;

            for (int i = 0; i < numTypes; ++i) {
                if (sl.get(i, maxP) < slp.getTarget(i, maxP)) {
                    log.println("Violated constraint on call type " + i + ", all periods: " + sl.get(i, maxP) + ", target "
                            + slp.getTarget(i, maxP));
                    log.println("violation rate: "
                            + ((slp.getTarget(i, maxP) - sl.get(i, maxP)) / (double) slp.getTarget(i, maxP)));

                }
                log.println(
                        "Call " + i + " all periods, sl: " + sl.get(i, maxP) + " - target: " + slp.getTarget(i, maxP));
            }
            //satisfy average sl per period
            for (int i = 0; i < numPeriods; ++i) {
                if (sl.get(globalCall, i) < slp.getTarget(globalCall, i)) {
                    log.println("Violated constraint on all calls, period " + i + ":" + sl.get(globalCall, i) + ", target "
                            + slp.getTarget(globalCall, i));
                    log.println("violation rate: "
                            + ((slp.getTarget(globalCall, i) - sl.get(globalCall, i)) / (double) slp.getTarget(globalCall, i)));

                }
                log.println("All calls period " + i + ", sl: " + sl.get(globalCall, i) + " - target: "
                        + slp.getTarget(globalCall, i));
            }
            if (sl.get(globalCall, maxP) < slp.getTarget(globalCall, maxP)) {
                log.println("Violated constraint on all calls, all periods: " + sl.get(globalCall, maxP) + ", target "
                        + slp.getTarget(globalCall, maxP));
                log.println("violation rate: " + ((slp.getTarget(globalCall, maxP) - sl.get(globalCall, maxP))
                        / (double) slp.getTarget(globalCall, maxP)));

            }
            log.println("global, sl: " + sl.get(globalCall, maxP) + " - target: " + slp.getTarget(globalCall, maxP));
        } catch (Exception e) {
            log.println("Error! Catched Exception: ");
            e.printStackTrace(log);
        }

    }

    /**
     * Finds the type-period cell with the smallest sl - target. This is the deepest shortfall if
     * any cell is violated, or otherwise the smallest slack; ties keep the first cell found. Only
     * individual cells are scanned, not the aggregate row or column. conf[0] and conf[1] are read
     * as the lower and upper bounds of the confidence interval.
     */
    private void printTightestConstraints(DoubleMatrix2D sl, DoubleMatrix2D[] conf) {

        double min = Double.POSITIVE_INFINITY;
        int minCall = 0, minPeriod = 0;
        ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

        for (int i = 0; i < numTypes; ++i) {
            for (int p = 0; p < numPeriods; ++p) {
                double diff = sl.get(i, p) - slp.getTarget(i, p);
                if (diff < min) {
                    min = diff;
                    minCall = i;
                    minPeriod = p;
                }
            }
        }
        log.println("TIGHEST CONSTRAINT:\n");
        log.println("Min Call Type: " + minCall);
        log.println("Min Period: " + minPeriod);
        log.println("difference with target sl : " + min);

        // satisfy constraints for all period

        int maxP = (numPeriods == 1) ? 0 : numPeriods;

        int globalCall = (numTypes == 1) ? 0 : numTypes;

        log.println("confidence interval for g (global SL over all calls and periods): ["
                + conf[0].get(globalCall, maxP) + ", " + conf[1].get(globalCall, maxP) + "]");
        log.println("Global SL: " + slp.getTarget(globalCall, maxP));
        log.println("confidence interval for g(" + minCall + "," + minPeriod + "): ["
                + conf[0].get(minCall, minPeriod) + ", " + conf[1].get(minCall, minPeriod) + "]");
        log.println("l(" + minCall + "," + minPeriod + "): " + slp.getTarget(minCall, minPeriod));
    }

    private byte[][] psMatrix = null;

    /**
     * Builds the skill-set neighbour lists used by the transfer variables. Group j goes into
     * Splus[g], and g into Sminus[j], when j's skill set contains g's and no third group lies
     * between them. Example: with skill sets {A}, {A,B} and {A,B,C} for groups 0, 1 and 2,
     * Splus[0] = [1] and Splus[1] = [2]; group 2 is left out of Splus[0] because group 1 lies
     * between. This must run before createProblem and before any transfer is applied.
     */
    private void createSSet() {

        Splus = new ArrayList<>(numGroups);
        Sminus = new ArrayList<>(numGroups);

        // initialize sets
        for (int g = 0; g < numGroups; ++g) {
            Splus.add(new ArrayList<Integer>());
            Sminus.add(new ArrayList<Integer>());
        }

        // initialize subsets
        for (int g = 0; g < numGroups; ++g) {
            for (int j = 0; j < numGroups; ++j) {
                // Two groups with equal skill sets each contain the other, so when nothing lies
                // between them each lands in the other's Splus.
                if (g != j && verifyMinSuperset(g, j)) {
                    // j = Mk
                    Splus.get(g).add(j);
                    Sminus.get(j).add(g);
                }
            }
        }

        if (tsParams.verbose) {
            System.out.println("*************************************************");
            System.out.println("SPlus :");
            for (int s = 0; s < numGroups; ++s) {
                System.out.println(Splus.get(s));
            }

            System.out.println("*************************************************");
            System.out.println("SMinus :");
            for (int s = 0; s < numGroups; ++s) {
                System.out.println(Sminus.get(s));
            }
        }
    }

    /**
     * True when j's skill set contains i's and no other group sits between the two. It is called
     * with i != j.
     */
    private boolean verifyMinSuperset(int i, int j) {
        return (skillSets.get(j).containsAll(skillSets.get(i))) && !existsIntraSupersets(i, j);
    }

    /**
     * Looks for a third group k with i's skills ⊆ k's skills ⊆ j's skills. A k whose skill set
     * equals that of i or of j also counts as lying between them. For example, if groups 0 and 3
     * both serve {A} and group 1 serves {A,B}, group 3 blocks group 1 from being a minimal
     * superset of group 0, and groups 0 and 3 become each other's neighbours instead.
     */
    private boolean existsIntraSupersets(int i, int j) {
        for (int k = 0; k < skillSets.size(); ++k) {
            if (k != i && k != j && skillSets.get(j).containsAll(skillSets.get(k))
                    && skillSets.get(k).containsAll(skillSets.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts how many shifts start in each period, using the first covered period of each shift.
     * For example, if shifts 0 and 2 start in period 1 and shift 1 in period 4, then res[1] = 2
     * and res[4] = 1.
     */
    private int[] getStarts() {
        int[] starts = getShiftStart();
        int[] res = new int[numPeriods];
        for (int i = 0; i < res.length; i++) {
            res[i] = 0;
        }
        for (int j = 0; j < numShifts; j++) {
            res[starts[j]]++;
        }
        return res;
    }

    /**
     * The start of a shift is its first covered period. A shift covering no period keeps Java's
     * default of 0.
     */
    private int[] getShiftStart() {
        int[] startPeriod = new int[numShifts];
        for (int i = 0; i < numShifts; i++) {
            boolean done = false;
            for (int j = 0; j < numPeriods && !done; j++) {
                if (psMatrix[j][i] == 1) {
                    startPeriod[i] = j;
                    done = true;
                }
            }
        }
        return startPeriod;
    }

    /**
     * Gives, for each group and period, how many of that group's agents start a shift in that
     * period. I1 is a shift-by-period indicator with a single 1 at each shift's start, so the
     * triple loop multiplies x by I1. For example, x[0] = {3, 2} with both shifts starting in
     * period 1 gives sol[0][1] = 5.
     */
    private int[][] numStartsAgents(int[][] x) {

        int[][] sol = new int[numGroups][numPeriods];

        int[] count = getShiftStart();

        byte[][] I1 = new byte[numShifts][numPeriods];
        for (int i = 0; i < numShifts; i++) {
            for (int j = 0; j < numPeriods; j++) {
                if (j == count[i]) {
                    I1[i][j] = 1;
                } else {
                    I1[i][j] = 0;
                }
            }
        }

        for (int i = 0; i < numGroups; i++) {
            for (int j = 0; j < numPeriods; j++) {
                for (int k = 0; k < numShifts; k++) {
                    sol[i][j] += x[i][k] * I1[k][j];
                }
            }
        }

        return sol;
    }

    /**
     * Gives, for each group and period, how many agents end their shift there, by multiplying x by
     * an end-marker matrix B1 and transposing the product back to group-by-period.
     */
    private int[][] numEndAgents(int[][] x) {

        int[][] B1 = new int[numPeriods][numShifts];
        for (int i = 0; i < numPeriods; i++) {
            for (int j = 0; j < numShifts; j++) {
                B1[i][j] = 0;
            }
        }

        for (int j = 0; j < numShifts; j++) {
            int conta = 0;
            boolean started = false;
            for (int p = 0; p < numPeriods; p++) {
                // The test is conta == shiftLengths[j] - 1 and is made before counting the current
                // period. Once the shift has started, every later period is counted, covered or
                // not. For a contiguous shift of length L ≥ 2 starting at s, it fires at p = s + L
                // - 1 and marks s + L, the first period after the shift; if that last period is
                // numPeriods - 1, it marks p itself. Example: periods 2 to 5 (L = 4) gives a mark
                // at period 6.
                if (!(conta != (shiftLengths[j] - 1))) {
                    if (p < (numPeriods - 1)) {
                        B1[p + 1][j] = 1;
                    } else {
                        B1[p][j] = 1;
                    }
                    break;
                }

                if (!started && (psMatrix[p][j] == 1)) {
                    started = true;
                }

                if (started) {
                    conta++;
                }
            }
        }

        // sol is period-by-group here because B1 is period-by-shift and Xt is shift-by-group; it
        // is transposed at the end to match the group-by-period layout used everywhere else.
        int[][] sol = new int[numPeriods][x.length];

        int[][] Xt = new int[x[0].length][x.length];
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                Xt[j][i] = x[i][j];
            }
        }

        for (int i = 0; i < numPeriods; i++) {
            for (int j = 0; j < x.length; j++) {
                for (int k = 0; k < numShifts; k++) {
                    sol[i][j] += B1[i][k] * Xt[k][j];
                }
            }
        }

        int[][] sol1 = new int[sol[0].length][sol.length];

        for (int i = 0; i < sol.length; i++) {
            for (int j = 0; j < sol[0].length; j++) {
                sol1[j][i] = sol[i][j];
            }
        }

        return sol1;

    }

    protected IloCplex cplex = null;
    protected IloIntVar[][] varX = null; // order: groups, shift
    /**
     * Key format: z(p,g,h) - period p, orig group g, dest group h
     */
    protected HashMap<String, IloNumVar> varZ = null;
    /**
     * Z[p][i][j] holds the rounded solver value of z(p,i,j): the agents of group i working as
     * group j in period p. It is filled only in solve, and pairs without a variable stay 0.
     */
    private int[][][] Z; // period, orig gr, dest gr

    /**
     * Builds the phase-2 integer program. It has a non-negative integer x(i,q) for each group and
     * shift and, when transfers are allowed, a non-negative integer z for each period and each
     * neighbour pair. It requires createSSet and solveStaffingProblems to have run, since it reads
     * Splus, Sminus and y. The objective charges only shift costs; transfers cost nothing.
     */
    public void createProblem() throws IloException {

        cplex = new IloCplex();
        varX = new IloIntVar[numGroups][numShifts];
        for (int i = 0; i < numGroups; ++i) {
            for (int q = 0; q < numShifts; ++q) {
                varX[i][q] = cplex.intVar(0, Integer.MAX_VALUE, "x(" + i + "," + q + ")");
            }
        }

        varZ = new HashMap<>();
        if (tsParams.allowSkillTransfer) {
            for (int p = 0; p < numPeriods; ++p) {
                for (int i = 0; i < numGroups; ++i) {
                    for (int j = 0; j < numGroups; ++j) {
                        // Each neighbour pair is reached twice: once from the less-skilled group i
                        // through Splus, and once from the more-skilled group through Sminus. Both
                        // paths build the same key, z(p, more-skilled, less-skilled), so
                        // containsKey keeps a single variable per pair and period.
                        if (Splus.get(i).contains(j)) {
                            // j = Mk
                            String key = "z(" + p + "," + j + "," + i + ")";
                            if (!varZ.containsKey(key)) {
                                varZ.put(key, cplex.intVar(0, Integer.MAX_VALUE, key));
                            }
                        }
                        if (Sminus.get(i).contains(j)) {
                            String key = "z(" + p + "," + i + "," + j + ")";
                            if (!varZ.containsKey(key)) {
                                varZ.put(key, cplex.intVar(0, Integer.MAX_VALUE, key));
                            }
                        }
                    }
                }
            }
        }

        // apply constraints
        for (int i = 0; i < numGroups; i++) {
            // One coverage constraint per group and period: agents on shifts covering p, plus
            // agents received from more-skilled neighbours, minus agents lent to less-skilled
            // neighbours, must be at least y[i][p]. Example: shifts with x = 1 and 1 cover p, 2
            // agents are received and 1 is lent, giving 1 + 1 + 2 - 1 = 3, which meets y = 3.
            // Because received agents count toward the total, a group can pass them on down a
            // chain of neighbours within the same period.
            for (int p = 0; p < numPeriods; p++) {
                IloLinearIntExpr lin = cplex.linearIntExpr();
                for (int q = 0; q < numShifts; q++) {
                    // Only shifts covering period p contribute, each with coefficient 1.
                    if (psMatrix[p][q] == 1) {
                        lin.addTerm(psMatrix[p][q], varX[i][q]);
                    }
                }
                for (int j = 0; j < numGroups; ++j) {
                    if (tsParams.allowSkillTransfer && Splus.get(i).contains(j)) {
                        lin.addTerm(1, (IloIntVar) varZ.get("z(" + p + "," + j + "," + i + ")"));
                    }
                }
                for (int j = 0; j < numGroups; ++j) {
                    if (tsParams.allowSkillTransfer && Sminus.get(i).contains(j)) {
                        lin.addTerm(-1, (IloIntVar) varZ.get("z(" + p + "," + i + "," + j + ")"));
                    }
                }
                // Constraints are named "(i,p)" so they can be found in the exported model file.
                cplex.addGe(lin, y[i][p], "(" + i + "," + p + ")");
            }
        }

        IloLinearNumExpr objExpr = cplex.linearNumExpr();
        for (int i = 0; i < numGroups; ++i) {
            for (int q = 0; q < numShifts; ++q) {
                objExpr.addTerm(cost[i][q], varX[i][q]);
            }
        }
        cplex.addMinimize(objExpr);

        // Writes the model in LP format to folder + "ts.lp" before solving.
        cplex.exportModel(folder + "ts.lp");
    }

    private LossDelayParams ldParams = null;
    private LossDelayApprox lda = null;

    private RandomizedSearchParams rsParams = null;
    private CallCenterParams ccParams = null;
    private CallCenter callcenter = null;
    private TwoStepParams tsParams = null;
    private RandomizedSearch rs = null;
    private RandomStream rsRand = null;
    private CallCenterSim rsSim = null;
    private CallCenterSim schedSim = null;
    private BatchSimParams batchParams = null;

    /**
     * Phase 1 solves each period independently and stores the per-group result in column p of y.
     * It then simulates y directly, ignoring shift structure, to log which targets the raw
     * staffing already misses. rsRand is shared across periods and runs, so each search continues
     * that stream's sequence.
     */
    public void solveStaffingProblems() {
        Clock timer = new RealTimeClock();

        y = new int[numGroups][numPeriods];

        log.println("--------------------- FIRST PHASE STAFFING ------------------------");

        log.println("Solving with Randomized Search");
        log.println("Randomized search init SL Target : " + Arrays.toString(rsParams.initSLTarget));
        log.println("Randomized search lowestCostRatio : " + Arrays.toString(rsParams.lowestCostRatio));
        log.println("Batch sim size : " + batchParams.getBatchSize());
        log.println("Min number of batches : " + batchParams.getMinBatches());

        log.println();
        for (int p = 0; p < numPeriods; p++) {
            if (tsParams.verbose) {
                System.out.println("Solving period : " + (p + 1) + " / " + numPeriods);
            }
            log.println("Solving period : " + (p + 1) + " / " + numPeriods);
            timer.init();

            // The current period is set on all three parameter objects before the approximation
            // and search are built and rsSim is reset, so each of them works on period p.
            ldParams.currentPeriod = p;
            rsParams.currentPeriod = p;
            batchParams.setCurrentPeriod(p);

            lda = new LossDelayApprox(callcenter, ldParams);

            try {
                rsSim.reset(callcenter.getCallCenterParams(), batchParams);
            } catch (CallCenterCreationException e) {
                e.printStackTrace();
                log.println("Error trying to reset RS Simulator !");
                // A failed simulator reset ends the program with exit status 3.
                System.exit(3);
            }

            rs = new RandomizedSearch(callcenter, rsParams, lda, rsSim, rsRand);

            // Each entry of staff is written to y[i][p], so the search must return at most
            // numGroups values.
            int[] staff = rs.multiOpt();

            for (int i = 0; i < staff.length; i++) {
                y[i][p] = staff[i];
            }

            if (tsParams.verbose) {
                System.out.println("Finished solving staffing in : " + timer.getSeconds() + " sec");
                System.out.println("Staffing solution : ");
                for (int i = 1; i <= numGroups; i++) {
                    System.out.printf("%d%s", staff[i - 1], (i % 10) == 0 ? "\n" : ", ");
                }
                System.out.println();
            }

            log.println("Finished solving staffing in : " + timer.getSeconds() + " sec");
            log.println("Staffing solution : ");
            // Logs the first numGroups - 1 values followed by separators, with a newline after
            // every tenth value, then the last value on its own followed by a blank line.
            for (int i = 1; i < numGroups; i++) {
                log.printf("%d%s", staff[i - 1], (i % 10) == 0 ? "\n" : ", ");
            }
            log.println(staff[numGroups - 1] + "\n");

        }
        log.println("GROUP/PERIOD");
        for (int i = 0; i < numGroups; i++) {
            log.println("Group[" + i + "] : " + Arrays.toString(y[i]));
        }

        // This uses the same group-major layout as simEvalScheduling, but flattens y itself rather
        // than a shift schedule.
        int[] staffing1 = new int[numGroups * numPeriods];
        for (int p = 0; p < numPeriods; p++) {
            for (int g = 0; g < numGroups; g++) {
                staffing1[numPeriods * g + p] = y[g][p];
            }
        }
        log.println("\nSimulating raw scheduling solution without shift constraints");
        schedSim.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing1);
        schedSim.eval();
        // check feasibility
        DoubleMatrix2D sl = schedSim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);

        log.println("--------------------------------------------------------------------");
        log.println("------------- VIOLATED CONSTRAINTS AFTER FIRST PHASE ---------------");
        log.println("--------------------------------------------------------------------");
        printViolatedConstraints(sl);
        log.println("--------------------------------------------------------------------");
        log.println("----------- END VIOLATED CONSTRAINTS AFTER FIRST PHASE -------------");
        log.println("--------------------------------------------------------------------");
    }

    /**
     * Best found solution scheduling (groups x shifts)
     */
    private int[][] solution = null;
    /**
     * Cost of best found solution
     */
    protected double objValue = -1;
    /**
     * Optimality MIP gap of best found solution
     */
    private double gapMIP = 0.0;

    /**
     * Runs the whole procedure in order: neighbour lists, phase-1 staffing, model build, solver
     * limits, solve, then reading x and Z. It logs costs, times and the violations found by
     * simulation. It returns false when the solver reports no solution, with solution set to null
     * and objValue set to -1. On success it closes the log and ends the CPLEX environment before
     * returning true.
     */
    public boolean solve() throws IloException {

        Clock timer = new RealTimeClock();
        // The timer has just started, so this logs roughly the full maxCPUsec budget.
        log.println("Time left: " + (tsParams.maxCPUsec - timer.getSeconds()) + " sec");

        createSSet();

        // Phase 1 staffing
        solveStaffingProblems();
        log.println("\nFIRST PHASE - TIME: " + timer.getSeconds() + " sec");

        double step1Time = timer.getSeconds();
        log.println("Time left: " + (tsParams.maxCPUsec - timer.getSeconds()) + " sec");

        // Phase 2
        timer.init();
        createProblem();
        // Phase 2 gets whatever budget phase 1 left, but never less than 60 seconds. For example,
        // maxCPUsec = 600 with phase 1 at 300 s gives 300 s, while phase 1 at 580 s gives 60 s.
        double maxTime = Math.max(tsParams.maxCPUsec - step1Time, 60);

        // TreLim caps the memory, in MB, of the branch-and-bound tree.
        cplex.setParam(IloCplex.DoubleParam.TreLim, tsParams.cplexTreLim);
        log.println("Cplex parameter treLim: " + tsParams.cplexTreLim + " MB (tree memory limit)");

        if (!tsParams.verbose) {
            // Passing null as the output stream silences CPLEX's own progress output.
            cplex.setOut(null);
        }
        cplex.setParam(IloCplex.DoubleParam.TiLim, maxTime);
        log.println("Cplex IP time limit parameter set to: " + maxTime + " sec");

        Clock cplexTimer = new RealTimeClock();
        boolean cplexStatus = true;
        try {
            cplexStatus = cplex.solve();
        } catch (CpxException e) {
            log.println("Error occured in Cplex!");
            e.printStackTrace(log);
        }
        double cplexTime = cplexTimer.getSeconds();

        if (!cplexStatus) {
            solution = null;
            objValue = -1;
            log.println("\nSECOND PHASE - TIME: " + timer.toString());
            log.println("CPLEX solve: FAILED!");
            log.println("CPLEX could not find feasible solution!");
            cplex.end();
            return false;
        } else {
            log.println("\nMIP solution:");
        }

        // extract solution vector
        solution = new int[numGroups][numShifts];
        for (int i = 0; i < numGroups; ++i) {
            for (int j = 0; j < numShifts; ++j) {
                // Integer variables come back as doubles that can sit just off a whole number, so
                // they are rounded. For example, 2.9999999 becomes 3.
                solution[i][j] = (int) Math.round(cplex.getValue(varX[i][j]));
                if (solution[i][j] > 0) {
                    log.println("x(" + i + "," + j + ") = " + solution[i][j]);
                }
            }
        }

        // Only pairs with a z variable are read; every other entry stays 0. When transfers are
        // disabled, Z is all zero.
        Z = new int[numPeriods][numGroups][numGroups];
        for (int p = 0; p < numPeriods; ++p) {
            for (int i = 0; i < numGroups; ++i) {
                for (int j = 0; j < numGroups; ++j) {
                    String key = "z(" + p + "," + i + "," + j + ")";
                    if (varZ.containsKey(key)) {
                        Z[p][i][j] = (int) Math.round(cplex.getValue(varZ.get(key)));
                        if (Z[p][i][j] > 0) {
                            // number of group i agents transferred to group j in period p
                            log.println("z(" + p + "," + i + "," + j + ") = " + Z[p][i][j]);
                        }
                    }
                }
            }
        }

        objValue = cplex.getObjValue();

        log.println("\n\nSCHEDULING MATRIX (GROUP/SHIFT):");
        for (int j = 0; j < solution.length; j++) {
            log.println("Group[" + j + "]: " + Arrays.toString(solution[j]));
        }

        log.println("\n\nSTAFFING MATRIX - WITH SKILL TRANSFER (GROUP/PERIOD):");
        // At this point Z is filled, so getStaffing can apply the solver's transfers to the shift
        // coverage.
        int[][] staffing = getStaffing(solution);
        for (int j = 0; j < numGroups; j++) {
            log.println("Group[" + j + "] : " + Arrays.toString(staffing[j]));
        }

        log.println("SOLUTION COST: " + getCost(solution));
        log.println("\nSECOND PHASE - TIME: " + timer.toString());
        // totalTime counts phase 1 plus phase 2 up to here. The simulation and logging below are
        // not included.
        totalTime = step1Time + timer.getSeconds();
        log.flush();

        // Simulates the final schedule with transfers through schedSim. The confidence intervals
        // below come from that same evaluation at the 0.95 level.
        DoubleMatrix2D sl = simEvalScheduling(solution);
        log.println("\n\n--------------------------------------------------------------------");
        log.println("------------- VIOLATED CONSTRAINTS AFTER SECOND PHASE --------------");
        log.println("--------------------------------------------------------------------");
        printViolatedConstraints(sl);
        log.println("\n\n--------------------------------------------------------------------");
        log.println("----------- END VIOLATED CONSTRAINTS AFTER SECOND PHASE ------------");
        log.println("--------------------------------------------------------------------");
        printTightestConstraints(sl, schedSim.getConfidenceInterval(PerformanceMeasureType.SERVICELEVEL, 0.95));
        log.println("\n\nTime Step1: " + step1Time + " sec");
        log.println("Time Step2: " + (totalTime - step1Time) + " sec");
        log.println("Total time: " + totalTime);
        log.println("\nMIP problem: " + cplex.isMIP());
        log.println("Type of solution: " + cplex.getStatus());
        log.println("Cplex time: " + cplexTime + " sec");
        log.println("\nFinal solution cost: " + objValue);
        log.println("Best potential solution cost: " + cplex.getBestObjValue());
        // The relative gap is read only for a positive objective. A zero-cost solution is reported
        // with gap 0.
        if (objValue > 0) {
            gapMIP = cplex.getMIPRelativeGap();
        } else {
            gapMIP = 0;
        }
        log.println("Phase 2 MIP gap: " + gapMIP * 100 + " %");
        log.println("Cplex status: " + cplex.getStatus());
        log.flush();

        log.close();

        // After this, the cplex object must not be queried again.
        cplex.end();
        return true;
    }

    /**
     * Prints out read solution. Just for testing.
     */
    public void printSolution() {
        // For each shift, lists the groups with agents on it. For each period the shift covers, it
        // then lists the solver's transfers z(p,j,i), meaning group j working as group i.
        // Transfers are per period, so the same transfer lines appear under every shift covering
        // that period. It ends with the group-by-shift matrix and the objective.
        for (int q = 0; q < numShifts; q++) {
            System.out.println("----------------- SHIFT " + q + " -----------------");
            for (int i = 0; i < numGroups; i++) {
                if (solution[i][q] != 0) {
                    System.out.println(solution[i][q] + " agents of type " + i);
                }
            }
            try {
                for (int p = 0; p < numPeriods; p++) {
                    if (psMatrix[p][q] > 0) {
                        System.out.println("\tPeriod " + p + " :");
                        for (int i = 0; i < numGroups; i++) {
                            for (int j = 0; j < numGroups; j++) {
                                String key = "z(" + p + "," + j + "," + i + ")";
                                if (varZ.containsKey(key)) {
                                    double z = cplex.getValue(varZ.get(key));
                                    if (z != 0) {
                                        System.out.println("\t\t" + z + " agents of type " + j
                                                + " works as type-" + i + " agents");
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IloException e) {
                e.printStackTrace();
            }

        }

        for (int i = 0; i < numGroups; i++) {
            System.out.print("Gruppo " + i + "  :");
            for (int j = 0; j < numShifts; j++) {
                System.out.print(solution[i][j] + "\t");
            }
            System.out.println();
        }
        System.out.println("Objective function:" + objValue);

    }

    /**
     * Print only skill transfers
     */
    public void printTransfers() {

        // With transfers disabled no z variables exist, so the method only reports that and
        // returns.
        if (!tsParams.allowSkillTransfer) {
            System.out.println("No skill transfer allowed !");
            return;
        }

        try {
            for (int p = 0; p < numPeriods; p++) {

                System.out.println("---------PERIOD " + p + " ----------");
                for (int i = 0; i < numGroups; i++) {
                    for (int j = 0; j < numGroups; j++) {
                        String key = "z(" + p + "," + i + "," + j + ")";
                        if (varZ.containsKey(key)) {
                            IloNumVar var = varZ.get(key);
                            int z = (int) cplex.getValue(var);
                            if (z != 0) {
                                System.out.println(
                                        "\t\t" + z + " agents of type " + i + " works as type-" + j + " agents");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Total shift cost of a schedule: the sum of agents times cost[group][shift]. For example, 3
     * agents of group 0 on a shift costing 9.6 contribute 28.8.
     */
    public double getCost(int[][] scheduling) {
        double c = 0;
        for (int t = 0; t < numGroups; t++) {
            for (int s = 0; s < numShifts; s++) {
                c += (scheduling[t][s] * cost[t][s]);
            }
        }
        return c;
    }

    /**
     * Offered load per type and period is the expected arrival rate times the mean service time.
     * For example, a rate of 120 and a mean of 0.05 give a load of 6. Main period p is queried
     * from the model at index p + 1.
     */
    public double[][] computeLoad() {
        double[][] load = new double[numTypes][numPeriods];
        // compute the load
        for (int i = 0; i < numTypes; ++i) {
            for (int p = 0; p < numPeriods; ++p) {
                load[i][p] = callcenter.getArrivalProcess(i).getExpectedArrivalRateB(p + 1)
                        * callcenter.getCallFactory(i).getServiceTimeGen().getMean(p + 1);
            }
        }
        return load;
    }

    /**
     * Return number of agents for each group in each time period (scheduling x
     * psMatrix). Includes skill transfers if allowSkillTransfer is true.
     */
    public int[][] getStaffing(int[][] scheduling) {
        // Transfers follow allowSkillTransfer. When it is true, Z must have been filled by solve.
        return getStaffing(scheduling, tsParams.allowSkillTransfer);
    }

    public int[][] getStaffing(int[][] scheduling, boolean applySkillTransfer) {
        // Each group's staffing in period p is the sum of its agents over all shifts covering p,
        // before any transfers are applied.
        int[][] staffing = new int[numGroups][numPeriods];
        for (int h = 0; h < numGroups; h++) {
            for (int p = 0; p < numPeriods; p++) {
                for (int j = 0; j < numShifts; j++) {
                    staffing[h][p] += psMatrix[p][j] * scheduling[h][j];
                }
            }
        }

        // applySkillTransfer edits this staffing array in place.
        if (applySkillTransfer) {
            applySkillTransfer(staffing);
        }
        return staffing;
    }

    /**
     * Moves agents from each group to its less-skilled neighbours up to the amounts in Z, limited
     * by the agents the lender actually has in that period. It works on a copy of Z, so Z itself
     * is unchanged and repeated calls start from the same amounts.
     */
    private void applySkillTransfer(int[][] staffing) {
        int[][][] tempZ = deepCopy3D(Z);
        for (int p = 0; p < numPeriods; p++) {
            boolean found = true;
            // Passes repeat until one moves nothing. Agents that arrive at a lower-indexed group
            // after its turn in the pass can then be lent onward in the next pass. The loop ends
            // because each move lowers the remaining amount in tempZ by at least one.
            while (found) {
                found = false;
                for (int g = 0; g < numGroups; g++) {
                    for (int j : Sminus.get(g)) {
                        if (staffing[g][p] > 0 && tempZ[p][g][j] > 0) { // group g agents transferred to j
                            // Example: the lender has 2 agents and Z allows 5, so 2 move and 3
                            // stay available for a later pass in which the lender may have
                            // received more.
                            int move = Math.min(staffing[g][p], tempZ[p][g][j]);
                            staffing[g][p] = staffing[g][p] - move;
                            staffing[j][p] = staffing[j][p] + move;
                            tempZ[p][g][j] = tempZ[p][g][j] - move;
                            found = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies Z level by level so the transfer loops can use up amounts without touching the
     * original.
     */
    private static int[][][] deepCopy3D(int[][][] orig) {
        int[][][] copy = new int[orig.length][][];
        for (int i = 0; i < orig.length; i++) {
            copy[i] = new int[orig[i].length][];
            for (int j = 0; j < orig[i].length; j++) {
                copy[i][j] = new int[orig[i][j].length];
                System.arraycopy(orig[i][j], 0, copy[i][j], 0, orig[i][j].length);
            }
        }
        return copy;
    }

    /**
     * Returns the number of skill transfers effectively used per period, given a
     * scheduling solution.
     */
    protected int[][][] getEffectiveSkillTransfers(int[][] scheduling) {

        // Runs the same transfer loop as applySkillTransfer on staffing without transfers, then
        // reports for each neighbour pair how much of Z was used: Z minus what is left. For
        // example, Z = 5 with only 3 agents available leaves 2, so 3 is reported. Entries for
        // non-neighbour pairs keep Z's values, which are zero. Z must have been filled by solve.
        int[][] staffing = getStaffing(scheduling, false);
        int[][][] tempZ = deepCopy3D(Z);
        for (int p = 0; p < numPeriods; p++) {
            boolean found = true;
            while (found) {
                found = false;
                for (int g = 0; g < numGroups; g++) {
                    for (int j : Sminus.get(g)) {
                        if (staffing[g][p] > 0 && tempZ[p][g][j] > 0) { // group g agents transferred to j
                            int move = Math.min(staffing[g][p], tempZ[p][g][j]);
                            staffing[g][p] = staffing[g][p] - move;
                            staffing[j][p] = staffing[j][p] + move;
                            tempZ[p][g][j] = tempZ[p][g][j] - move;
                            found = true;
                        }
                    }
                }
            }
        }
        // Only neighbour entries are turned from remaining amounts into used amounts.
        for (int p = 0; p < numPeriods; p++) {
            for (int g = 0; g < tempZ[p].length; g++) {
                for (int j : Sminus.get(g)) {
                    tempZ[p][g][j] = Z[p][g][j] - tempZ[p][g][j];
                }
            }
        }
        return tempZ;
    }

    /**
     * Applies the same four groups of checks as printViolatedConstraints and returns false at the
     * first shortfall. A service level exactly equal to its target passes.
     */
    public boolean isFeasible(DoubleMatrix2D sl) {
        // satisfy constraints for all periods
        int maxP = (numPeriods == 1) ? 0 : numPeriods;

        // satisfy constraints for all call types
        int globalCall = (numTypes == 1) ? 0 : numTypes;
        for (int c = 0; c < numTypes; c++) {
            for (int p = 0; p < numPeriods; p++) {
                if (sl.get(c, p) < callcenter.getServiceLevelParams(0).getTarget(c, p)) {
                    return false;
                }
            }
        }

        // satisfy constraints for all periods
        for (int c = 0; c < numTypes; c++) {
            // The per-type value over all periods is at column maxP, which is 0 when there is a
            // single period.
            if (sl.get(c, maxP) < callcenter.getServiceLevelParams(0).getTarget(c, maxP)) {
                return false;
            }
        }

        // satisfy average sl per period
        for (int p = 0; p < numPeriods; ++p) {
            // The all-types value for each period is at row globalCall, which is 0 when there is a
            // single type.
            if (sl.get(globalCall, p) < callcenter.getServiceLevelParams(0).getTarget(globalCall, p)) {
                return false;
            }
        }
        // all periods all calls
        if (sl.get(globalCall, maxP) < callcenter.getServiceLevelParams(0).getTarget(globalCall, maxP)) {
            return false;
        }

        return true;

    }

    private String folder = null;

    /**
     * Writes folder + excelFileName with sheets for total load against total staffing, a
     * transformed coverage matrix, the number of shifts starting in each period, and agents
     * starting or ending in each period. It also draws a line chart of load against phase-1 and
     * phase-2 staffing into folder + fileName. Any exception is printed, and the remaining work is
     * skipped.
     */
    public void createChart(int[][] scheduling, String fileName, String excelFileName) {

        try {

            // The tally collects, per period, the phase-2 total staffing minus total load; its
            // average is logged at the end.
            Tally t = new Tally();

            WritableWorkbook work = Workbook.createWorkbook(new File(folder + excelFileName));

            WritableSheet sheet = work.createSheet("grouped_staffing_load", 0);
            int[] periodCoverage = new int[numPeriods];

            int col = 1;
            for (int p = 0; p < numPeriods; p++) {
                for (int s = 0; s < numShifts; s++) {
                    periodCoverage[p] += psMatrix[p][s];
                }
                jxl.write.Number shift = new jxl.write.Number(col++, 0, p + 1);
                sheet.addCell(shift);
                if (p > 0) {
                    jxl.write.Number shiftCell = new jxl.write.Number(col++, 0, p + 1);
                    sheet.addCell(shiftCell);
                }
            }
            Label l = new Label(0, 1, "load");
            Label l1 = new Label(0, 2, "# of agents after first stage");
            Label l2 = new Label(0, 3, "# of agents after second stage");
            sheet.addCell(l);
            sheet.setColumnView(0, 30);
            sheet.addCell(l1);
            sheet.addCell(l2);

            // Load is summed over all call types to give one total per period.
            double[][] load = computeLoad();
            double[] groupedLoad = new double[numPeriods];
            for (int p = 0; p < numPeriods; ++p) {
                for (int i = 0; i < numTypes; ++i) {
                    groupedLoad[p] += load[i][p];
                }
            }

            // Phase-2 totals come from the schedule, with transfers when they are enabled. The
            // phase-1 totals just below come from y, so y must be filled.
            int[][] staffing = getStaffing(scheduling);
            int[] groupedStaffing = new int[numPeriods];
            for (int p = 0; p < numPeriods; ++p) {
                for (int c = 0; c < numGroups; ++c) {
                    groupedStaffing[p] += staffing[c][p];
                }
            }

            int[] groupedStaffing2 = new int[numPeriods];
            for (int p = 0; p < numPeriods; ++p) {
                for (int c = 0; c < numGroups; ++c) {
                    groupedStaffing2[p] += y[c][p];
                }
            }

            String[] periods = new String[numPeriods];
            for (int p = 0; p < numPeriods; p++) {
                periods[p] = "" + (p + 1);
            }

            String loadS = "load";
            String numAgents1 = "# of agents after second stage";
            String numAgents2 = "# of agents after first stage";
            final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            {
                col = 1;
                for (int p = 0; p < numPeriods; ++p) {
                    // Example: 12 scheduled agents against a load of 10.4 adds 1.6 to the tally.
                    t.add(groupedStaffing[p] - groupedLoad[p]);

                    dataset.addValue(groupedLoad[p], loadS, periods[p]);
                    dataset.addValue(groupedStaffing[p], numAgents1, periods[p]);
                    dataset.addValue(groupedStaffing2[p], numAgents2, periods[p]);

                    // Each period's load and the two staffing totals are written twice, in two
                    // adjacent columns.
                    jxl.write.Number loadCell = new jxl.write.Number(col, 1, groupedLoad[p]);
                    jxl.write.Number staffing2Cell = new jxl.write.Number(col, 2, groupedStaffing2[p]);
                    jxl.write.Number staffingCell = new jxl.write.Number(col++, 3, groupedStaffing[p]);

                    sheet.addCell(loadCell);
                    sheet.addCell(staffing2Cell);
                    sheet.addCell(staffingCell);

                    jxl.write.Number loadCellNext = new jxl.write.Number(col, 1, groupedLoad[p]);
                    jxl.write.Number staffing2CellNext = new jxl.write.Number(col, 2, groupedStaffing2[p]);
                    jxl.write.Number staffingCellNext = new jxl.write.Number(col++, 3, groupedStaffing[p]);

                    sheet.addCell(loadCellNext);
                    sheet.addCell(staffing2CellNext);
                    sheet.addCell(staffingCellNext);
                }
            }

            // The three booleans ask for a legend and tooltips but no URLs.
            final JFreeChart chart = ChartFactory.createLineChart("", "Period", // domain axis label
                    "load / #agents", // range axis label
                    dataset, // dataset
                    PlotOrientation.VERTICAL, // orientation
                    true, true, false);
            int row = 0;
            {
                WritableSheet sheet3 = work.createSheet("breaks", 2);
                row = 5;
                // The "breaks" sheet shows, per group and period, the schedule multiplied by the
                // matrix from transformA.
                int[][] B1 = transformA();
                int[][] D1 = b(scheduling, B1);

                Label period = new Label(0, row - 1, "Period");
                sheet3.addCell(period);

                col = 1;
                for (int p = 0; p < numPeriods; p++) {
                    jxl.write.Number shift = new jxl.write.Number(col++, row - 1, p + 1);
                    sheet3.addCell(shift);
                }

                col = 1;
                for (int i = 0; i < numGroups; i++) {
                    Label group = new Label(0, row + i, "Group " + i);
                    sheet3.addCell(group);
                    col = 1;
                    for (int p = 0; p < numPeriods; p++) {
                        jxl.write.Number n = new jxl.write.Number(col++, row + i, D1[i][p]);
                        sheet3.addCell(n);
                    }

                }

            }
            {
                WritableSheet sheet4 = work.createSheet("num_start_shifts_per_period", 3);
                // Shifts starting in each period, regardless of group.
                int[] r = getStarts();

                Label per = new Label(0, 1, "Period");
                sheet4.addCell(per);
                Label n = new Label(0, 2, "Number of shifts");
                sheet4.addCell(n);
                sheet4.setColumnView(0, 20);
                for (int i = 0; i < r.length; i++) {
                    jxl.write.Number lab = new jxl.write.Number(i + 1, 2, r[i]);
                    jxl.write.Number p1 = new jxl.write.Number(i + 1, 1, i);
                    sheet4.addCell(p1);
                    sheet4.addCell(lab);
                }
            }
            {
                WritableSheet sheet5 = work.createSheet("num_start_agents_per_period", 4);
                int[][] sa = numStartsAgents(scheduling);

                Label per = new Label(0, 1, "Period");
                sheet5.addCell(per);
                sheet5.setColumnView(0, 20);
                col = 1;
                for (int p = 0; p < numPeriods; p++) {
                    jxl.write.Number shift = new jxl.write.Number(col++, 1, p + 1);
                    sheet5.addCell(shift);
                }
                col = 1;
                for (int i = 0; i < sa.length; i++) {
                    Label agent = new Label(0, i + 2, "Group " + i);
                    sheet5.addCell(agent);
                    col = 1;
                    for (int p = 0; p < sa[i].length; p++) {
                        jxl.write.Number lab = new jxl.write.Number(col++, i + 2, sa[i][p]);
                        sheet5.addCell(lab);
                    }
                }
            }
            {
                WritableSheet sheet6 = work.createSheet("num_end_agents_per_period", 5);

                int[][] ea = numEndAgents(scheduling);

                Label per = new Label(0, 1, "Period");
                sheet6.addCell(per);
                sheet6.setColumnView(0, 20);
                col = 1;
                for (int p = 0; p < numPeriods; p++) {
                    jxl.write.Number shift = new jxl.write.Number(col++, 1, p + 1);
                    sheet6.addCell(shift);
                }
                col = 1;
                for (int i = 0; i < ea.length; i++) {
                    Label agent = new Label(0, i + 2, "Group " + i);
                    sheet6.addCell(agent);
                    col = 1;
                    for (int p = 0; p < ea[i].length; p++) {
                        jxl.write.Number lab = new jxl.write.Number(col++, i + 2, ea[i][p]);
                        sheet6.addCell(lab);
                    }
                }
            }

            try {
                // The chart is drawn into a 2048 by 1024 PostScript image. The workbook is written
                // and closed in the same try block, so an exception during chart export also skips
                // writing the workbook.
                final VectorGraphics g = new PSGraphics2D(new File(folder + fileName), new Dimension(2048, 1024));
                g.setFont(new Font("Serif", Font.PLAIN, 8));
                final Rectangle2D r = new Rectangle2D.Double(0, 0, 2048, 1024);
                g.startExport();
                chart.draw(g, r);
                g.endExport();

                work.write();
                work.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            log.println("MEAN DIFFERENCE AMONG 2nd PHASE STAFFING AND LOAD: " + t.average());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes ServiceLevels.xls with one sheet per call type comparing estimated service level and
     * target over periods, then one sheet over types for the all-periods column and one over
     * periods for the all-types row. Each sheet also gets a matching EPS line chart in folder.
     */
    public void createChartForSL(DoubleMatrix2D sl) {
        try {
            WritableWorkbook work = Workbook.createWorkbook(new File(folder + "ServiceLevels.xls"));

            int sheetCount = 0;
            String[] periods = new String[numPeriods];
            for (int p = 0; p < numPeriods; p++) {
                periods[p] = "" + (p + 1);
            }

            String[] calls = new String[numTypes];
            for (int t = 0; t < numTypes; t++) {
                calls[t] = "" + (t + 1);
            }

            String g = "Estimated SL";
            String l = "Target SL";

            ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

            //satisfy constraints for all call types separately
            {
                // satisfy constraints for all periods
                int maxP = (numPeriods == 1) ? 0 : numPeriods;

                int globalCall = (numTypes == 1) ? 0 : numTypes;

                for (int t = 0; t < numTypes; ++t) {
                    // Sheets are numbered with a running counter, so the per-type sheets come
                    // first, in type order.
                    WritableSheet sheet = work.createSheet("ServiceLevels_callType_" + t, sheetCount++);
                    final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

                    Label lperiod = new Label(0, 0, "Periods");
                    Label lSLint = new Label(0, 1, "SL");
                    Label ltint = new Label(0, 2, "Target");

                    sheet.addCell(lperiod);
                    sheet.addCell(lSLint);
                    sheet.addCell(ltint);

                    for (int p = 0; p < numPeriods; p++) {

                        jxl.write.Number intest = new jxl.write.Number(p + 1, 0, p + 1);
                        jxl.write.Number lSL = new jxl.write.Number(p + 1, 1, sl.get(t, p));
                        jxl.write.Number lt = new jxl.write.Number(p + 1, 2, slp.getTarget(t, p));

                        sheet.addCell(intest);
                        sheet.addCell(lSL);
                        sheet.addCell(lt);

                        dataset.addValue(sl.get(t, p), g, periods[p]);
                        dataset.addValue(slp.getTarget(t, p), l, periods[p]);

                    }

                    final JFreeChart chart = ChartFactory.createLineChart("Class " + (t + 1) + " SL", "Period", // domain
                            // axis
                            // label
                            "service levels", // range axis label
                            dataset, // dataset
                            PlotOrientation.VERTICAL, // orientation
                            true, true, false); // include tooltips

                    try {

                        final Properties p = new Properties();
                        final VectorGraphics vg = new PSGraphics2D(
                                new File(folder + "ServiceLevels_callType_" + t + ".eps"), new Dimension(2048, 1024));
                        vg.setFont(new Font("Serif", Font.PLAIN, 8));
                        final Rectangle2D r = new Rectangle2D.Double(0, 0, 2048, 1024);
                        vg.startExport();
                        chart.draw(vg, r);
                        vg.endExport();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            //period grouped SL
            {
                final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

                WritableSheet sheet = work.createSheet("Period grouped SL", sheetCount++);

                // Same aggregate-column rule as elsewhere: column numPeriods, or 0 when there is a
                // single period.
                int maxP = (numPeriods == 1) ? 0 : numPeriods;
                Label lSLint = new Label(0, 1, "SL");
                Label ltint = new Label(0, 2, "Target");

                Label lcall = new Label(0, 0, "Calls");

                sheet.addCell(lcall);
                sheet.addCell(lSLint);
                sheet.addCell(ltint);

                for (int t = 0; t < numTypes; t++) {
                    jxl.write.Number lintest = new jxl.write.Number(t + 1, 0, t);
                    jxl.write.Number lSL = new jxl.write.Number(t + 1, 1, sl.get(t, maxP));
                    jxl.write.Number lt = new jxl.write.Number(t + 1, 2, slp.getTarget(t, maxP));

                    dataset.addValue(sl.get(t, maxP), g, calls[t]);
                    dataset.addValue(slp.getTarget(t, maxP), l, calls[t]);

                    sheet.addCell(lintest);
                    sheet.addCell(lSL);
                    sheet.addCell(lt);

                }

                final JFreeChart chart = ChartFactory.createLineChart("Period grouped SL", "Call Class", // domain axis
                        // label
                        "service levels", // range axis label
                        dataset, // dataset
                        PlotOrientation.VERTICAL, // orientation
                        true, true, false); // include tooltips

                try {

                    final Properties p = new Properties();
                    final VectorGraphics vg = new PSGraphics2D(new File(folder + "PeriodGroupedSL.eps"),
                            new Dimension(2048, 1024));
                    vg.setFont(new Font("Serif", Font.PLAIN, 8));
                    final Rectangle2D r = new Rectangle2D.Double(0, 0, 2048, 1024);
                    vg.startExport();
                    chart.draw(vg, r);
                    vg.endExport();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //call grouped SL
            {
                DefaultCategoryDataset dataset = new DefaultCategoryDataset();
                WritableSheet sheet = work.createSheet("Call grouped SL", sheetCount++);

                Label lperiod = new Label(0, 0, "Periods");
                Label lSLint = new Label(0, 1, "SL");
                Label ltint = new Label(0, 2, "Target");

                sheet.addCell(lperiod);
                sheet.addCell(lSLint);
                sheet.addCell(ltint);

                // Same aggregate-row rule: row numTypes, or 0 when there is a single type.
                int globalCall = (numTypes == 1) ? 0 : numTypes;

                for (int p = 0; p < numPeriods; p++) {
                    jxl.write.Number lintest = new jxl.write.Number(p + 1, 0, p + 1);
                    jxl.write.Number lSL = new jxl.write.Number(p + 1, 1, sl.get(globalCall, p));
                    jxl.write.Number lt = new jxl.write.Number(p + 1, 2, slp.getTarget(globalCall, p));

                    dataset.addValue(sl.get(globalCall, p), g, periods[p]);
                    dataset.addValue(slp.getTarget(globalCall, p), l, periods[p]);

                    sheet.addCell(lintest);
                    sheet.addCell(lSL);
                    sheet.addCell(lt);
                }

                final JFreeChart chart = ChartFactory.createLineChart("Call grouped SL", "Period", // domain axis
                        // label
                        "service levels", // range axis label
                        dataset, // dataset
                        PlotOrientation.VERTICAL, // orientation
                        true, true, false); // include tooltips

                try {

                    final Properties p = new Properties();
                    final VectorGraphics vg = new PSGraphics2D(new File(folder + "ClassGroupedSL.eps"),
                            new Dimension(2048, 1024));
                    vg.setFont(new Font("Serif", Font.PLAIN, 8));
                    final Rectangle2D r = new Rectangle2D.Double(0, 0, 2048, 1024);
                    vg.startExport();
                    chart.draw(vg, r);
                    vg.endExport();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // The workbook is written only after all charts are attempted; each chart export has
            // its own try, so a failed chart does not stop the workbook.
            work.write();
            work.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from a copy of psMatrix and rewrites each shift's column from its first covered
     * period onward: covered periods are set to 0, and up to four uncovered periods are set to 1.
     * Periods before the start are left as they are. Example with 10 periods and a shift covering
     * 0 to 4: periods 0 to 4 become 0, 5 to 8 become 1, and 9 stays 0 once four periods have been
     * set.
     */
    private int[][] transformA() {
        int[][] B1 = new int[numPeriods][numShifts];

        for (int i = 0; i < numPeriods; i++) {
            for (int j = 0; j < numShifts; j++) {
                B1[i][j] = psMatrix[i][j];
            }
        }

        for (int i = 0; i < numShifts; i++) {
            int count = 0;
            for (int j = 0; j < numPeriods && count < 4; j++) {

                if (B1[j][i] == 1) {
                    int k = j;
                    while (k < numPeriods) {
                        if (B1[k][i] == 0) {
                            if (count != 4) {
                                B1[k][i] = 1;
                                count++;
                            }
                            k++;
                        } else {
                            B1[k][i] = 0;
                            k++;
                        }

                    }

                }
            }
        }

        return B1;

    }

    /**
     * Multiplies the group-by-shift schedule by a period-by-shift matrix to get group-by-period
     * counts: sol[g][p] is the sum over shifts k of x[g][k] * C[p][k].
     */
    private int[][] b(int[][] x, int[][] C) {

        int[][] sol = new int[numGroups][numPeriods];

        for (int i = 0; i < numGroups; i++) {
            for (int j = 0; j < numPeriods; j++) {
                sol[i][j] = 0;
            }
        }

        for (int i = 0; i < numGroups; i++) {

            for (int j = 0; j < numPeriods; j++) {

                for (int k = 0; k < numShifts; k++) {

                    sol[i][j] += x[i][k] * C[j][k];

                }

            }

        }

        return sol;

    }

    /**
     * Returns -1 until solve succeeds, and after a failed solve.
     */
    public double getBestSolutionCost() {
        return objValue;
    }

    /**
     * Stays 0 when no solve has run or the objective was not positive.
     */
    public double getMIPGap() {
        return gapMIP;
    }

    public double getTotalTimeSec() {
        return totalTime;
    }

    /**
     * Program arguments: call center params, LD params, RS params, BatchSim
     * params, RepSim params, TwoStep params, output folder, number of
     * optimization replications
     *
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // verify number of parameters
        if (args.length != 8) {
            // Exactly eight arguments are required; otherwise the usage line is printed and the
            // program exits with status -1.
            System.out.println(
                    "Arguments: <call center params> <LD params> <RS params> <BatchSim params> <RepSim params> <TwoStep params> <output folder> <num opt replications>");
            System.exit(-1);
        }

        String ccfn = args[0];
        String ldfn = args[1];
        String rsfn = args[2];
        String bsfn = args[3];
        String simfn = args[4];
        String tsfn = args[5];
        String folderfn = args[6];
        int numRep = Integer.parseInt(args[7]);

        // Used only to stamp each replication's start time in the console and in BRIEF.txt.
        DateFormat date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

        // read CallCenterParams
        CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
        CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(ccfn));

        SimParamsConverter cnvSim = new SimParamsConverter();
        BatchSimParams batParams = (BatchSimParams) cnvSim.unmarshalOrExit(new File(bsfn));
        RepSimParams repParams = (RepSimParams) cnvSim.unmarshalOrExit(new File(simfn));

        // read LossDelayParams
        JAXBContext context = JAXBContext.newInstance(LossDelayParams.class);
        Unmarshaller um = context.createUnmarshaller();
        LossDelayParams ldParams = (LossDelayParams) um.unmarshal(new FileReader(ldfn));

        // read RandomizedSearchParams
        context = JAXBContext.newInstance(RandomizedSearchParams.class);
        um = context.createUnmarshaller();
        // With the default validation handler set, unmarshalling stops on validation errors for
        // the search and two-step parameters. The loss-delay reader above keeps the unmarshaller's
        // own handling.
        um.setEventHandler(new DefaultValidationEventHandler());
        RandomizedSearchParams rsParams = (RandomizedSearchParams) um.unmarshal(new FileReader(rsfn));

        // read TwoStepParams
        context = JAXBContext.newInstance(TwoStepParams.class);
        um = context.createUnmarshaller();
        um.setEventHandler(new DefaultValidationEventHandler());
        TwoStepParams tsParams = (TwoStepParams) um.unmarshal(new FileReader(tsfn));

        // program's output directory
        String baseFolder = folderfn;

        // file separator
        String separator = System.getProperty("file.separator");

        // The original minimum replication count is saved because the long re-check below raises
        // it temporarily on the shared repParams.
        int minRep = repParams.getMinReplications();

        // create output directory
        File outDir = new File(baseFolder);
        // The program refuses to reuse an output folder: if it already exists, it exits with
        // status 1. mkdir creates only the last level of the path.
        if (outDir.exists()) {
            System.out.println("Output: " + outDir + " already exists! Quiting...");
            System.exit(1);
        }
        outDir.mkdir();

        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(baseFolder + separator + "BRIEF.txt"));
        } catch (IOException e) {
            System.out.println("Couldn't create BRIEF summary file !");
            e.printStackTrace();
        }

        // A single random stream serves all replications; each one moves to a fresh substream
        // before solving.
        RandomStream rs = new MRG32k3a();
        CallCenterSim batchSim = null;
        CallCenterSim repSim = null;
        double cpuAvg = 0.0;
        double minCost = Double.POSITIVE_INFINITY;

        double[] costs = new double[numRep];

        boolean[] feasible = new boolean[numRep];

        double gapMIPAvg = 0.0;

        double gmaxRatioSLGapPeriod = 0.0;

        double gmaxRatioSLGapCallPeriod = 0.0;

        // Per-replication largest relative service-level shortfalls, one array for period
        // aggregates and one for type-period cells. Only infeasible replications feed the summary
        // means.
        double[] maxRatioSLGapPeriod = new double[numRep];

        double[] maxRatioSLGapCallPeriod = new double[numRep];

        String titleHead = "===================== RUN ";
        String titleTail = " =====================";

        // Digit count of numRep, used to right-align run numbers in the titles. For example,
        // numRep = 12 gives 2, so run 3 gets one padding space and lines up with run 12.
        int numRepLog = (int) (Math.log10(numRep)) + 1;

        int maxTitleLength = (titleHead.length() + titleTail.length() + numRepLog);

        StringBuilder sbBorder = new StringBuilder(maxTitleLength);

        for (int i = 0; i < maxTitleLength; i++) {
            sbBorder.append('=');
        }

        for (int r = 0; r < numRep; r++) {
            System.out.println("\n=======================");
            System.out.println(" Starting run : " + (r + 1));
            System.out.println("=======================");

            int rLog = (int) (Math.log10(r + 1)) + 1;
            StringBuilder sbt = new StringBuilder(numRepLog - rLog);
            for (int l = 0; l < numRepLog - rLog; l++) {
                sbt.append(" ");
            }

            pw.println(sbBorder);
            pw.println(titleHead + sbt.toString() + (r + 1) + titleTail);
            pw.println(sbBorder);

            // Each replication writes to its own folder baseFolder/repN/. The trailing separator
            // is needed because TwoStep appends file names directly.
            String folder = baseFolder + separator + "rep" + r + separator;
            File f = new File(folder);
            if (!f.exists()) {
                f.mkdir();
            }

            System.out.println("\nStart time : " + date.format(new Date()));
            pw.println("\nStart time : " + date.format(new Date()));
            pw.flush();

            // Moving to the next substream gives each replication its own stretch of the random
            // stream, so the replications are independent yet reproducible.
            rs.resetNextSubstream();

            // New simulators are built every replication: the batch one drives the randomized
            // search and the replication one evaluates schedules.
            batchSim = new CallCenterSim(ccParams, batParams);

            // Two step procedure call
            repParams.setMinReplications(minRep);
            repSim = new CallCenterSim(ccParams, repParams);

            // batchSim is passed as the search simulator and repSim as the scheduling simulator,
            // so the solution checks inside solve use replication-based simulation.
            TwoStep sprob = new TwoStep(ccParams, tsParams, ldParams, rsParams, batchSim, batParams, repSim, folder, rs);
            boolean success = sprob.solve();

            // End two step procedure call
            int[][] solution = sprob.solution;

            // A solver failure in any replication stops the whole program with exit status 3 after
            // a warning in BRIEF.txt.
            if (!success) {
                pw.println("WARNING: CPLEX failed to solve the problem!");
                pw.close();
                System.exit(3);
            }

            pw.println("time: " + sprob.getTotalTimeSec() + " sec");
            cpuAvg += sprob.getTotalTimeSec();
            // The cost is recomputed from the schedule with getCost rather than taken from the
            // solver's objective.
            double cost = sprob.getCost(solution);
            pw.println("cost: " + cost);
            if (cost < minCost) {
                minCost = cost;
            }

            costs[r] = cost;
            gapMIPAvg += sprob.getMIPGap();

            CallCenter cc = repSim.getCallCenter();
            int numTypes = cc.getNumInContactTypes();
            int numPeriods = cc.getNumMainPeriods();
            int numGroups = cc.getNumAgentGroups();

            int maxP = (numPeriods == 1) ? 0 : numPeriods;

            int globalCall = (numTypes == 1) ? 0 : numTypes;

            // convert to format for CallCenterSim
            int[] staffing1 = new int[numGroups * numPeriods];
            // Staffing includes the solver's transfers when they are enabled and is flattened
            // group-major for the simulator.
            int[][] staffing = sprob.getStaffing(solution);
            for (int p = 0; p < numPeriods; p++) {
                for (int g = 0; g < numGroups; g++) {
                    staffing1[numPeriods * g + p] = staffing[g][p];
                }
            }

            int origMinRep = repParams.getMinReplications();
            final int mult = 20;
            // The long re-check uses 20 times the usual minimum replications; for example, 50
            // becomes 1000. The original value is restored right after the run so later
            // replications start from it.
            repParams.setMinReplications(origMinRep * mult);
            CallCenterSim longSim = new CallCenterSim(ccParams, repParams);
            longSim.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing1);
            longSim.eval();
            // check feasibility
            DoubleMatrix2D sl = longSim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
            DoubleMatrix2D[] conf = longSim.getConfidenceInterval(PerformanceMeasureType.SERVICELEVEL, 0.95);
            repParams.setMinReplications(origMinRep);

            boolean feas = true;

            double min = Double.POSITIVE_INFINITY;
            int minCall = 0, minPeriod = 0;
            ServiceLevelParamReadHelper slp = cc.getServiceLevelParams(0);

            // Unlike isFeasible, this check does not stop at the first shortfall: every violation
            // is written, and the worst cell is tracked. The relative shortfall counts only cells
            // with a positive target. For example, target 0.8 and sl 0.7 give 0.125.
            for (int i = 0; i < numTypes; i++) {
                for (int j = 0; j < numPeriods; j++) {
                    double diff = sl.get(i, j) - slp.getTarget(i, j);
                    if (diff < 0) {
                        feas = false;
                        pw.println("Violation - period " + j + ", call " + i + ", sl: " + sl.get(i, j)
                                + ", target: " + slp.getTarget(i, j));
                    }
                    if (diff < min) {
                        min = diff;
                        minCall = i;
                        minPeriod = j;
                    }
                    if ((slp.getTarget(i, j) > 0) && (diff < 0)) {
                        if (((-1) * diff / slp.getTarget(i, j)) > maxRatioSLGapCallPeriod[r]) {
                            maxRatioSLGapCallPeriod[r] = (-1) * diff / slp.getTarget(i, j);
                        }
                    }
                }
            }
            for (int i = 0; i < numTypes; i++) {
                if (sl.get(i, maxP) < slp.getTarget(i, maxP)) {
                    feas = false;
                    pw.println("Violation - call " + i + ", sl: " + sl.get(i, maxP) + ", target: "
                            + slp.getTarget(i, maxP));
                }
            }
            for (int i = 0; i < numPeriods; ++i) {
                if (sl.get(globalCall, i) < slp.getTarget(globalCall, i)) {
                    feas = false;
                    pw.println("Violation - period " + i + ", sl: " + sl.get(globalCall, i) + ", target: "
                            + slp.getTarget(globalCall, i));
                }
                // The same relative-shortfall measure for the all-types value of each period, kept
                // in maxRatioSLGapPeriod[r].
                double diff = slp.getTarget(globalCall, i) - sl.get(globalCall, i);
                if ((slp.getTarget(globalCall, i) > 0) && (diff > 0)) {
                    if ((diff / slp.getTarget(globalCall, i)) > maxRatioSLGapPeriod[r]) {
                        maxRatioSLGapPeriod[r] = diff / slp.getTarget(globalCall, i);
                    }
                }
            }
            if (sl.get(globalCall, maxP) < slp.getTarget(globalCall, maxP)) {
                feas = false;
                pw.println(
                        "Violation - global, sl: " + sl.get(globalCall, maxP) + ", target: " + slp.getTarget(globalCall, maxP));
            }

            feasible[r] = feas;

            pw.println(
                    "Worse service no-grouped level : call " + minCall + ", period " + minPeriod + ", surplus " + min);
            pw.println("confidence interval for g (global SL over all calls and periods): ["
                    + conf[0].get(globalCall, maxP) + ", " + conf[1].get(globalCall, maxP) + "]");
            pw.println("Global Target SL: " + slp.getTarget(globalCall, maxP));
            pw.println("confidence interval for g(" + minCall + "," + minPeriod + "): ["
                    + conf[0].get(minCall, minPeriod) + ", " + conf[1].get(minCall, minPeriod) + "]");
            pw.println("l(" + minCall + "," + minPeriod + "): " + slp.getTarget(minCall, minPeriod));

            if (maxRatioSLGapPeriod[r] > gmaxRatioSLGapPeriod) {
                gmaxRatioSLGapPeriod = maxRatioSLGapPeriod[r];
            }
            if (maxRatioSLGapCallPeriod[r] > gmaxRatioSLGapCallPeriod) {
                gmaxRatioSLGapCallPeriod = maxRatioSLGapCallPeriod[r];
            }

            pw.println("Solution (groups x shifts)");
            for (int i = 0; i < numGroups; i++) {
                pw.println(Arrays.toString(solution[i]));
            }

            // Reports how much of each solver transfer the schedule's actual staffing could
            // supply, per period and group pair; zero entries are skipped.
            int[][][] effZ = sprob.getEffectiveSkillTransfers(solution);
            pw.println("\nEffective skill transfers Z(period, orig gr, dest gr) :");
            for (int p = 0; p < numPeriods; p++) {
                for (int i = 0; i < numGroups; i++) {
                    for (int j = 0; j < numGroups; j++) {
                        if (effZ[p][i][j] > 0) {
                            pw.printf("eff_Z(%d,%d,%d) = %d\n", p, i, j, effZ[p][i][j]);
                        }
                    }
                }
            }
            pw.println("\n");
            pw.flush();

            // Requests garbage collection between replications, since each one builds new
            // simulators and a new solver model.
            System.gc();
        }

        pw.println("\n");
        pw.println("=================================================");
        pw.println("==================== SUMMARY ====================");
        pw.println("=================================================");

        // Pairs each replication index with its cost, sorts by Diff's natural order, then
        // reverses. The minimum printed below is taken as the last element, so it depends on that
        // order.
        LinkedList<Diff<Integer, Double>> ld = new LinkedList<>();
        for (int i = 0; i < numRep; i++) {
            ld.add(new Diff<>(i, costs[i]));
        }
        Collections.sort(ld);
        Collections.reverse(ld);

        pw.println("\nSorted results : ");
        for (Diff<Integer, Double> d : ld) {
            pw.printf("Rep[%d]: cost = %.3f \t, feasible = %s\n", d.getEntity(), d.getValue(),
                    feasible[d.getEntity()]);
        }

        // The median is taken by position, which gives the same result whichever way the list is
        // sorted. With 4 runs it averages elements 1 and 2; with 5 it takes element 2.
        if ((numRep % 2) == 0) {
            pw.printf("Med cost : %.4f\n", 0.5 * (ld.get((int) (numRep * 0.5 - 1)).getValue() + ld.get((int) (numRep * 0.5)).getValue()));
        } else {
            pw.printf("Med cost : %.4f\n", ld.get((int) Math.floor(numRep * 0.5)).getValue());
        }

        pw.printf("Min cost : %.4f\n", ld.getLast().getValue());

        pw.println();

        pw.println("Max Ratio SL call-period GAP : " + gmaxRatioSLGapCallPeriod * 100 + " %");
        pw.println("Max Ratio SL period GAP : " + gmaxRatioSLGapPeriod * 100 + " %");

        pw.println();

        int numFeas = 0;

        double meanMaxRatioSLGapPeriod = 0.0;

        double meanMaxRatioSLGapCallPeriod = 0.0;

        // The per-run shortfall ratios are printed and summed only for infeasible runs; feasible
        // runs only add to numFeas.
        for (int r = 0; r < numRep; r++) {
            if (!feasible[r]) {
                pw.println("Rep[" + r + "] : Max ratio gap period : " + maxRatioSLGapPeriod[r] * 100 + " %");
                meanMaxRatioSLGapPeriod += maxRatioSLGapPeriod[r];
                pw.println("Rep[" + r + "] : Max ratio gap call period : " + maxRatioSLGapCallPeriod[r] * 100 + " %");
                meanMaxRatioSLGapCallPeriod += maxRatioSLGapCallPeriod[r];
            } else {
                numFeas++;
            }
        }

        pw.println();

        // Example: 7 feasible runs out of 10 gives 70.0 %.
        pw.println("Percentage long-run feasible solution : " + (100.0 * numFeas / numRep) + " %");
        // The means divide by the number of infeasible runs. When every run is feasible, 0.0 is
        // printed instead to avoid dividing by zero.
        pw.println("Mean max ratio SL gap period : "
                + (numFeas < numRep ? (meanMaxRatioSLGapPeriod / (numRep - numFeas)) * 100 : 0.0) + " %");
        pw.println("Mean max ratio SL gap call period : "
                + (numFeas < numRep ? (meanMaxRatioSLGapCallPeriod / (numRep - numFeas)) * 100 : 0.0) + " %");

        // The MIP gap and time averages are taken over all replications, feasible or not.
        gapMIPAvg /= (double) numRep;
        pw.println("\nAverage MIP gap : " + gapMIPAvg * 100 + " %");
        cpuAvg /= (double) numRep;
        pw.println("\nCPU AVERAGE: " + cpuAvg + " seconds");

        pw.close();
        System.out.println("Optimization completed!");
    }

}
