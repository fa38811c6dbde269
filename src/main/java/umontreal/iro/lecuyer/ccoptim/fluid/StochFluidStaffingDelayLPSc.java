/*
 * Chooses a whole number of agents for each group of a multi-skill call center by solving a series
 * of linear programs over sampled arrival scenarios. The programs minimize staffing cost while at
 * least ceil(numScenario*(1−delayTarget)) scenarios are fully served. init reads skills from the
 * router, agent costs and the scenario arrivals, and pre-fixes some scenario indicators. Each
 * solve rebuilds the whole model through createLinearProblem, whose bounds and rows depend on the
 * shared sets binFix1Set, binFix0Set and binUnfixSet. optimizeLP fixes indicators to 1 by trial
 * solves, while optimizeQuickGlobal bisects on the indicators' objective weight. optimize then
 * rounds staffing up, extracts flows and passes the fully served scenarios to BalanceFluidRouting.
 */
package umontreal.iro.lecuyer.ccoptim.fluid;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.ccoptim.util.Solver;
import umontreal.iro.lecuyer.ccoptim.util.SolverException;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Implements a staffing optimization algorithm using the LP algorithm.
 */
public class StochFluidStaffingDelayLPSc {
    /**
     * Supplies the scenario arrival matrix and the minimum server count, and is read inside init,
     * so it must be set before init runs.
     */
    private DelayScenarioGenerator scenarioGenerator = null;

    CallCenter cc = null;

    /**
     * Gates the printing of objective values, fractional staffing and indicator values; many other
     * messages are printed regardless.
     */
    boolean verbose = true;

    int numGroups = -1;

    int numTypes = -1;

    /**
     * Expected arrival rate of each call type, filled by init.
     */
    double[] arrivalRates = null;

    /**
     * Inverse of the first-period mean service time of each call type.
     */
    double[] serviceRates = null;

    int[] numAgents = null;

    /**
     * Per-agent cost of each group; it is the objective coefficient of the group's staffing column
     * and the weight used in getStaffingCost.
     */
    double[] agentCosts = null;

    /**
     * Objective of the most recent solve, set by solverSolve and used as the trial score in
     * optimizeLP.
     */
    double objValue = -1.0;

    /**
     * Rounded-up staffing from the last optimize call; null until then.
     */
    int[] optStaffing = null;

    double optObjective = 0.0;

    /**
     * Indexed [type][group][scenario]; entries for groups that cannot serve a type stay zero.
     */
    double[][][] optCallGroupAlloc = null;

    /**
     * Final indicator of each scenario rounded to 0 or 1; scenarios with 1 are handed to
     * BalanceFluidRouting.
     */
    int[] optBinaryScenario = null;

    /**
     * canServe[g][k] is true when the router lets group g serve call type k.
     */
    boolean[][] canServe = null;

    /**
     * Class instantiated by reflection each time the model is rebuilt.
     */
    Class defaultSolverClass = null;

    /**
     * Current model; setInitialConstraints frees it and replaces it on every rebuild.
     */
    Solver solver = null;

    /**
     * Column count of the current model, which is also the length of every coefficient row.
     */
    int totalVar = -1;

    /**
     * Loaded by name in init, which ends the process when loading fails.
     */
    String solverClassName = "umontreal.iro.lecuyer.ccoptim.util.Cplex12Solver";

    /**
     * Extra cost per skill beyond the first, used only for groups without a positive busy cost.
     */
    double skillCost = 0.1;

    /**
     * Number of call types each group can serve.
     */
    int[] skillCount = null;

    /**
     * Only picks the [IP] or [LP] tag in solverSolve's printout.
     */
    boolean solveIP = false;

    /**
     * groupSets[k] lists, in increasing order, the groups able to serve type k; flow columns exist
     * only for these pairs.
     */
    int[][] groupSets = null;

    int numScenario = -1;

    /**
     * Maps keys such as staff:, binlambda:, flow: and lambda: to column indices of the current
     * model; it is rebuilt with each model.
     */
    HashMap<String, Integer> varIndexMap = null;

    /**
     * Scenarios whose indicator is fixed to 1, so all of their arrivals must be served.
     */
    HashSet<Integer> binFix1Set = null;

    /**
     * Scenarios whose indicator is fixed to 0; their flows are only capped by arrivals.
     */
    HashSet<Integer> binFix0Set = null;

    /**
     * Scenarios whose indicator is free in [0,1]; optimizeLP loops until this set is empty.
     */
    HashSet<Integer> binUnfixSet = null;

    /**
     * Multiplied by delayTarget in init to get the share of scenarios pre-fixed to 0.
     */
    double binFixHighRatio = 0.2;

    /**
     * Multiplied by (1−delayTarget) to get the share pre-fixed to 1; at 0.0 none are.
     */
    double binFixLowRatio = 0.0;

    /**
     * Lower bound on the sum of all staffing columns.
     */
    int minTotalAgents = -1;

    /**
     * optimizeLP only tries candidates whose indicator lies within this distance of the first
     * candidate's value.
     */
    double roundStep = 0.2;

    /**
     * Upper limit on trial solves per iteration of optimizeLP.
     */
    int searchSize = 5;

    /**
     * Limit on scenarios sharing one indicator value in the trial list; at 1, only the first of
     * each run of equal values enters.
     */
    int maxSameBinValue = 1;

    // arrival volume per call type and scenario : scenarioLambda[i][s]
    double[][] scenarioLambda = null;

    /**
     * Share of scenarios allowed to go unserved; e.g. 0.25 with 100 scenarios requires 75 fully
     * served.
     */
    double delayTarget = -1;

    /**
     * Objective coefficient of every indicator; a negative value rewards raising indicators.
     * optimizeQuickGlobal overwrites it with the weight its search picks.
     */
    double binPenaltyCost = -0.001;

    /**
     * Small negative coefficient on each flow column, so among equal staffing costs the solver
     * prefers serving more.
     */
    double flowPenaltyCost = -0.0001;

    /**
     * The scenario count, target and generator are stored first because init reads all three.
     */
    public StochFluidStaffingDelayLPSc(CallCenter cc, int numScenario,
            double delayTarget, DelayScenarioGenerator scenGen) {
        this.numScenario = numScenario;
        this.delayTarget = delayTarget;
        this.scenarioGenerator = scenGen;
        init(cc);
    }

    /**
     * Expects the model file, scenario count, delay target, scenario mode from 1 to 3, and a fifth
     * argument; q in any case selects quick global rounding, anything else optimizeLP.
     */
    public static void main(String[] args) throws Exception {

        if (args.length < 5)
            {
                System.err.println("Must enter: " +
                        "<call center file> <number of scenarios> "
                        + "<delay target> <scenario mode> <q=quick rounding?>");
                System.exit(-1);
            }

        // obtain MSKCC parameters from file
        String mskParamsFilename = args[0];
        CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
        CallCenterParams mskccParams = (CallCenterParams) cnvCC
                .unmarshalOrExit(new File(mskParamsFilename));
        CallCenter cc = new CallCenter(mskccParams);
        cc.create();

        DecimalFormat df = new DecimalFormat("#.#");
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);

        // Modes 1, 2 and 3 pick the DelayIndep, DelayErlangC and DelayErlangA generators; other
        // values are rejected here.
        int scenarioMode = Integer.parseInt(args[3]);
        if (scenarioMode < 1 || scenarioMode > 3)
            throw new IllegalArgumentException(
                    "Error : Scenario Mode not available : "
                            + scenarioMode);

        DelayScenarioGenerator scenGen = null;
        if (scenarioMode == 1)
            scenGen = new DelayIndepScenarioGen(cc);
        else if (scenarioMode == 2)
            scenGen = new DelayErlangCScenarioGen(cc);
        else if (scenarioMode == 3)
            scenGen = new DelayErlangAScenarioGen(cc);

        StochFluidStaffingDelayLPSc fluid = null;

        int numScen = Integer.parseInt(args[1]);
        double delay = Double.parseDouble(args[2]);
        System.out.println("Delay scenario mode : " + scenarioMode);
        System.out.println("Target delay : " + delay);
        System.out.println("Number of scenarios : " + numScen);
        fluid = new StochFluidStaffingDelayLPSc(cc, numScen, delay, scenGen);

        boolean quickRound = args[4].equalsIgnoreCase("q");
        fluid.optimize(quickRound);

        double cost = fluid.getOptimalObjective();
        int[] staffing = fluid.getOptimalStaffing();

        System.out.print("\nstaffing = [");
        for (int i = 0; i < staffing.length; i++) {
            System.out
                    .printf("%d%s", staffing[i],
                            (i < staffing.length - 1 ? ", " : "]\n"));
        }
        System.out.println("cost : " + cost);

    } // end of main

    /**
     * Generates a new Solver for the linear optimization.
     * 
     * @return a new solver
     */
    public Solver generateSolver() {
        // Creates a fresh instance of defaultSolverClass through its no-argument constructor; on
        // an access or instantiation failure it prints the trace and ends the process with status
        // -2.
        Solver solver = null;
        try {
            solver = (Solver) defaultSolverClass.newInstance();
        } catch (IllegalAccessException e) {
            System.err.println("Error while instantiating new default Solver !");
            e.printStackTrace();
            System.exit(-2);
        } catch (InstantiationException e) {
            System.err.println("Error while instantiating new default Solver !");
            e.printStackTrace();
            System.exit(-2);
        }

        return solver;

    }

    /**
     * Takes effect at the next rebuild, since setInitialConstraints calls generateSolver each
     * time.
     */
    public void setDefaultSolver(Class c) {
        defaultSolverClass = c;
    }

    /**
     * Initializes the problem
     */
    public void init(CallCenter cc) {
        // The solver class is loaded before anything else; a load failure prints the trace and
        // ends the process with status 10.
        Class solverClass = null;
        try {
            solverClass = Class.forName(solverClassName);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(10);
        }
        if (solverClass == null)
            throw new IllegalArgumentException("Couldn't initialize the solver !");

        setDefaultSolver(solverClass);

        this.cc = cc;
        numGroups = cc.getNumAgentGroups();
        numTypes = cc.getNumInContactTypes();

        Router router = cc.getRouter();

        // set canServe array;
        canServe = new boolean[numGroups][numTypes];

        skillCount = new int[numGroups];

        // Fills canServe from the router and counts skills per group; a group serving types 0 and
        // 2 of three gets count 2.
        for (int i = 0; i < numGroups; i++) {
            int count = 0;
            for (int k = 0; k < numTypes; k++) {
                if (router.canServe(i, k)) {
                    canServe[i][k] = true;
                    count++;
                } else
                    canServe[i][k] = false;

            }
            skillCount[i] = count;

        }

        // initialize groupSets
        groupSets = new int[numTypes][];
        // Two passes per type: the first counts the serving groups to size the array, the second
        // fills it in increasing group order.
        for (int i = 0; i < numTypes; i++) {
            int count = 0;
            for (int g = 0; g < numGroups; g++) {
                if (canServe[g][i])
                    count++;
            }
            groupSets[i] = new int[count];
            int c = 0;
            for (int g = 0; g < numGroups && c < count; g++) {
                if (canServe[g][i])
                    groupSets[i][c++] = g;
            }
        }

        // Clears results of an earlier optimize run so the getters return null until the next one.
        optStaffing = null;
        optObjective = 0.0;
        optCallGroupAlloc = null;

        // initialize other parameters
        numAgents = new int[numGroups];

        // arrivalRates
        arrivalRates = new double[numTypes];
        for (int i = 0; i < numTypes; i++) {
            arrivalRates[i] = cc.getArrivalProcess(i)
                    .getExpectedArrivalRateB(1);
        }

        // serviceRates
        serviceRates = new double[numTypes];
        for (int i = 0; i < numTypes; i++) {
            MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimeGen();
            // we only need the first period here
            serviceRates[i] = 1. / sr.getMean(1);
        }

        // agent costs : if no busy cost is set,
        // use a cost based on the number of skills
        agentCosts = new double[numGroups];
        // Example: with skillCost 0.1, a group with three skills and no positive busy cost costs
        // 1.0 + 0.1*2 = 1.2 per agent.
        for (int i = 0; i < numGroups; i++) {
            if (cc.getCallCenterParams().getAgentGroups().get(i).getBusyCost() > 0)
                agentCosts[i] = cc.getCallCenterParams().getAgentGroups()
                        .get(i).getBusyCost();
            else
                agentCosts[i] = 1.0 + skillCost * (skillCount[i] - 1);
        }

        // setup scenario
        scenarioLambda = scenarioGenerator.generateScenario(numScenario,
                delayTarget);
        // Prints each type's mean over scenarios; with numScenario at zero the division yields
        // NaN.
        for (int i = 0; i < numTypes; i++) {
            double mean = 0.0;
            for (int s = 0; s < numScenario; s++) {
                mean += scenarioLambda[i][s];
            }
            mean /= numScenario;
            System.out.println("Mean call number [" + i + "] = " + mean);
        }

        // With the defaults and delayTarget 0.25, highRatio = 0.05, so 5 of 100 scenarios get
        // pre-fixed to 0, and lowRatio = 0.75*0.0 = 0.
        double highRatio = delayTarget * binFixHighRatio;
        double lowRatio = (1 - delayTarget) * binFixLowRatio;

        // initialize binfixset
        binFix1Set = new HashSet<Integer>();
        binFix0Set = new HashSet<Integer>();
        binUnfixSet = new HashSet<Integer>();

        // binUnfixSet - contains all scenario initially
        for (int s = 0; s < numScenario; s++) {
            // Every scenario starts free; the heuristic then removes the ones it fixes, so this
            // filling must come first.
            binUnfixSet.add(s);
        }

        // set binFix according to max/min arrival rate
        initBinFixSetHeuristic(highRatio, lowRatio);

        // For example, a minimum server count of 12 gives a floor of 11 agents in total; a count
        // of 0 gives 0.
        minTotalAgents = Math
                .max(scenarioGenerator.findMinServerDelay(delayTarget) - 1, 0);
        System.out.println("Minimum total agents : " + minTotalAgents);
    }

    /**
     * Rebuilds the entire model from the current fix sets and penalties: a fresh index map, new
     * solver, columns, objective and base rows, then the scenario rows. Any change to the sets or
     * to binPenaltyCost needs this call before the next solve.
     */
    public void createLinearProblem(boolean quickGlobalRound) {

        // clear all current parameters and variables
        varIndexMap = new HashMap<String, Integer>();

        // setup initial constraints
        setInitialConstraints();

        // add binary scenario constraints
        addBinConstraints(quickGlobalRound);
    }

    /**
     * Solves the current model, records objValue and returns the column values, indexed as in
     * varIndexMap. A SolverException passes through optimizeLP and optimizeQuickGlobal unhandled.
     */
    protected double[] solverSolve() throws SolverException {
        solver.solve();
        objValue = solver.getObjValue();
        if (verbose) {
            System.out.printf("%sObjective value : %f\n", (solveIP ? "[IP]"
                    : "[LP]"), objValue);
        }
        return solver.getSolution();
    }

    /**
     * Runs one rounding scheme, rounds staffing up, stores flows and indicators, prints
     * diagnostics and then runs two BalanceFluidRouting passes.
     */
    public void optimize(boolean quickGlobalRound) {
        optObjective = 0.0;

        long startTime = System.currentTimeMillis();

        double[] solution = null;

        if (quickGlobalRound)
            solution = optimizeQuickGlobal();
        else
            solution = optimizeLP(roundStep, searchSize);

        // round to nearest ceiling integer unit (account for rounding error)
        optStaffing = new int[numGroups];
        // Subtracting 1e-5 before the ceiling absorbs solver noise: 3.000004 gives 3, while 3.2
        // gives 4. Index i is valid because staffing columns come first.
        for (int i = 0; i < numGroups; i++) {
            optStaffing[i] = (int) Math.ceil(solution[i] - 0.00001);
        }
        optObjective = getStaffingCost(optStaffing);

        // Uses varIndexMap from the last model built, which matches solution because every rebuild
        // assigns columns in the same order.
        optCallGroupAlloc = new double[numTypes][numGroups][numScenario];
        for (int i = 0; i < numTypes; i++) {
            for (int j = 0; j < groupSets[i].length; j++) {
                for (int s = 0; s < numScenario; s++) {
                    optCallGroupAlloc[i][groupSets[i][j]][s] = solution[getHashMapFlowIndex(
                            i, groupSets[i][j], s)];
                }
            }
        }

        optBinaryScenario = new int[numScenario];
        for (int s = 0; s < numScenario; s++) {
            // Indicators are rounded to the nearest of 0 and 1.
            optBinaryScenario[s] = (int) Math.round(solution[getHashMapBinLambdaIndex(s)]);
        }

        if (verbose) {
            System.out.println("Objective value with integer number of agents : "
                    + getStaffingCost(optStaffing));
            printNumAgents(optStaffing);
        }

        System.out.println("\nOptimization time : "
                + (System.currentTimeMillis() - startTime) * 0.001 + " sec");

        // debug display
        double[][] alloc = StochFluidStaffingDelaySc.getAvgCallGroupAlloc(getOptimalFlowAllocation());

        System.out.println("\n[Call, Group] average agent allocation : ");
        for (int i = 0; i < numTypes; i++) {
            System.out.print("[Call " + i + "] : ");
            for (int g = 0; g < numGroups; g++) {
                if (alloc[i][g] > 0) {
                    System.out.printf("%.1f ", alloc[i][g]);
                } else
                    System.out.printf("0 ");
            }
            System.out.println();
        }

        // debug agent allocation ratio per call type
        double[][] callGroupRatio = StochFluidStaffingDelaySc.getCallGroupAllocRatio(alloc);

        System.out.println("\n[Call, Group] average agent allocation ratio : ");
        for (int i = 0; i < numTypes; i++) {
            System.out.print("[Call " + i + "] : ");
            for (int g = 0; g < numGroups; g++) {
                if (callGroupRatio[i][g] > 0) {
                    System.out.printf("%.3f ", callGroupRatio[i][g]);
                } else
                    System.out.printf("0     ");
            }
            System.out.println();
        }

        // debug group calls per agent
        double[][] groupCallRatio = StochFluidStaffingDelaySc.getGroupCallAllocRatio(alloc);

        System.out.println("\n[Group, Call] average calls per agent group ratio : ");
        for (int g = 0; g < numGroups; g++) {
            System.out.print("[Group " + g + "] : ");
            for (int i = 0; i < numTypes; i++) {
                if (groupCallRatio[g][i] > 0) {
                    System.out.printf("%.3f ", groupCallRatio[g][i]);
                } else
                    System.out.printf("0     ");
            }
            System.out.println();
        }

        // Only scenarios whose final indicator rounds to 1 are passed on.
        Set<Integer> goodScenSet = new HashSet<Integer>();
        for (int s = 0; s < numScenario; s++) {
            if (optBinaryScenario[s] == 1)
                goodScenSet.add(s);
        }
        BalanceFluidRouting bfr = new BalanceFluidRouting(cc, optStaffing,
                goodScenSet, scenarioLambda);

        System.out.println("========================================");
        System.out.println("\nBalance the fluid routing 1 : ");
        System.out
                .println("NO penalty cost on occupancy difference for individual scenario");
        // The first pass sets the average-occupancy penalty to 1e3 and the bad-scenario penalty to
        // 1e1 with per-scenario penalties off; the second keeps both and turns the per-scenario
        // penalty on at 1e3.
        bfr.setAvgOccuPenalty(1e3);
        bfr.setBadScenarioPenalty(1e1);
        bfr.setUseScenOccuPenalty(false);
        bfr.optimize();

        System.out.println("========================================");
        System.out.println("\nBalance the fluid routing 2 : ");
        System.out
                .println("WITH penalty cost on occupancy difference for individual scenario");
        bfr.setUseScenOccuPenalty(true);
        bfr.setScenOccuPenalty(1e3);
        bfr.optimize();

    }

    /**
     * Fixes indicators to 1 until ceil(numScenario*(1−delayTarget)) are fixed, then fixes the rest
     * to 0 and returns the final solution. Each iteration first takes every free indicator at or
     * above 0.999, then tries up to searchSize candidates by trial solves and keeps the one with
     * the lowest objective.
     */
    protected double[] optimizeLP(double step, int searchSize) {
        double[] solution = null;

        // Example: 100 scenarios and delayTarget 0.25 give 75.
        int binToRound1 =
                (int) Math.ceil(numScenario * (1 - delayTarget));

        double round1Thres = 0.999;

        int roundIt = 0;
        createLinearProblem(false);

        solution = solverSolve();
        if (verbose) {
            System.out.print("Num Agents (no round) : [");
            for (int i = 0; i < numGroups - 1; i++) {
                System.out.print(solution[i] + " , ");
            }
            System.out.println(solution[numGroups - 1] + "]");
        }

        // The loop ends because every pass either fixes at least one scenario, empties binUnfixSet
        // by quick rounding, or, once the count is met, moves all remaining scenarios to
        // binFix0Set.
        while (binUnfixSet.size() > 0) {
            roundIt++;
            System.out.println("\nIteration : " + roundIt);
            System.out.println("binSet.size = " + binUnfixSet.size());

            double bCount = 0;
            for (int s = 0; s < numScenario; s++)
                bCount += solution[getHashMapBinLambdaIndex(s)];
            System.out.println("bin ratio = " + (bCount / numScenario) * 100.);

            LinkedList<Diff<Integer, Double>> candVarList =
                    new LinkedList<Diff<Integer, Double>>();

            // perform quick 1-bin rounding if allowed
            Set<Integer> quickRoundSet = new HashSet<Integer>();

            System.out.println("Quick round to 1 binary var : ");
            // Quick rounding stops once binToRound1 are fixed; later high values go to the
            // candidate list instead.
            for (int b : binUnfixSet) {
                if (solution[getHashMapBinLambdaIndex(b)] >= round1Thres
                 && binFix1Set.size() < binToRound1) {
                    binFix1Set.add(b);
                    quickRoundSet.add(b);
                    System.out.print(b+", ");
                }
                else
                    candVarList.add(new Diff<Integer, Double>(b,
                            solution[getHashMapBinLambdaIndex(b)]));
            }
            System.out.println();
            // remove the scenarios rounded to 1 from the unfixed set
            binUnfixSet.removeAll(quickRoundSet);
            
            // clear all search variables if rounding to 1 is reach
            if (binFix1Set.size() >= binToRound1)
                candVarList.clear();

            // The first entry after sort and reverse sets the threshold; with step 0.2 and a first
            // value of 0.9, candidates need at least 0.7.
            if (candVarList.size() > 0) {
                Collections.sort(candVarList);
                Collections.reverse(candVarList);
                double roundThres = candVarList.getFirst().getValue() - step;

                LinkedList<Integer> candSearchList = new LinkedList<Integer>();
                LinkedList<Integer> sameBinValueList =
                        new LinkedList<Integer>();
                double sameBinValue = 1.1;
                int sameBinCount = 0;

                // A value lower by more than 1e-5 than the last accepted one opens a new run; a
                // near-equal value joins only while the run has fewer than maxSameBinValue members
                // and its arrivals differ from each member. sameBinValue starts at 1.1, so the
                // first candidate always enters.
                for (Diff<Integer, Double> d : candVarList) {
                    if (d.getValue() >= roundThres) {
                        if (d.getValue() + 1E-5 < sameBinValue) {
                            candSearchList.add(d.getEntity());

                            sameBinValueList.clear();
                            sameBinValueList.add(d.getEntity());

                            sameBinValue = d.getValue();
                            sameBinCount = 1;
                        } else if (sameBinCount < maxSameBinValue
                                   && !containsScenario(sameBinValueList, d.getEntity())) {
                            // for equal bin values, only add scenarios whose
                            // arrival vectors differ from those already selected
                            candSearchList.add(d.getEntity());

                            sameBinValueList.add(d.getEntity());
                            sameBinCount++;

                        }
                        // Stops collecting once searchSize candidates are chosen.
                        if (candSearchList.size() >= searchSize)
                            break;
                    }
                }

                int bestScen = -1;
                double bestScore = Double.POSITIVE_INFINITY;

                System.out.println("Bin search candidate : "
                        + candSearchList.toString());
                // Each trial fixes s to 1, rebuilds and solves, then undoes the change so every
                // trial starts from the same sets.
                for (int s : candSearchList) {
                    binUnfixSet.remove(s);
                    binFix1Set.add(s);
                    createLinearProblem(false);

                    System.out.print("b[" + s + "] ("
                            + solution[getHashMapBinLambdaIndex(s)]
                            + ") : ");
                    // The returned values are discarded; solution still holds the values from
                    // before the trials, which the later prints use.
                    solverSolve();
                    double score = objValue;

                    if (score < bestScore) {
                        bestScore = score;
                        bestScen = s;
                    }
                    // remove scenario from binFix1 again
                    binUnfixSet.add(s);
                    binFix1Set.remove(s);
                }

                // move bestscen to binfix1set
                binUnfixSet.remove(bestScen);
                // bestScen is set, since candSearchList always holds the first candidate and every
                // trial records a score below infinity unless the objective is infinite.
                binFix1Set.add(bestScen);
                System.out.printf("Set binary [%d] to 1 ( %f ) \n",
                        bestScen, solution[getHashMapBinLambdaIndex(bestScen)]);

            }

            // Once enough are fixed, every remaining free scenario goes to binFix0Set, which
            // empties binUnfixSet and ends the loop after one more solve.
            if (binFix1Set.size() >= binToRound1) {
                System.out.print("\nSet binary variables to 0 : ");
                for (int s : binUnfixSet) {
                    System.out.print(s + ", ");
                    binFix0Set.add(s);
                }
                binUnfixSet.clear();
                System.out.println();
            }

            // Re-solves with the new fixes; its indicators drive the next iteration.
            createLinearProblem(false);
            solution = solverSolve();
            if (verbose) {
                System.out.print("Num Agents (no round) : [");
                for (int i = 0; i < numGroups - 1; i++) {
                    System.out.print(solution[i] + " , ");
                }
                System.out.println(solution[numGroups - 1] + "]");
            }
        }
        if (verbose) {
            double bCount = 0;
            System.out.print("bin variables: ");
            for (int s = 0; s < numScenario; s++) {
                System.out.print(Math.round(solution[getHashMapBinLambdaIndex(s)])
                        + ", ");
                bCount += solution[getHashMapBinLambdaIndex(s)];
            }
            System.out.println(" : b = " + (bCount / numScenario) * 100.);
            System.out.println("Round iteration needed : " + roundIt);
        }
        return solution;
    }

    /**
     * Drops the count row and instead tunes the indicators' objective weight, calling a weight
     * feasible when at least binToRound1 indicators reach 0.9999. It brackets a feasible lowPen
     * and an infeasible highPen, bisects until they differ by at most 1e-4, and keeps the weight
     * whose rounded-up staffing was cheapest. It then re-solves with that weight, fixes the top
     * indicators to 1 and the rest to 0, and solves once more.
     */
    protected double[] optimizeQuickGlobal() {
        double[] solution = null;

        int binToRound1 =
                (int) Math.ceil(numScenario * (1 - delayTarget));

        double round1Thres = 0.9999;

        System.out.println("Execute quick global rounding algorithm");

        // find min and max range of bin penalty cost
        double highPen = binPenaltyCost;
        // With the default of -0.001, lowPen = min(-1, -0.01) = -1.
        double lowPen = Math.min(-1, binPenaltyCost * 10);
        double midPen = 0;

        double bestPen = 0;
        double bestCost = Double.POSITIVE_INFINITY;
        boolean done = false;

        System.out.println("Find min value:");
        // Each failure multiplies lowPen by 10, e.g. -1, -10, -100, and the failed value becomes
        // highPen.
        do {
            solution = solveQuickRound(lowPen, round1Thres, true);
            if (solution == null) {
                highPen = lowPen;
                lowPen *= 10;
                System.out.println("New min value : " + lowPen);
            }
            else done = true;
        }
        while (!done);

        done = false;
        System.out.println("Find max value:");
        // While highPen stays feasible it becomes lowPen and highPen moves toward zero, e.g.
        // -0.001 to -0.0001; once it gets above -1e-10 it jumps to 1e-4 and then grows by 10% per
        // step.
        do {
            solution = solveQuickRound(highPen, round1Thres, true);
            if (solution != null) {
                lowPen = highPen;
                if (highPen < 0) highPen *= 0.1;
                else highPen *= 1.1;

                if (highPen < 0 && highPen > -1E-10) highPen = 1e-4;
                System.out.println("New max value : " + highPen);
            }
            else done = true;
        }
        while (!done);

        // Kept as the answer when no midpoint improves bestCost.
        bestPen = lowPen;
        System.out.println("Initial penalty range : [ " + lowPen +
                           " , " + highPen + " ]");

        done = false;
        int itCount = 1;
        // lowPen stays feasible and highPen infeasible; each midpoint replaces one of them,
        // halving the gap.
        while (highPen - lowPen > 1e-4) {
            System.out.println("\nIteration : " + (itCount++));
            midPen = (highPen + lowPen) * 0.5;
            System.out.println("Testing binary penalty cost : " + midPen);

            solution = solveQuickRound(midPen, round1Thres, false);
            if (solution != null) {
                int[] staffing = new int[numGroups];
                // Rounds with a plain ceiling, without the 1e-5 tolerance optimize applies.
                for (int g = 0; g < numGroups; g++)
                    staffing[g] = (int) Math.ceil(solution[getHashMapStaffingIndex(g)]);
                double staffCost = getStaffingCost(staffing);
                if (staffCost < bestCost) {
                    bestCost = staffCost;
                    bestPen = midPen;

                    System.out.println("Found better solution cost " + bestCost +
                                       " \t with penalty cost : " + bestPen);
                }

                lowPen = midPen;
            }
            else
                highPen = midPen;
        }
        System.out.println("\nBinary seach finished !");

        // perform again to round up
        System.out.println("Solving best penalty cost: " + bestPen);
        // Stored in the field, so the chosen weight stays in effect for later rebuilds.
        binPenaltyCost = bestPen;
        createLinearProblem(true);
        solution = solverSolve();

        // explicitely put the best fit to binFix1Set
        binFix1Set.clear();
        // With binUnfixSet empty, every scenario outside binFix1Set gets bounds [0,0] at the next
        // rebuild, so no indicator is free.
        binFix0Set.clear();
        binUnfixSet.clear();

        ArrayList<Diff<Integer, Double>> binList =
                new ArrayList<Diff<Integer, Double>>();
        // Only indicators at or above 0.9999 qualify; the first binToRound1 entries after sort and
        // reverse are fixed to 1.
        for (int s = 0; s < numScenario; s++) {
            if (solution[getHashMapBinLambdaIndex(s)] >= round1Thres)
                binList.add(new Diff<Integer, Double>(s,
                        solution[getHashMapBinLambdaIndex(s)]));
        }
        Collections.sort(binList);
        Collections.reverse(binList);
        for (int i = 0; i < binToRound1; i++)
            binFix1Set.add(binList.get(i).getEntity());

        for (int s = 0; s < numScenario; s++)
            if (!binFix1Set.contains(s)) binFix0Set.add(s);
        System.out.println("Solving best penalty cost with fixed scenarios : ");
        createLinearProblem(true);
        solution = solverSolve();

        if (verbose) {
            double bCount = 0;
            System.out.print("bin variables: ");
            for (int s = 0; s < numScenario; s++) {
                System.out.print(Math.round(solution[getHashMapBinLambdaIndex(s)])
                        + ", ");
                bCount += solution[getHashMapBinLambdaIndex(s)];
            }
            System.out.println(" : b = " + (bCount / numScenario) * 100.);

        }
        return solution;

    }

    /**
     * Solves once with the given weight and no count row, counting indicators at or above
     * round1Thres; returns null when fewer than binToRound1 reach it. With onePass it returns that
     * solution; otherwise it fixes the top qualifying ones to 1 and the rest to 0, re-solves,
     * restores the three sets and returns the fixed solution.
     */
    private double[] solveQuickRound(double binPenCost,
            double round1Thres,
            boolean onePass) {

        // The field is swapped only for the first build and restored before the fixed re-solve;
        // there every indicator is fixed, so its weight only adds a constant.
        double temp = binPenaltyCost;
        binPenaltyCost = binPenCost;

        createLinearProblem(true);
        double[] solution = solverSolve();

        int binToRound1 =
                (int) Math.ceil(numScenario * (1 - delayTarget));

        int count = 0;
        for (int s = 0; s < numScenario; s++) {
            if (solution[getHashMapBinLambdaIndex(s)] >= round1Thres) {
                count++;
            }
        }

        System.out.println("Bin count : " + count + " \t target : " + binToRound1);
        // restore the original penalty cost
        binPenaltyCost = temp;

        if (count >= binToRound1) {
            if (onePass) return solution;

            // save the original sets, fix the best scenarios and solve once more
            HashSet<Integer> origBinFix1Set = new HashSet<Integer>(binFix1Set);
            // Copies let the caller's fix state survive this trial.
            HashSet<Integer> origBinFix0Set = new HashSet<Integer>(binFix0Set);
            HashSet<Integer> origBinUnfixSet = new HashSet<Integer>(binUnfixSet);

            binFix1Set.clear();
            binFix0Set.clear();
            binUnfixSet.clear();

            ArrayList<Diff<Integer, Double>> binList =
                    new ArrayList<Diff<Integer, Double>>();

            for (int s = 0; s < numScenario; s++) {
                if (solution[getHashMapBinLambdaIndex(s)] >= round1Thres)
                    binList.add(new Diff<Integer, Double>(s,
                            solution[getHashMapBinLambdaIndex(s)]));
            }
            Collections.sort(binList);
            Collections.reverse(binList);

            for (int i = 0; i < binToRound1; i++) {
                binFix1Set.add(binList.get(i).getEntity());
            }
            for (int s = 0; s < numScenario; s++)
                if (!binFix1Set.contains(s)) binFix0Set.add(s);

            createLinearProblem(true);
            solution = solverSolve();

            binFix1Set.clear(); binFix1Set.addAll(origBinFix1Set);
            binFix0Set.clear(); binFix0Set.addAll(origBinFix0Set);
            binUnfixSet.clear(); binUnfixSet.addAll(origBinUnfixSet);


            return solution;
        }
        else 
            return null;
    }

    /**
     * Builds columns in a fixed order: staffing Y per group, indicator B per scenario, flow W per
     * type, serving group and scenario, then L per type and scenario. Example: 2 groups, 3
     * scenarios, type 0 served by groups 0 and 1 and type 1 by group 1 give 2 + 3 + 3*3 + 2*3 = 20
     * columns. Bounds and staffing rows below index by i and i+numGroups, relying on this order.
     */
    private void setInitialConstraints() {
        // set up array
        varIndexMap.clear();
        totalVar = 0;

        LinkedList<String> varNamesList = new LinkedList<String>();

        // staffing Var
        for (int i = 0; i < numGroups; i++) {
            setHashMapStaffingIndex(i, totalVar++);
            varNamesList.add("Y" + i);
        }
        // scenario indicator variables binLambda
        String[] binName = new String[numScenario];

        for (int s = 0; s < numScenario; s++) {
            setHashMapBinLambdaIndex(s, totalVar++);
            varNamesList.add("B" + s);
        }

        for (int i = 0; i < numTypes; i++) {
            for (int j = 0; j < groupSets[i].length; j++) {
                for (int s = 0; s < numScenario; s++) {
                    setHashMapFlowIndex(i, groupSets[i][j], s, totalVar++);
                    varNamesList.add("Wc" + i + "g" + groupSets[i][j] + "s" +
                                     s);
                }
            }
        }

        // lambda flow fraction
        for (int i = 0; i < numTypes; i++) {
            for (int s = 0; s < numScenario; s++) {
                setHashMapLambdaIndex(i, s, totalVar++);
                varNamesList.add("Lc" + i + "s" + s);
            }
        }

        // The previous model is released before a new solver replaces it.
        if (solver != null)
        {
            solver.free();
        }

        solver = generateSolver();

        double[] tempDLB = new double[totalVar];
        double[] tempDUB = new double[totalVar];

        String[] varNames = varNamesList.toArray(new String[0]);

        // staffing variable bounds
        for (int i = 0; i < numGroups; i++) {
            tempDLB[i] = 0.0;
            tempDUB[i] = Double.POSITIVE_INFINITY;
        }

        // binary scenario variable bounds : free, fixed to 1 or fixed to 0
        for (int i = 0; i < numScenario; i++) {
            // Free scenarios get [0,1], those in binFix1Set get [1,1], and all others, binFix0Set
            // included, get [0,0].
            if (binUnfixSet.contains(i)) {
                tempDLB[i + numGroups] = 0.0;
                tempDUB[i + numGroups] = 1.0;
            }
            else if (binFix1Set.contains(i)) {
                tempDLB[i + numGroups] = 1.0;
                tempDUB[i + numGroups] = 1.0;
            }
            else {
                tempDLB[i + numGroups] = 0.0;
                tempDUB[i + numGroups] = 0.0;
            }

        }

        for (int i = numGroups + numScenario; i < totalVar; i++) {
            tempDLB[i] = 0.0;
            tempDUB[i] = Double.POSITIVE_INFINITY;
        }

        solver.initVar(tempDLB, tempDUB, varNames);
        // objective

        double[] obj = new double[totalVar];
        // Cost is agentCosts on staffing, binPenaltyCost on indicators and flowPenaltyCost on
        // flows; L columns cost nothing.
        for (int i = 0; i < numGroups; i++)
            obj[getHashMapStaffingIndex(i)] = agentCosts[i];
        for (int s = 0; s < numScenario; s++)
            obj[getHashMapBinLambdaIndex(s)] = binPenaltyCost;
        for (int i = 0; i < numTypes; i++)
            for (int j = 0; j < groupSets[i].length; j++) {
                for (int s = 0; s < numScenario; s++) {
                    obj[getHashMapFlowIndex(i, groupSets[i][j], s)] =
                            flowPenaltyCost;
                }
            }
        solver.addMinimize(obj);

        // add constraint for maximum call allocation
        double[] coeff = null;
        // Per scenario and type, the flows sent to all serving groups cannot exceed that
        // scenario's arrivals.
        for (int s = 0; s < numScenario; s++) {
            for (int i = 0; i < numTypes; i++) {
                coeff = new double[totalVar];
                for (int j = 0; j < groupSets[i].length; j++) {
                    coeff[getHashMapFlowIndex(i, groupSets[i][j], s)] = 1;
                }
                double rhs = scenarioLambda[i][s];
                solver.addLe(coeff, rhs);
            }
        }

        // add constraint for staffing
        for (int s = 0; s < numScenario; s++) {
            // Per scenario and group, flows received from all types minus Y_g must be at most 0,
            // so every scenario is served within one common staffing; the -1 at column i relies on
            // staffing columns coming first.
            double[][] cArray = new double[numGroups][totalVar];
            for (int i = 0; i < numGroups; i++)
                cArray[i][i] = -1;
            for (int i = 0; i < numTypes; i++)
                for (int j = 0; j < groupSets[i].length; j++) {
                    cArray[groupSets[i][j]][getHashMapFlowIndex(i,
                            groupSets[i][j], s)] = 1;
                }

            for (int i = 0; i < numGroups; i++)
                solver.addLe(cArray[i], 0);
        }

        // Total staffing must reach minTotalAgents.
        coeff = new double[totalVar];
        for (int i = 0; i < numGroups; i++)
            coeff[i] = 1;
        solver.addGe(coeff, minTotalAgents);
    }

    /**
     * For free scenarios, served flow ≥ L ≥ arrivals*B, so B = 1 forces full service and B = 0.5
     * half of it. For scenarios in binFix1Set, served flow ≥ arrivals, which with the cap gives
     * equality. binFix0Set scenarios get no lower bound. With quickGlobalRound the count row is
     * left out and only the objective weight pushes indicators up.
     */
    public void addBinConstraints(boolean quickGlobalRound)
    {
        double[] coeff = null;

        // for unfixed scenarios, the served flow must cover the lambda variable
        for (int s : binUnfixSet) {
            for (int i = 0; i < numTypes; i++) {
                coeff = new double[totalVar];
                for (int j = 0; j < groupSets[i].length; j++) {
                    coeff[getHashMapFlowIndex(i,
                            groupSets[i][j], s)] = 1;
                }
                coeff[getHashMapLambdaIndex(i, s)] = -1;
                double rhs = 0;
                solver.addGe(coeff, rhs);
            }
        }

        // if in bin_ok_set .... satisfy ALL its flow balance completely
        for (int s : binFix1Set) {
            for (int i = 0; i < numTypes; i++) {
                coeff = new double[totalVar];

                for (int j = 0; j < groupSets[i].length; j++) {
                    coeff[getHashMapFlowIndex(i,
                            groupSets[i][j], s)] = 1;
                }

                double rhs = scenarioLambda[i][s];

                solver.addGe(coeff, rhs);
            }
        }

        // the lambda variable must cover the scenario load scaled by its binary variable
        for (int s : binUnfixSet) {
            for (int i = 0; i < numTypes; i++) {
                coeff = new double[totalVar];
                coeff[getHashMapLambdaIndex(i, s)] = 1;
                coeff[getHashMapBinLambdaIndex(s)] = -1 * scenarioLambda[i][s];
                solver.addGe(coeff, 0);
            }
        }

        // enough scenarios must be satisfied to reach the delay target
        if (!quickGlobalRound) {
            coeff = new double[totalVar];
            for (int s : binUnfixSet) {
                coeff[getHashMapBinLambdaIndex(s)] = 1;
            }
            // Example: 100 scenarios, delayTarget 0.25 and 30 already fixed to 1 require the free
            // indicators to sum to at least 45.
            double rhs = numScenario * (1 - delayTarget) - binFix1Set.size();
            solver.addGe(coeff, rhs);
        }
    }

    /**
     * Sums each scenario's arrivals over types and sorts the list; puts the first
     * floor(lowRatio*numScenario) entries in binFix1Set and the last floor(highRatio*numScenario)
     * in binFix0Set, then removes both groups from binUnfixSet. Ratios summing above 1 (with a
     * 1e-6 tolerance) are rejected.
     */
    public void initBinFixSetHeuristic(double highRatio, double lowRatio) {
        // For simplicity we only use total arrival rate lambda (i.e. sum of call
        // type arrivals)
        if (highRatio + lowRatio > 1.000001)
            throw new IllegalArgumentException(
                    "Error : Heuristic parameters high and low ratio sum is greater than 1 !");

        ArrayList<Diff<Integer, Double>> l = new ArrayList<Diff<Integer, Double>>(
                numScenario);
        for (int s = 0; s < numScenario; s++) {
            double sum = 0;
            for (int i = 0; i < numTypes; i++) {
                sum += scenarioLambda[i][s];
            }
            l.add(new Diff<Integer, Double>(s, sum));
        }

        Collections.sort(l);

        int nLow = (int) Math.floor(lowRatio * numScenario);
        int nHigh = (int) Math.floor(highRatio * numScenario);
        System.out.println("Heuristic bin round high : " + nHigh);
        System.out.println("Heuristic bin round low : " + nLow + "\n");

        for (int i = 0; i < nLow; i++) {
            binFix1Set.add(l.get(i).getEntity());
        }
        // Counts from the back: i = 1 picks the entry at numScenario−1.
        for (int i = 1; i <= nHigh; i++) {
            binFix0Set.add(l.get(numScenario - i).getEntity());
        }

        binUnfixSet.removeAll(binFix1Set);
        binUnfixSet.removeAll(binFix0Set);

    }

    public int[] getOptimalStaffing() {
        return optStaffing;
    }

    public double getOptimalObjective() {
        return optObjective;
    }

    /**
     * Returns the stored array itself, indexed [type][group][scenario].
     */
    public double[][][] getOptimalFlowAllocation() {
        return optCallGroupAlloc;
    }

    /**
     * Weights each group's agents by agentCosts and reads numGroups entries; costs {1.0, 1.2} with
     * staffing {3, 5} give 9.0.
     */
    public double getStaffingCost(int staffing[]) {
        double totalCost = 0;
        for (int i = 0; i < numGroups; i++)
            totalCost += agentCosts[i] * staffing[i];
        return totalCost;
    }

    /**
     * Writes the current model through the solver; on IOException it warns and returns false.
     */
    private boolean exportLP(String filename) {
        try {
            solver.writeLP(filename);
        }
        catch (IOException e) {
            System.err.println("Warning : Couldn't write model to file !");
            return false;
        }
        return true;
    }

    protected void printNumAgents(int[] staffing) {
        printNumAgents(staffing, verbose);
    }

    /**
     * Breaks the line before entries 0, 10, 20 and so on; the last entry is printed apart, so the
     * array must be non-empty.
     */
    protected void printNumAgents(int[] staffing, boolean print) {
        if (!print) return;
        System.out.print("\nNumber of agents = [ ");
        for (int j = 0; j < staffing.length - 1; j++) {
            if (j % 10 == 0) System.out.println();
            System.out.printf(staffing[j] + " , ");
        }
        System.out.println(staffing[staffing.length - 1] + " ]\n");
    }

    /**
     * True when a listed scenario has exactly the same arrivals as s for every type, compared by
     * exact double equality.
     */
    private boolean containsScenario(List<Integer> l, int s) {
        for (int s1 : l) {
            boolean same = true;
            for (int i = 0; i < numTypes; i++) {
                if (scenarioLambda[i][s] != scenarioLambda[i][s1]) {
                    same = false;
                    break;
                }
            }
            if (same) return true;
        }
        return false;
    }

    /**
     * Lookups return -1 when the key is absent, e.g. before the staffing columns of the current
     * model are registered.
     */
    protected int getHashMapStaffingIndex(int group) {
        String s = "staff:" + group;
        if (varIndexMap.containsKey(s))
            return varIndexMap.get(s).intValue();
        else
            return -1;
    }

    /**
     * Keeps the first index given for a key and returns false on a duplicate, which is why the map
     * is cleared before each layout.
     */
    protected boolean setHashMapStaffingIndex(int group, int index) {
        String s = "staff:" + group;
        if (!varIndexMap.containsKey(s)) {
            varIndexMap.put(s, index);

            return true;
        }
        else
            return false;

    }

    /**
     * Returns -1 for a group outside groupSets[type], since no flow column is created for that
     * pair.
     */
    protected int getHashMapFlowIndex(int type, int group, int scenario) {
        String s = "flow:" + type + "," + group + "," + scenario;
        if (varIndexMap.containsKey(s))
            return varIndexMap.get(s).intValue();
        else
            return -1;
    }

    /**
     * Same first-wins rule as the staffing setter, keyed by type, group and scenario.
     */
    protected boolean setHashMapFlowIndex(int type, int group, int scenario,
            int index)
    {
        String s = "flow:" + type + "," + group + "," + scenario;
        if (!varIndexMap.containsKey(s)) {
            varIndexMap.put(s, index);

            return true;
        }
        else
            return false;
    }

    /**
     * Returns -1 when no L column exists for the pair in the current model.
     */
    protected int getHashMapLambdaIndex(int type, int scenario) {
        String s = "lambda:" + type + "," + scenario;
        if (varIndexMap.containsKey(s))
            return varIndexMap.get(s).intValue();
        else
            return -1;
    }

    protected boolean setHashMapLambdaIndex(int type, int scenario, int index)
    {
        String s = "lambda:" + type + "," + scenario;
        if (!varIndexMap.containsKey(s)) {
            varIndexMap.put(s, index);

            return true;
        }
        else
            return false;
    }

    /**
     * Key is binlambda: plus the scenario; returns -1 when absent.
     */
    protected int getHashMapBinLambdaIndex(int scenario) {
        String s = "binlambda:" + scenario;
        if (varIndexMap.containsKey(s))
            return varIndexMap.get(s).intValue();
        else
            return -1;
    }

    protected boolean setHashMapBinLambdaIndex(int scenario, int index) {
        String s = "binlambda:" + scenario;
        if (!varIndexMap.containsKey(s)) {
            varIndexMap.put(s, index);

            return true;
        }
        else
            return false;
    }

}
