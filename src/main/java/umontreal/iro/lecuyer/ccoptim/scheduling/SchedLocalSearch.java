package umontreal.iro.lecuyer.ccoptim.scheduling;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.util.Pair;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

/**
 * Simulation-based local search on a schedule (number of agents of each group
 * in each shift), run by {@link SchedulingCP} after its cutting-plane stage.
 * The staffing of each group in each period is the period-shift matrix times
 * the schedule, with the skill transfers Z applied when they are allowed, as in
 * {@link SchedulingCP#getStaffing(int[][])}. A schedule is feasible when its
 * simulated service levels meet the targets of every call type and period, of
 * every call type over the day, of all calls in every period and of all calls
 * over the day.
 * <p>
 * For a number of replications that grows from <tt>minSimRep</tt> to
 * <tt>maxSimRep</tt>, the search makes the best schedule feasible again by
 * adding agents where the violated targets are, then removes agents and moves
 * agents to cheaper (group, shift) pairs while the schedule stays feasible.
 * The cheapest feasible schedule found at the last number of replications is
 * kept. The simulator must simulate with <tt>repsp</tt>.
 */
public class SchedLocalSearch {
  private CallCenterParams ccp;
  private CallCenterSim sim;
  private CallCenter callcenter;
  private PrintWriter log;
  private RepSimParams repsp;
  private RandomStream rand;

  private int numGroups;
  private int numTypes;
  private int numPeriods;
  private int numShifts;
  private byte psMatrix[][];
  private int[] shiftLengths;

  private List<Set<Integer>> skillSets;
  private List<Set<Integer>> Splus;
  private List<Set<Integer>> Sminus;

  private int[][] scheduling;
  private int[][][] Z;
  private double[][] cost;

  private double skillCost = 0.0;
  private boolean verbose = false;
  private boolean allowSkillTransfer = true;

  private int[][] bestSchedules;
  private double bestCost;

  private Clock timer;
  private int maxCPUSec;
  private double simTimeSec = 0;
  private int numSimCall = 0;

  /**
   * Creates a local search on the schedules of the call center
   * <tt>ccp</tt>.
   *
   * @param ccp the call center parameters (with the shift matrix)
   * @param sim the simulator of the call center
   * @param log the output log
   * @param repsp the simulation parameters of <tt>sim</tt>, whose number of
   *          replications the search sets
   * @param rand the random stream for the random choices
   */
  public SchedLocalSearch(CallCenterParams ccp, CallCenterSim sim,
      PrintWriter log, RepSimParams repsp, RandomStream rand) {
    this.ccp = ccp;
    this.sim = sim;
    this.log = log;
    this.repsp = repsp;
    this.rand = rand;

    callcenter = sim.getCallCenter();
    numGroups = ccp.getAgentGroups().size();
    numTypes = ccp.getInboundTypes().size();
    numPeriods = ccp.getNumPeriods();
    numShifts = ccp.getShiftMatrix().getRows().size();

    boolean shiftMatrix[][] = ArrayConverter.unmarshalArray(ccp
        .getShiftMatrix());
    psMatrix = new byte[numPeriods][numShifts];
    for (int p = 0; p < numPeriods; p++)
      for (int s = 0; s < numShifts; s++)
        psMatrix[p][s] = (byte) (shiftMatrix[s][p] ? 1 : 0);

    shiftLengths = SchedulingCP.getShiftLengths(callcenter, false);

    Router router = callcenter.getRouter();
    skillSets = new ArrayList<Set<Integer>>(numGroups);
    for (int i = 0; i < numGroups; i++) {
      skillSets.add(new TreeSet<Integer>());
      for (int j = 0; j < numTypes; j++)
        if (router.canServe(i, j))
          skillSets.get(i).add(j);
    }

    Splus = new ArrayList<Set<Integer>>(numGroups);
    Sminus = new ArrayList<Set<Integer>>(numGroups);
    SchedulingCP.createSSet(Splus, Sminus, skillSets);

    scheduling = new int[numGroups][numShifts];
    Z = new int[numPeriods][numGroups][numGroups];
  }

  /**
   * Sets the schedule the search starts from.
   *
   * @param scheduling the schedule (groups x shifts)
   */
  public void setSchedules(int[][] scheduling) {
    this.scheduling = copy(scheduling);
  }

  /**
   * Sets the skill transfers applied to the staffing.
   *
   * @param Z the number of agents of group g working as group j in period p,
   *          indexed [p][g][j]
   */
  public void setSkillTransferVariables(int[][][] Z) {
    this.Z = SchedulingCP.deepCopy3D(Z);
  }

  /**
   * Sets the skill cost: an agent of a group with n skills costs
   * 1 + (n - 1) * skillCost per period of its shift; a negative value uses
   * the busy cost of the group instead.
   *
   * @param skillCost the skill cost
   */
  public void setSkillCost(double skillCost) {
    this.skillCost = skillCost;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  public void setAllowSkillTransfer(boolean allowSkillTransfer) {
    this.allowSkillTransfer = allowSkillTransfer;
  }

  /**
   * Runs the local search.
   *
   * @param init the schedule to start from, or <tt>null</tt> for the one
   *          given to {@link #setSchedules(int[][])}
   * @param minSimRep the number of replications of the first stage
   * @param maxSimRep the number of replications of the last stage
   * @param incrRep the relative increase of the number of replications from
   *          one stage to the next
   * @param maxCPUSec the time limit in seconds
   */
  public void localSearch(int[][] init, int minSimRep, int maxSimRep,
      double incrRep, int maxCPUSec) {
    timer = new RealTimeClock();
    this.maxCPUSec = maxCPUSec;
    if (init != null)
      setSchedules(init);
    computeCosts();

    bestSchedules = copy(scheduling);
    bestCost = getCost(bestSchedules);
    println("Local search: initial cost " + bestCost
        + ", time limit " + maxCPUSec + " sec");

    int numRep = minSimRep;
    while (true) {
      repsp.setMinReplications(numRep);
      println("Local search with " + numRep + " replications");

      int[][] current = copy(bestSchedules);
      DoubleMatrix2D sl = simEval(current);
      if (!isFeasible(sl))
        sl = addAgents(current, sl);

      if (isFeasible(sl)) {
        setBest(current);
        boolean moved = true;
        while (moved && !timeUp()) {
          removeAgents(current);
          moved = switchAgents(current);
        }
      } else
        println("Local search: no feasible schedule found with "
            + numRep + " replications");

      if (timeUp()) {
        println("Local search stopped: time limit reached after "
            + timer.getSeconds() + " sec");
        break;
      }
      if (numRep >= maxSimRep)
        break;
      numRep = Math.min(maxSimRep, Math.max(numRep + 1,
          (int) Math.ceil(numRep * (1 + incrRep))));
    }

    scheduling = copy(bestSchedules);
    println("Local search finished in " + timer.getSeconds()
        + " sec, cost " + bestCost + ", " + numSimCall + " simulations");
  }

  /**
   * Adds one agent at a time, to the (group, shift) whose staffing touches
   * the most violated targets per unit of cost, until the schedule is
   * feasible or time is up.
   */
  private DoubleMatrix2D addAgents(int[][] x, DoubleMatrix2D sl) {
    while (!isFeasible(sl) && !timeUp()) {
      List<Pair<Integer, Integer>> cand = shuffledPairs();
      Pair<Integer, Integer> best = null;
      double bestScore = 0;
      for (Pair<Integer, Integer> c : cand) {
        int g = c.getFirst();
        int s = c.getSecond();
        double score = countViolations(g, s, sl) / cost[g][s];
        if (score > bestScore) {
          bestScore = score;
          best = c;
        }
      }
      if (best == null)
        break;
      x[best.getFirst()][best.getSecond()]++;
      println("Add agent to group " + best.getFirst() + ", shift "
          + best.getSecond() + ": cost " + getCost(x));
      sl = simEval(x);
    }
    return sl;
  }

  /**
   * Removes agents, the most expensive ones first, while the schedule stays
   * feasible.
   */
  private void removeAgents(int[][] x) {
    boolean removed = true;
    while (removed) {
      removed = false;
      LinkedList<Diff<Pair<Integer, Integer>, Double>> cand = new LinkedList<Diff<Pair<Integer, Integer>, Double>>();
      for (Pair<Integer, Integer> c : shuffledPairs())
        if (x[c.getFirst()][c.getSecond()] > 0)
          cand.add(new Diff<Pair<Integer, Integer>, Double>(c,
              cost[c.getFirst()][c.getSecond()]));
      Collections.sort(cand);
      Collections.reverse(cand);

      for (Diff<Pair<Integer, Integer>, Double> d : cand) {
        if (timeUp())
          return;
        int g = d.getEntity().getFirst();
        int s = d.getEntity().getSecond();
        x[g][s]--;
        if (isFeasible(simEval(x))) {
          setBest(x);
          removed = true;
          println("Remove agent from group " + g + ", shift " + s
              + ": cost " + bestCost);
        } else
          x[g][s]++;
      }
    }
  }

  /**
   * Moves one agent to a cheaper (group, shift), the largest saving first.
   * Returns true as soon as a move keeps the schedule feasible.
   */
  private boolean switchAgents(int[][] x) {
    LinkedList<Diff<int[], Double>> cand = new LinkedList<Diff<int[], Double>>();
    List<Pair<Integer, Integer>> pairs = shuffledPairs();
    for (Pair<Integer, Integer> from : pairs) {
      int g = from.getFirst();
      int s = from.getSecond();
      if (x[g][s] == 0)
        continue;
      for (Pair<Integer, Integer> to : pairs) {
        int h = to.getFirst();
        int t = to.getSecond();
        double saving = cost[g][s] - cost[h][t];
        if (saving > 1E-10)
          cand.add(new Diff<int[], Double>(new int[] { g, s, h, t },
              saving));
      }
    }
    Collections.sort(cand);
    Collections.reverse(cand);

    for (Diff<int[], Double> d : cand) {
      if (timeUp())
        return false;
      int[] m = d.getEntity();
      x[m[0]][m[1]]--;
      x[m[2]][m[3]]++;
      if (isFeasible(simEval(x))) {
        setBest(x);
        println("Move agent from group " + m[0] + ", shift " + m[1]
            + " to group " + m[2] + ", shift " + m[3] + ": cost "
            + bestCost);
        return true;
      }
      x[m[0]][m[1]]++;
      x[m[2]][m[3]]--;
    }
    return false;
  }

  /**
   * Counts the violated targets that an agent of group g in shift s works
   * for: the global one, the global one of each period of the shift, and
   * those of each call type of the group over the day and in each period of
   * the shift.
   */
  private int countViolations(int g, int s, DoubleMatrix2D sl) {
    int maxP = numPeriods == 1 ? 0 : numPeriods;
    int globalCall = numTypes == 1 ? 0 : numTypes;
    ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

    int count = 0;
    if (sl.get(globalCall, maxP) < slp.getTarget(globalCall, maxP))
      count++;
    for (int p = 0; p < numPeriods; p++)
      if (psMatrix[p][s] == 1
          && sl.get(globalCall, p) < slp.getTarget(globalCall, p))
        count++;
    for (int c : skillSets.get(g)) {
      if (sl.get(c, maxP) < slp.getTarget(c, maxP))
        count++;
      for (int p = 0; p < numPeriods; p++)
        if (psMatrix[p][s] == 1 && sl.get(c, p) < slp.getTarget(c, p))
          count++;
    }
    return count;
  }

  /**
   * Returns true if the service levels meet all the targets.
   */
  private boolean isFeasible(DoubleMatrix2D sl) {
    int maxP = numPeriods == 1 ? 0 : numPeriods;
    int globalCall = numTypes == 1 ? 0 : numTypes;
    ServiceLevelParamReadHelper slp = callcenter.getServiceLevelParams(0);

    for (int c = 0; c < numTypes; c++)
      for (int p = 0; p < numPeriods; p++)
        if (sl.get(c, p) < slp.getTarget(c, p))
          return false;
    for (int c = 0; c < numTypes; c++)
      if (sl.get(c, maxP) < slp.getTarget(c, maxP))
        return false;
    for (int p = 0; p < numPeriods; p++)
      if (sl.get(globalCall, p) < slp.getTarget(globalCall, p))
        return false;
    return sl.get(globalCall, maxP) >= slp.getTarget(globalCall, maxP);
  }

  /**
   * Simulates the staffing of a schedule and returns the service levels.
   * The simulator is not reset, so that the schedules are compared with
   * common random numbers.
   */
  private DoubleMatrix2D simEval(int[][] x) {
    int[][] y = getStaffing(x);
    int[] staffing1 = new int[numGroups * numPeriods];
    for (int p = 0; p < numPeriods; p++)
      for (int g = 0; g < numGroups; g++)
        staffing1[numPeriods * g + p] = y[g][p];

    Clock simTimer = new RealTimeClock();
    sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing1);
    sim.eval();
    simTimeSec += simTimer.getSeconds();
    numSimCall++;
    return sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
  }

  /**
   * Returns the staffing (groups x periods) of a schedule, with the skill
   * transfers applied when they are allowed.
   */
  private int[][] getStaffing(int[][] x) {
    int[][] staffing = new int[numGroups][numPeriods];
    for (int h = 0; h < numGroups; h++)
      for (int p = 0; p < numPeriods; p++)
        for (int j = 0; j < numShifts; j++)
          staffing[h][p] += psMatrix[p][j] * x[h][j];

    if (allowSkillTransfer) {
      int[][][] tempZ = SchedulingCP.deepCopy3D(Z);
      for (int p = 0; p < numPeriods; p++) {
        boolean found = true;
        while (found) {
          found = false;
          for (int g = 0; g < numGroups; g++)
            for (int j : Sminus.get(g))
              if (staffing[g][p] > 0 && tempZ[p][g][j] > 0) {
                int move = Math.min(staffing[g][p], tempZ[p][g][j]);
                staffing[g][p] -= move;
                staffing[j][p] += move;
                tempZ[p][g][j] -= move;
                found = true;
              }
        }
      }
    }
    return staffing;
  }

  private void computeCosts() {
    cost = new double[numGroups][numShifts];
    if (skillCost >= 0)
      callcenter.getRouterManager().initSkillCounts(ccp.getRouter());
    for (int i = 0; i < numGroups; i++)
      for (int q = 0; q < numShifts; q++) {
        if (skillCost >= 0)
          cost[i][q] = (1.0 + (callcenter.getRouterManager()
              .getSkillCount(i) - 1) * skillCost) * shiftLengths[q];
        else
          cost[i][q] = ccp.getAgentGroups().get(i).getBusyCost()
              * shiftLengths[q];
      }
  }

  private double getCost(int[][] x) {
    double c = 0;
    for (int t = 0; t < numGroups; t++)
      for (int s = 0; s < numShifts; s++)
        c += x[t][s] * cost[t][s];
    return c;
  }

  private void setBest(int[][] x) {
    bestSchedules = copy(x);
    bestCost = getCost(x);
  }

  private boolean timeUp() {
    return timer.getSeconds() >= maxCPUSec;
  }

  /** Returns all (group, shift) pairs in a random order. */
  private List<Pair<Integer, Integer>> shuffledPairs() {
    List<Pair<Integer, Integer>> l = new ArrayList<Pair<Integer, Integer>>(
        numGroups * numShifts);
    for (int g = 0; g < numGroups; g++)
      for (int s = 0; s < numShifts; s++)
        l.add(new Pair<Integer, Integer>(g, s));
    for (int i = l.size() - 1; i > 0; i--)
      Collections.swap(l, i, rand.nextInt(0, i));
    return l;
  }

  private static int[][] copy(int[][] a) {
    int[][] b = new int[a.length][];
    for (int i = 0; i < a.length; i++)
      b[i] = a[i].clone();
    return b;
  }

  private void println(String s) {
    if (verbose)
      System.out.println(s);
    if (log != null)
      log.println(s);
  }

  /**
   * Returns the best schedule (groups x shifts) found.
   *
   * @return the best schedule
   */
  public int[][] getBestSchedules() {
    return scheduling;
  }

  public double getSimTimeSec() {
    return simTimeSec;
  }

  public int getNumSimCall() {
    return numSimCall;
  }
}
