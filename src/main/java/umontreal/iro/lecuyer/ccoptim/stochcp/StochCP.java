/*
 * Solves a two-stage stochastic staffing problem for a contact center over several call-center
 * scenarios with a cutting-plane method. optimize first lowers each scenario simulator's
 * service-level (SL) targets by a tolerance. It then runs one cutting-plane optimizer per scenario
 * in a thread pool, and each optimizer collects its own cuts. Next it repeatedly builds a CPLEX
 * master problem from all those optimizers, with or without recourse variables, rounds the
 * staffing, simulates every scenario in parallel and adds subgradient cuts for the infeasible
 * ones, until every scenario is feasible or an iteration or time limit is hit. Any time left can
 * go to a local search, and bestSolution holds the result.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp;

import ilog.concert.IloException;
import ilog.cplex.IloCplex;

import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParams;
import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneTest;
import umontreal.iro.lecuyer.ccoptim.cp.SubgradientInfo;
import umontreal.iro.lecuyer.ccoptim.cp.TestSimulator;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

/**
 * Use: construct with one simulation and one cutting-plane parameter set per scenario, call
 * optimize, then read getBestSolution.
 */
public class StochCP {

  protected ScenariosParams scenParams;
  protected StochCPParams scpParams;
  /**
   * Both lists are indexed like the scenario list, and setup changes their entries: the
   * constructor sets the current period, and optOneScenario turns off local search and max-flow
   * cuts.
   */
  protected List<SimParams> simpList;
  protected List<CuttingPlaneParams> cutpList;
  /**
   * Built from the first scenario's file only. Its counts of types and groups size every array
   * below, and computeGradientInfo reads its SL targets.
   */
  protected CallCenter cc = null;
  protected final int numGroups;
  protected final int numTypes;
  protected final int numScenarios;
  /**
   * Null until the first master problem is solved. Each stochastic iteration overwrites it with
   * the latest rounded master solution, and the local search may replace it after that.
   */
  protected StochSolution bestSolution = null;
  /**
   * Staffing period being optimized: 0 under replication simulation, otherwise the period from
   * cutting-plane parameter set 0.
   */
  protected final int currPeriod;

  public StochCP(StochCPParams scpParams,
          ScenariosParams scenParams,
          List<SimParams> simpList,
          List<CuttingPlaneParams> cutpList) {

    // parameters lists
    this.scpParams = scpParams;
    this.scenParams = scenParams;
    this.simpList = simpList;
    this.cutpList = cutpList;
    numScenarios = scenParams.numScenarios;
    // A scenario count of zero or less is rejected before any file is read.
    if (numScenarios < 1) {
      throw new IllegalStateException("Error: no call center scenario found!");
    }

    // load the call center into memory
    CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
    // Only scenario 0 is loaded here; the type and group counts read from it are applied to all
    // scenarios.
    CallCenterParams mskp
            = cnvCC.unmarshalOrExit(
                    new File(scenParams.getScenarioList().get(0).getFilename()));
    cc = new CallCenter(mskp);
    // create must succeed before the counts are read; a failure logs the error and ends the JVM
    // with status 1.
    try {
      cc.create();
    } catch (CallCenterCreationException ex) {
      Logger.getLogger(getClass().getName()).log(Level.SEVERE,
              "Error on creating the call center model", ex);
      System.exit(1);
    }

    // init useful constants
    numTypes = cc.getNumInContactTypes();
    numGroups = cc.getNumAgentGroups();

    // if RepSimParams, all call center's parameters must be periods == 0
    if (simpList.get(0) instanceof RepSimParams) {
      if (cc.getNumMainPeriods() > 1) {
        throw new IllegalArgumentException("Error: call center cannot have more "
                + "than 1 period when using RepSimParams!");
      }
      currPeriod = 0;
    } // if BatchSimParams, specify current period to CuttingPlaneParams
    else if (simpList.get(0) instanceof BatchSimParams) {

      // Every simpList entry must then be a BatchSimParams, or the cast below throws
      // ClassCastException. All entries get the same period.
      currPeriod = cutpList.get(0).currentPeriod;
      for (int i = 0; i < simpList.size(); i++) {
        BatchSimParams bp = (BatchSimParams) simpList.get(i);
        bp.setCurrentPeriod(currPeriod);
      }
    } else {
      throw new IllegalArgumentException("Unknown simulator parameter file! "
              + "It must be either RepSimParams or BatchSimParams.");
    }

  }

  public StochCPParams getStochCPParams() {
    return scpParams;
  }

  /**
   * Builds one simulator per scenario, each from that scenario's own file and from entry i of
   * simpList and cutpList. A failure to create any simulator ends the process with status 1.
   */
  protected List<? extends CallCenterSim> createListSimulator() {

    CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
    ArrayList<CallCenterSim> simList
            = new ArrayList<CallCenterSim>(numScenarios);

    for (int i = 0; i < numScenarios; i++) {

      CallCenterParams ccParams = cnvCC.unmarshalOrExit(
              new File(scenParams.getScenarioList().get(i).getFilename()));

      try {
        CallCenterSim sim = new CallCenterSim(ccParams, simpList.get(i));

        if (simpList.get(i) instanceof BatchSimParams) {
          // In batch mode, evaluation is limited to the period being optimized.
          sim.setEvalOption(EvalOptionType.CURRENTPERIOD, cutpList.get(i).currentPeriod);
        }
        simList.add(sim);

      } catch (CallCenterCreationException ex) {
        Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                "Error while creating the call center simulator for scenario: "
                + i, ex);
        System.exit(1);
      }
    }

    return simList;

  }

  /**
   * Writes a full target matrix back into the simulator's first SL parameter set. The matrix must
   * have exactly the shape that getSLTargets returns, or an IllegalArgumentException is thrown
   * before any target is changed in the bad row.
   */
  protected void resetSLTargets(CallCenterSim sim, double[][] target) {

    ServiceLevelParamReadHelper slp
            = sim.getCallCenter().getServiceLevelParams(0);
    // One call type gets no separate aggregate row, so maxTypes is 0 and the matrix has one row.
    // With 3 types it has rows 0..2 for the types and row 3 for the aggregate. Periods follow the
    // same rule: 1 main period gives one column, 4 give five.
    int maxTypes = numTypes > 1 ? numTypes : 0;
    int maxPeriods = sim.getCallCenter().getNumMainPeriods() > 1
            ? sim.getCallCenter().getNumMainPeriods() : 0;

    if (target.length != maxTypes + 1) {
      throw new IllegalArgumentException("Impossible to reset SL targets! "
              + "Target SL matrix has wrong dimension size.");
    }

    for (int i = 0; i <= maxTypes; i++) {
      if (target[i].length != maxPeriods + 1) {
        throw new IllegalArgumentException("Impossible to reset SL targets! "
                + "Target SL matrix has wrong dimension size.");
      }
      for (int p = 0; p <= maxPeriods; p++) {
        slp.setTarget(i, p, target[i][p]);
      }
    }

  }

  /**
   * Returns a newly filled matrix, so later changes to the simulator's targets leave it intact;
   * optimize relies on this to restore the original targets.
   */
  protected double[][] getSLTargets(CallCenterSim sim) {

    ServiceLevelParamReadHelper slp
            = sim.getCallCenter().getServiceLevelParams(0);
    int maxTypes = numTypes > 1 ? numTypes : 0;
    int maxPeriods = sim.getCallCenter().getNumMainPeriods() > 1
            ? sim.getCallCenter().getNumMainPeriods() : 0;
    double[][] target = new double[maxTypes + 1][maxPeriods + 1];

    for (int i = 0; i <= maxTypes; i++) {
      for (int p = 0; p <= maxPeriods; p++) {
        target[i][p] = slp.getTarget(i, p);

      }
    }
    return target;
  }

  public void optimize() throws IloException {

    Clock clock = new RealTimeClock();

    // create one simulator per scenario
    List<? extends CallCenterSim> ccsList = createListSimulator();

    // now change SL targets in order to find an initial feasible solution
    double[][] origSLTarget = getSLTargets(ccsList.get(0));
    System.out.println("Original SL targets:");
    for (int i = 0; i < origSLTarget.length; i++) {
      System.out.println(Arrays.toString(origSLTarget[i]));
    }

    // Each simulator runs the per-scenario optimization against lowered targets.
    for (CallCenterSim sim : ccsList) {
      // transform simulator
      applyTargetSLTol(sim);
    }

    // get optimal staffing for each scenario using parallel threads
    List<CuttingPlaneOnly> cpList
            = optimizeScenarios(scpParams.numCPU, ccsList);

    // reset simulators to original SL targets
    if (scpParams.resetTargetSLCP) {
      // With resetTargetSLCP true, the original targets are restored before the master loop, so
      // feasibility is checked against them. Otherwise the lowered targets stay in force during
      // the loop and are restored after it.
      verbosePrintln("\nChanging new simulators with original SL targets");
      for (CallCenterSim sim : ccsList) {
        resetSLTargets(sim, origSLTarget);
      }
    }
    double[][] temp = getSLTargets(ccsList.get(0));
    System.out.println("New SL targets:");
    for (int i = 0; i < temp.length; i++) {
      System.out.println(Arrays.toString(temp[i]));
    }

    // The test simulators owned by the per-scenario optimizers; index i is scenario i. They serve
    // both the feasibility checks and the gradient estimates.
    List<CuttingPlaneTest> simList
            = new ArrayList<CuttingPlaneTest>(cpList.size());
    for (CuttingPlaneOnly cp : cpList) {
      simList.add(cp.getCuttingPlaneTest());
    }

    // compute recourse cost vectors
    verbosePrintln("\nCost vectors:");
    // The cost vectors are derived from scenario 0's per-agent costs.
    verbosePrintln("staffing cost: " + Arrays.toString(
            cpList.get(0).getPerAgentCost()));
    verbosePrintln("rPlus cost: " + Arrays.toString(
            UtilStochCP.getRecoursePlusCost(scenParams,
                    cpList.get(0).getPerAgentCost())));
    verbosePrintln("rMinus cost: " + Arrays.toString(
            UtilStochCP.getRecourseMinusCost(scenParams,
                    cpList.get(0).getPerAgentCost())));

    // solve the stochastic staffing problem
    boolean finished = false;
    // Counts master solves; it is compared with maxStochIter after each one.
    int it = 0;
    RecourseProblem rp;

    if (scpParams.solveIP) {
      verbosePrintln("\nCplex parameters:");
      if (scpParams.cplexTiLim > 0) {
        verbosePrintln("Cplex TiLim: " + scpParams.cplexTiLim + " sec");
      }
      if (scpParams.cplexEpGap > 0) {
        verbosePrintln("Cplex EpGap: " + scpParams.cplexEpGap);
      }
      if (scpParams.cplexTreLim > 0) {
        verbosePrintln("Cplex TreLim: " + scpParams.cplexTreLim);
      }
    }

    do {
      it++;
      verbosePrintln("\nStarting iteration: " + it);

      // possibly create a new model with no recourse variables!
      if (scenParams.useRecourse) {
        // A fresh master model is built every iteration from the cuts that cpList holds at that
        // point, including those added in earlier iterations.
        rp = new RecourseProblem(cc, scenParams, cpList, scpParams.solveIP);
      } else {
        verbosePrintln("Do not use recourse variables.");
        rp = new NoRecourseProblem(cc, scenParams, cpList, scpParams.solveIP);
      }
      IloCplex cplex = rp.buildProblem(cpList);

      // Set cplex parameters
      if (scpParams.solveIP) {
        // CPLEX limits are set only when solving as an integer program and only when positive; a
        // zero or negative value keeps CPLEX's default.
        if (scpParams.cplexTiLim > 0) {
          cplex.setParam(IloCplex.DoubleParam.TiLim, scpParams.cplexTiLim);
        }
        if (scpParams.cplexEpGap > 0) {
          cplex.setParam(IloCplex.DoubleParam.EpGap, scpParams.cplexEpGap);
        }
        if (scpParams.cplexTreLim > 0) {
          cplex.setParam(IloCplex.DoubleParam.TreLim, scpParams.cplexTreLim);
        }
      }

      if (!scpParams.verbose) {
        // Passing null to setOut silences CPLEX's log.
        cplex.setOut(null);
      }

      // create solution data
      int[] ySol = new int[numGroups];
      int[][] rPlusSol = new int[numGroups][numScenarios];
      int[][] rMinusSol = new int[numGroups][numScenarios];

      // solve the problem
      cplex.solve();
      cplex.getStatus();

      // Writes the current model to stoch.lp in the working directory, overwriting it on each
      // iteration.
      cplex.exportModel("stoch.lp");

      // get solution values of variables
      for (int i = 0; i < numGroups; i++) {
        // Values are rounded to the nearest integer; an LP value of 3.5 becomes 4. Without
        // recourse, the recourse arrays stay all zero.
        ySol[i] = (int) Math.round(cplex.getValue(rp.yVar[i]));
        if (scenParams.useRecourse) {
          for (int m = 0; m < numScenarios; m++) {
            rPlusSol[i][m] = (int) Math.round(cplex.getValue(rp.rPlusVar[i][m]));
            rMinusSol[i][m] = (int) Math.round(cplex.getValue(rp.rMinusVar[i][m]));
          }
        }
      }

      // clean up cplex
      cplex.end();
      System.gc();

      // if not solved as IP, correct rounding errors
      if (!scpParams.solveIP) {
        // Called only for the LP relaxation, where the rounded values need adjusting.
        UtilStochCP.correctRounding(ySol, rPlusSol, rMinusSol);
      }

      // solution object
      double objValue = UtilStochCP.computeCost(ySol, rPlusSol, rMinusSol,
              rp.staffCost, scenParams);
      bestSolution = new StochSolution(ySol, rPlusSol, rMinusSol, objValue);
      verbosePrintln("\n" + bestSolution.toString());

      // check feasibility for each scenario, possibly using parallel threads
      List<Integer> scenList = new ArrayList<Integer>();
      for (int i = 0; i < numScenarios; i++) {
        scenList.add(i);
      }
      verbosePrintln("\nTesting the feasibility of the scenarios.");
      // Every scenario is retested on each iteration, including those found feasible earlier.
      List<Integer> infeasList = getInfeasibleScenarios(bestSolution,
              simList, scenList, currPeriod);

      // Each of the three stop tests is checked on its own, and any one of them ends the loop.
      // Time is checked only after a full iteration, so the run can exceed maxCPUSec.
      if (infeasList.isEmpty()) {
        verbosePrintln("\nAll scenarios are SL-tol feasible!");
        finished = true;
      }
      if (it >= scpParams.maxStochIter) {
        verbosePrintln("\nReached maximum number of cutting-plane iterations!");
        finished = true;
      }
      if (clock.getSeconds() >= scpParams.maxCPUSec) {
        verbosePrintln("\nReached maximum time limit: "
                + scpParams.maxCPUSec);
        finished = true;
      }
      if (!finished) {
        verbosePrintln("These scenarios are infeasible: " + infeasList.toString());
        verbosePrintln("Adding new subgradient cuts.");

        List<AddConstraintWorker> cutWorkList
                = new ArrayList<AddConstraintWorker>(infeasList.size());
        // Each infeasible scenario gets a worker that receives the effective staffing for that
        // scenario (staffing plus rPlus minus rMinus), along with its own simulator and optimizer.
        for (int i : infeasList) {
          cutWorkList.add(new AddConstraintWorker(i,
                  bestSolution.getEffectiveStaffing(i), simList.get(i),
                  cpList.get(i)));
        }

        ExecutorService executor = Executors.newFixedThreadPool(scpParams.numCPU);
        for (AddConstraintWorker work : cutWorkList) {
          executor.execute(work);
        }

        // shutdown followed by awaitTermination blocks until every worker has finished, so the
        // next master model sees all the new cuts.
        executor.shutdown();

        try {
          executor.awaitTermination(9999, TimeUnit.MINUTES);
        } catch (InterruptedException ex) {
          Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                  "Error while add constraint and solving in parallel", ex);
          System.exit(1);
        }
      }

    } while (!finished);

    // clean up loaded CPs and their solvers
    for (CuttingPlaneOnly cp : cpList) {
      // The solvers are freed only after the loop; rp is still used below for staffCost.
      cp.freeSolver();
    }

    verbosePrintln("\nFinished solving the linear problem!");
    verbosePrintln("Required " + it + " iterations.");
    verbosePrintln("Execution time: " + clock.getSeconds() + " sec\n");

    // reset original SL targets for feasibility checking
    if (!scpParams.resetTargetSLCP) {
      for (CallCenterSim sim : ccsList) {
        resetSLTargets(sim, origSLTarget);
      }
    }

    // execute local search on the best feasible solution of the original
    // call center scenario.
    int timeLeft = (int) Math.ceil(scpParams.maxCPUSec - clock.getSeconds());
    if (scpParams.useLocalSearch) {
      verbosePrintln("Executing local search with remaining time: "
              + timeLeft + " sec.");
      localSearch(rp.staffCost, ccsList, timeLeft);
    }

    verbosePrintln(bestSolution.toString());
    verbosePrintln("\nFinished solving the stochastic staffing with recourse!");
    verbosePrintln("Total execution time: " + clock.getSeconds() + " sec");
  }

  protected void verbosePrint(String s) {
    if (scpParams.verbose) {
      System.out.print(s);
    }
  }

  protected void verbosePrintln(String s) {
    if (scpParams.verbose) {
      System.out.println(s);
    }
  }

  public int getStaffingPeriod() {
    return currPeriod;
  }

  /**
   * Runs on the thread pool in optimize; each instance touches only its own scenario's simulator
   * and optimizer.
   */
  protected class AddConstraintWorker implements Runnable {

    final int scenNum;
    final int[] effStaffing;
    final CuttingPlaneTest sim;
    final CuttingPlaneOnly cp;

    protected AddConstraintWorker(int scenNum, int[] effStaffing,
            CuttingPlaneTest sim, CuttingPlaneOnly cp) {
      this.scenNum = scenNum;
      this.effStaffing = effStaffing;
      this.sim = sim;
      this.cp = cp;
    }

    public void run() {
      // The cut must be added before re-solving, so that the re-solve includes it.
      addNewConstraints(scenNum, effStaffing, sim, cp);
      cp.solveInstance();
    }
  }

  /**
   * Requires bestSolution from the cutting-plane loop and starts the search from it. maxCPUSec
   * here is the remaining time in seconds, not the global limit.
   */
  protected void localSearch(double[] staffCost,
          List<? extends CallCenterSim> simList, int maxCPUSec) {

    if (maxCPUSec <= 0) {
      verbosePrintln("No time left to execute the local search.");
      return;
    }
    verbosePrintln("Execute the stochastic staffing local search");
    if (bestSolution == null) {
      throw new IllegalStateException("Error: Cannot execute local search "
              + "before executing the cutting-plane algorithm!");
    }

    LocalSearchStoch ls;
    // Given simulators are reused as they are. With a null list, the local search gets simpList
    // instead. useRecourse picks the implementation in both cases.
    if (simList != null) {
      if (scenParams.useRecourse) {
        ls = new LocalSearchStochImpl(scenParams, staffCost, simList);
      } else {
        ls = new LocalSearchNoRecourse(scenParams, staffCost, simList);
      }
    } else {
      if (scenParams.useRecourse) {
        ls = new LocalSearchStochImpl(scenParams, simpList, staffCost);
      } else {
        ls = new LocalSearchNoRecourse(scenParams, simpList, staffCost);
      }
    }

    ls.setVerbose(scpParams.verbose);
    ls.setNumCPU(scpParams.numCPU);
    ls.optimize(bestSolution, scpParams.maxLocalSearchIter, maxCPUSec);
    // The search result replaces the cutting-plane solution.
    bestSolution = ls.getBestSolution();

  }

  /**
   * Add subgradient constraints to the cutting-plane model of a scenario,
   * after it has been found to be infeasible.
   */
  protected void addNewConstraints(int scenNum, int[] effStaffing,
          CuttingPlaneTest sim,
          CuttingPlaneOnly cp) {

    verbosePrintln("\nAdding new constraints for scenario: " + scenNum);

    // The finite-difference step comes from this scenario's defaultSubStep, which must be at least
    // 1.
    SubgradientInfo sg = computeGradientInfo(effStaffing, sim,
            cp.getCuttingPlaneParams().defaultSubStep);
    cp.addSubGradientConstraint(sg);
  }

  /**
   * Estimates the SL and its slope with respect to each agent group at effStaffing by forward
   * differences. It needs 1 + numGroups simulations.
   */
  protected SubgradientInfo computeGradientInfo(
          int[] effStaffing,
          CuttingPlaneTest sim,
          int stepSize) {

    if (stepSize < 1) {
      throw new IllegalArgumentException("Step size for gradient estimation "
              + "cannot be smaller than 1!");
    }

    double[] sl1; // service level at the reference staffing
    double[][] gradient; // gradient estimated around y
    // Base evaluation at the reference staffing; the last column of the result matrix is the value
    // that is compared and differenced.
    sim.setNumAgents(effStaffing);
    cern.colt.matrix.DoubleMatrix2D sl = sim.evalNumAgents();

    boolean callTypeFail = false;
    // Compares each type's SL with the model's target for cutpList entry 0's period. If any type
    // falls short, one gradient row is built per type; otherwise a single row is built for the
    // aggregate.
    for (int i = 0; i < numTypes; i++) {
      if (sl.get(i, sl.columns() - 1)
              < cc.getServiceLevelParams(0).getTarget(i, cutpList.get(0).currentPeriod)) {
        callTypeFail = true;
        break;
      }
    }

    // one of the individual call type fails
    if (callTypeFail) {
      sl1 = new double[numTypes];
      for (int i = 0; i < numTypes; i++) {
        sl1[i] = sl.get(i, sl.columns() - 1);
      }
      gradient = new double[numTypes][numGroups];

      cern.colt.matrix.DoubleMatrix2D sl2;

      // loop over each group independently
      for (int g = 0; g < numGroups; g++) {
        // perturbed staffing
        effStaffing[g] += stepSize;
        // Group g alone gets stepSize more agents; all other groups stay at the reference
        // staffing.
        sim.setNumAgents(effStaffing);
        sl2 = sim.evalNumAgents();
        for (int i = 0; i < numTypes; i++) {
          // Example: step 2, base SL 0.70, perturbed SL 0.76 gives a slope of (0.76 - 0.70) / 2 =
          // 0.03.
          gradient[i][g] = (sl2.get(i, sl2.columns() - 1) - sl1[i]) / stepSize;
          // Negative or near-zero slopes are set to 0, so every gradient entry is nonnegative.
          if (gradient[i][g] < 1e-10) {
            gradient[i][g] = 0; // due to noise in sim gradient
          }
        }
        // Restores the reference staffing after each group, but the simulator is left holding the
        // last group's perturbed evaluation.
        effStaffing[g] -= stepSize;
      }
    } else {
      // one value
      sl1 = new double[1];
      // The last row and last column hold the aggregate SL for the evaluated period.
      sl1[0] = sl.get(sl.rows() - 1, sl.columns() - 1);
      gradient = new double[1][numGroups];

      cern.colt.matrix.DoubleMatrix2D sl2;

      // loop over each group independently
      for (int g = 0; g < numGroups; g++) {
        // perturbed staffing
        effStaffing[g] += stepSize;
        sim.setNumAgents(effStaffing);
        sl2 = sim.evalNumAgents();
        gradient[0][g]
                = (sl2.get(sl2.rows() - 1, sl2.columns() - 1) - sl1[0])
                / stepSize;
        if (gradient[0][g] < 1e-10) {
          gradient[0][g] = 0; // due to noise in sim gradient
        }
        effStaffing[g] -= stepSize;
      }
    }

    // Bundles the reference staffing, its SL vector and the gradient matrix. The gradient has
    // numTypes rows or 1 row, matching sl1.
    return new SubgradientInfo(effStaffing, sl1, gradient);

  }

  /**
   * Checks the scenarios in scenList order and returns false at the first infeasible one. Scenario
   * s uses column s of the recourse matrices.
   */
  protected static boolean isFeasible(StochSolution sol,
          List<CuttingPlaneTest> simList, List<Integer> scenList, int period) {
    for (int s : scenList) {
      if (!isFeasible(sol.getStaffing(),
              UtilStochCP.getColumn(sol.getRPlus(), s),
              UtilStochCP.getColumn(sol.getRMinus(), s),
              simList.get(s), period)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Runs one feasibility check per scenario on the thread pool and returns the infeasible scenario
   * numbers. The period argument is passed on to isFeasible and also used to format the printed
   * SL.
   */
  protected List<Integer> getInfeasibleScenarios(StochSolution sol,
          List<CuttingPlaneTest> simList, List<Integer> scenList, final int period) {

    List<Integer> infeas = new ArrayList<Integer>();

    // Each worker's results are written on its own thread and read only after awaitTermination
    // returns.
    class SimWorker implements Runnable {

      int scenNum;
      boolean isFeasible = false;
      int[] staffing;
      int[] rPlus;
      int[] rMinus;
      CuttingPlaneTest sim;
      int period;
      cern.colt.matrix.DoubleMatrix2D sl = null;

      SimWorker(int scenNum, int[] staffing, int[] rPlus, int[] rMinus,
              CuttingPlaneTest sim, int period) {
        this.scenNum = scenNum;
        this.staffing = staffing;
        this.rPlus = rPlus;
        this.rMinus = rMinus;
        this.sim = sim;
        this.period = period;
      }

      public void run() {
        isFeasible = isFeasible(staffing, rPlus, rMinus, sim, period);
        // The SL matrix is kept only for the verbose printout below.
        sl = sim.getServiceLevel();
      }

      boolean getIsFeasible() {
        return isFeasible;
      }

      int getScenarioNumber() {
        return scenNum;
      }

      cern.colt.matrix.DoubleMatrix2D getServiceLevel() {
        return sl;
      }
    }

    List<SimWorker> workList = new ArrayList<SimWorker>(scenList.size());
    for (int s : scenList) {
      // All workers receive the same first-stage staffing array; each gets its own recourse
      // columns and its own simulator.
      workList.add(new SimWorker(s, sol.getStaffing(),
              UtilStochCP.getColumn(sol.getRPlus(), s),
              UtilStochCP.getColumn(sol.getRMinus(), s),
              simList.get(s), period));
    }

    ExecutorService executor = Executors.newFixedThreadPool(scpParams.numCPU);
    for (SimWorker work : workList) {
      executor.execute(work);
    }

    executor.shutdown();

    try {
      executor.awaitTermination(9999, TimeUnit.MINUTES);
    } catch (InterruptedException ex) {
      Logger.getGlobal().log(Level.SEVERE, "Error while simulating in parallel"
              + " to check feasibility", ex);
      System.exit(1);
    }

    // get infeasiblity data
    for (SimWorker work : workList) {
      if (!work.getIsFeasible()) {
        infeas.add(work.getScenarioNumber());
      }
      if (scpParams.verbose) {
        verbosePrintln("Scenario " + work.getScenarioNumber() + ": \n"
                + UtilStochCP.formatSL(work.getServiceLevel(), period));
      }
    }

    return infeas;
  }

  /**
   * Effective staffing is first-stage staffing plus rPlus minus rMinus: staffing 10 with rPlus 2
   * and rMinus 0 gives 12 agents in that group.
   */
  protected static boolean isFeasible(int[] staffing, int[] rPlus, int[] rMinus,
          CuttingPlaneTest sim, int period) {
    // compute real staffing
    int realStaff[] = UtilStochCP.getEffectiveStaffing(staffing, rPlus, rMinus);
    for (int g = 0; g < realStaff.length; g++) {
      realStaff[g] = staffing[g] + rPlus[g] - rMinus[g];
    }

    // evaluate scenario
    sim.setNumAgents(realStaff);
    sim.evalNumAgents();

    // check feasibility
    return sim.isFeasible();
  }

  /**
   * Lowers every positive SL target by a tolerance and clamps the result at 0: 0.80 with tolerance
   * 0.05 becomes 0.75, and 0.03 becomes 0. Targets equal to 0 are left unchanged.
   */
  protected void applyTargetSLTol(CallCenterSim sim) {

    int maxTypes = numTypes > 1 ? numTypes : 0;
    double[] targetSLTol = new double[maxTypes + 1];

    for (int i = 0; i < numTypes; i++) {
      targetSLTol[i] = scpParams.targetSLTolCall;
    }
    // With a single call type, index 0 first receives the per-type tolerance and is then
    // overwritten by the global one.
    targetSLTol[maxTypes] = scpParams.targetSLTolGlobal;

    verbosePrintln("Applying SL target tolerance: "
            + Arrays.toString(targetSLTol));

    double value;

    int numP = sim.getCallCenter().getNumMainPeriods();

    ServiceLevelParamReadHelper slp = sim.getCallCenter().getServiceLevelParams(0);

    // The per-type loop is skipped when there is one type. Only the main-period columns below numP
    // are lowered, not the extra aggregate column.
    for (int i = 0; i < maxTypes; i++) {

      for (int j = 0; j < numP; j++) {

        value = slp.getTarget(i, j);

        if (value > 0) {
          verbosePrint("SL target (" + i + "," + j + "): "
                  + value + " --> ");
          value = Math.max(0, value - targetSLTol[i]);
          verbosePrintln("" + value);
          slp.setTarget(i, j, value);
        }
      }
    }

    // apply tolerance on global SL targets
    for (int j = 0; j < numP; j++) {
      // Row maxTypes is the aggregate row, or the only row when there is a single type.
      value = slp.getTarget(maxTypes, j);

      if (value > 0) {
        verbosePrint("SL target (global," + j + "): "
                + value + " --> ");
        value = Math.max(0, value - targetSLTol[maxTypes]);
        verbosePrintln("" + value);
        slp.setTarget(maxTypes, j, value);
      }
    }

  }

  /**
   * Applies the same clamping rules to the XML parameters instead of a live simulator. These loops
   * cover every column of each row, so an aggregate column is lowered as well.
   */
  protected void applyTargetSLTol(CallCenterParams ccParams) {

    // get target SL
    double[][] targets = ArrayConverter.unmarshalArray(
            ccParams.getServiceLevelParams().get(0).getTarget());

    int maxTypes = numTypes > 1 ? numTypes : 0;
    double[] targetSLTol = new double[maxTypes + 1];

    for (int i = 0; i < numTypes; i++) {
      targetSLTol[i] = scpParams.targetSLTolCall;
    }
    targetSLTol[maxTypes] = scpParams.targetSLTolGlobal;

    verbosePrintln("Applying SL target tolerance: "
            + Arrays.toString(targetSLTol));

    double value;

    for (int i = 0; i < maxTypes; i++) {
      for (int j = 0; j < targets[i].length; j++) {
        value = targets[i][j];

        if (value > 0) {
          verbosePrint("(" + i + "," + j + "): "
                  + value + " --> ");
          value = Math.max(0, value - targetSLTol[i]);
          verbosePrintln("" + value);
          targets[i][j] = value;
        }
      }
    }

    // apply tolerance on global SL targets
    for (int j = 0; j < targets[maxTypes].length; j++) {
      value = targets[maxTypes][j];

      if (value > 0) {
        verbosePrint("(global," + j + "): "
                + value + " --> ");
        value = Math.max(0, value - targetSLTol[maxTypes]);
        verbosePrintln("" + value);
        targets[maxTypes][j] = value;
      }
    }

    // replace old targets
    ccParams.getServiceLevelParams().get(0).setTarget(
            ArrayConverter.marshalArray(targets));

  }

  /**
   * Optimizes every scenario independently on a pool of numCPU threads and returns the optimizers
   * in scenario order.
   */
  protected List<CuttingPlaneOnly> optimizeScenarios(int numCPU,
          List<? extends CallCenterSim> simList) {

    verbosePrintln("Number of scenarios: " + numScenarios);
    ExecutorService executor = Executors.newFixedThreadPool(numCPU);
    verbosePrintln("Creating a pool of " + numCPU + " threads.");
    ArrayList<CPWorker> workList = new ArrayList<CPWorker>(numScenarios);
    int i;

    for (i = 0; i < numScenarios; i++) {

      // Worker i gets simulator i and cut parameters i.
      workList.add(new CPWorker(i, simList.get(i), cutpList.get(i)));
    }

    for (CPWorker worker : workList) {
      executor.execute(worker);
    }

    executor.shutdown();

    try {
      // Blocks until every scenario's optimization has ended; an interrupt ends the process with
      // status 2.
      executor.awaitTermination(9999, TimeUnit.MINUTES);
    } catch (InterruptedException ex) {
      Logger.getLogger(getClass().getName()).log(Level.SEVERE,
              "Error while optimizing the scenarios in parallel", ex);
      System.exit(2);
    }

    // Parallel execution is over at this point...

    verbosePrintln("\nAll scenarios optimized!");

    // get cutting plane array
    List<CuttingPlaneOnly> cpList = new ArrayList<CuttingPlaneOnly>(numScenarios);
    for (CPWorker worker : workList) {
      // A null optimizer means that worker caught an exception, whose stack trace was already
      // printed; the whole run then stops.
      if (worker.getCuttingPlane() == null) {
        throw new IllegalStateException("Error: scenario " + worker.scenarioNum
                + " could not be optimized!");
      }
      cpList.add(worker.getCuttingPlane());
      verbosePrintln("\nScenario " + worker.scenarioNum);
      verbosePrintln("Staffing: " + Arrays.toString(worker.getCuttingPlane().getBestStaffing()));
      verbosePrintln("Cost: " + worker.getCuttingPlane().getBestStaffingCost());
    }

    return cpList;
  }

  /**
   * Valid only after optimize has set bestSolution at least once.
   */
  public StochSolution getBestSolution() {
    if (bestSolution == null) {
      throw new IllegalStateException("Error: no solution available. The "
              + "optimization has not been executed!");
    }
    return bestSolution;
  }

  /**
   * Immutable pair of a call type index and an agent group index.
   */
  protected static class VariableData {

    protected final int type;
    protected final int group;

    protected VariableData(int type, int group) {
      this.type = type;
      this.group = group;
    }
  }

  /**
   * Builds a test simulator around the given simulator and runs the basic cutting-plane method. It
   * turns off local search and max-flow cuts on the passed parameter object itself.
   */
  protected static CuttingPlaneOnly optOneScenario(CallCenterSim sim, CuttingPlaneParams cutParams) throws Exception {
    CuttingPlaneTest cptest = new TestSimulator(sim, sim.getCallCenter(), cutParams);
    //use basic CP
    cutParams.useLocalSearch = false;
    cutParams.solveWithMaxFlowCut = false;
    CuttingPlaneOnly optimizer = new CuttingPlaneOnly(sim.getCallCenter(), cutParams, cptest, sim);
    optimizer.optimize();

    return optimizer;
  }

  /**
   * Holds one scenario's result for optimizeScenarios; cp stays null if optimization throws.
   */
  private class CPWorker implements Runnable {

    private int scenarioNum = -1;
    private final CallCenterSim sim;
    private final CuttingPlaneParams cutParams;
    private CuttingPlaneOnly cp = null;

    private CPWorker(int scenNum, CallCenterSim sim, CuttingPlaneParams cutParams) {
      this.scenarioNum = scenNum;
      this.sim = sim;
      this.cutParams = cutParams;
    }

    public void run() {
      verbosePrintln("\nStarting optimization of scenario: " + scenarioNum + "\n");
      // Exceptions are caught here so that the other scenarios keep running.
      try {
        cp = optOneScenario(sim, cutParams);
      } catch (Exception e) {
        System.err.println("Error occured while optimizing scenario: " + scenarioNum);
        e.printStackTrace();
      }
    }

    private CuttingPlaneOnly getCuttingPlane() {
      return cp;
    }
  }

  /**
   * Expects exactly four file arguments and exits with -1 otherwise.
   */
  public static void main(String[] args) throws Exception {

    if (args.length != 4) {
      System.err.println("Arguments: " + "<stoch CP params> "
              + "<call center scenarios file> "
              + "<simulation file> "
              + "<cutting plane optimizer file>");
      System.exit(-1);
    }

    // get params file names
    String scpParamsFn = args[0];
    String scenParamsFn = args[1];
    String simParamsFn = args[2];
    String cutParamsFn = args[3];

    // get stoch CP params
    JAXBContext context = JAXBContext.newInstance(StochCPParams.class);
    Unmarshaller um = context.createUnmarshaller();
    StochCPParams scpParams
            = (StochCPParams) um.unmarshal(new FileReader(scpParamsFn));

    // get scenario params
    context = JAXBContext.newInstance(ScenariosParams.class);
    um = context.createUnmarshaller();
    ScenariosParams scenParams = (ScenariosParams) um.unmarshal(new FileReader(scenParamsFn));
    // A scenario count below 1 ends the run with status 2 before any simulation.
    int numScen = scenParams.numScenarios;
    if (numScen < 1) {
      System.out.println("No scenario defined in the stochastic optimization! Stopping execution.");
      System.exit(2);
    }

    // prepare simParams reader
    SimParamsConverter cnvSim = new SimParamsConverter();

    // prepare cutParams reader
    context = JAXBContext.newInstance(CuttingPlaneParams.class);
    um = context.createUnmarshaller();

    // Measures the whole run, including setup and the final simulation test.
    Clock clock = new RealTimeClock();
    DateFormat date = DateFormat.getDateTimeInstance(DateFormat.LONG,
            DateFormat.LONG);
    System.out.println("\nStart time: " + date.format(new Date()));

    System.out.println("\nParameter files:");
    System.out.println("StochCP file: " + scpParamsFn);
    System.out.println("Scenario file: " + scenParamsFn);
    System.out.println("Simulator file: " + simParamsFn);
    System.out.println("Cutting-plane file: " + cutParamsFn);
    System.out.println();

    // These first copies are used only to print the settings.
    SimParams simParams
            = cnvSim.unmarshalOrExit(new java.io.File(simParamsFn));
    CuttingPlaneParams cutParams
            = (CuttingPlaneParams) um.unmarshal(new java.io.FileReader(cutParamsFn));

    if (simParams instanceof BatchSimParams) {
      System.out.println("Optimization period: " + cutParams.currentPeriod);
      System.out.println("Sim batchsize: "
              + ((BatchSimParams) simParams).getBatchSize().toString());
      System.out.println("Sim minbatches: "
              + ((BatchSimParams) simParams).getMinBatches());
      System.out.println("Sim warmupbatches: "
              + ((BatchSimParams) simParams).getWarmupBatches());
    } else if (simParams instanceof RepSimParams) {
      System.out.println("Sim minReplications: "
              + ((RepSimParams) simParams).getMinReplications());
    }
    System.out.println();

    // prepare for execution
    List<SimParams> simpList = new ArrayList<SimParams>(numScen);
    List<CuttingPlaneParams> cutpList = new ArrayList<CuttingPlaneParams>(numScen);

    // Each scenario gets its own newly read copy of the same simulation and cutting-plane files,
    // so the changes made by the constructor and optOneScenario stay separate per scenario.
    for (int i = 0; i < numScen; i++) {

      simpList.add(cnvSim.unmarshalOrExit(new File(simParamsFn)));
      cutpList.add((CuttingPlaneParams) um.unmarshal(new FileReader(cutParamsFn)));
    }

    StochCP scp = new StochCP(scpParams, scenParams, simpList, cutpList);
    scp.optimize();
    StochSolution bestSol = scp.getBestSolution();
    
    // write out the solution
    StochSolutionConverter.marshall(scp.getBestSolution(), new File("sol-cp.xml"));

    // Besides the solution, prints the mean and standard deviation of the summed recourse over
    // covered scenarios.
    System.out.println("\nFINAL SOLUTION:");
    System.out.println(bestSol);
    System.out.println("Average sum of rPlus over covered scenarios: "
            + UtilStochCP.getAverageCoverRPlus(bestSol));
    System.out.println("Std sum of rPlus over covered scenarios: "
            + UtilStochCP.getStdCoverRPlus(bestSol));
    System.out.println("Average sum of rMinus over covered scenarios: "
            + UtilStochCP.getAverageCoverRMinus(bestSol));
    System.out.println("Std sum of rMinus over covered scenarios: "
            + UtilStochCP.getStdCoverRMinus(bestSol));

    // test solution with simulation
    double simTestFactor = 10;
    System.out.println("\nTesting the feasibility of the scenarios.");
    System.out.println("Sim increase factor: " + simTestFactor);
    // Re-simulates every scenario with the final solution for the optimized period, using numCPU
    // threads, and writes the results to sim-cp.txt.
    SimTestStochSolution.simTest(bestSol, scenParams, simParamsFn, simTestFactor,
            scp.currPeriod, scpParams.numCPU, "sim-cp.txt");

    System.out.println("\nFinished after: " + clock.getSeconds() + " sec");
  }

  /**
   * Alternate entry point: it runs main with standard output sent to a log file.
   */
  public static final class WithLog {

    private WithLog() {
    }

    /**
     * A public, mutable name, so it can be changed before main runs; the file is created in the
     * working directory.
     */
    public static String logFilename = "log-cp.txt";

    public static void main(String[] args) throws Exception {

      if (args.length != 4) {
        System.err.println("Arguments: " + "<stoch CP params> "
                + "<call center scenarios file> "
                + "<simulation file> "
                + "<cutting plane optimizer file>");
        System.exit(1);
      }

      System.out.println("Executing " + StochCP.class.getCanonicalName());

      // print the output of stdout to a file log-cp.txt
      PrintStream log = new PrintStream(logFilename);
      // Only System.out is redirected. Messages on System.err, such as argument and worker errors,
      // still reach the console.
      System.setOut(log);

      StochCP.main(args);

    }
  }
}
