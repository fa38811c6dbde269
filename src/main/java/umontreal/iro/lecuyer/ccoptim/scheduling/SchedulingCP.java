/*
 * Searches for a low-cost integer schedule (agents per group and shift) for a multi-skill call
 * center by alternating CPLEX solves with simulation. The master model minimizes shift cost. It
 * links shift counts to per-period staffing, optionally through skill-transfer variables, and adds
 * fluid load-covering constraints. Each solve is rounded, turned into staffing and simulated; when
 * a service-level or abandonment target is missed, a finite-difference cut on the staffing
 * variables is added and the model re-solved, until targets are met or time runs out. An LP run
 * then rounds its fractional schedule with simulation guidance, and a local search can refine the
 * result. The methods share mutable state (scheduling, y, Z, the solver values,
 * worstCalls/worstPeriods), so the cut builders rely on cplexSolve and checkSL/checkAbandon having
 * just run.
 */
package umontreal.iro.lecuyer.ccoptim.scheduling;

import cern.colt.matrix.DoubleMatrix2D;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloLinearIntExpr;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloRange;
import ilog.cplex.IloCplex;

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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import umontreal.iro.lecuyer.ccoptim.cp.OptimizerException;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.util.Pair;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

/**
 * Cutting-plane scheduling optimizer combining a CPLEX model with simulation-based cuts.
 */

public class SchedulingCP {
  /**
   * Number of cplexSolve calls so far; it labels each intermediate solution in the log and divides
   * cplexTimeSec for the average time reported by optimize.
   */
  private int numCplexSolve = 0;
  /**
   * Master model, built by createInitialProblemMIP or createInitialProblemLP at the start of
   * solveCP, grown by the cut builders, and released by optimize after its final status is logged.
   */
  private IloCplex cplex;
  /**
   * Agents of group i on shift q; the array holds IloIntVar objects in the MIP and continuous
   * variables in the LP, and the objective is the sum of cost[i][q] times these.
   */
  private IloNumVar xVar[][];
  /**
   * Staffing of group i in period p, capped by shift coverage plus net transfers and bounded below
   * by the load arcs; all simulation cuts are written on these variables rather than on x.
   */
  private IloNumVar yVar[][];
  /**
   * Transfer variables keyed "z(p,from,to)"; a key exists only for a pair where 'to' is in Sminus
   * of 'from', and only when skill transfer is allowed, which is why every lookup elsewhere tests
   * containsKey first.
   */
  private HashMap<String, IloNumVar> zVar;
  /**
   * Solver values copied by cplexSolve after each solve; yVal is also the linearization point in
   * every cut's right-hand side.
   */
  private double yVal[][];
  private double xVal[][];
  /**
   * Keyed exactly like zVar.
   */
  private HashMap<String, Double> zVal;
  private int numGroups;
  private int numPeriods;
  private int numShifts;
  private int numTypes;
  /**
   * Objective coefficient per agent of group i on shift q, filled once in the constructor; getCost
   * reuses it to price integer schedules.
   */
  private double[][] cost;

  /**
   * Splus.get(i) lists groups whose agents may be moved into group i; Sminus.get(i) lists groups
   * that i may send agents to. With transfers off each entry is an empty set, so every loop over
   * them adds nothing.
   */
  private List<Set<Integer>> Splus;
  private List<Set<Integer>> Sminus;
  /**
   * psMatrix[p][s] is 1 when shift s covers period p; it is the shift matrix transposed into
   * period-major order and serves as the coverage coefficient throughout.
   */
  private byte psMatrix[][];

  /**
   * Rounded staffing from the last solve. Cut builders add subStep to one entry, simulate, then
   * subtract it again, so each perturbation starts from the same rounded base.
   */
  private int[][] y;
  /**
   * Current integer schedule (groups x shifts); getBestScheduling, getCost, the final report and
   * main all read this array.
   */
  private int[][] scheduling;
  /**
   * Rounded transfers Z[period][from][to]; entries stay zero for pairs that have no z variable.
   */
  private int[][][] Z;

  /**
   * Objective of the last solve; optimize uses it for the MIP gap.
   */
  private double objValue;

  private CallCenterParams mskccp;
  private SchedulingCPParams cutParams;
  private RepSimParams repsp;
  private CallCenterSim sim;
  private CallCenter callcenter = null;

  /**
   * Call types each group can serve according to router.canServe; the rounding heuristics use it
   * to decide which targets a group can influence.
   */
  private List<Set<Integer>> skillSets;

  /**
   * Filled by checkSL and checkAbandon and read right after by the cut builders; for status -1 the
   * two lists are parallel, entry k of each forming one violated (call, period) pair.
   */
  private List<Integer> worstPeriods = new ArrayList<Integer>();
  private List<Integer> worstCalls = new ArrayList<Integer>();

  /**
   * Cuts stored by key: "c,p" for single pairs here, the period index in cutsByCall, the call
   * index in cutsByPeriod, and a plain list for global cuts; SL and abandonment cuts share these
   * maps.
   */
  private HashMap<String, List<IloRange>> cuts = new HashMap<String, List<IloRange>>();
  private HashMap<String, List<IloRange>> cutsByCall = new HashMap<String, List<IloRange>>();
  private HashMap<String, List<IloRange>> cutsByPeriod = new HashMap<String, List<IloRange>>();
  private List<IloRange> cutsGlobal = new ArrayList<IloRange>();

  /**
   * Run log written to folder + "OUTPUT.txt"; optimize flushes and closes it at the end.
   */
  private PrintWriter log;
  private String folder;

  /**
   * Wall-clock seconds spent in simulation, summed by simEvalStaffing and by the local search.
   */
  private double simTimeSec = 0;
  private int numSimCall = 0;
  private double cplexTimeSec = 0;
  private double totalTimeSec;
  /**
   * Stream handed to the local search; a fresh MRG32k3a is created when the caller passes null.
   */
  private RandomStream rand = null;

  public double getTotalTimeSec() {
    return totalTimeSec;
  }

  public double getSimTimeSec() {
    return simTimeSec;
  }

  public double getCplexTimeSec() {
    return cplexTimeSec;
  }

  /**
   * Creates a Scheduling CP challenge instance
   *
   * @param ccp
   * @param cp
   * @param sim the simulator
   * @param folder the output folder
   * @param repsp
   * @param rand
   */
  public SchedulingCP(CallCenterParams ccp, SchedulingCPParams cp,
      CallCenterSim sim, String folder, RepSimParams repsp, RandomStream rand) {
    // Reads dimensions from the parameters, then derives coverage, skill sets, costs and transfer
    // sets, opens the log and validates abandonment thresholds; the CPLEX model is built only
    // later, when optimize runs.
    this.mskccp = ccp;
    this.cutParams = cp;
    this.repsp = repsp;

    numGroups = mskccp.getAgentGroups().size();
    numTypes = mskccp.getInboundTypes().size();
    numPeriods = mskccp.getNumPeriods();
    // The number of shifts is the number of rows of the shift matrix.
    numShifts = mskccp.getShiftMatrix().getRows().size();

    // the simulator
    this.sim = sim;
    if (rand != null)
      this.rand = rand;
    else
      this.rand = new MRG32k3a();

    // The call center comes from the same simulator that simEvalStaffing later resets, so router
    // and targets match the simulated model.
    callcenter = sim.getCallCenter();

    scheduling = new int[numGroups][numShifts];
    y = new int[numGroups][numPeriods];
    Z = new int[numPeriods][numGroups][numGroups];
    xVal = new double[numGroups][numShifts];
    yVal = new double[numGroups][numPeriods];
    zVal = new HashMap<String, Double>();

    boolean shiftMatrix[][] = (boolean[][]) ArrayConverter
        .unmarshalArray(mskccp.getShiftMatrix());
    psMatrix = new byte[numPeriods][numShifts];

    // Transpose: shiftMatrix is shift x period, psMatrix is period x shift; for example
    // shiftMatrix[2][5] true gives psMatrix[5][2] = 1.
    for (int p = 0; p < numPeriods; p++)
      for (int s = 0; s < numShifts; s++) {
        if (shiftMatrix[s][p])
          psMatrix[p][s] = 1;
        else
          psMatrix[p][s] = 0;
      }

    Router router = callcenter.getRouter();
    skillSets = new ArrayList<Set<Integer>>(numGroups);
    for (int i = 0; i < numGroups; i++)
      skillSets.add(new TreeSet<Integer>());

    // skillSets are TreeSets, so call types are iterated in increasing order wherever they are
    // walked.
    for (int i = 0; i < numGroups; i++)
      for (int j = 0; j < numTypes; j++) {
        if (router.canServe(i, j))
          skillSets.get(i).add(j);
      }

    if (cutParams.verbose) {
      System.out.println("Skill sets:");
      for (int i = 0; i < numGroups; i++)
        System.out.println("Group[" + i + "]: " + skillSets.get(i));
    }

    int[] shiftLengths = getShiftLengths(callcenter, cutParams.verbose);

    cost = new double[numGroups][numShifts];

    // With skillCost >= 0, cost grows with the group's skill count: a group with 3 skills,
    // skillCost 0.1 and an 8-period shift costs (1 + 2*0.1)*8 = 9.6, while a single-skill group
    // costs exactly the shift length. Otherwise the group's busy cost times shift length is used.
    if (cutParams.skillCost >= 0) {
      // skills cost
      callcenter.getRouterManager().initSkillCounts(mskccp.getRouter());
      for (int i = 0; i < numGroups; i++)
        for (int q = 0; q < numShifts; q++)
          cost[i][q] = (1.0 + (callcenter.getRouterManager().getSkillCount(i) - 1)
              * cutParams.skillCost) * shiftLengths[q];
    } else {
      // cost not related to skills
      for (int i = 0; i < numGroups; i++)
        for (int q = 0; q < numShifts; q++)
          cost[i][q] = callcenter.getCallCenterParams().getAgentGroups().get(i).getBusyCost()
              * shiftLengths[q];
    }

    Splus = new ArrayList<Set<Integer>>(numGroups);
    Sminus = new ArrayList<Set<Integer>>(numGroups);

    // Transfer sets are built only when skill transfer is allowed; otherwise each group still gets
    // empty sets so Splus.get(g) and Sminus.get(g) stay valid.
    if (cutParams.allowSkillTransfer)
      createSSet(Splus, Sminus, skillSets);
    else {
      for (int g = 0; g < numGroups; g++) {
        Splus.add(new TreeSet<Integer>());
        Sminus.add(new TreeSet<Integer>());
      }
    }

    /* Output buffer and file */
    this.folder = folder;
    try {
      // The folder string is concatenated directly with the file name, so it must end with a
      // separator, as main supplies.
      log = new PrintWriter(new BufferedWriter(new FileWriter(folder
          + "OUTPUT.txt")));
    } catch (Exception e) {
      System.out.println("Cannot create OUTPUT file !");
      e.printStackTrace();
    }

    if (!cutParams.solveIP) {
      System.out.println("roundLP Threshold : " + cutParams.roundLPThreshold);
      log.println("roundLP Threshold : " + cutParams.roundLPThreshold);
    }

    System.out.println("minRep for cutting-plane: " + cutParams.minSimRepCP);
    System.out.println("minRep for local search: " + cutParams.lsMinSimRep);
    System.out.println("minRep for local search check: " + cutParams.lsMaxSimRep);
    System.out.println("minRep: " + repsp.getMinReplications());
    log.println("minRep for cutting-plane: " + cutParams.minSimRepCP);
    log.println("minRep for local search: " + cutParams.lsMinSimRep);
    log.println("minRep for local search check: " + cutParams.lsMaxSimRep);
    log.println("minRep: " + repsp.getMinReplications());

    // Threshold layout matches the performance matrices: one row per call type plus an aggregate
    // row, one column per period plus an aggregate column, each extra index collapsing to 0 when
    // there is a single type or period. With 3 types and 4 periods it must have 4 rows, and each
    // of the 3 type rows 5 columns.
    if (cutParams.checkAbandon) {
      if (cutParams.abandonThresholdArray == null)
        throw new IllegalArgumentException("abandonThreshold "
            + "matrix parameter is required!");
      else {
        int globalCall = numTypes == 1 ? 0 : numTypes;
        int numP = numPeriods == 1 ? 0 : numPeriods;
        if (cutParams.abandonThresholdArray.length != globalCall + 1)
          throw new IllegalArgumentException("abandonThreshold parameter "
              + "has invalid size! It must have " + (globalCall + 1)
              + " rows!");
        for (int c = 0; c < globalCall; c++)
          if (cutParams.abandonThresholdArray[c].length != numP + 1)
            throw new IllegalArgumentException("abandonThreshold parameter "
                + "has invalid size at row index " + c
                + ". It must have a length of " + (numP + 1) + "!");
      }

      System.out.println ("Abandonment threshold targets:");
      for (int i=0; i < cutParams.abandonThresholdArray.length; i++)
        System.out.println ("Call type " + i + ": " +
            Arrays.toString (cutParams.abandonThresholdArray[i]));
    }
  }

  /**
   * Returns the length of each shift.
   * 
   * @param cc the call center
   * @param verbose 
   * @return the length of each shift
   */
  public static int[] getShiftLengths(CallCenter cc, boolean verbose) {
    // The period count comes from the call center's main periods, not from the parameter object.
    int numShifts = cc.getCallCenterParams().getShiftMatrix().getRows().size();
    int numPeriods = cc.getNumMainPeriods();

    int l[];
    
    // A "shiftLengths" property, if present, must be an int array and overrides the count; its
    // length must equal the number of shifts or an exception is thrown.
    if (cc.getProperties().containsKey("shiftLengths")) {
      // shift lengths given explicitly as a property
      l = (int[])cc.getProperties().get("shiftLengths");
      
      if (l.length != numShifts)
        throw new IllegalArgumentException("Property shiftLengths does not "
            + "have the same size as the number of shifts!");
    } else {
      l = new int[numShifts];

      boolean shiftMatrix[][] = (boolean[][]) ArrayConverter.unmarshalArray(cc
          .getCallCenterParams().getShiftMatrix());

      // Otherwise a shift's length is the number of periods it covers; a shift covering periods 2
      // to 9 has length 8.
      for (int s = 0; s < numShifts; s++) {
        int count = 0;
        for (int p = 0; p < numPeriods; p++)
          count += shiftMatrix[s][p] ? 1 : 0;
        l[s] = count;
      }
    }

    if (verbose) {
      System.out.println("Shift length: ");
      // Prints ten lengths per line, comma-separated.
      for (int i = 1; i <= numShifts; i++) {
        System.out.printf("%d%s", l[i - 1], (i % 10 == 0) ? "\n" : ",");
      }
      System.out.println();
    }

    return l;
  }

  /**
   * Create the sets of groups that can transfer agents to group i for i = 0,...,numgroups-1
   * 
   * The transfer is possible for any counts z <br>
   * 1. z variables: S_i(p)+ is the set of groups j who can transfer workers to i during period p <br>
   * 2. z variables: S_i(p)- is the set of groups j who receive workers from i during period p <br>
   * 
   * @param Splus S_i(p)+ (must be instantiated)
   * @param Sminus S_i(p)- (must be instantiated)
   * @param skillSets the skill set of each group
   */
  static void createSSet(List<Set<Integer>> Splus, List<Set<Integer>> Sminus,
      List<Set<Integer>> skillSets) {
    // Both lists are expected empty: sets are appended at indices 0..numGroups-1, so existing
    // entries would shift every index.
    if (Splus == null || Sminus == null || skillSets == null)
      throw new IllegalArgumentException(
          "Error: cannot pass null set as argument!");

    int numGroups = skillSets.size();
    for (int g = 0; g < numGroups; g++) {
      Splus.add(new TreeSet<Integer>());
      Sminus.add(new TreeSet<Integer>());
    }

    // For skill sets {0}, {0,1} and {0,1,2}: group 1 is the minimal superset of group 0 and group
    // 2 of group 1, so Sminus(1)={0}, Sminus(2)={1}, Splus(0)={1}, Splus(1)={2}. Group 2 does not
    // link to group 0 because group 1 lies between them.
    for (int g = 0; g < numGroups; g++)
      for (int j = 0; j < numGroups; j++) {
        if (g != j && verifyMinSuperset(g, j, skillSets)) {
          Splus.get(g).add(j);
          Sminus.get(j).add(g);
        }
      }
  }

  /**
   * Verify if group j is superset of X_i and if there does not exist an intermediate group k
   * 
   * @param i index of group X_i
   * @param j index of group X_j
   * @param skillSets the groups: X_0,X_1,...,X_n
   * @return true if X_j minimum superset (strict) of X_i, false otherwise
   */
  static boolean verifyMinSuperset(int i, int j, List<Set<Integer>> skillSets) {
    // Strictness comes from the size test, so two groups with equal skill sets are never linked.
    return skillSets.get(i).size() < skillSets.get(j).size()
        && skillSets.get(j).containsAll(skillSets.get(i))
        && !existsIntraSupersets(i, j, skillSets);
  }

  /**
   * Verify if there exists an intermediate group k such that i represents a subset of k and k subset of j.
   * 
   * @param i index of group X_i
   * @param j index of group X_j
   * @param skillSets the groups: X_0,X_1,...,X_n
   * @return true if there EXISTS an intermediate group such that X_i in X_k and X_k in X_j (strict)
   */
  static boolean existsIntraSupersets(int i, int j,
      List<Set<Integer>> skillSets) {
    // Looks for a k strictly between i and j in both size and containment; k equal to i or j is
    // skipped since those would satisfy containment trivially.
    for (int k = 0; k < skillSets.size(); k++) {
      if (k != i && k != j && skillSets.get(i).size() < skillSets.get(k).size()
          && skillSets.get(k).size() < skillSets.get(j).size()
          && skillSets.get(j).containsAll(skillSets.get(k))
          && skillSets.get(k).containsAll(skillSets.get(i)))
        return true;
    }
    return false;
  }

  private void createInitialProblemMIP() throws IloException {
    cplex = new IloCplex();

    // Solver output is silenced unless verbose.
    if (!cutParams.verbose)
      cplex.setOut(null);
    // Tree memory, time limit and relative gap are set only when the parameter is positive
    // (nonnegative for the gap); otherwise CPLEX defaults apply.
    if (cutParams.cplexTreLim > 0) {
      cplex.setParam(IloCplex.DoubleParam.TreLim, cutParams.cplexTreLim);
      System.out.println("Cplex TreLim: " + cutParams.cplexTreLim + " MB");
      log.println("Cplex TreLim: " + cutParams.cplexTreLim + " MB");
    }
    if (cutParams.cplexTiLim > 0) {
      cplex.setParam(IloCplex.DoubleParam.TiLim, cutParams.cplexTiLim);
      System.out.println("Cplex TiLim: " + cutParams.cplexTiLim + " sec");
      log.println("Cplex TiLim: " + cutParams.cplexTiLim + " sec");
    }

    if (cutParams.cplexEpGap >= 0) {
      cplex.setParam(IloCplex.DoubleParam.EpGap, cutParams.cplexEpGap);
      System.out.println("Cplex EpGap: " + cutParams.cplexEpGap);
      log.println("Cplex EpGap: " + cutParams.cplexEpGap);
    }

    xVar = new IloIntVar[numGroups][numShifts];
    for (int i = 0; i < numGroups; i++)
      for (int q = 0; q < numShifts; q++)
        xVar[i][q] = cplex.intVar(0, java.lang.Integer.MAX_VALUE, "x(" + i
            + "," + q + ")");

    yVar = new IloIntVar[numGroups][numPeriods];
    for (int i = 0; i < numGroups; i++)
      for (int p = 0; p < numPeriods; p++)
        yVar[i][p] = cplex.intVar(0, java.lang.Integer.MAX_VALUE, "y(" + i
            + "," + p + ")");

    zVar = new HashMap<String, IloNumVar>();

    // Each transfer pair is reached twice, once from the receiving group's Splus and once from the
    // sending group's Sminus, so containsKey keeps a single variable per key.
    if (cutParams.allowSkillTransfer) {
      for (int p = 0; p < numPeriods; p++)
        for (int i = 0; i < numGroups; i++) {
          for (int j : Splus.get(i)) {
            String key = "z(" + p + "," + j + "," + i + ")";
            if (!zVar.containsKey(key))
              zVar.put(key, cplex.intVar(0, java.lang.Integer.MAX_VALUE, key));
          }
          for (int j : Sminus.get(i)) {
            String key = "z(" + p + "," + i + "," + j + ")";
            if (!zVar.containsKey(key))
              zVar.put(key, cplex.intVar(0, java.lang.Integer.MAX_VALUE, key));
          }
        }
    }

    // skill-switching and staffing
    for (int i = 0; i < numGroups; i++)
      for (int p = 0; p < numPeriods; p++) {
        // For group i and period p: agents on covering shifts plus agents moved in minus agents
        // moved out must be at least y(i,p).
        IloLinearIntExpr lin = cplex.linearIntExpr();

        // Only covering shifts get a term, with coefficient 1.
        for (int q = 0; q < numShifts; q++)
          if (psMatrix[p][q] == 1)
            lin.addTerm(psMatrix[p][q], (IloIntVar) xVar[i][q]);

        for (int j : Splus.get(i))
          lin.addTerm(1, (IloIntVar) zVar.get("z(" + p + "," + j + "," + i + ")"));

        for (int j : Sminus.get(i))
          lin.addTerm(-1, (IloIntVar) zVar.get("z(" + p + "," + i + "," + j + ")"));

        cplex.addGe(lin, yVar[i][p], "(" + i + "," + p + ")");
      }

    // fluid covering constraint
    addLoadCoveringConstraints();

    // Cost is charged only on shift variables; y and z carry no cost.
    IloLinearNumExpr objExpr = cplex.linearNumExpr();
    for (int i = 0; i < numGroups; i++)
      for (int q = 0; q < numShifts; q++)
        objExpr.addTerm(cost[i][q], xVar[i][q]);

    cplex.addMinimize(objExpr);
  }

  private void createInitialProblemLP() throws IloException {
    // Same structure as the MIP but every variable is continuous and no CPLEX limits are set, so
    // the loop solves an LP relaxation and integer rounding happens later.
    cplex = new IloCplex();

    if (!cutParams.verbose)
      cplex.setOut(null);

    xVar = new IloNumVar[numGroups][numShifts];
    for (int i = 0; i < numGroups; i++)
      for (int q = 0; q < numShifts; q++)
        xVar[i][q] = cplex.numVar(0, Double.MAX_VALUE, "x(" + i + "," + q + ")");

    yVar = new IloNumVar[numGroups][numPeriods];
    for (int i = 0; i < numGroups; i++)
      for (int p = 0; p < numPeriods; p++)
        yVar[i][p] = cplex.numVar(0, Double.MAX_VALUE, "y(" + i + "," + p + ")");

    zVar = new HashMap<String, IloNumVar>();

    if (cutParams.allowSkillTransfer) {
      for (int p = 0; p < numPeriods; p++)
        for (int i = 0; i < numGroups; i++) {
          for (int j : Splus.get(i)) {
            String key = "z(" + p + "," + j + "," + i + ")";
            if (!zVar.containsKey(key))
              zVar.put(key, cplex.numVar(0, Double.MAX_VALUE, key));
          }
          for (int j : Sminus.get(i)) {
            String key = "z(" + p + "," + i + "," + j + ")";
            if (!zVar.containsKey(key))
              zVar.put(key, cplex.numVar(0, Double.MAX_VALUE, key));
          }
        }
    }

    // skill-switching and staffing
    for (int i = 0; i < numGroups; i++)
      for (int p = 0; p < numPeriods; p++) {
        IloLinearNumExpr lin = cplex.linearNumExpr();

        for (int q = 0; q < numShifts; q++)
          if (psMatrix[p][q] == 1)
            lin.addTerm(psMatrix[p][q], xVar[i][q]);

        for (int j : Splus.get(i))
          lin.addTerm(1.0, zVar.get("z(" + p + "," + j + "," + i + ")"));

        for (int j : Sminus.get(i))
          lin.addTerm(-1.0, zVar.get("z(" + p + "," + i + "," + j + ")"));

        cplex.addGe(lin, yVar[i][p], "(" + i + "," + p + ")");
      }

    // fluid covering constraint
    addLoadCoveringConstraints();

    IloLinearNumExpr objExpr = cplex.linearNumExpr();
    for (int i = 0; i < numGroups; i++)
      for (int q = 0; q < numShifts; q++)
        objExpr.addTerm(cost[i][q], xVar[i][q]);

    cplex.addMinimize(objExpr);
  }

  private void addLoadCoveringConstraints() throws IloException {
    Router router = callcenter.getRouter();

    // Missing load coefficients default to 1 per call type and a single value is broadcast to
    // every type; the expanded list is stored back in cutParams, so later reads see one entry per
    // type.
    if (cutParams.loadCoefficient == null) {
      List<Double> l = new ArrayList<Double>(numTypes);
      for (int i = 0; i < numTypes; i++)
        l.add(1.0);
      cutParams.setLoadCoefficient(l);
    } else {
      if (cutParams.loadCoefficient.length == 1 && numTypes > 1) {
        double value = cutParams.loadCoefficient[0];
        List<Double> l = new ArrayList<Double>(numTypes);
        for (int i = 0; i < numTypes; i++)
          l.add(value);
        cutParams.setLoadCoefficient(l);
      }
    }

    // Builds a fluid relaxation per period: a(p,c,i) is the busy capacity group i devotes to type
    // c.
    for (int p = 0; p < numPeriods; p++) {

      // arc list schedule (a)
      List<LinkedList<IloNumVar>> inArcs = new ArrayList<LinkedList<IloNumVar>>(
          numGroups);
      for (int g = 0; g < numGroups; g++)
        inArcs.add(new LinkedList<IloNumVar>());

      for (int c = 0; c < numTypes; c++) {

        IloLinearNumExpr lin = cplex.linearNumExpr();

        for (int i = 0; i < numGroups; i++)
          if (router.canServe(i, c)) {
            IloNumVar var = cplex.numVar(0, Double.POSITIVE_INFINITY, "a(" + p
                + "," + c + "," + i + ")");
            inArcs.get(i).add(var);

            // Uses the group-specific service time generator when the call factory has one,
            // otherwise the type's default generator.
            MultiPeriodGen gen = callcenter.getCallFactory(c)
                .getServiceTimesManager().getServiceTimeGen(i);
            if (gen == null)
              gen = callcenter.getCallFactory(c).getServiceTimeGen();

            // Service capacity of an arc is a divided by the mean service time. Call center period
            // indices are offset by one from model periods, hence p + 1.
            lin.addTerm(1.0 / gen.getMean(p + 1), var);
          }
        // load covering constraint: alpha * load
        double rhs = cutParams.loadCoefficient[c]
            * callcenter.getArrivalProcess(c).getExpectedArrivalRateB(p + 1);
        cplex.addGe(lin, rhs);
      }

      // Each group's staffing must cover the total load routed to it in that period.
      for (int g = 0; g < numGroups; g++) {
        IloLinearNumExpr lin = cplex.linearNumExpr();
        for (IloNumVar var : inArcs.get(g))
          lin.addTerm(1.0, var);
        cplex.addGe(yVar[g][p], lin);
      }
    }
  }

  /**
   * Solves, records timing and objective, copies x, y and z values, then fills the integer arrays
   * scheduling, y and Z by plain rounding for the MIP or threshold rounding for the LP; all later
   * simulations in the loop work on those integer arrays.
   */
  private IloCplex.Status cplexSolve() throws IloException {
    // optimize the problem and obtain solution.
    Clock timerCplex = new RealTimeClock();
    cplex.solve();
    cplexTimeSec += timerCplex.getSeconds();
    numCplexSolve++;

    IloCplex.Status status = cplex.getStatus();
    objValue = cplex.getObjValue();

    for (int g = 0; g < numGroups; g++)
      for (int p = 0; p < numPeriods; p++) {
        yVal[g][p] = cplex.getValue(yVar[g][p]);

        // Only keys present in zVar are read, since CPLEX has no variable for other pairs.
        for (int j = 0; j < numGroups; j++) {
          String key = "z(" + p + "," + g + "," + j + ")";
          if (zVar.containsKey(key))
            zVal.put(key, cplex.getValue(zVar.get(key)));
        }
      }

    for (int g = 0; g < numGroups; g++)
      for (int s = 0; s < numShifts; s++)
        xVal[g][s] = cplex.getValue(xVar[g][s]);

    if (cutParams.solveIP)
      getIntSolution(yVal, xVal, zVal);
    else
      getRoundLPSolution(yVal, xVal, zVal, cutParams.roundLPThreshold);

    return status;
  }

  private void getIntSolution(double[][] yVal, double[][] xVal,
      HashMap<String, Double> zVal) {
    for (int g = 0; g < numGroups; g++) {
      for (int s = 0; s < numShifts; s++) {
        // Adds 1E-10 before rounding, so a solver value lying a hair below a .5 boundary, such as
        // 2.49999999999, rounds up to 3.
        scheduling[g][s] = (int) Math.round(xVal[g][s] + 1E-10);
      }

      for (int p = 0; p < numPeriods; p++) {
        y[g][p] = (int) Math.round(yVal[g][p] + 1E-10);

        for (int j = 0; j < numGroups; j++) {
          String key = "z(" + p + "," + g + "," + j + ")";
          if (zVar.containsKey(key))
            Z[p][g][j] = (int) Math.round(zVal.get(key) + 1E-10);
        }
      }
    }
  }

  private void getRoundLPSolution(double[][] yVal, double[][] xVal,
      HashMap<String, Double> zVal, double threshold) {
    for (int g = 0; g < numGroups; g++) {
      for (int s = 0; s < numShifts; s++) {
        // Rounds x and y up only when the fractional part exceeds the threshold: with threshold
        // 0.3, 4.35 becomes 5 and 4.2 becomes 4.
        if (xVal[g][s] - Math.floor(xVal[g][s]) > threshold)
          scheduling[g][s] = (int) Math.ceil(xVal[g][s]);
        else
          scheduling[g][s] = (int) Math.floor(xVal[g][s]);
      }

      for (int p = 0; p < numPeriods; p++) {
        if (yVal[g][p] - Math.floor(yVal[g][p]) > threshold)
          y[g][p] = (int) Math.ceil(yVal[g][p]);
        else
          y[g][p] = (int) Math.floor(yVal[g][p]);

        for (int j = 0; j < numGroups; j++) {
          String key = "z(" + p + "," + g + "," + j + ")";
          // Transfers are always floored, so a rounded transfer is at most the LP transfer.
          if (zVar.containsKey(key))
            Z[p][g][j] = (int) Math.floor(zVal.get(key));
        }
      }
    }
  }

  private void getFinalSimRoundSolution(int roundNum, double stepSize) {
    if (cutParams.verbose)
      System.out.println("Performing Final Simulation Rounding");
    // Starts from floored x and raises fractional entries in batches of up to roundNum, simulating
    // after each batch, until the schedule meets every target or candidates run out; transfers are
    // rounded to nearest.
    log.println("Performing Final Simulation Rounding");

    for (int g = 0; g < numGroups; g++)
      for (int p = 0; p < numPeriods; p++) {
        for (int j = 0; j < numGroups; j++) {
          String key = "z(" + p + "," + g + "," + j + ")";
          if (zVar.containsKey(key))
            Z[p][g][j] = (int) Math.round(zVal.get(key));
        }
      }

    // The 0.001 slack makes a value such as 2.9995 count as 3 rather than 2.
    for (int g = 0; g < numGroups; g++) {
      for (int s = 0; s < numShifts; s++)
        scheduling[g][s] = (int) Math.floor(xVal[g][s] + 0.001);
    }

    LinkedList<Diff<Pair<Integer, Integer>, Double>> candList = new LinkedList<Diff<Pair<Integer, Integer>, Double>>();

    // Only entries with a fractional part strictly between 0.001 and 0.999 are candidates;
    // near-integer values are already settled by the floor above.
    for (int g = 0; g < numGroups; g++)
      for (int s = 0; s < numShifts; s++)
        if (xVal[g][s] > 0) {
          double frac = xVal[g][s] % 1;
          if (frac > 0.001 && frac < 0.999)
            candList.add(new Diff<Pair<Integer, Integer>, Double>(
                new Pair<Integer, Integer>(g, s), frac));
        }

    // Candidates are put in the reverse of Diff's natural order before batching.
    Collections.sort(candList);
    Collections.reverse(candList);

    int[][] staffing = getStaffing(scheduling);
    SimEvalResults res = simEvalStaffing(staffing);
    DoubleMatrix2D sl = res.sl;
    DoubleMatrix2D aban = res.abandon;
    boolean finished = isFeasible(sl, aban);
    // The acceptance bound starts at 1 - stepSize and a batch stops at the first candidate whose
    // fraction is below it; with stepSize 0.1 the bound runs 0.9, 0.8, 0.7 as batches come up
    // short.
    double bound = 1.0 - stepSize;
    int noImpactCount = 0;

    final int totalCand = candList.size();

    while (!finished && candList.size() > 0) {
      int count = 0;

      while (count < roundNum && candList.size() > 0) {
        Diff<Pair<Integer, Integer>, Double> d = candList.getFirst();
        if (d.getValue() < bound)
          break;

        int group = d.getEntity().getFirst();
        int shift = d.getEntity().getSecond();

        // evaluate the impact of rounding this variable and recompute simulation
        if (checkImpactFeasibility(group, shift, sl, aban)) {
          count++;
          scheduling[group][shift] = (int) Math.ceil(xVal[group][shift]);
        } else
          noImpactCount++;

        candList.removeFirst();
      }

      // A short batch lowers the bound so the next pass can accept smaller fractions.
      if (count < roundNum)
        bound -= stepSize;

      // One simulation per batch; impact checks in the next batch use these updated levels.
      staffing = getStaffing(scheduling);
      res = simEvalStaffing(staffing);
      sl = res.sl;
      aban = res.abandon;
      finished = isFeasible(sl, aban);

      // once feasible, the remaining candidates count as no-impact variables
      if (finished)
        noImpactCount += candList.size();
    }

    if (cutParams.verbose)
      System.out.println("Number of variables to round: " + totalCand
          + " , \t noImpactVariables: " + noImpactCount);

    log.println("Number of variables to round: " + totalCand
        + " , \t noImpactVariables: " + noImpactCount);

  }

  /*
   * Check if rounding the shift will have a negative impact on this group worst service level (for all calls and not
   * grouped by period and period and not grouped by call). Note: we assume the global target SL is the last column So
   * this function returns true if:
   * 
   * 1. CONDITION qos_mc < 1 - alpha: for: 1 call c and 1 period p 2 call c and all periods 3 all calls and 1 period p
   * 4 all calls and all periods
   * 
   * 2. CONDITION qos_ic < 1 - alpha with i a group that can serve type c and: 1 call c and 1 period p 2 call c and all
   * periods 3 all calls and 1 period p 4 all calls and all periods
   * 
   * else returns false Cost is not considered for now.
   * 
   * TODO this is not a good selection criteria since a call routed to this group can flow over so others groups so it
   * might be very hard for the other group to satisfy all calls of type c exclusively during a given period.
   */
  private boolean checkImpactFeasibility(int group, int shift,
      DoubleMatrix2D sl, DoubleMatrix2D aban) {
    // maxP and globalCall index the aggregate column and row, collapsing to 0 for a single period
    // or type, where the only entry doubles as the aggregate. The method returns true at the first
    // violated test, in the order: overall, all calls in a covered period, served types over all
    // periods, served type in a covered period; abandonment follows the same pattern when enabled.
    int maxP = numPeriods == 1 ? 0 : numPeriods;
    int globalCall = numTypes == 1 ? 0 : numTypes;

    // check SL constraints
    if (sl != null) {
      if (sl.get(globalCall, maxP) < callcenter.getServiceLevelParams(0)
          .getTarget(globalCall, maxP)) {
        return true;
      }
      for (int p = 0; p < numPeriods; p++)
        if (psMatrix[p][shift] == 1
            && sl.get(globalCall, p) < callcenter.getServiceLevelParams(0)
                .getTarget(globalCall, p)) {
          return true;
        }
      for (int c : skillSets.get(group))
        if (sl.get(c, maxP) < callcenter.getServiceLevelParams(0).getTarget(c,
            maxP)) {
          return true;
        }
      for (int c : skillSets.get(group))
        for (int p = 0; p < numPeriods; p++)
          if (psMatrix[p][shift] == 1
              && sl.get(c, p) < callcenter.getServiceLevelParams(0).getTarget(
                  c, p)) {
            return true;
          }
    }

    // check abandonment ratio
    if (aban != null && cutParams.checkAbandon) {
      double[][] abanTarget = cutParams.abandonThresholdArray;

      if (abanTarget[globalCall][maxP] < aban.get(globalCall, maxP)) {
        return true;
      }
      for (int c : skillSets.get(group))
        if (abanTarget[c][maxP] < aban.get(c, maxP)) {
          return true;
        }
      for (int p = 0; p < numPeriods; p++)
        if (psMatrix[p][shift] == 1
            && abanTarget[globalCall][p] < aban.get(globalCall, p)) {
          return true;
        }
      for (int c : skillSets.get(group))
        for (int p = 0; p < numPeriods; p++)
          if (psMatrix[p][shift] == 1 && abanTarget[c][p] < aban.get(c, p)) {
            return true;
          }
    }

    return false;
  }

  /**
   * This method is a different implementation of rounding of {@link #getFinalSimRoundSolution(int roundNum, double
   * stepSize)} It scores every fractional scheduling variable with {@link #evalImpactFeasibility} using the current
   * simulation results, rounds up the roundNum variables with the highest scores, re-simulates and re-evaluates the
   * scores.
   * 
   * @param roundNum
   */
  private void getFinalSimRoundSolution2(int roundNum) {
    if (cutParams.verbose)
      System.out.println("Performing Final Simulation Rounding 2");
    log.println("Performing Final Simulation Rounding 2");

    // As in the other rounding: transfers to nearest, x floored with a 0.001 slack.
    for (int g = 0; g < numGroups; g++)
      for (int p = 0; p < numPeriods; p++) {
        for (int j = 0; j < numGroups; j++) {
          String key = "z(" + p + "," + g + "," + j + ")";
          if (zVar.containsKey(key))
            Z[p][g][j] = (int) Math.round(zVal.get(key));
        }
      }

    for (int g = 0; g < numGroups; g++) {
      for (int s = 0; s < numShifts; s++)
        scheduling[g][s] = (int) Math.floor(xVal[g][s] + 0.001);
    }

    // scheduling variables to round
    Set<Pair<Integer, Integer>> candSet = new HashSet<Pair<Integer, Integer>>();

    // Same candidate filter as getFinalSimRoundSolution: fractional part strictly between 0.001
    // and 0.999.
    for (int g = 0; g < numGroups; g++)
      for (int s = 0; s < numShifts; s++)
        if (xVal[g][s] > 0) {
          double frac = xVal[g][s] % 1;
          if (frac > 0.001 && frac < 0.999) {
            candSet.add(new Pair<Integer, Integer>(g, s));
          }
        }

    int[][] staffing = getStaffing(scheduling);
    SimEvalResults res = simEvalStaffing(staffing);
    DoubleMatrix2D sl = res.sl;
    DoubleMatrix2D aban = res.abandon;
    boolean finished = isFeasible(sl, aban);

    final int totalCand = candSet.size();

    while (!finished && candSet.size() > 0) {
      LinkedList<Diff<Pair<Integer, Integer>, Double>> scoreList = new LinkedList<Diff<Pair<Integer, Integer>, Double>>();

      for (Pair<Integer, Integer> p : candSet) {
        int group = p.getFirst();
        int shift = p.getSecond();

        // evaluate the impact of rounding this variable
        double score = evalImpactFeasibility(group, shift, sl, aban);

        // The weight favors larger fractions: impact 3 with fraction 0.7 scores 3*1.2 = 3.6, with
        // fraction 0.1 only 3*0.6 = 1.8. Candidates with zero impact are skipped this round but
        // stay in candSet for later rounds.
        if (score > 0)
          scoreList.add(new Diff<Pair<Integer, Integer>, Double>(p, score
              * ((xVal[group][shift] % 1) + 0.5)));
      }

      // If no candidate touches a violated target the loop ends even while the schedule is
      // infeasible, and the leftover candidates are reported as no-impact.
      if (scoreList.isEmpty())
        break;

      Collections.sort(scoreList);
      Collections.reverse(scoreList);

      LinkedList<Pair<Integer, Integer>> removeList = new LinkedList<Pair<Integer, Integer>>();

      int count = 0;
      // Takes up to roundNum entries from the front of the reversed list, each raised to the
      // ceiling of its LP value.
      while (count < roundNum && scoreList.size() > 0) {
        count++;

        Diff<Pair<Integer, Integer>, Double> d = scoreList.getFirst();
        int group = d.getEntity().getFirst();
        int shift = d.getEntity().getSecond();

        // round the variable
        scheduling[group][shift] = (int) Math.ceil(xVal[group][shift]);
        scoreList.removeFirst();
        removeList.add(d.getEntity());
      }

      // Rounded entries leave the candidate set so they are not scored again.
      candSet.removeAll(removeList);

      staffing = getStaffing(scheduling);
      res = simEvalStaffing(staffing);
      sl = res.sl;
      aban = res.abandon;
      finished = isFeasible(sl, aban);
    }

    if (cutParams.verbose)
      System.out.println("Number of variables to round: " + totalCand
          + " , \t noImpactVariables: " + candSet.size());

    log.println("Number of variables to round: " + totalCand
        + " , \t noImpactVariables: " + candSet.size());

  }

  /*
   * This is an optimistic counting of the number of constraints that are violated and touched by rounding up this
   * variable. Returns a score that grows with the number of such violated constraints.
   */
  private double evalImpactFeasibility(int group, int shift, DoubleMatrix2D sl,
      DoubleMatrix2D aban) {
    // Runs the same four SL and four abandonment tests as checkImpactFeasibility, but adds 1 for
    // every violated test instead of stopping, and a call-period abandonment violation adds 1.5; a
    // group serving two short types in two covered periods scores at least 4 from the pair tests
    // alone.
    int maxP = numPeriods == 1 ? 0 : numPeriods;
    int globalCall = numTypes == 1 ? 0 : numTypes;

    double impact = 0;

    // check SL constraints
    if (sl != null) {
      if (sl.get(globalCall, maxP) < callcenter.getServiceLevelParams(0)
          .getTarget(globalCall, maxP)) {
        impact++;
      }
      for (int p = 0; p < numPeriods; p++)
        if (psMatrix[p][shift] == 1
            && sl.get(globalCall, p) < callcenter.getServiceLevelParams(0)
                .getTarget(globalCall, p))
          impact++;

      for (int c : skillSets.get(group))
        if (sl.get(c, maxP) < callcenter.getServiceLevelParams(0).getTarget(c,
            maxP)) {
          impact++;
        }
      for (int c : skillSets.get(group))
        for (int p = 0; p < numPeriods; p++)
          if (psMatrix[p][shift] == 1
              && sl.get(c, p) < callcenter.getServiceLevelParams(0).getTarget(c,
                  p)) {
            impact++;
          }
    }

    // check abandon ratio feasibility
    if (aban != null && cutParams.checkAbandon) {
      double[][] abanTarget = cutParams.abandonThresholdArray;

      if (abanTarget[globalCall][maxP] < aban.get(globalCall, maxP))
        impact++;

      for (int c : skillSets.get(group))
        if (abanTarget[c][maxP] < aban.get(c, maxP))
          impact++;

      for (int p = 0; p < numPeriods; p++)
        if (psMatrix[p][shift] == 1
            && abanTarget[globalCall][p] < aban.get(globalCall, p))
          impact++;

      for (int c : skillSets.get(group))
        for (int p = 0; p < numPeriods; p++)
          if (psMatrix[p][shift] == 1 && abanTarget[c][p] < aban.get(c, p))
            impact += 1.5; // call-period abandonment violations weigh more
    }

    return impact;
  }

  private void solveCP(boolean solveIP) throws IloException {
    Clock timer = new RealTimeClock();

    if (solveIP) {
      createInitialProblemMIP();
      System.out.println("SOLVE IP MODEL");
      log.println("SOLVE IP MODEL");
    } else {
      createInitialProblemLP();
      System.out.println("SOLVE LP MODEL");
      log.println("SOLVE LP MODEL");
    }

    // Holds the objective of the latest solve, and becomes the previous cost at the top of the
    // next pass.
    double bestCost = 0;

    /* Loop cutting plane algorithm */
    double[][] prevStaffing = null;
    // Negative sentinel: the loop test requires prevCplexCost > 0, so the first pass is not
    // flagged as looping.
    double prevCplexCost = -1 * 1000;

    // Every simulation in the cutting-plane loop uses minSimRepCP replications; simEvalStaffing
    // resets the simulator with repsp on each call, so this takes effect immediately.
    repsp.setMinReplications(cutParams.minSimRepCP);

    DoubleMatrix2D sl = null;
    DoubleMatrix2D aban = null;
    DoubleMatrix2D scheSL = null;
    DoubleMatrix2D scheAban = null;

    int statusSL = 0;
    int statusAban = 0;

    log.println("\n-----------------------------------------------------------------");

    while (true) {
      
      // Time is checked before solving and again after, so a long CPLEX solve cannot lead into a
      // round of simulations once the limit is passed.
      if (cutParams.maxCPUSec < timer.getSeconds()) {
        log.println("Break from cycle due to max CPU time: "
            + timer.getSeconds() + " sec");
        break;
      }
      
      // In LP mode the y values and cost of the previous solve are saved before cplexSolve
      // overwrites yVal.
      if (!cutParams.solveIP) {
        if (prevStaffing == null) {
          prevStaffing = new double[numGroups][numPeriods];
          prevCplexCost = -1 * 1000;
        } else {
          // previous solution
          copyArrayDouble(yVal, prevStaffing);
          prevCplexCost = bestCost;
        }
      }

      // solve the current master problem with cplex
      cplexSolve();
      int[][] staffing = getStaffing(scheduling);

      bestCost = cplex.getObjValue();

      log.println(" --- INTERMEDIATE SOLUTION (problem " + numCplexSolve
          + ") ---");
      log.println("Cplex cost: " + bestCost + "\n");

      if (cutParams.verbose) {
        System.out.println("Cplex cost: " + bestCost + "\n");

        if (!cutParams.solveIP)
          System.out.println("Rounded solution: " + getCost(scheduling));
      }

      // test loop
      boolean loopingCP = false;

      if (!cutParams.solveIP) {
        log.println("[Test loop] best cost: " + bestCost);
        log.println("[Test loop] previous cost: " + prevCplexCost);
        // Looping means the cost changed by under 1E-5 relatively and every y value stayed within
        // 1E-10, so the last cut did not move the LP solution.
        if (prevCplexCost > 0
            && Math.abs(bestCost - prevCplexCost) / prevCplexCost < 1E-5)
          loopingCP = isSameSolution(prevStaffing, yVal, 1E-10);
      }

      if (loopingCP) {
        System.out.println("WARNING: CP solution is looping!");
        log.println("WARNING: CP solution is looping!");
      }

      if (cutParams.maxCPUSec < timer.getSeconds()) {
        log.println("Stopping cutting-plane algorithm. Exceeded max CPU time: "
            + timer.getSeconds() + " sec");
        break;
      }

      printStaffing();

      // The rounded schedule (with transfers applied) is simulated first; if it meets every target
      // no SL cut is added, and sl keeps its value from the previous pass.
      SimEvalResults res = simEvalStaffing(staffing);
      scheSL = res.sl;
      scheAban = res.abandon;

      if (isFeasible(scheSL, scheAban)) {
        System.out.println("Scheduling solution is feasible!");
        log.println("Scheduling solution is feasible!");
        statusSL = 0;
        aban = scheAban;
      } else {

        // check staffing
        res = simEvalStaffing(y);
        sl = res.sl;
        aban = res.abandon;

        if (cutParams.verbose)
          System.out.println("Global SL: "
              + sl.get(sl.rows() - 1, sl.columns() - 1));
        log.println("Global SL: " + sl.get(sl.rows() - 1, sl.columns() - 1));

        statusSL = checkSL(sl);
      }

      // Looping forces statusSL to 0; statusAban is reset here but recomputed below when
      // abandonment checking is on, so in that case only SL cuts are suppressed.
      if (loopingCP) {
        log.println("WARNING: Cutting-plane is in a loop, overwriting statusSL = 0!\n");
        statusSL = 0;
        statusAban = 0;
      }

      log.flush();

      // Status codes from checkSL select one cut family per pass, from coarsest (global) to finest
      // (call-period pairs); each family reads worstCalls or worstPeriods as left by checkSL.
      switch (statusSL) {
      case -4:
        if (cutParams.verbose)
          System.out.println("Violation of the global SL");
        log.println("Violation of the global SL");
        addSLConstraintGlobal(sl);
        break;
      case -3:
        if (cutParams.verbose)
          System.out.println("Violation of the SL aggregated by call for periods " + worstPeriods);
        log.println("Violation of the SL aggregated by call for periods " + worstPeriods);
        addSLConstraintByCall(worstPeriods, sl);
        break;
      case -2:
        if (cutParams.verbose)
          System.out.println("Violation of the SL aggregated by period for calls " + worstCalls);
        log.println("Violation in the SL aggregated by period for calls " + worstCalls);
        addSLConstraintByPeriod(worstCalls, sl);
        break;
      case -1:
        if (cutParams.verbose)
          System.out.println("Violation of the SL for calls " + worstCalls + " in periods " + worstPeriods);
        log.println("Violation of the SL for calls " + worstCalls + " in periods " + worstPeriods);
        addSLConstraint(worstCalls, worstPeriods, sl);
      }

      // Abandonment uses whichever staffing was simulated last: the schedule if it was feasible,
      // else y. checkAbandon overwrites worstCalls and worstPeriods, so it must run after the SL
      // cut has read them.
      if (cutParams.checkAbandon) {
        // check abandonment
        statusAban = checkAbandon(aban);

        switch (statusAban) {
        case -4:
          System.out.println("Violation of global abandonment ratio");
          log.println("Violation of global abandonment ratio");
          addAbanConstraintGlobal(aban);
          break;
        case -3:
          System.out.println("Violation of abandonment ratio aggregated by call for periods " + worstPeriods);
          log.println("Violation of abandonment ratio aggregated by call for periods " + worstPeriods);
          addAbanConstraintByCall(worstPeriods, aban);
          break;
        case -2:
          System.out.println("Violation of abandonment ratio aggregated by period for calls " + worstCalls);
          log.println("Violation of abandonment ratio aggregated by period for calls " + worstCalls);
          addAbanConstraintByPeriod(worstCalls, aban);
          break;
        case -1:
          System.out.println("Violation of abandonment ratio for calls " + worstCalls + " in periods " + worstPeriods);
          log.println("Violation of abandonment ratio for calls " + worstCalls + " in periods " + worstPeriods);
          addAbanConstraint(worstCalls, worstPeriods, aban);
        }
      }

      // The loop ends only when neither check found a violation; otherwise the new cuts are in the
      // model and the next pass re-solves.
      if (statusSL == 0 && statusAban == 0) {
        System.out.println("OPTIMAL SOLUTION");
        log.println("OPTIMAL SOLUTION");
        break;
      }

      log.println("\n-----------------------------------------------------------------");

      log.flush();
    }

    // After an LP run, simulation-guided rounding in batches of 2 turns fractional shift counts
    // into the integer schedule, with the larger replication count lsMaxSimRep.
    if (!solveIP) {
        // this is a different implementation of the rounding procedure (based on calculating scores)
        repsp.setMinReplications(cutParams.lsMaxSimRep);
        getFinalSimRoundSolution2(2);
        if (cutParams.verbose)
          System.out.println("Final round solution cost: " + getCost(scheduling));
        log.println("Final round solution cost: " + getCost(scheduling));
    }
    
    log.println("\n\n-------------------------------------------------");
    log.println("-----------SOLUTION AFTER FIRST STAGE------------");
    log.println("-------------------------------------------------");

    printSolution();

    log.println("The skill transfer Z variables (period, orig group, dest group):");
    // Logs only pairs that have a variable and a positive rounded transfer.
    for (int p = 0; p < numPeriods; p++)
      for (int i = 0; i < numGroups; i++)
        for (int j = 0; j < numGroups; j++) {
          String key = "z(" + p + "," + i + "," + j + ")";
          if (zVar.containsKey(key) && Z[p][i][j] > 0)
            log.println(key + ": " + Z[p][i][j]);
        }
  }

  private static void copyArrayDouble(double[][] source, double[][] dest) {
    // Copies row by row into an existing array; each dest row must be at least as long as its
    // source row.
    for (int i = 0; i < source.length; i++)
      System.arraycopy(source[i], 0, dest[i], 0, source[i].length);
  }

  /**
   * Gets the number of simulation calls
   * 
   * @return the number of simulation calls
   */
  public int getNumSimCall() {
    return numSimCall;
  }

  /* Check if solutions have the same staffing vector */
  private boolean isSameSolution(double[][] s, double[][] t, double e) {
    // True when every entry differs by at most e; t must be at least as large as s in both
    // dimensions.
    for (int i = 0; i < s.length; i++)
      for (int j = 0; j < s[i].length; j++)
        if (Math.abs(s[i][j] - t[i][j]) > e)
          return false;
    return true;
  }

  private void localSearch(int maxCPUSec) {
    // Seeds the local search with the current schedule and rounded transfers, runs it with
    // replication bounds lsMinSimRep and lsMaxSimRep, increment 0.5 and the given time, then
    // adopts its best schedule and recomputes y; its simulation time and calls are added to this
    // object's totals.
    SchedLocalSearch sls = new SchedLocalSearch(mskccp, sim, log, repsp, rand);
    sls.setSchedules(scheduling);
    sls.setSkillTransferVariables(Z);
    sls.setSkillCost(cutParams.skillCost);
    double incrRep = 0.5;
    sls.setVerbose(cutParams.verbose);
    sls.setAllowSkillTransfer(cutParams.allowSkillTransfer);
    sls.localSearch(null, cutParams.lsMinSimRep, cutParams.lsMaxSimRep, incrRep,
        maxCPUSec);
    scheduling = sls.getBestSchedules();
    y = getStaffing(scheduling);
    simTimeSec += sls.getSimTimeSec();
    numSimCall += sls.getNumSimCall();
  }

  /**
   * Executes the optimization.
   * 
   * @throws IloException
   */
  public void optimize() throws IloException {

    // Runs the cutting-plane phase, logs CPLEX figures, releases the model, optionally runs local
    // search in the remaining time, then simulates the final schedule once more for the report and
    // spreadsheets.
    Clock timer = new RealTimeClock();

    System.out.println("Max CPU time: " + cutParams.maxCPUSec + " sec");
    log.println("Max CPU time: " + cutParams.maxCPUSec + " sec");

    // A CPLEX failure closes the log and is rethrown as OptimizerException, so no final report is
    // written.
    try {
      solveCP(cutParams.solveIP);
    } catch (IloException e) {
      System.err.println("CPLEX ERROR: \n" + e);
      log.println(e.getMessage());
      e.printStackTrace(log);
      log.close();
      throw new OptimizerException("CPLEX ERROR");
    }

    if (cutParams.solveIP) {
      log.println("\nCplex integer solution cost: " + objValue);
      log.println("Cplex best possible solution cost: "
          + cplex.getBestObjValue());
      // Relative MIP gap (objective - best bound) / objective, printed only when the objective is
      // positive.
      if (objValue > 0)
        log.println("MIP gap: " + (objValue - cplex.getBestObjValue()) / objValue);
    }
    log.println("Cplex status: " + cplex.getStatus());
    // Status is read before end(), which frees the model; no CPLEX call follows in this method.
    cplex.end();

    if (cutParams.useLocalSearch) {
      log.println("\nStarting local search after: " + timer.getSeconds() + " seconds.");
      log.println("Time left for local search: " + (cutParams.maxCPUSec - timer.getSeconds()) + " sec\n");
      // Local search gets whatever is left of maxCPUSec, truncated to whole seconds.
      localSearch((int)(cutParams.maxCPUSec - timer.getSeconds()));
    } else {
      log.println("\nDo not execute local search.");
      if (cutParams.verbose)
        System.out.println("\nDo not execute local search.");
    }

    log.println("\n\n-------------------------------------------------");
    log.println("-----------------FINAL SOLUTION------------------");
    log.println("-------------------------------------------------");
    printSolution();

    System.out.println("Final solution found.");
    
    if (cutParams.allowSkillTransfer) {
      log.println("\nEffective skill transfers Z(period, orig gr, dest gr): ");
      // Effective transfers are what Z actually moved once limited by available staffing; only
      // Sminus pairs are listed.
      int[][][] effZ = getEffectiveSkillTransfers(scheduling);
      for (int p = 0; p < numPeriods; p++)
        for (int g = 0; g < numGroups; g++)
          for (int j : Sminus.get(g))
            if (effZ[p][g][j] > 0)
              log.printf("eff_Z(%d,%d,%d) = %d\n", p, g, j, effZ[p][g][j]);
      log.println();
    }
    
    int[][] staffing = getStaffing(scheduling);
    // The final evaluation uses the replication count last set in repsp.
    SimEvalResults res = simEvalStaffing(staffing);
    DoubleMatrix2D sl = res.sl;
    DoubleMatrix2D aban = res.abandon;

    printViolatedSLConstraints(sl);
    printServiceLevels(sl);
    printViolatedAbanConstraints(aban);
    if (cutParams.checkAbandon)
      printAbandonmentRatios(aban);

    createChart(scheduling, "staffing_load.xls");
    createChartForSL(sl);

    log.println("\n\nElapsed time: " + timer.toString());
    totalTimeSec = timer.getSeconds();
    log.println("\nSim time: " + simTimeSec + " sec");
    log.println("Number of calls to the simulator: " + numSimCall);
    log.printf("Average time per simulation: %.4f sec/sim\n", numSimCall > 0 ? simTimeSec
        / numSimCall : 0);

    log.println("\nCplex time: " + cplexTimeSec + " sec");
    log.println("Number of Cplex solves: " + numCplexSolve);
    log.printf("Average time per Cplex solve: %.4f sec/cplex\n", numCplexSolve > 0 ? cplexTimeSec
        / numCplexSolve : 0);

    log.flush();
    log.close();
  }

  /**
   * Returns the objective cost of the best solution found.
   * 
   * @return the objective cost of the best solution found
   */
  public double getBestObjective() {
    // Prices the current integer schedule with cost rather than returning the CPLEX objective, so
    // the value reflects rounding and local search.
    return getCost(scheduling);
  }

  /**
   * Add infeasible service level constraint (1 constraint per call, over all periods)
   * 
   * @param worstCalls the constraint call index
   * @param sl the service levels
   */
  private void addSLConstraintByPeriod(List<Integer> worstCalls,
      DoubleMatrix2D sl) throws IloException {
    // Builds one cut per listed call type on its SL over all periods (last column of sl). Each
    // coefficient is a forward difference: add subStep agents to y(g,p), simulate, restore, and
    // divide the SL change by subStep; that costs numGroups*numPeriods simulations. Only increases
    // of at least 1E-10 are kept.
    int subStep = cutParams.defaultSubStep;
    ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

    // If any listed type is below pivotOverallQoS, lowOverallSubStep replaces the default step for
    // every cut built in this call.
    for (int i : worstCalls) {
      if (sl.get(i, sl.columns() - 1) < cutParams.pivotOverallQoS) {
        subStep = cutParams.lowOverallSubStep;
        break;
      }
    }

    List<IloLinearNumExpr> vLin = new ArrayList<IloLinearNumExpr>(
        worstCalls.size());

    for (int i = 0; i < worstCalls.size(); i++)
      vLin.add(cplex.linearNumExpr());

    double[] rhs = new double[worstCalls.size()];
    DoubleMatrix2D temp = null;

    for (int g = 0; g < numGroups; g++)
      for (int p = 0; p < numPeriods; p++) {
        // y is restored right after the simulation so each difference is measured from the same
        // base staffing.
        y[g][p] += subStep;
        SimEvalResults res = simEvalStaffing(y);
        temp = res.sl;
        y[g][p] -= subStep;

        for (int i = 0; i < worstCalls.size(); i++) {
          int c = worstCalls.get(i);
          double coeff = (temp.get(c, temp.columns() - 1) - sl.get(c,
              temp.columns() - 1))
              / subStep;

          if (coeff >= 1E-10) {
            vLin.get(i).addTerm(coeff, yVar[g][p]);
            rhs[i] += coeff * yVal[g][p];
          }
        }
      }

    // The cut g·y >= g·yVal + max(0.005, target - sl) linearizes SL(yVal) + g·(y - yVal) >=
    // target, with at least 0.005 so the current point is cut off. Example: one coefficient 0.02,
    // yVal 10, sl 0.75, target 0.8 gives 0.02y >= 0.25, i.e. y >= 12.5. A type with no kept
    // coefficient gets no cut.
    for (int i = 0; i < worstCalls.size(); i++) {
      if (vLin.get(i).linearIterator().hasNext()) {
        int c = worstCalls.get(i);

        rhs[i] += Math.max(0.005,
            slp.getTarget(c, sl.columns() - 1) - sl.get(c, sl.columns() - 1));
        IloRange range = cplex.addRange(rhs[i], vLin.get(i),
            Double.POSITIVE_INFINITY);

        String key = Integer.toString(c);
        List<IloRange> l = cutsByPeriod.get(key);
        if (l == null)
          l = new ArrayList<IloRange>();
        l.add(range);
        cutsByPeriod.put(key, l);

        if (cutParams.verbose)
          System.out.println("Add SL constraint by-period for call[" + c
              + "]: " + vLin.get(i) + " >= " + rhs[i]);

        log.println("Add SL constraint by-period for call[" + c + "] sl("
            + sl.get(c, temp.columns() - 1) + ") : " + vLin.get(i) + " >= "
            + rhs[i]);
      }
    }
  }

  /**
   * Add infeasible service level constraint (1 constraint per violated pair)
   * 
   * @param worstCalls the constraint call index
   * @param worstPeriods the constraint period index
   * @param sl the service levels
   */
  private void addSLConstraint(List<Integer> worstCalls,
      List<Integer> worstPeriods, DoubleMatrix2D sl) throws IloException {

    // One cut per distinct violated (call, period) pair. Pairs are grouped by period so each
    // group's perturbation in that period is simulated once and shared by all calls listed for it:
    // numGroups simulations per period.
    ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

    // convert to period -> call
    HashMap<Integer, List<Integer>> hmPC = new HashMap<Integer, List<Integer>>();

    if (worstCalls.size() != worstPeriods.size())
      throw new IllegalArgumentException(
          "worstCalls and worstPeriods arguments must have same size!");

    for (int i = 0; i < worstCalls.size(); i++) {
      int p = worstPeriods.get(i);
      int c = worstCalls.get(i);

      List<Integer> v = null;
      if (!hmPC.containsKey(p))
        v = new ArrayList<Integer>();
      else
        v = hmPC.get(p);

      // Duplicate pairs are dropped.
      if (!v.contains(c))
        v.add(c);

      hmPC.put(p, v);
    }

    for (int p : hmPC.keySet()) {
      List<Integer> calls = hmPC.get(p);
      int subStep = cutParams.defaultSubStep;

      for (int c : calls)
        if (sl.get(c, p) < cutParams.pivotOverallQoS) {
          subStep = cutParams.lowOverallSubStep;
          break;
        }

      List<IloLinearNumExpr> vLin = new ArrayList<IloLinearNumExpr>(
          calls.size());

      for (int i = 0; i < calls.size(); i++)
        vLin.add(cplex.linearNumExpr());

      double[] rhs = new double[calls.size()];
      DoubleMatrix2D temp = null;

      // Only y(i,p) of the cut's own period is perturbed, so each cut involves just that period's
      // variables.
      for (int i = 0; i < numGroups; i++) {
        y[i][p] += subStep;
        SimEvalResults res = simEvalStaffing(y);
        temp = res.sl;
        y[i][p] -= subStep;

        for (int j = 0; j < calls.size(); j++) {
          int c = calls.get(j);
          double coeff = (temp.get(c, p) - sl.get(c, p)) / subStep;

          if (coeff >= 1E-10) {
            vLin.get(j).addTerm(coeff, yVar[i][p]);
            rhs[j] += coeff * yVal[i][p];
          }
        }
      }

      for (int i = 0; i < calls.size(); i++) {
        if (vLin.get(i).linearIterator().hasNext()) {
          int c = calls.get(i);
          // Same right-hand side rule as the other SL cuts, with the pair's own target and level.
          rhs[i] += Math.max(0.005, slp.getTarget(c, p) - sl.get(c, p));
          IloRange range = cplex.addRange(rhs[i], vLin.get(i),
              Double.POSITIVE_INFINITY);

          String key = c + "," + p;
          List<IloRange> l = cuts.get(key);
          if (l == null)
            l = new ArrayList<IloRange>();
          l.add(range);
          cuts.put(key, l);

          if (cutParams.verbose)
            System.out.println("Add SL constraint call[" + c + "]-period[" + p
                + "]: " + vLin.get(i) + " >= " + rhs[i]);

          log.println("Add SL constraint call[" + c + "]-period[" + p
              + "]  sl(" + sl.get(c, p) + ") : " + vLin.get(i) + " >= "
              + rhs[i]);
        }
      }
    }

  }

  /**
   * Add infeasible service level constraint (1 constraint global),
   * 
   * @param sl the service levels
   */
  private void addSLConstraintGlobal(DoubleMatrix2D sl) throws IloException {
    // Single cut on the overall SL (aggregate row and column), with a gradient over every group
    // and period: numGroups*numPeriods simulations.
    ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

    int subStep = cutParams.defaultSubStep;
    int globalCall = numTypes > 1 ? numTypes : 0;
    int numP = numPeriods > 1 ? numPeriods : 0;

    if (sl.get(globalCall, numP) < cutParams.pivotOverallQoS)
      subStep = cutParams.lowOverallSubStep;

    DoubleMatrix2D temp = null;

    IloLinearNumExpr lin = cplex.linearNumExpr();
    double rhs = 0;

    // add global SL constraint (all calls and all periods)
    for (int g = 0; g < numGroups; g++)
      for (int p = 0; p < numPeriods; p++) {
        y[g][p] += subStep;
        SimEvalResults res = simEvalStaffing(y);
        temp = res.sl;
        y[g][p] -= subStep;
        double coeff = (temp.get(globalCall, numP) - sl.get(globalCall, numP))
            / subStep;

        if (coeff >= 1E-10) {
          lin.addTerm(coeff, yVar[g][p]);
          rhs += coeff * yVal[g][p];
        }
      }

    // Same right-hand side rule: linearization point plus at least 0.005.
    rhs += Math.max(0.005, slp.getTarget(globalCall, numP)
        - sl.get(globalCall, numP));
    IloRange range = cplex.addRange(rhs, lin, Double.POSITIVE_INFINITY);
    cutsGlobal.add(range);

    if (cutParams.verbose)
      System.out.println("Add SL constraint global: " + lin + " >= " + rhs);

    log.println("Add SL constraint global sl("
        + sl.get(globalCall, numP) + "): " + lin + " >= "
        + rhs);
  }

  /**
   * Add infeasible service level by call constraint (1 constraint per period, over all calls)
   * 
   * @param worstPeriods the constraint period index
   * @param sl the service levels
   */
  private void addSLConstraintByCall(List<Integer> worstPeriods,
      DoubleMatrix2D sl) throws IloException {
    // One cut per listed period on SL over all calls in that period; the gradient covers only that
    // period's groups, numGroups simulations per period.
    ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

    int subStep = cutParams.defaultSubStep;
    int globalCall = numTypes > 1 ? numTypes : 0;

    for (int p : worstPeriods) {
      if (sl.get(globalCall, p) < cutParams.pivotOverallQoS) {
        subStep = cutParams.lowOverallSubStep;
        break;
      }
    }

    List<IloLinearNumExpr> vLin = new ArrayList<IloLinearNumExpr>(
        worstPeriods.size());

    for (int i = 0; i < worstPeriods.size(); i++)
      vLin.add(cplex.linearNumExpr());

    double[] rhs = new double[worstPeriods.size()];
    DoubleMatrix2D temp = null;

    for (int j = 0; j < worstPeriods.size(); j++) {
      int p = worstPeriods.get(j);

      for (int i = 0; i < numGroups; i++) {
        y[i][p] += subStep;
        SimEvalResults res = simEvalStaffing(y);
        temp = res.sl;
        y[i][p] -= subStep;

        // Difference measured on the all-calls row for period p.
        double coeff = (temp.get(globalCall, p) - sl.get(globalCall, p))
            / subStep;

        if (coeff >= 1E-10) {
          vLin.get(j).addTerm(coeff, yVar[i][p]);
          rhs[j] += coeff * yVal[i][p];
        }
      }

      if (vLin.get(j).linearIterator().hasNext()) {
        rhs[j] += Math.max(0.005,
            slp.getTarget(globalCall, p) - sl.get(globalCall, p));
        IloRange range = cplex.addRange(rhs[j], vLin.get(j),
            Double.POSITIVE_INFINITY);

        String key = Integer.toString(p);
        List<IloRange> l = cutsByCall.get(key);
        if (l == null)
          l = new ArrayList<IloRange>();
        l.add(range);
        cutsByCall.put(key, l);

        if (cutParams.verbose)
          System.out.println("Add SL constraint by-call for period[" + p + "]: "
              + vLin.get(j) + " >= " + rhs[j]);

        log.println("Add SL constraint by-call for period[" + p + "] sl("
            + sl.get(globalCall, p) + ") : " + vLin.get(j) + " >= " + rhs[j]);
      }
    }
  }

  /**
   * Add infeasible abandonment constraint (1 constraint per call, over all periods)
   * 
   * @param worstCalls the constraint call index
   * @param aban the abandonment ratios
   */
  private void addAbanConstraintByPeriod(List<Integer> worstCalls,
      DoubleMatrix2D aban) throws IloException {
    // Abandonment counterpart of addSLConstraintByPeriod: abandonment falls as staffing rises, so
    // only coefficients at or below -1E-10 are kept and the cut is an upper bound. Unlike SL cuts,
    // subStep is always defaultSubStep and there is no 0.005 margin.
    int subStep = cutParams.defaultSubStep;

    List<IloLinearNumExpr> vLin = new ArrayList<IloLinearNumExpr>(
        worstCalls.size());

    for (int i = 0; i < worstCalls.size(); i++)
      vLin.add(cplex.linearNumExpr());

    double[] rhs = new double[worstCalls.size()];
    DoubleMatrix2D temp = null;

    double[][] abanTarget = cutParams.abandonThresholdArray;
    // Column aggregated over periods, or 0 for a single period.
    int numP = numPeriods == 1 ? 0 : numPeriods;

    for (int g = 0; g < numGroups; g++)
      for (int p = 0; p < numPeriods; p++) {
        y[g][p] += subStep;

        SimEvalResults res = simEvalStaffing(y);
        y[g][p] -= subStep;
        temp = res.abandon;

        // check for all calls
        for (int i = 0; i < worstCalls.size(); i++) {
          int c = worstCalls.get(i);
          double coeff = (temp.get(c, numP) - aban.get(c, numP)) / subStep;

          if (coeff <= -1E-10) {
            vLin.get(i).addTerm(coeff, yVar[g][p]);
            rhs[i] += coeff * yVal[g][p];
          }
        }
      }

    for (int i = 0; i < worstCalls.size(); i++) {
      if (vLin.get(i).linearIterator().hasNext()) {
        int c = worstCalls.get(i);

        // Cut g·y <= g·yVal + threshold - aban. Example: coefficient -0.01, yVal 10, aban 0.08,
        // threshold 0.05 gives -0.01y <= -0.13, i.e. y >= 13.
        rhs[i] += abanTarget[c][numP] - aban.get(c, numP);
        IloRange range = cplex.addRange(Double.NEGATIVE_INFINITY, vLin.get(i),
            rhs[i]);

        String key = Integer.toString(c);
        List<IloRange> l = cutsByPeriod.get(key);
        if (l == null)
          l = new ArrayList<IloRange>();

        l.add(range);
        cutsByPeriod.put(key, l);

        if (cutParams.verbose)
          System.out.println("Add abandon constraint by-periods for call[" + c
              + "] : " + vLin.get(i) + " <= " + rhs[i]);

        log.println("Add abandon constraint by-periods for call[" + c + "] : "
            + vLin.get(i) + " <= " + rhs[i]);
      }
    }
  }

  /**
   * Add infeasible abandonment constraint (1 constraint per violated pair)
   * 
   * @param worstCalls the constraint call index
   * @param worstPeriods the constraint period index
   * @param aban the abandonment ratios
   */
  private void addAbanConstraint(List<Integer> worstCalls,
      List<Integer> worstPeriods, DoubleMatrix2D aban) throws IloException {
    // Pair-wise abandonment cuts, grouped by period like addSLConstraint; numGroups simulations
    // per distinct period.
    int subStep = cutParams.defaultSubStep;

    // convert to period -> call
    HashMap<Integer, List<Integer>> hmPC = new HashMap<Integer, List<Integer>>();

    if (worstCalls.size() != worstPeriods.size())
      throw new IllegalArgumentException(
          "worstCalls and worstPeriods arguments must have same size!");

    for (int i = 0; i < worstCalls.size(); i++) {
      int p = worstPeriods.get(i);
      int c = worstCalls.get(i);

      List<Integer> v = null;
      if (!hmPC.containsKey(p))
        v = new ArrayList<Integer>();
      else
        v = hmPC.get(p);

      if (!v.contains(c))
        v.add(c);

      hmPC.put(p, v);
    }

    double[][] abanTarget = cutParams.abandonThresholdArray;
    DoubleMatrix2D temp = null;

    for (int p : hmPC.keySet()) {
      List<Integer> calls = hmPC.get(p);

      List<IloLinearNumExpr> vLin = new ArrayList<IloLinearNumExpr>(
          calls.size());
      for (int i = 0; i < calls.size(); i++)
        vLin.add(cplex.linearNumExpr());

      double[] rhs = new double[calls.size()];
      for (int i = 0; i < numGroups; i++) {
        y[i][p] += subStep;
        SimEvalResults res = simEvalStaffing(y);
        y[i][p] -= subStep;
        temp = res.abandon;

        for (int j = 0; j < calls.size(); j++) {
          int c = calls.get(j);
          double coeff = (temp.get(c, p) - aban.get(c, p)) / subStep;

          if (coeff <= -1E-10) {
            vLin.get(j).addTerm(coeff, yVar[i][p]);
            rhs[j] += coeff * yVal[i][p];
          }
        }
      }

      for (int i = 0; i < calls.size(); i++) {
        if (vLin.get(i).linearIterator().hasNext()) {
          int c = calls.get(i);
          // Right-hand side is the linearization point plus threshold minus current ratio for this
          // pair.
          rhs[i] += abanTarget[c][p] - aban.get(c, p);
          IloRange range = cplex.addRange(Double.NEGATIVE_INFINITY,
              vLin.get(i), rhs[i]);

          String key = c + "," + p;
          List<IloRange> l = cuts.get(key);
          if (l == null)
            l = new ArrayList<IloRange>();
          l.add(range);
          cuts.put(key, l);

          if (cutParams.verbose)
            System.out.println("Add abandon constraint for call[" + c
                + "]-period[" + p + "] : " + vLin.get(i) + " <= " + rhs[i]);

          log.println("Add abandon constraint for call[" + c + "]-period[" + p
              + "] : " + vLin.get(i) + " <= " + rhs[i]);
        }
      }
    }
  }

  /**
   * Add infeasible abandonment constraint (1 constraint global).
   * 
   * @param aban the abandonment ratios
   */
  private void addAbanConstraintGlobal(DoubleMatrix2D aban) throws IloException {
    // Single cut on overall abandonment; it logs a warning and adds nothing when no group-period
    // change lowers the ratio.
    int subStep = cutParams.defaultSubStep;

    DoubleMatrix2D temp = null;

    IloLinearNumExpr lin = cplex.linearNumExpr();
    double rhs = 0;

    double[][] abanTarget = cutParams.abandonThresholdArray;
    int numP = numPeriods == 1 ? 0 : numPeriods;
    int globalCall = numTypes > 1 ? numTypes : 0;
    double target = abanTarget[globalCall][numP];

    // add global abandonment constraint (all calls and all periods)
    for (int g = 0; g < numGroups; g++)
      for (int p = 0; p < numPeriods; p++) {
        y[g][p] += subStep;
        SimEvalResults res = simEvalStaffing(y);
        y[g][p] -= subStep;
        temp = res.abandon;

        double coeff = (temp.get(globalCall, numP) - aban.get(globalCall, numP))
            / subStep;

        if (coeff <= -1E-10) {
          lin.addTerm(coeff, yVar[g][p]);
          rhs += coeff * yVal[g][p];
        }
      }

    if (!lin.linearIterator().hasNext()) {
      log.println("Warning: Generate cut for global abandonment constraint but no valid coefficient!");
    }

    else {
      rhs += target - aban.get(globalCall, numP);
      IloRange range = cplex.addRange(Double.NEGATIVE_INFINITY, lin, rhs);
      cutsGlobal.add(range);

      System.out.println("Add abandon global constraint: " + lin + " <= " + rhs);
      log.println("Add abandon global constraint: " + lin + " <= " + rhs);
    }
  }

  /**
   * Add infeasible abandonment by call constraint (1 constraint per period, over all calls)
   * 
   * @param worstPeriods the constraint period index
   * @param aban the abandonment ratios
   */
  private void addAbanConstraintByCall(List<Integer> worstPeriods,
      DoubleMatrix2D aban) throws IloException {
    // Per-period cut on abandonment over all calls; the gradient covers only groups in that
    // period.
    int subStep = cutParams.defaultSubStep;
    List<IloLinearNumExpr> vLin = new ArrayList<IloLinearNumExpr>(
        worstPeriods.size());

    for (int i = 0; i < worstPeriods.size(); i++)
      vLin.add(cplex.linearNumExpr());

    double[] rhs = new double[worstPeriods.size()];
    DoubleMatrix2D temp = null;

    double[][] abanTarget = cutParams.abandonThresholdArray;
    int globalCall = numTypes > 1 ? numTypes : 0;

    for (int j = 0; j < worstPeriods.size(); j++) {

      int p = worstPeriods.get(j);

      for (int i = 0; i < numGroups; i++) {
        y[i][p] += subStep;
        SimEvalResults res = simEvalStaffing(y);
        y[i][p] -= subStep;
        temp = res.abandon;

        double coeff = (temp.get(globalCall, p) - aban.get(globalCall, p))
            / subStep;

        if (coeff <= -1E-10) {
          vLin.get(j).addTerm(coeff, yVar[i][p]);
          rhs[j] += coeff * yVal[i][p];
        }
      }

      if (vLin.get(j).linearIterator().hasNext()) {
        rhs[j] += abanTarget[globalCall][p] - aban.get(globalCall, p);
        IloRange range = cplex.addRange(Double.NEGATIVE_INFINITY, vLin.get(j),
            rhs[j]);

        String key = Integer.toString(p);
        List<IloRange> l = cutsByCall.get(key);
        if (l == null)
          l = new ArrayList<IloRange>();
        l.add(range);
        cutsByCall.put(key, l);

        if (cutParams.verbose)
          System.out.println("Add abandon constraint by-call for period[" + p
              + "] : " + vLin.get(j) + " <= " + rhs[j]);

        log.println("Add abandon constraint by-call for period[" + p + "] : "
            + vLin.get(j) + " <= " + rhs[j]);
      }
    }
  }

  /**
   * Checks if abandonment constraints are violated and return the worst abandonment pairs of call/period violated.
   * 
   * @param aban the abandonment ratios
   * @return -1 if at least one pair (call,period) is violated<br>
   * -2 if at least one call is violated for all the periods<br>
   * -3 if at least one period is violated for all the calls<br>
   * -4 if the global abandonment ratio is violated<br>
   * 0 if all satisfied
   */
  private int checkAbandon(DoubleMatrix2D aban) {
    // check global
    boolean globalViolated = false;

    // Tests from coarsest to finest and returns at the first level with a violation: overall (-4),
    // per type over all periods (-2, worstCalls set), all types per period (-3, worstPeriods set),
    // then pairs (-1, parallel lists). Example: overall fine but type 1 above its threshold
    // returns -2 with worstCalls = [1] without examining periods.
    worstCalls.clear();
    worstPeriods.clear();

    double[][] abanTarget = cutParams.abandonThresholdArray;
    int globalType = numTypes == 1 ? 0 : numTypes;
    int numP = numPeriods == 1 ? 0 : numPeriods;

    if (abanTarget[globalType][numP] < aban.get(globalType, numP)) {
      globalViolated = true;
      return -4;
    }

    worstCalls.clear();
    worstPeriods.clear();

    // check call
    for (int c = 0; c < numTypes; c++)
      if (abanTarget[c][numP] < aban.get(c, numP))
        worstCalls.add(c);

    if (!worstCalls.isEmpty())
      return -2;

    worstCalls.clear();
    worstPeriods.clear();

    // check period
    for (int p = 0; p < numPeriods; p++)
      if (abanTarget[globalType][p] < aban.get(aban.rows() - 1, p))
        worstPeriods.add(p);

    if (!worstPeriods.isEmpty())
      return -3;

    // check call-period
    for (int p = 0; p < numPeriods; p++)
      for (int c = 0; c < numTypes; c++)
        if (abanTarget[c][p] < aban.get(c, p)) {
          worstCalls.add(c);
          worstPeriods.add(p);
        }

    if (!worstCalls.isEmpty() && !worstPeriods.isEmpty())
      return -1;

    if (globalViolated)
      return -4;
    else
      return 0;
  }

  /**
   * Checks if service level constraints are violated and return the worst service level pairs of call/period violated.
   * 
   * @param sl
   * @return -1 if at least one pair (call,period) is violated<br>
   * -2 if at least one call is violated for all the periods<br>
   * -3 if at least one period is violated for all the calls<br>
   * -4 if the global service level is violated<br>
   * 0 if all satisfied
   */
  private int checkSL(DoubleMatrix2D sl) {
    // check global
    boolean globalViolated = false;
    // Same ordering as checkAbandon except the global test: a global shortfall returns -4 at once
    // only when global SL is also below pivotOverallQoS; otherwise finer levels go first and -4
    // comes back only if none of them is violated. With target 0.8 and pivot 0.6, global 0.7 and
    // one type short yields -2, while global 0.5 yields -4.
    worstCalls.clear();
    worstPeriods.clear();

    ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);
    int numP = numPeriods == 1 ? 0 : numPeriods;

    // The aggregate row is taken as the last row of sl.
    if (slp.getTarget(sl.rows() - 1, numP) > sl.get(sl.rows() - 1, numP)) {
      globalViolated = true;

      if (sl.get(sl.rows() - 1, numP) < cutParams.pivotOverallQoS)
        return -4;
    }

    worstCalls.clear();
    worstPeriods.clear();

    for (int c = 0; c < numTypes; c++)
      if (slp.getTarget(c, numP) > sl.get(c, numP))
        worstCalls.add(c);

    if (!worstCalls.isEmpty())
      return -2;// at least one call violates service level for all periods

    worstCalls.clear();
    worstPeriods.clear();

    for (int p = 0; p < numPeriods; p++)
      if (slp.getTarget(sl.rows() - 1, p) > sl.get(sl.rows() - 1, p))
        worstPeriods.add(p);

    if (!worstPeriods.isEmpty())
      return -3;// at least one period violates the service level for all calls

    for (int p = 0; p < numPeriods; p++)
      for (int c = 0; c < numTypes; c++)
        if (slp.getTarget(c, p) > sl.get(c, p)) {
          worstCalls.add(c);
          worstPeriods.add(p);
        }

    if (!worstCalls.isEmpty() && !worstPeriods.isEmpty())
      return -1;// at least one pair (call, period) is violated

    if (globalViolated)
      return -4;// global violated
    else
      return 0;
  }

  /**
   * Runs a simulation of the staffing solution input and returns the service levels (sl) and abandonment ratios
   * (abandon).
   * 
   * @param y the staffing solution
   * @return the service levels and abandonment ratios
   */
  public SimEvalResults simEvalStaffing(int y[][]) {
    // Flattens group-major: entry numPeriods*g + p; with 3 periods, group 1 period 2 goes to index
    // 5.
    int[] staffing1 = new int[numGroups * numPeriods];

    for (int p = 0; p < numPeriods; p++)
      for (int g = 0; g < numGroups; g++)
        staffing1[numPeriods * g + p] = y[g][p];

    Clock timer = new RealTimeClock();
    try {
      // Resetting with mskccp and repsp on each call applies the current replication count; a
      // creation failure ends the process with status 10.
      sim.reset(mskccp, repsp);
    } catch (CallCenterCreationException e) {
      e.printStackTrace();
      e.printStackTrace(log);
      System.exit(10);
    }
    sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing1);
    sim.eval();
    // Only the reset and evaluation are timed, not result extraction.
    simTimeSec += timer.getSeconds();
    numSimCall++;

    DoubleMatrix2D qos;
    DoubleMatrix2D aban;

    
    // Both matrices are indexed [call type or aggregate row][period or aggregate column], as the
    // checks elsewhere assume.
    qos = sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
    aban = sim.getPerformanceMeasure(PerformanceMeasureType.ABANDONMENTRATIO);

    SimEvalResults results = new SimEvalResults(qos, aban);
    return results;
  }

  /**
   * Contains the results of {@link #simEvalStaffing(int[][] y)}
   */
  public static class SimEvalResults {
    /**
     * the service levels
     */
    public DoubleMatrix2D sl = null;
    /**
     * the abandonment ratios
     */
    public DoubleMatrix2D abandon = null;

    public SimEvalResults(DoubleMatrix2D sl, DoubleMatrix2D aban) {
      this.sl = sl;
      this.abandon = aban;
    }
  }

  /**
   * Prints the solution found (scheduling and staffing)
   */
  public void printSolution() {
    printSolution(true, true);
  }

  /**
   * Prints the schedule (matrix groups x shifts)
   */
  public void printSchedule() {
    printSolution(true, false);
  }

  /**
   * Prints the solution staffing vector (matrix groups x periods)
   */
  public void printStaffing() {
    printSolution(false, true);
  }

  /**
   * Prints the solution found (scheduling and staffing)
   * 
   * @param printSchedule set true to print the scheduling
   * @param printStaffing set true to print the staffing vector
   */
  public void printSolution(boolean printSchedule, boolean printStaffing) {
    // All output goes to the log: schedule rows with total agents per group, then staffing derived
    // from the schedule with transfers applied when enabled, then the schedule cost.
    if (printSchedule) {
      log.println("SCHEDULING (GROUP/SHIFT)");
      for (int i = 0; i < numGroups; i++) {
        double count = 0;
        log.print("[");
        for (int s = 0; s < numShifts; s++) {
          log.printf("%d%s", scheduling[i][s], s < (numShifts - 1) ? "," : "]\n");
          count += scheduling[i][s];
        }
        log.println("total # of agents of type " + i + " is: " + count);
      }
    }

    if (printStaffing) {
      log.println("\nSTAFFING (GROUP/PERIOD) with skill transfers if enabled");
      int[][] staffing = getStaffing(scheduling);
      for (int i = 0; i < numGroups; i++) {
        log.print("[");
        for (int p = 0; p < numPeriods - 1; p++)
          log.print(staffing[i][p] + ",");
        log.println(staffing[i][numPeriods - 1] + "]");
      }
    }

    log.println("Cost: " + getCost(scheduling) + "\n\n");
  }

  /**
   * Prints constraints that are violated in the optimum.
   * 
   * @param sl
   *            optimum SL
   */
  protected void printViolatedSLConstraints(DoubleMatrix2D sl) {
    // print all
    log.println("\n------------------Violated SL constraints------------------\n");

    // Violation rate is (target - sl)/target; target 0.8 and SL 0.72 give 0.1. Levels are listed
    // as pairs, types over all periods, all calls per period, then overall.
    ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

    for (int i = 0; i < numTypes; i++)
      for (int j = 0; j < numPeriods; j++)
        if (sl.get(i, j) < slp.getTarget(i, j)) {
          log.println("Violated constraint on call type " + i + ", period "
              + j + " : " + sl.get(i, j) + ", target " + slp.getTarget(i, j));
          log.println("violation rate: "
              + (slp.getTarget(i, j) - sl.get(i, j)) / slp.getTarget(i, j));
        }

    int maxP = numPeriods == 1 ? 0 : numPeriods;
    int globalCall = numTypes == 1 ? 0 : numTypes;

    for (int i = 0; i < numTypes; i++)
      if (sl.get(i, maxP) < slp.getTarget(i, maxP)) {
        log.println("Violated constraint on call type " + i
            + ", all periods: " + sl.get(i, maxP) + ", target "
            + slp.getTarget(i, maxP));
        log.println("violation rate: "
            + (slp.getTarget(i, maxP) - sl.get(i, maxP))
            / slp.getTarget(i, maxP));
      }

    for (int i = 0; i < numPeriods; i++)
      if (sl.get(globalCall, i) < slp.getTarget(globalCall, i)) {
        log.println("Violated constraint on all calls, period " + i + ":"
            + sl.get(globalCall, i) + ", target "
            + slp.getTarget(globalCall, i));
        log.println("violation rate: "
            + (slp.getTarget(globalCall, i) - sl.get(globalCall, i))
            / slp.getTarget(globalCall, i));
      }

    if (sl.get(globalCall, maxP) < slp.getTarget(globalCall, maxP)) {
      log.println("Violated constraint on all calls, all periods: "
          + sl.get(globalCall, maxP) + ", target "
          + slp.getTarget(globalCall, maxP));
      log.println("violation rate: "
          + (slp.getTarget(globalCall, maxP) - sl.get(globalCall, maxP))
          / slp.getTarget(globalCall, maxP));
    }
  }

  /**
   * Prints service levels and targets
   * 
   * @param sl
   *            optimum SL
   */
  protected void printServiceLevels(DoubleMatrix2D sl) {
    // print all
    log.println("\n------------------Service levels and targets------------------\n");

    // Lists the same four levels as the violation report, whether or not they meet their target.
    ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

    for (int i = 0; i < numTypes; i++) {
      for (int j = 0; j < numPeriods; j++)
        log.println("Call " + i + " period " + j + ", SL: " + sl.get(i, j)
            + " - target: " + slp.getTarget(i, j));
    }

    int maxP = numPeriods == 1 ? 0 : numPeriods;
    int globalCall = numTypes == 1 ? 0 : numTypes;

    for (int i = 0; i < numTypes; i++)
      log.println("Call " + i + " all periods, SL: " + sl.get(i, maxP)
          + " - target: " + slp.getTarget(i, maxP));

    for (int i = 0; i < numPeriods; i++)
      log.println("All calls period " + i + ", SL: " + sl.get(globalCall, i)
          + " - target: " + slp.getTarget(globalCall, i));

    log.println("global SL: " + sl.get(globalCall, maxP) + " - target: "
        + slp.getTarget(globalCall, maxP));
  }

  /**
   * Prints violated abandonment constraints
   * 
   * @param aban
   *            optimum abandonment ratio <call, period> vector
   */
  protected void printViolatedAbanConstraints(DoubleMatrix2D aban) {
    // Rate is (ratio - threshold)/threshold; threshold 0.05 and ratio 0.06 give 0.2. Returns at
    // once when abandonment checking is off.
    if (!cutParams.checkAbandon)
      return;

    // print all
    log.println("\n------------------Violated abandonment constraints------------------\n");

    int maxP = numPeriods == 1 ? 0 : numPeriods;
    int globalCall = numTypes == 1 ? 0 : numTypes;

    double[][] abanTarget = cutParams.abandonThresholdArray;

    for (int i = 0; i < numTypes; i++)
      for (int j = 0; j < numPeriods; j++)
        if (aban.get(i, j) > abanTarget[i][j]) {
          log.println("Violated constraint on call type " + i + ", period "
              + j + " : " + aban.get(i, j) + ", target " + abanTarget[i][j]);
          log.println("violation rate: "
              + (aban.get(i, j) - abanTarget[i][j]) / abanTarget[i][j]);
        }

    for (int i = 0; i < numTypes; i++)
      if (aban.get(i, maxP) > abanTarget[i][maxP]) {
        log.println("Violated constraint on call type " + i
            + ", all periods: " + aban.get(i, maxP) + ", target "
            + abanTarget[i][maxP]);
        log.println("violation rate: "
            + (aban.get(i, maxP) - abanTarget[i][maxP]) / abanTarget[i][maxP]);
      }

    for (int i = 0; i < numPeriods; i++)
      if (aban.get(globalCall, i) > abanTarget[globalCall][i]) {
        log.println("Violated constraint on all calls, period " + i + ":"
            + aban.get(globalCall, i) + ", target "
            + abanTarget[globalCall][i]);
        log.println("violation rate: "
            + (aban.get(globalCall, i) - abanTarget[globalCall][i])
            / abanTarget[globalCall][i]);
      }

    if (aban.get(globalCall, maxP) > abanTarget[globalCall][maxP]) {
      log.println("Violated constraint on all calls, all periods: "
          + aban.get(globalCall, maxP) + ", target "
          + abanTarget[globalCall][maxP]);
      log.println("violation rate: "
          + (aban.get(globalCall, maxP) - abanTarget[globalCall][maxP])
          / abanTarget[globalCall][maxP]);
    }
  }

  /**
   * Prints abandonment ratios and targets
   * 
   * @param aban optimum abandonment ratio <call, period> vector
   */
  protected void printAbandonmentRatios(DoubleMatrix2D aban) {
    // print all
    log.println("\n------------------Abandonment ratios and targets------------------\n");

    int maxP = numPeriods == 1 ? 0 : numPeriods;
    int globalCall = numTypes == 1 ? 0 : numTypes;

    double[][] abanTarget;
    // Targets come from the abandonment thresholds when checking is on; otherwise a newly
    // allocated zero array stands in.
    if (cutParams.checkAbandon)
      abanTarget = cutParams.abandonThresholdArray;
    else
      abanTarget = new double[globalCall][maxP];

    for (int i = 0; i < numTypes; i++) {
      for (int j = 0; j < numPeriods; j++)
        log.println("Call " + i + " period " + j + ", Ab: " + aban.get(i, j)
            + " - target: " + abanTarget[i][j]);
    }

    for (int i = 0; i < numTypes; i++)
      log.println("Call " + i + " all periods, Ab: " + aban.get(i, maxP)
          + " - target: " + abanTarget[i][maxP]);

    for (int i = 0; i < numPeriods; i++)
      log.println("All calls period " + i + ", Ab: " + aban.get(globalCall, i)
          + " - target: " + abanTarget[globalCall][i]);

    log.println("global Ab: " + aban.get(globalCall, maxP) + " - target: "
        + abanTarget[globalCall][maxP]);
  }

  /**
   * Returns the load requirement of each call per period.
   * 
   * @return the load requirement of each call per period
   */
  private double[][] computeLoad() {
    // Offered load is arrival rate times the mean of the type's default service time generator, so
    // 20 calls per unit with mean 0.5 gives 10; group-specific service times are not used here.
    double[][] load = new double[numTypes][numPeriods];
    for (int i = 0; i < numTypes; i++)
      for (int p = 0; p < numPeriods; p++) {
        load[i][p] = callcenter.getArrivalProcess(i).getExpectedArrivalRateB(
            p + 1)
            * callcenter.getCallFactory(i).getServiceTimeGen().getMean(p + 1);
      }
    return load;
  }

  /**
   * Creates an Excel chart with the load demand and the number of agents by period. It is saved in the output
   * folder.
   * 
   * @param scheduling the schedule (groups x shifts)
   * @param fileName the name of the Excel file
   */
  public void createChart(int[][] scheduling, String fileName) {

    // Sheet layout: row 0 holds period numbers from column 1, row 1 total load per period, row 2
    // total agents per period. Errors while writing are printed to stdout; errors creating the
    // file are logged.
    try {
      // Create a new Excel file
      WritableWorkbook work = Workbook
          .createWorkbook(new File(folder + fileName));
      // Create a sheet
      WritableSheet sheet = work.createSheet("grouped_staffing_load", 0);

      int col = 1;

      for (int p = 0; p < numPeriods; p++) {
        jxl.write.Number shift = new jxl.write.Number(col++, 0, p + 1);
        sheet.addCell(shift);
      }

      Label l = new Label(0, 1, "load");
      Label l2 = new Label(0, 2, "# of agents ");
      sheet.addCell(l);
      sheet.setColumnView(0, 30);

      sheet.addCell(l2);

      double load[][] = computeLoad();
      double groupedLoad[] = new double[numPeriods];

      for (int p = 0; p < numPeriods; p++)
        for (int i = 0; i < numTypes; i++)
          groupedLoad[p] = groupedLoad[p] + load[i][p];

      // Transfers only move agents between groups, so the per-period total equals the total
      // without them.
      int[][] staffing = getStaffing(scheduling);
      int[] groupedStaffing = new int[numPeriods]; // store the number of agents per period

      for (int p = 0; p < numPeriods; p++)
        for (int c = 0; c < numGroups; c++)
          groupedStaffing[p] += Math.round(staffing[c][p]);

      // Array to store the name of each period
      String[] periods = new String[numPeriods];
      for (int p = 0; p < numPeriods; p++)
        periods[p] = "" + (p + 1);

      col = 1;

      for (int p = 0; p < numPeriods; p++) {
        jxl.write.Number lb = new jxl.write.Number(col, 1, groupedLoad[p]); // Store the load value
        jxl.write.Number lb2 = new jxl.write.Number(col++, 2, groupedStaffing[p]); // Store the
                                                               // number of
                                                               // agents
        sheet.addCell(lb);
        sheet.addCell(lb2);
      }

      try {
        work.write();
        work.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
      log.println("File not created due to exception " + e);
    }
  }

  /**
   * Creates an Excel chart with estimates of service levels and target service levels.
   * 
   * @param sl the service levels
   */
  public void createChartForSL(DoubleMatrix2D sl) {
    // Writes one sheet per call type with per-period SL and target in rows 1 and 2, a sheet with
    // each type's SL over all periods, and a sheet with the all-calls SL per period taken from the
    // last row.
    ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);
    String[] periods = null;

    try {
      WritableWorkbook work = Workbook.createWorkbook(new File(folder
          + "ServiceLevels.xls"));
      int sheetCount = 0;

      periods = new String[numPeriods];
      for (int p = 0; p < numPeriods; p++)
        periods[p] = Integer.toString(p + 1);

      String[] calls = new String[numTypes];
      for (int t = 0; t < numTypes; t++)
        calls[t] = Integer.toString(t + 1);

      // create Service level by call graphes
      jxl.write.Number intest, lt;
      jxl.write.Number lqos;
      Label lperiod, lqosint, ltint;

      String g = "estimated SL";
      String l = "target SL";

      for (int t = 0; t < numTypes; t++) {
        WritableSheet sheet = work.createSheet("ServiceLevels_callType_" + t,
            sheetCount++);

        lperiod = new Label(0, 0, "Periods");
        lqosint = new Label(0, 1, "SL");
        ltint = new Label(0, 2, "Target");

        sheet.addCell(lperiod);
        sheet.addCell(lqosint);
        sheet.addCell(ltint);

        for (int p = 0; p < numPeriods; p++) {
          intest = new jxl.write.Number(p + 1, 0, p + 1);
          lqos = new jxl.write.Number(p + 1, 1, sl.get(t, p));
          lt = new jxl.write.Number(p + 1, 2, slp.getTarget(t, p));

          sheet.addCell(intest);
          sheet.addCell(lqos);
          sheet.addCell(lt);
        }
      }

      // create service level for grouped period
      Label lslint = new Label(0, 1, "SL");
      ltint = new Label(0, 2, "Target");
      Label lcall;

      WritableSheet sheet1 = work.createSheet("Period grouped SL", sheetCount++);

      lcall = new Label(0, 0, "Calls");

      sheet1.addCell(lcall);
      sheet1.addCell(lslint);
      sheet1.addCell(ltint);

      int maxP = numPeriods;

      if (maxP == 1)
        maxP = 0;

      // Column t+1 holds the 0-based type index t.
      for (int t = 0; t < numTypes; t++) {
        intest = new jxl.write.Number(t + 1, 0, t);
        lqos = new jxl.write.Number(t + 1, 1, sl.get(t, maxP));
        lt = new jxl.write.Number(t + 1, 2, slp.getTarget(t, maxP));

        sheet1.addCell(intest);
        sheet1.addCell(lqos);
        sheet1.addCell(lt);
      }

      // create service level by call grouped over period
      Label lperiod1 = new Label(0, 0, "Periods");
      WritableSheet sheet2 = work.createSheet("Call grouped SL", sheetCount++);

      ltint = new Label(0, 2, "Target");
      lslint = new Label(0, 1, "SL");

      sheet2.addCell(lperiod1);
      sheet2.addCell(lslint);
      sheet2.addCell(ltint);

      for (int p = 0; p < numPeriods; p++) {
        intest = new jxl.write.Number(p + 1, 0, (p + 1));
        // The all-calls level for each period is read from the last row of sl.
        lqos = new jxl.write.Number(p + 1, 1, sl.get(sl.rows() - 1, p));
        lt = new jxl.write.Number(p + 1, 2, slp.getTarget(sl.rows() - 1, p));

        sheet2.addCell(intest);
        sheet2.addCell(lqos);
        sheet2.addCell(lt);
      }

      work.write();
      work.close();
    } catch (Exception e) {
      log.println("File not created due to exception " + e);
      e.printStackTrace(log);
    }

  }

  /**
   * Returns the schedule cost.
   * 
   * @param scheduling the schedule (nGroups x nShifts)
   * @return the schedule cost
   */
  public double getCost(int[][] scheduling) {
    // Example: 3 agents of group 0 on a shift costing 8 and 2 agents on one costing 9.6 give 24 +
    // 19.2 = 43.2.
    double c = 0;

    for (int t = 0; t < numGroups; t++)
      for (int s = 0; s < numShifts; s++)
        c += scheduling[t][s] * cost[t][s];

    return c;
  }

  public boolean isFeasible(DoubleMatrix2D sl, DoubleMatrix2D aban) {
    // True only if every SL entry meets its target at all four aggregation levels and, when
    // abandonment checking is on, every ratio is at or below its threshold; a null matrix skips
    // its half, and equality counts as meeting the target.
    int maxP = numPeriods == 1 ? 0 : numPeriods;
    int globalCall = numTypes == 1 ? 0 : numTypes;

    // check SL constraints
    if (sl != null) {
      for (int c = 0; c < numTypes; c++)
        for (int p = 0; p < numPeriods; p++)
          if (sl.get(c, p) < callcenter.getServiceLevelParams(0).getTarget(c, p))
            return false;

      for (int c = 0; c < numTypes; c++)
        if (sl.get(c, maxP) < callcenter.getServiceLevelParams(0).getTarget(c,
            maxP))
          return false;

      for (int p = 0; p < numPeriods; p++)
        if (sl.get(globalCall, p) < callcenter.getServiceLevelParams(0)
            .getTarget(globalCall, p))
          return false;

      if (sl.get(globalCall, maxP) < callcenter.getServiceLevelParams(0)
          .getTarget(globalCall, maxP))
        return false;
    }

    // check abandonment constraints
    if (aban != null && cutParams.checkAbandon) {
      double[][] abanTarget = cutParams.abandonThresholdArray;

      if (abanTarget[globalCall][maxP] < aban.get(globalCall, maxP))
        return false;

      for (int c = 0; c < numTypes; c++)
        if (abanTarget[c][maxP] < aban.get(c, maxP))
          return false;

      for (int p = 0; p < numPeriods; p++)
        if (abanTarget[globalCall][p] < aban.get(globalCall, p))
          return false;

      for (int p = 0; p < numPeriods; p++)
        for (int c = 0; c < numTypes; c++) {
          if (abanTarget[c][p] < aban.get(c, p))
            return false;
        }
    }

    return true;
  }

  private void applySkillTransfer(int[][] staffing) {
    // Works on a copy of Z so the rounded transfers themselves stay intact; staffing is changed in
    // place.
    int[][][] tempZ = deepCopy3D(Z);

    for (int p = 0; p < numPeriods; p++) {
      boolean found = true;
      // Sweeps repeat because agents arriving in group j can feed j's own outgoing transfers on a
      // later sweep; each move lowers a remaining transfer by at least 1, so the loop ends.
      // Example: Z(p,2,1)=3, Z(p,1,0)=4, group 2 has 5 agents: sweep 1 moves 3 from 2 to 1, sweep
      // 2 moves those 3 to 0, leaving 2, 0, 3 agents.
      while (found) {
        found = false;

        for (int g = 0; g < numGroups; g++) {
          for (int j : Sminus.get(g)) {
            if (staffing[g][p] > 0 && tempZ[p][g][j] > 0) {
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
   * Copies a 3-dimensional array
   * 
   * @param z the array to copy
   * @return a deep copy of the array
   */
  static int[][][] deepCopy3D(int[][][] z) {
    // Copies each level separately, so ragged inner arrays keep their lengths.
    int[][][] z2 = new int[z.length][][];
    for (int i = 0; i < z.length; i++) {
      z2[i] = new int[z[i].length][];
      for (int j = 0; j < z[i].length; j++) {
        z2[i][j] = new int[z[i][j].length];
        for (int k = 0; k < z[i][j].length; k++) {
          z2[i][j][k] = z[i][j][k];
        }
      }
    }
    return z2;
  }

  /**
   * Returns the staffing matrix.The staffing solution x Z.
   * 
   * @param scheduling the schedule
   * @return the staffing values by group and period
   */
  public int[][] getStaffing(int[][] scheduling) {
    return getStaffing(scheduling, cutParams.allowSkillTransfer);
  }

  /**
   * Returns the staffing matrix and applies the parameter applySkillTransfer.
   * 
   * @param scheduling the schedule
   * @param applySkillTransfer true to apply Z values on staffing solution
   * @return the staffing values by group and period
   */
  public int[][] getStaffing(int[][] scheduling, boolean applySkillTransfer) {
    // staffing[h][p] sums agents of h on shifts covering p; a group schedule [2,0,3] with shifts 0
    // and 2 covering p gives 5.
    int[][] staffing = new int[numGroups][numPeriods];

    for (int h = 0; h < numGroups; h++)
      for (int p = 0; p < numPeriods; p++)
        for (int j = 0; j < numShifts; j++)
          staffing[h][p] += psMatrix[p][j] * scheduling[h][j];

    if (applySkillTransfer)
      applySkillTransfer(staffing);

    return staffing;
  }

  /**
   * Returns the effective skill transfer amounts Z_D_0, such that computing x - sum(Z_D_0) = sum(Z_D) =: Z such that
   * Z_D is the skill transfer decision variable.
   * 
   * @param scheduling the schedule
   * @return the Z_D_0 skill transfer values
   */
  public int[][][] getEffectiveSkillTransfers(int [][] scheduling)
  {
    // Replays the transfer on staffing without transfers, then subtracts what remains of Z from Z,
    // giving the amount actually moved per pair. With Z(p,2,1)=3, Z(p,1,0)=4 and 5 agents in group
    // 2, both pairs come out as 3.
    int[][] staffing1 = getStaffing(scheduling, false);
    int[][][] tempZ = deepCopy3D(this.Z);

    for (int p = 0; p < numPeriods; p++)
      {
        boolean found = true;
        while (found)
          {
            found = false;
            for (int g = 0; g < numGroups; g++)
              for (int j : Sminus.get(g))
                if (staffing1[g][p] > 0 && tempZ[p][g][j] > 0)
                  {
                    final int v = Math.min(staffing1[g][p], tempZ[p][g][j]);
                    staffing1[g][p] -= v;
                    staffing1[j][p] += v;
                    tempZ[p][g][j] -= v;
                    found = true;
                  }
          }
      }
    
    // Only Sminus pairs are converted; other entries keep their copied Z value, which is zero
    // because Z is set only for pairs with a transfer variable.
    for (int p = 0; p < numPeriods; p++)
      for (int g = 0; g < tempZ[p].length; g++)
        for (int j : Sminus.get(g))
          tempZ[p][g][j] = this.Z[p][g][j] - tempZ[p][g][j];

    return tempZ;
  }
  
  /**
   * Returns the best scheduling (matrix group x shift) found so far
   * 
   * @return the best scheduling (matrix group x shift) found so far
   */
  public int[][] getBestScheduling() {
    // Returns the internal array itself, so changes by the caller affect this object.
    return scheduling;
  }

  /**
   * Run scheduling-CP. First argument is the filename call center parameters (.xml) second argument is the simulation
   * parameters file (.xml), third argument is the cutting-plane parameters (.xml) and forth argument is the output
   * folder; fifth argument is the number of repetitions.
   * 
   * @param args
   * @throws Exception may throw exceptions
   */
  public static void main(String[] args) throws Exception {
    // Expects five arguments; the last is the number of independent optimization runs.
    if (args.length != 5) {
      System.out.println("Arguments: " + "<call center params> <sim params> <cutting-plane params> <output folder> <num opt replications>");
      System.exit(1);
    }

    final int numRep = Integer.parseInt(args[4]);
    System.out.println("Number of optimization replications:" + numRep);

    String ccParamsFilename = args[0];
    String simParamsFilename = args[1];
    String cutParamsFilename = args[2];
    String folderfn = args[3];

    CallCenterParams mskccParams = null;
    RepSimParams repSimParams = null;

    mskccParams = (CallCenterParams) new CallCenterParamsConverter()
        .unmarshalOrExit(new java.io.File(ccParamsFilename));

    repSimParams = (RepSimParams) new SimParamsConverter().unmarshalOrExit(new java.io.File(
        simParamsFilename));

    JAXBContext context = JAXBContext
        .newInstance(SchedulingCPParams.class);
    Unmarshaller um = context.createUnmarshaller();
    SchedulingCPParams cutParams = (SchedulingCPParams) um
        .unmarshal(new FileReader(cutParamsFilename));

    DateFormat date = DateFormat.getDateTimeInstance(DateFormat.LONG,
        DateFormat.LONG);

    double cpuAvgSet = 0.0;
    double minCost = Double.POSITIVE_INFINITY;
    double[] costs = new double[numRep];
    boolean[] feasible = new boolean[numRep];

    String baseFolder = folderfn;
    String separator = System.getProperty("file.separator");
    // The output folder must not exist yet; each run writes into rep<r> under it and the summary
    // goes to BRIEF.txt.
    File outDir = new File(baseFolder);
    if (outDir.exists()) {
      System.out.println("Output: "+ outDir +" already exists! Quiting...");
      System.exit(1);
    }
    outDir.mkdir();

    // summary brief of the whole replication set
    PrintWriter pw = null;
    try {
      pw = new PrintWriter(new BufferedWriter(new FileWriter(baseFolder
          + separator + "BRIEF.txt")));
    } catch (IOException e) {
      System.out.println("Couldn't create BRIEF summary file !");
      e.printStackTrace();
    }

    int numTypes = mskccParams.getInboundTypes().size();
    int numPeriods = mskccParams.getNumPeriods();
    int numGroups = mskccParams.getAgentGroups().size();

    int globalCall = numTypes == 1 ? 0 : numTypes;
    int maxP = numPeriods == 1 ? 0 : numPeriods;

    double gmaxRatioSLGapPeriod = 0;
    double gmaxRatioSLGapCallPeriod = 0;
    double[] maxRatioSLGapPeriod = new double[numRep];
    double[] maxRatioSLGapCallPeriod = new double[numRep];
    int totalNumSimCall = 0;
    double totalSimTimeSec = 0;
    // One stream shared by all runs; resetNextSubstream before each run gives every run its own
    // substream.
    RandomStream rs = new MRG32k3a();

    String titleHead = "===================== RUN ";
    String titleTail = " =====================";

    // Digit count of numRep, e.g. 12 gives 2, used to right-align run numbers in the titles.
    int numRepLog = (int) Math.log10(numRep) + 1;
    int maxTitleLength = titleHead.length() + titleTail.length() + numRepLog;

    StringBuilder sbBorder = new StringBuilder(maxTitleLength);
    for (int i = 0; i < maxTitleLength; i++)
      sbBorder.append('=');

    for (int r = 0; r < numRep; r++) {
      System.out.println("\n=======================");
      System.out.println(" Starting run : " + (r + 1));
      System.out.println("=======================");
      int rLog = (int) Math.log10(r + 1) + 1;

      StringBuilder sbt = new StringBuilder(numRepLog - rLog);
      for (int l = 0; l < numRepLog - rLog; l++)
        sbt.append(" ");

      pw.println(sbBorder);
      pw.println(titleHead + sbt.toString() + (r + 1) + titleTail);
      pw.println(sbBorder);

      // re-initialize the simulator so that it generate a new stochastic system
      CallCenterSim eval = new CallCenterSim(mskccParams, repSimParams);

      String folder = baseFolder + separator + "rep" + r + separator;
      File f = new File(folder);
      if (!f.exists())
        f.mkdir();

      System.out.println("\nStart time: " + date.format(new Date()));
      pw.println("\nStart time: " + date.format(new Date()));

      // Adding targetIncr to every positive SL target makes the optimizer aim tighter (or looser
      // for a negative amount) than the targets used for verification; after the run the same
      // amount is subtracted from positive targets.
      if (cutParams.targetIncr > 1e-10 || cutParams.targetIncr < -1E-10) {
        System.out.println("Modifying the performance measure targets by amount: "
            + cutParams.targetIncr);

        double[][] targets = (double[][]) ArrayConverter.unmarshalArray(mskccParams.getServiceLevelParams().get(0).getTarget());

        for (int i = 0; i < targets.length; i++) {
          for (int j = 0; j < targets[i].length; j++) {
            double value = targets[i][j];
            if (value > 0) {
              System.out.print("(" + i + "," + j + "): " + value + " --> ");
              value += cutParams.targetIncr;
              System.out.println(value);
              targets[i][j] = value;
            }
          }
        }

        mskccParams.getServiceLevelParams().get(0).setTarget(ArrayConverter.marshalArray(targets));
      }

      eval.reset();
      rs.resetNextSubstream();
      SchedulingCP s = new SchedulingCP(mskccParams, cutParams, eval, folder, repSimParams, rs);

      System.out.println("Check abandon constraint: " + cutParams.checkAbandon);

      // A failed run is printed to stdout and BRIEF, and its partial results are still reported.
      try {
        s.optimize();
      } catch (Exception e) {
        e.printStackTrace();
        pw.println(Arrays.toString(e.getStackTrace()));
        e.printStackTrace(pw);
      }

      if (cutParams.targetIncr > 1e-10 || cutParams.targetIncr < -1E-10) {
        double[][] targets = (double[][]) ArrayConverter.unmarshalArray(mskccParams.getServiceLevelParams().get(0).getTarget());

        System.out.println("Setting back original performance measure constraints.");

        for (int i = 0; i < targets.length; i++) {
          for (int j = 0; j < targets[i].length; j++) {
            double value = targets[i][j];
            if (value > 0) {
              System.out.print("(" + i + "," + j + "): " + value + " --> ");
              value -= cutParams.targetIncr;
              System.out.println(value);
              targets[i][j] = value;
            }
          }
        }
        mskccParams.getServiceLevelParams().get(0).setTarget(ArrayConverter.marshalArray(targets));
      }

      eval.reset();

      pw.println("Total CPU time: " + s.getTotalTimeSec() + " sec");
      cpuAvgSet += s.getTotalTimeSec();

      double cost = s.getBestObjective();
      pw.println("Cost: " + cost);

      if (cost < minCost)
        minCost = cost;

      costs[r] = cost;

      // get total simulation call and simulation times
      totalNumSimCall += s.getNumSimCall();
      totalSimTimeSec += s.getSimTimeSec();

      // verify solution with a simulation run with more replications
      int staffing1[] = new int[numGroups * numPeriods];
      // Reads the private schedule directly, which is allowed inside the same class.
      final int[][] staffing = s.getStaffing(s.scheduling);

      for (int p = 0; p < numPeriods; p++)
        for (int g = 0; g < numGroups; g++)
          staffing1[numPeriods * g + p] = staffing[g][p];

      // Verification uses 20 times lsMaxSimRep replications with a new simulator; repSimParams is
      // shared, so this count carries into the next run's setup.
      repSimParams.setMinReplications(cutParams.lsMaxSimRep * 20);
      eval = new CallCenterSim(mskccParams, repSimParams);
      eval.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing1);
      eval.eval();

      DoubleMatrix2D sl = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
      DoubleMatrix2D[] conf = eval.getConfidenceInterval(PerformanceMeasureType.SERVICELEVEL, 0.95);

      boolean feas = true;
      double min = Double.POSITIVE_INFINITY;
      int minCall = 0, minPeriod = 0;

      ServiceLevelParamReadHelper slp = eval.getCallCenter().getServiceLevelParams(
          0);

      // Per pair, tracks the smallest surplus over target and the largest relative shortfall;
      // target 0.8 and SL 0.72 give a ratio of 0.1.
      for (int i = 0; i < numTypes; i++)
        for (int j = 0; j < numPeriods; j++) {
          double diff = sl.get(i, j) - slp.getTarget(i, j);
          if (diff < 0) {
            feas = false;
            pw.println("SL violation - period " + j + ", call " + i + ", sl: "
                + sl.get(i, j) + ", target: " + slp.getTarget(i, j));
          }

          if (diff < min) {
            min = diff;
            minCall = i;
            minPeriod = j;
          }

          // Positive only when the pair is below its target; pairs with zero target are skipped
          // for the ratio.
          final double ratioSLGap = -1 * diff / slp.getTarget(i, j); // positive if violation

          if (slp.getTarget(i, j) > 0 && diff < 0
              && ratioSLGap > maxRatioSLGapCallPeriod[r])
            maxRatioSLGapCallPeriod[r] = ratioSLGap;
        }

      for (int i = 0; i < numTypes; i++)
        if (sl.get(i, maxP) < slp.getTarget(i, maxP)) {
          feas = false;
          pw.println("SL violation - call " + i + ", sl: " + sl.get(i, maxP)
              + ", target: " + slp.getTarget(i, maxP));
        }

      // All-calls per-period check, also recording the largest relative shortfall across periods.
      for (int i = 0; i < numPeriods; i++) {
        if (sl.get(globalCall, i) < slp.getTarget(globalCall, i)) {
          feas = false;
          pw.println("SL violation - period " + i + ", sl: "
              + sl.get(globalCall, i) + ", target: "
              + slp.getTarget(globalCall, i));
        }

        final double diff = slp.getTarget(globalCall, i)
            - sl.get(globalCall, i);

        if (slp.getTarget(globalCall, i) > 0 && diff > 0
            && diff / slp.getTarget(globalCall, i) > maxRatioSLGapPeriod[r])
          maxRatioSLGapPeriod[r] = diff / slp.getTarget(globalCall, i);
      }

      if (sl.get(globalCall, maxP) < slp.getTarget(globalCall, maxP)) {
        feas = false;
        pw.println("SL violation - global, SL: "
            + sl.get(globalCall, maxP) + ", target: "
            + slp.getTarget(globalCall, maxP));
      }

      feasible[r] = feas;

      pw.println("Worst service no-grouped level: call " + minCall
          + ", period " + minPeriod + ", surplus " + min);

      // conf[0] and conf[1] are printed as the lower and upper ends of a 95% interval.
      pw.println("confidence interval for g (global SL over all calls and periods): ["
          + conf[0].get(globalCall, maxP)
          + ", "
          + conf[1].get(globalCall, maxP) + "]");
      pw.println("Global target SL: "
          + slp.getTarget(globalCall, maxP));

      pw.println("confidence interval for g(" + minCall + "," + minPeriod
          + "): [" + conf[0].get(minCall, minPeriod) + ", "
          + conf[1].get(minCall, minPeriod) + "]");
      pw.println("l(" + minCall + "," + minPeriod + "): "
          + slp.getTarget(minCall, minPeriod));

      // output quality gap report
      if (maxRatioSLGapPeriod[r] > gmaxRatioSLGapPeriod)
        gmaxRatioSLGapPeriod = maxRatioSLGapPeriod[r];

      if (maxRatioSLGapCallPeriod[r] > gmaxRatioSLGapCallPeriod)
        gmaxRatioSLGapCallPeriod = maxRatioSLGapCallPeriod[r];

      pw.println("Solution (groups x shifts)");
      for (int i = 0; i < s.scheduling.length; i++)
        pw.println(Arrays.toString(s.scheduling[i]));

      int [][][]effZ = s.getEffectiveSkillTransfers(s.scheduling);
      pw.println("\nEffective skill transfers Z(period, orig gr, dest gr) :");
      
      for (int p = 0; p < numPeriods; p++)
        for (int i = 0; i < numGroups; i++)
          for (int j = 0; j < numGroups; j++)
            if (effZ[p][i][j] > 0)
              pw.printf("eff_Z(%d,%d,%d) = %d\n", p, i, j, effZ[p][i][j]);

      pw.println("\n");
      pw.flush();
    }

    pw.println("\n");
    pw.println("=================================================");
    pw.println("==================== SUMMARY ===================="); // overall report
    pw.println("=================================================");

    // Costs paired with their run index, then placed in reverse of Diff's natural order.
    LinkedList<Diff<java.lang.Integer, Double>> ld = new LinkedList<Diff<java.lang.Integer, Double>>();
    for (int i = 0; i < numRep; i++)
      ld.add(new Diff<java.lang.Integer, Double>(i, costs[i]));

    Collections.sort(ld);
    Collections.reverse(ld);

    pw.println("\nSorted results: ");

    for (Diff<java.lang.Integer, Double> d : ld)
      pw.printf("Rep[%d]: cost = %.3f \t, feasible = %s\n", d.getEntity(), d.getValue(),
          feasible[d.getEntity()]);

    // Median: an even count averages the two middle entries (indices 1 and 2 for 4 runs); an odd
    // count uses index floor(numRep/2).
    if (numRep % 2 == 0)
      pw.printf("Med cost: %.4f\n", (ld.get((int) (numRep * 0.5 - 1)).getValue() + ld.get((int) (numRep * 0.5)).getValue()) * 0.5);
    else
      pw.printf("Med cost: %.4f\n", ld.get((int) Math.floor(numRep * 0.5)).getValue());

    // The last element of the reversed list is reported as the minimum.
    pw.printf("Min cost: %.4f\n", ld.getLast().getValue());
    pw.println();

    pw.println("Max ratio SL call-period gap: " + gmaxRatioSLGapCallPeriod
        * 100 + " %");
    pw.println("Max ratio SL period gap: " + gmaxRatioSLGapPeriod * 100
        + " %");
    pw.println();

    int numFeas = 0;
    double meanMaxRatioSLGapPeriod = 0;
    double meanMaxRatioSLGapCallPeriod = 0;

    // Gap averages use infeasible runs only: with 5 runs and 3 feasible, the 2 gaps are summed and
    // divided by 2, and feasibility is reported as 60%.
    for (int r = 0; r < numRep; r++)
      if (!feasible[r]) {
        pw.println("Rep[" + r + "] : Max ratio gap period: "
            + maxRatioSLGapPeriod[r] * 100 + " %");
        meanMaxRatioSLGapPeriod += maxRatioSLGapPeriod[r];

        pw.println("Rep[" + r + "] : Max ratio gap call period: "
            + maxRatioSLGapCallPeriod[r] * 100 + " %");

        meanMaxRatioSLGapCallPeriod += maxRatioSLGapCallPeriod[r];
      } else
        numFeas++;

    pw.println();
    pw.println("Percentage long-run feasible solution: " + 100.0
        * numFeas / numRep + " %");
    pw.println("Mean max ratio SL gap period: "
        + (numFeas < numRep ? meanMaxRatioSLGapPeriod / (numRep - numFeas)
            * 100 : 0.0) + " %");
    pw.println("Mean max ratio SL gap call period: "
        + (numFeas < numRep ? meanMaxRatioSLGapCallPeriod
            / (numRep - numFeas) * 100 : 0.0) + " %");

    pw.println();
    pw.println("Total simulation time: " + totalSimTimeSec + " sec");
    pw.println("Total number of simulation calls: " + totalNumSimCall);

    // Average wall time per run.
    cpuAvgSet /= numRep;
    pw.println("\nCPU AVERAGE: " + cpuAvgSet + " sec");

    pw.close();
  }
}
