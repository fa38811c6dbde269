package umontreal.iro.lecuyer.ccoptim.fs;

import cern.colt.matrix.DoubleMatrix2D;

import ilog.concert.IloException;
import ilog.cplex.IloCplex;

import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.cp.OptimizerException;
import umontreal.iro.lecuyer.ccoptim.cp.StaffingOptimizer;
import umontreal.iro.lecuyer.ccoptim.cp.StaffingSolution;
import umontreal.iro.lecuyer.ccoptim.rs.SimCorrector;
import umontreal.iro.lecuyer.ccoptim.stochcp.AbanRatioFinder;
import umontreal.iro.lecuyer.ccoptim.stochcp.ServiceLevelToAbanRatio;
import umontreal.iro.lecuyer.ccoptim.stochcp.UtilStochCP;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * 
 * Staffing optimization based on a fluid model with abandonment ratio
 * thresholds, which are adjusted iteratively using simulation.
 */
public class FluidRatioStaffing implements StaffingOptimizer {
  
  protected FluidStaffingParams fsParams = null;

  protected CallCenter cc = null;

  protected CallCenterSim sim = null;

  protected final int numGroups;

  protected final int numTypes; // number of inbound types

  protected StaffingSolution bestSolution = null;

  private double[] staffingCost = null; // = c_g

  protected AbanRatioFinder abanRatioFinder = null;

  protected final int currPeriod;

  public double lowerBoundGap = 0.1;

  /**
   * Constructor
   * @param sim the call center simulator
   * @param fsParams the fluid staffing optimization parameters
   */
  public FluidRatioStaffing(CallCenterSim sim, FluidStaffingParams fsParams) {
    this.sim = sim;
    cc = sim.getCallCenter();
    this.fsParams = fsParams;
    numGroups = cc.getNumAgentGroups();
    numTypes = cc.getNumInContactTypes();
    // The fluid model and the work ratios cover inbound types only.
    if (cc.getNumOutContactTypes() > 0) {
      throw new IllegalArgumentException(
          "Error: Call center must not have outbound call types!");
    }

    // Set the staffing cost vector
    staffingCost = new double[numGroups];
    Router r = cc.getRouter();
    if (fsParams.staffSkillCost >= 0) {
      for (int g = 0; g < numGroups; g++) {
        int skillCount = 0;
        for (int k = 0; k < numTypes; k++) {
          if (r.canServe(g, k)) {
            skillCount++;
          }
        }
        // For example, with staffSkillCost 0.1, a group with 3 skills costs 1.2 and a single-skill
        // group costs 1.0.
        staffingCost[g] = 1 + fsParams.staffSkillCost * (skillCount - 1);
      }
    }
    else { // use the busy cost from the call center parameters
      for (int g = 0; g < numGroups; g++) {
        staffingCost[g] = cc.getCallCenterParams().getAgentGroups().get(g)
            .getBusyCost();
      }
    }

    // Make sure the simulator parameter file (RepSimParams or BatchSimParams)
    // are OK with the number of periods in the main call center parameter file.
    SimParams simp = sim.getSimLogic().getSimParams();
    if (simp instanceof RepSimParams) {
      // Replications simulate the whole horizon, so a single main period is required for the
      // measures at column 0 to be the ones optimized.
      if (cc.getNumMainPeriods() > 1) {
        throw new IllegalArgumentException(
            "Error: call center cannot have more than 1 period when using RepSimParams!");
      }
      currPeriod = 0;
    }
    else if (simp instanceof BatchSimParams) {
      // With batch simulation, only the period given in fsParams is optimized. The simulator is
      // set to that same period so that simulated measures match the fluid model.
      currPeriod = fsParams.currentPeriod;
      ((BatchSimParams) simp).setCurrentPeriod(currPeriod);
    }
    else {
      throw new IllegalArgumentException(
          "Unknown simulator parameter file! It must be either RepSimParams or BatchSimParams.");
    }
  }

  /**
   * Executes the fluid optimization, with iterative adjustment of the
   * abandonment ratio thresholds, followed by an optional local search.
   */
  @Override
  public void optimize() throws OptimizerException {

    Clock clock = new RealTimeClock();
    verbosePrintln("Starting Fluid optimization");

    verbosePrintln("\nCost vectors:");
    verbosePrintln("staffing cost: " + Arrays.toString(staffingCost));

    // Set the arrivals as given in CallCenterParams
    double[] arrivalRates = new double[numTypes];
    for (int k = 0; k < numTypes; k++) {
      arrivalRates[k] = cc.getArrivalProcess(k).getExpectedArrivalRateB(
          currPeriod + 1); // function expects period starting at 1 ...
    }

    if (abanRatioFinder == null) { // abanRatioFinder not set by external object,
                                   // create a default one
      setAbanRatioFinder(new ServiceLevelToAbanRatio(cc, currPeriod,
          fsParams.serviceRateSelection));
    }

    verbosePrintln("\nComputing initial max abandonment ratio thresholds:");
    double[] abanRatio = abanRatioFinder.findMaxAbanRatio(arrivalRates);
    verbosePrintln(Arrays.toString(abanRatio));

    Router r = cc.getRouter();

    // Create a default work ratio matrix
    double[][] workRatio = new double[numTypes][numGroups];
    for (int g = 0; g < numGroups; g++) {
      int skillCount = 0;
      for (int k = 0; k < numTypes; k++) {
        if (r.canServe(g, k)) {
          skillCount++;
        }
      }
      double ratio = 0.0;
      // Multi-skill groups get 0.9 on each type they can serve and single-skill groups get 1.0.
      // These values are per pair and are not normalized, so a group with 3 skills gets 0.9 on
      // each of them.
      if (skillCount > 1) {
        ratio = 0.9;
      }
      else if (skillCount > 0) {
        ratio = 1.0;
      }
      for (int k = 0; k < numTypes; k++) {
        if (r.canServe(g, k)) {
          workRatio[k][g] = ratio;
        }
      }
    }

    // solve the fluid model
    try {
      // abanRatio and workRatio are updated in place by this call, so the final solve below uses
      // the thresholds and work ratios left by the last iteration. The remaining time is truncated
      // to whole seconds; less than one second left gives 0, and the adjustment is then skipped.
      optimizeAbanRatio(arrivalRates, abanRatio, workRatio,
          fsParams.solveIP, (int) (fsParams.maxCPUSec - clock.getSeconds()));
    }
    catch (IloException err) {
      throw new OptimizerException(err.getMessage());
    }

    // new aban ratio
    DecimalFormat df = new DecimalFormat("0.###");
    verbosePrintln("\nFinal abandonment ratio thresholds: ");
    if (fsParams.verbose) {
      System.out.print("[");
      for (int i = 0; i < abanRatio.length - 1; i++) {
        System.out.print(df.format(abanRatio[i]) + ", ");
      }
      System.out.println(df.format(abanRatio[abanRatio.length - 1]) + "]");
    }
    verbosePrintln(Arrays.toString(abanRatio));

    FluidRatioProblem fp = new FluidRatioProblem(cc, staffingCost, currPeriod, fsParams.solveIP);
    IloCplex cplex = null;

    try {

      int[] lowerBound = null;
      // bestSolution is set here only if optimizeAbanRatio ran at least one iteration, or by an
      // earlier call of optimize. Otherwise the final model is built without staffing lower
      // bounds.
      if (bestSolution != null) {
        lowerBound = getLowerBound(bestSolution.getStaffing());
      }

      if (lowerBound == null) {
        cplex = fp.buildProblem(arrivalRates, abanRatio, workRatio);
      }
      else {
        cplex = fp.buildProblem(arrivalRates, abanRatio, workRatio, lowerBound);
      }

      if (fsParams.solveIP) {
        verbosePrintln("\nCplex parameters:");
        cplex.setParam(IloCplex.DoubleParam.TiLim, fsParams.cplexTiLim);
        verbosePrintln("Cplex TiLim: " + fsParams.cplexTiLim + " sec");
        cplex.setParam(IloCplex.DoubleParam.EpGap, fsParams.cplexEpGap);
        verbosePrintln("Cplex EpGap: " + fsParams.cplexEpGap);
        cplex.setParam(IloCplex.DoubleParam.TreLim, fsParams.cplexTreLim);
        verbosePrintln("Cplex TreLim: " + fsParams.cplexTreLim);
      }

      // Only the final solve may print Cplex output; the iterations in optimizeAbanRatio always
      // silence it.
      if (!fsParams.verbose) {
        // disable Cplex output
        cplex.setOut(null);
      }
      // write the problem to a lp file
      cplex.exportModel("fluidStaffing.lp");

      cplex.solve();
    }
    catch (IloException err) {
      throw new OptimizerException(err.getMessage());
    }

    int[] ySol = new int[numGroups];

    try {
      for (int i = 0; i < numGroups; i++) {
        // Nearest-integer rounding of LP values can leave a type with no agents at all;
        // correctRounding repairs that case when the LP relaxation is solved.
        ySol[i] = (int) Math.round(cplex.getValue(fp.yVar[i]));
      }
    }
    catch (IloException err) {
      throw new OptimizerException(err.getMessage());
    }

    // Values must be read before end(), since end() releases the Cplex model.
    cplex.end();
    System.gc();

    if (!fsParams.solveIP) {
      correctRounding(ySol, arrivalRates);
    }

    double objValue = computeCost(ySol);

    bestSolution = new StaffingSolution(ySol, objValue);

    verbosePrintln("\n" + bestSolution.toString());

    verbosePrintln("\nFinished solving the fluid model!");
    verbosePrintln("Execution time: " + clock.getSeconds() + " sec\n");

    // Execute the local search to fix errors in the fluid solution
    int timeLeft = (int) Math.ceil(fsParams.maxCPUSec - clock.getSeconds());

    if (fsParams.useLocalSearch) {
      verbosePrintln("Executing local search with remaining time: "
          + timeLeft + " sec.");
      localSearch(timeLeft);
    }

    verbosePrintln(bestSolution.toString());

    verbosePrintln("\nFinished solving the fluid staffing!");
    verbosePrintln("Total execution time: " + clock.getSeconds() + " sec");
  }

  /**
   * Optimization of the abandonment ratio thresholds: the method solves
   * iteratively the fluid formulation, then uses simulation to evaluate the
   * solution, and then updates the abandonment ratio thresholds from the
   * service levels and the work ratio matrix from the served rates.
   * 
   * The number of loops is controlled by the parameter maxAbanIter and by the
   * time limit maxCPUSec.
   */
  protected void optimizeAbanRatio(double[] arrivalRates, double[] abanRatio,
      double[][] workRatio, boolean solveIP, int maxCPUSec)
      throws IloException {

    Clock clock = new RealTimeClock();

    // Returns without setting bestSolution, so optimize then builds its final model without lower
    // bounds.
    if (maxCPUSec <= 0 || fsParams.maxAbanIter <= 0) {
      return;
    }

    // Step size for adjusting the aban thresholds
    double[] stepSize = new double[abanRatio.length];
    // Infinity marks a type whose first step has not been computed yet.
    Arrays.fill(stepSize, Double.POSITIVE_INFINITY); // positive infinity means
                                                     // not set
    // parameter to get value used for work ratio, between 0-1
    double workRatioSmoothing = 0.9; // closer to 1 means using the new value
    // Smoothed update: new = 0.1 * old + 0.9 * observed. For example, old 0.9 and observed 0.5
    // give 0.54.
    double workRatioSmoothingC = 1 - workRatioSmoothing;

    double convergeNumber1 = 2; // controls the rate of convergence in terms of
                                // iterations.
    double convergeNumber2 = 1; // convergeRatio = convergeNumber1 / (convergeNumber2 + it)
    double initRatioFactor = 0.2; // relevant for the initial step size
    double epsilon = 0.0001;

    // To help the convergence of the abandonment ratio, increment penalty factor
    // if the service level of a call type is above the target
    double[] penaltyAbandon = new double[abanRatio.length];
    Arrays.fill(penaltyAbandon, 1.0);
    // With a factor of 1.0 the penalties stay at 1 and step sizes are not scaled. A larger factor
    // would grow the step of a type for each iteration in which its service level exceeds the
    // target by more than 0.01.
    double penaltyFactor = 1.0; // apply on the penalty factor

    DoubleMatrix2D currSLMatrix = null;

    if (solveIP) {
      verbosePrintln("\nCplex parameters:");
      verbosePrintln("Cplex TiLim: " + fsParams.cplexTiLim + " sec");
      verbosePrintln("Cplex EpGap: " + fsParams.cplexEpGap);
      verbosePrintln("Cplex TreLim: " + fsParams.cplexTreLim);
    }
    else {
      verbosePrintln("\nCplex solving LP");
    }

    int it = 0;
    boolean stop = false;
    // ySol starts at all zeros, so the first iteration gets an all-zero lower bound. Later
    // iterations are bounded by the previous iteration's staffing.
    int[] ySol = new int[numGroups];

    while (!stop) {

      it++;
      verbosePrintln("\nAbandonment ratio optimization iteration " + it);

      FluidRatioProblem fp = new FluidRatioProblem(cc, staffingCost, currPeriod, solveIP);

      verbosePrintln("Aban ratio:");
      DecimalFormat dfa = new DecimalFormat("0.###");
      if (fsParams.verbose) {
        System.out.print("[");
        for (int i = 0; i < abanRatio.length - 1; i++) {
          System.out.print(dfa.format(abanRatio[i]) + ", ");
        }
        System.out.println(dfa.format(abanRatio[abanRatio.length - 1]) + "]");
      }

      // Add constraints that the new solution must be at least the lower bounds
      // of the previous run
      int[] lowerBound = getLowerBound(ySol);
      verbosePrintln("Lower bound on staffing: " + Arrays.toString(lowerBound));

      // Solve the fluid model
      IloCplex cplex = fp.buildProblem(arrivalRates, abanRatio, workRatio, lowerBound);

      if (solveIP) {
        cplex.setParam(IloCplex.DoubleParam.TiLim, fsParams.cplexTiLim);
        cplex.setParam(IloCplex.DoubleParam.EpGap, fsParams.cplexEpGap);
        cplex.setParam(IloCplex.DoubleParam.TreLim, fsParams.cplexTreLim);
      }
      cplex.setOut(null);
      cplex.solve();

      for (int i = 0; i < numGroups; i++) {
        ySol[i] = (int) Math.round(cplex.getValue(fp.yVar[i]));
      }
      cplex.end();
      System.gc();

      if (!solveIP) {
        correctRounding(ySol, arrivalRates);
      }

      double objValue = computeCost(ySol);

      // Overwritten on every iteration: this holds the latest solution, not the cheapest one seen.
      bestSolution = new StaffingSolution(ySol, objValue);
      verbosePrintln("\n" + bestSolution.toString());

      // Check if we must exit the loop for this round
      if (it >= fsParams.maxAbanIter) {
        stop = true;
        verbosePrintln("Reached maximum iterations for abandonment ratio optimization.");
      }
      else if (clock.getSeconds() >= maxCPUSec) {
        stop = true;
        verbosePrintln("Reached maximum CPU time for abandonment ratio optimization.");
      }

      if (stop) { // skip the rest of the loop
        break;
      }

      simEval(bestSolution.getStaffing());

      // Print the current service level
      DoubleMatrix2D prevSLMatrix = currSLMatrix;
      currSLMatrix = sim
          .getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
      verbosePrintln("\nSL:");
      verbosePrintln(readSL(currSLMatrix));

      // matrix of served rates
      DoubleMatrix2D servedRates = sim
          .getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES);

      DecimalFormat df = new DecimalFormat("0.##");
      DoubleMatrix2D occu = sim
          .getPerformanceMeasure(PerformanceMeasureType.OCCUPANCY);
      System.out.println("Occupancy:");
      for (int i = 0; i < numGroups; i++) {
        System.out.printf("%s, ", df.format(occu.get(i, currPeriod)));
      }
      // The last row holds the value for all groups together.
      System.out.printf("global: %.3f\n\n", occu.get(occu.rows() - 1, currPeriod));

      System.out.println("# useless agents:");
      for (int i = 0; i < numGroups; i++) {
        // Idle agents = (1 - occupancy) * staffing. For example, 10 agents at 0.8 occupancy give
        // 2.
        System.out.printf("%s, ", df.format((1 - occu.get(i, currPeriod)) * ySol[i]));
      }
      System.out.println();

      List<Integer> zeroAgentGroups = new ArrayList<Integer>();
      DoubleMatrix2D zeroAgentServedRates = null;
      for (int g = 0; g < numGroups; g++) {
        if (ySol[g] <= 0) {
          zeroAgentGroups.add(g);
        }
      }

      if (zeroAgentGroups.size() > 0) {
        // Recompute the served rates for the 0-agent groups Simulation of x+1
        int[] y2 = new int[ySol.length];
        System.arraycopy(ySol, 0, y2, 0, ySol.length);
        for (int g : zeroAgentGroups) {
          y2[g]++;
        }

        verbosePrintln("Performing extra simulation for 0-agent groups: "
            + zeroAgentGroups);
        simEval(y2);
        zeroAgentServedRates = sim
            .getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES);
      }

      double maxAbsDiff = 0;

      // Recompute the abandonment ratio thresholds
      ServiceLevelParamReadHelper slp = sim.getCallCenter()
          .getServiceLevelParams(0);
      // With the constants above, convergeRatio = 2 / (1 + it): 1 at it=1, 0.667 at it=2 and 0.5
      // at it=3. This shrinks later steps so the thresholds settle.
      double convergeRatio = convergeNumber1 / (convergeNumber2 + it);
      verbosePrintln("convergence ratio: " + convergeRatio);

      // The update is currently never skipped
      boolean skipIteration = false;

      if (!skipIteration) {

        for (int k = 0; k < abanRatio.length; k++) {

          double target = slp.getTarget(k, currPeriod);
          double sl = currSLMatrix.get(k, currPeriod);
          double prevSL = (prevSLMatrix != null) ? prevSLMatrix.get(k, currPeriod) : 0;

          if (stepSize[k] == Double.POSITIVE_INFINITY) {
            // Set the initial step size
            stepSize[k] = (sl - target) * initRatioFactor;
          }
          else {
            if (prevSL <= target && target <= sl) {
              stepSize[k] = (sl - target) * initRatioFactor * convergeRatio;
            }
            else if (prevSL >= target && target >= sl) {
              stepSize[k] = (sl - target) * initRatioFactor * convergeRatio;
            }
            else {
              stepSize[k] = (sl - target) * initRatioFactor * convergeRatio;
            }
          }

          // Scale the step size by the penalty factor
          stepSize[k] *= penaltyAbandon[k];

          // Increase the penalty if the service level exceeds the target
          if (sl - target > 0.01) {
            penaltyAbandon[k] *= penaltyFactor;
          }

          double prev = abanRatio[k];
          // Thresholds are clamped to [0, 1]. A ratio stuck at a bound does not move, so it counts
          // as converged in the epsilon test below.
          abanRatio[k] = Math.max(Math.min(abanRatio[k] + stepSize[k], 1), 0);
          if (Math.abs(abanRatio[k] - prev) > maxAbsDiff) {
            maxAbsDiff = Math.abs(abanRatio[k] - prev);
          }
        }

        System.out.println("Penalty factors:");
        System.out.println(Arrays.toString(penaltyAbandon));

      }
      else {
        System.out.println("skipping aban ratio update");
        maxAbsDiff = 1; // maxAbsDiff only used to decide if algorithm must stop,
                        // assigning it to one prevents this
      }

      // Recompute the work ratio matrix from the simulated served rates

      Router r = cc.getRouter();

      for (int g = 0; g < numGroups; g++) {
        // Row numTypes holds the total served rate of group g over all inbound types; each type's
        // share of it becomes the new work ratio.
        double totalRate = servedRates.get(numTypes, g);
        for (int k = 0; k < numTypes; k++) {
          if (r.canServe(g, k)) {
            // A type with a zero served rate keeps its previous ratio, unless the extra run
            // observed service for it.
            if (servedRates.get(k, g) > 0) {
              workRatio[k][g] = workRatio[k][g] * workRatioSmoothingC
                  + (servedRates.get(k, g) / totalRate) * workRatioSmoothing;
            }
            else { // served rate is 0, use the extra simulation if available
              if (zeroAgentServedRates != null
                  && zeroAgentServedRates.get(k, g) > 1e-10) {
                workRatio[k][g] = workRatio[k][g] * workRatioSmoothingC + (zeroAgentServedRates
                    .get(k, g) / zeroAgentServedRates.get(numTypes, g))
                    * workRatioSmoothing;
              }
            }
          }
        }
      }

      if (fsParams.verbose) {
        System.out.println("New work ratio : ");
        for (int g = 0; g < numGroups; g++) {
          for (int k = 0; k < numTypes; k++) {
            System.out.printf("%.2f %s", workRatio[k][g],
                k == numTypes - 1 ? "\n" : ", ");
          }
        }
      }

      verbosePrintln("\nNew step size:");
      verbosePrintln(Arrays.toString(stepSize));

      verbosePrintln("Max abs diff : " + maxAbsDiff);

      // The loop ends when no threshold moved by more than 1e-4 in this iteration.
      if (maxAbsDiff < epsilon) {
        stop = true;
        verbosePrintln("Abandonment ratio thresholds converged to less than epsilon " + epsilon);
      }

    }
  }

  /**
   * Execution of the SimFeasible method to correct the fluid solution, followed
   * by removeAgents to remove extra agents.
   * @param maxCPUSec time left to use on the local search
   */
  protected void localSearch(int maxCPUSec) {

    if (maxCPUSec <= 0) {
      verbosePrintln("No time left to execute the local search.");
      return;
    }

    if (bestSolution == null) {
      throw new IllegalStateException(
          "Error: Cannot execute local search before executing the fluid optimization!");
    }
    Clock clock = new RealTimeClock();
    int it = 0;
    boolean stop = false;

    while (!stop) {
      it++;
      verbosePrintln("Execute local search iteration: " + it);
      // Each iteration receives only the time remaining in this local search.
      executeSimCorrector((int) (maxCPUSec - clock.getSeconds()));
      if (it >= fsParams.maxLocalSearchIter) {
        stop = true;
        verbosePrintln("Reached maximum local search iteration");
        break;
      }
      else if (clock.getSeconds() > maxCPUSec) {
        stop = true;
        verbosePrintln("Reached maximum time limit for local search");
        break;
      }

      // Increase the simulation length
      UtilStochCP.increaseSimLength(sim, fsParams.localSearchIncrSimFactor,
          fsParams.verbose);
    }
  }

  /**
   * Execute getFeasible and removeAgents from the SimCorrector class on
   * the current best solution.
   */
  protected void executeSimCorrector(int maxCPUSec) {
    Clock clock = new RealTimeClock();
    SimCorrector sc = new SimCorrector(sim, cc, staffingCost, currPeriod);
    sc.setVerbose(fsParams.verbose);

    if (clock.getSeconds() > maxCPUSec) {
      verbosePrintln("Local search time up! No time to start sim add.");
      return;
    }

    // Use the simulator to obtain a feasible solution on which we can apply
    // removeAgents
    verbosePrintln("Starting simFeasible");

    // The result of getFeasible is stored before removeAgents runs. If time runs out in between,
    // bestSolution holds the feasible but unreduced staffing.
    int[] solution = sc.getFeasible(bestSolution.getStaffing(),
        SimCorrector.SimFeasiblePriority.CALLTYPES);

    double cost = computeCost(solution);

    bestSolution = new StaffingSolution(solution, cost);

    if (clock.getSeconds() > maxCPUSec) {
      verbosePrintln("Local search time up! No time to start sim remove.");
      return;
    }

    verbosePrintln("Starting removeAgentViaSim");
    solution = sc.removeAgents(solution);

    cost = computeCost(solution);

    bestSolution = new StaffingSolution(solution, cost);

    // Verbose
    verbosePrintln("Local search : number of evaluations: "
        + sc.getTotalNumSim());
    verbosePrintln("Local search : time spent by evaluations: "
        + sc.getSimTimeSec() + " sec\n");
  }

  /**
   * Evaluates the given staffing vector by simulation.
   */
  protected void simEval(int[] staffing) {
    // Call CallCenterSim.eval() to get performance measures with this staffing
    sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);
    // Results are read afterwards through sim.getPerformanceMeasure.
    sim.eval();
  }

  protected String readSL(DoubleMatrix2D sl) { // all types
    StringBuilder sb = new StringBuilder();
    DecimalFormat df = new DecimalFormat("0.000");
    for (int k = 0; k < numTypes; k++) {
      sb.append(df.format(sl.get(k, currPeriod))).append(", ");
    }
    // The last row holds the service level over all types.
    sb.append("global : ").append(df.format(sl.get(sl.rows() - 1, currPeriod)));
    return sb.toString();
  }

  // all groups, for inbound types only
  protected String readServedRatesRatio(DoubleMatrix2D servedRates) {
    StringBuilder sb = new StringBuilder();
    DecimalFormat df = new DecimalFormat("0.000");
    for (int g = 0; g < numGroups; g++) {
      for (int k = 0; k < numTypes; k++) {
        // A group with no served contacts shows 0 for every type instead of dividing by zero.
        if (servedRates.get(numTypes, g) > 0) {
          sb.append(df.format(servedRates.get(k, g) / servedRates.get(numTypes, g)));
        }
        else {
          sb.append(0);
        }

        if (k < numTypes - 1) {
          sb.append(", ");
        }
        else {
          sb.append("\n");
        }
      }
    }
    return sb.toString();
  }

  public double[] getStaffingCostVector() {
    // Returns the internal array, so changes to it alter computeCost.
    return staffingCost;
  }

  @Override
  public double getBestStaffingCost() {
    if (bestSolution == null) {
      throw new IllegalStateException(
          "No solution. The optimization has not been executed yet!");
    }
    return bestSolution.getCost();
  }

  @Override
  public int[] getBestStaffing() {
    if (bestSolution == null) {
      throw new IllegalStateException(
          "No solution. The optimization has not been executed yet!");
    }
    return bestSolution.getStaffing();
  }

  public void setAbanRatioFinder(AbanRatioFinder a) {
    abanRatioFinder = a;
  }

  public AbanRatioFinder getAbanRatioFinder() {
    return abanRatioFinder;
  }

  protected void verbosePrint(String s) {
    if (fsParams.verbose) {
      System.out.print(s);
    }
  }

  protected void verbosePrintln(String s) {
    if (fsParams.verbose) {
      System.out.println(s);
    }
  }

  // If a type equal zero, add an agent in the lowest cost group that can serve
  // that type.
  protected void correctRounding(int[] y, double[] arrivalRates) {
    Router r = cc.getRouter();
    // For each inbound type
    for (int k = 0; k < numTypes; k++) {
      int agentCount = 0;
      for (int g = 0; g < numGroups; g++) {
        if (r.canServe(g, k)) {
          // Agents are counted over all groups able to serve type k. Because y is updated in
          // place, an agent added for one type also counts for later types served by the same
          // group.
          agentCount += y[g];
        }
      }
      // Find the cheapest group
      if (agentCount < 1) {
        int cheapestGroup = -1;
        double cost = Double.POSITIVE_INFINITY;
        for (int g = 0; g < numGroups; g++) {
          // Strict comparison keeps the lowest-index group on ties. If no group can serve k,
          // nothing is added.
          if (r.canServe(g, k) && staffingCost[g] < cost) {
            cost = staffingCost[g];
            cheapestGroup = g;
          }
        }
        // Add an agent to the cheapest group
        if (cheapestGroup >= 0) {
          y[cheapestGroup]++;
        }
      }
    }
  }

  protected int[] getLowerBound(int[] staffing) {
    int[] lb = new int[staffing.length];
    double r = 1 - lowerBoundGap;
    for (int i = 0; i < lb.length; i++) {
      if (staffing[i] > 0) {
        // For example, floor(0.9 * 5) = 4 and floor(0.9 * 1) = 0. Groups with zero or negative
        // staffing keep a bound of 0.
        lb[i] = (int) Math.max(Math.floor(r * staffing[i]), 0);
      }
    }
    return lb;
  }

  public double computeCost(int[] staffing) {
    // The staffing vector must have one entry per agent group.
    if (staffing.length != staffingCost.length) {
      throw new IllegalArgumentException(
          "Cannot compute staffing cost. The staffing vector and the cost vector "
              + "have different length!");
    }
    double sum = 0;
    for (int g = 0; g < staffing.length; g++) {
      sum += staffing[g] * staffingCost[g];
    }
    return sum;
  }

  public static void main(String[] args) throws Exception {

    // Read XML files
    if (args.length != 3) {
      System.err
          .println("Arguments: <call center file> <simulation file> <fluid optimization file>");
      System.exit(1);
    }

    String mskParamsFilename = args[0];
    String simParamsFilename = args[1];
    String fsParamsFilename = args[2];

    CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
    CallCenterParams mskccParams = (CallCenterParams) cnvCC
        .unmarshalOrExit(new File(mskParamsFilename));
    SimParamsConverter cnvSim = new SimParamsConverter();
    SimParams simParams = (SimParams) cnvSim.unmarshalOrExit(new File(
        simParamsFilename));
    // Read XML for optimization
    JAXBContext context = JAXBContext.newInstance(FluidStaffingParams.class);
    Unmarshaller um = context.createUnmarshaller();

    FluidStaffingParams fsParams = (FluidStaffingParams) um
        .unmarshal(new FileReader(fsParamsFilename));

    // Create the call center to get the number of periods
    CallCenter cc = new CallCenter(mskccParams);
    cc.create();

    Clock clock = new RealTimeClock();

    DateFormat date = DateFormat.getDateTimeInstance(DateFormat.LONG,
        DateFormat.LONG);
    System.out.println("\nStart time: " + date.format(new Date()));

    if (simParams instanceof BatchSimParams) {
      System.out.println("Optimization period: " + fsParams.currentPeriod);
      System.out.println("Sim batchsize: "
          + ((BatchSimParams) simParams).getBatchSize().toString());
      System.out.println("Sim minbatches: "
          + ((BatchSimParams) simParams).getMinBatches());
      System.out.println("Sim warmupbatches: "
          + ((BatchSimParams) simParams).getWarmupBatches());
      ((BatchSimParams) simParams).setCurrentPeriod(fsParams.currentPeriod);
    }
    else if (simParams instanceof RepSimParams) {
      System.out.println("Sim minReplications: "
          + ((RepSimParams) simParams).getMinReplications());
      if (cc.getNumMainPeriods() > 1) {
        throw new IllegalArgumentException(
            "Error: call center cannot have more than 1 period when using RepSimParams!");
      }
    }

    System.out.println("Sim CpuTimeLimit: " + simParams.getCpuTimeLimit());
    System.out.println();

    // Format output
    DecimalFormat df = new DecimalFormat("#.#");
    DecimalFormatSymbols commaSymbol = new DecimalFormatSymbols();
    commaSymbol.setDecimalSeparator('.'); // force dot as the decimal separator
    df.setDecimalFormatSymbols(commaSymbol);
    df.setMinimumFractionDigits(2);
    df.setMaximumFractionDigits(2);

    CallCenterSim sim = new CallCenterSim(mskccParams, simParams);

    // The simulator evaluates only the optimized period, matching the currentPeriod set on the
    // batch parameters above.
    if (simParams instanceof BatchSimParams) {
      sim.setEvalOption(EvalOptionType.CURRENTPERIOD, fsParams.currentPeriod);
    }

    FluidRatioStaffing optimizer = new FluidRatioStaffing(sim, fsParams);
    optimizer.optimize();

    double cost = optimizer.getBestStaffingCost();
    int[] staffing = optimizer.getBestStaffing();

    System.out.print("staffing = [");
    for (int i = 0; i < staffing.length; i++) {
      System.out.printf("%d%s", staffing[i], i < staffing.length - 1 ? ", "
          : "]\n");
    }
    System.out.println("cost : " + cost);

    System.out.println("\nFinished after: " + clock.getSeconds() + " sec");
  }

}
