/*
 * Finds a staffing for a multi-skill call center that must meet service-level targets over a set
 * of arrival scenarios, by solving a fluid linear or integer model with CPLEX and then checking it
 * by simulation. The constructor loads the model of the first scenario to get the group and type
 * counts and the staffing and recourse cost vectors. optimize() reads each scenario's arrival
 * rates and gets starting abandonment-ratio thresholds. It tunes those thresholds in a
 * simulate-and-adjust loop, solves the final fluid model, and can then hand the result to a local
 * search, with bestSolution holding the current answer throughout. main reads three XML parameter
 * files, runs the optimization, writes the solution and re-simulates it. WithLog does the same
 * after sending standard output to a log file.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp;

import cern.colt.matrix.DoubleMatrix2D;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParams;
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
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;

public class StochFluidCC {

	protected ScenariosParams scenParams;
	protected StochFluidParams sfParams;
	protected List<SimParams> simpList;
	protected CallCenter cc = null;
	/**
	 * Both counts come from the model built from the first scenario file only.
	 */
	protected final int numGroups, numTypes;
	protected StochSolution bestSolution = null;
	protected final int numScenarios;
	/**
	 * Set to 0 under RepSimParams and to sfParams.currentPeriod under BatchSimParams.
	 */
	protected final int currPeriod;
	/**
	 * One entry per agent group. The recourse cost vectors are derived from it in the constructor.
	 */
	protected double[] staffCost = null;
	protected double[] rPlusCost = null, rMinusCost = null;
	/**
	 * Left null unless set from outside. optimize() then installs a ServiceLevelToAbanRatio built
	 * from the first scenario's model.
	 */
	protected AbanRatioFinder abanRatioFinder = null;

	/**
	 * Throws if there are no scenarios or the simulator parameter type is unknown. It ends the
	 * process with status 1 if the call center model cannot be created.
	 */
	public StochFluidCC(StochFluidParams sfParams, ScenariosParams scenParams,
			List<SimParams> simpList) {
		this.sfParams = sfParams;
		this.scenParams = scenParams;
		this.simpList = simpList;

		numScenarios = scenParams.numScenarios;

		if (numScenarios < 1)
			throw new IllegalStateException(
					"Error: no call center scenario found!");

		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		// Only scenario 0 is parsed here. The per-scenario models are built later in
		// createListSimulator().
		CallCenterParams mskp = (CallCenterParams) cnvCC.unmarshalOrExit(new File(scenParams.getScenarioList().get(0)
				.getFilename()));
		cc = new CallCenter(mskp);
		try {
			cc.create();
		} catch (CallCenterCreationException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Error on creating the call center model", ex);
			System.exit(1);
		}

		numTypes = cc.getNumInContactTypes();
		numGroups = cc.getNumAgentGroups();

		/*
		 * Setup the simulator parameters
		 */
		if (simpList.get(0) instanceof RepSimParams) {
			// Replication parameters are accepted only for single-period models, which is why
			// currPeriod is fixed at 0.
			if (cc.getNumMainPeriods() > 1)
				throw new IllegalArgumentException(
						"Error: call center cannot have more than 1 period when using RepSimParams!");
			currPeriod = 0;
		} else if (simpList.get(0) instanceof BatchSimParams) {
			currPeriod = sfParams.currentPeriod;
			// The cast needs every element of simpList to be BatchSimParams whenever the first one
			// is. All of them are pinned to the same period.
			for (int i = 0; i < simpList.size(); i++) {
				BatchSimParams bp = (BatchSimParams) simpList.get(i);
				bp.setCurrentPeriod(currPeriod);
			}
		} else
			throw new IllegalArgumentException(
					"Unknown simulator parameter file! "
							+ "It must be either RepSimParams or BatchSimParams.");

		/*
		 * Setup staffing costs vector
		 */
		staffCost = new double[numGroups];

		Router r = cc.getRouter();

		// A non-negative staffSkillCost gives a cost that grows with the number of call types a
		// group can serve. Otherwise each group's busy cost from the parameter file is used.
		if (sfParams.staffSkillCost >= 0) {
			for (int g = 0; g < numGroups; g++) {
				int skillCount = 0;
				for (int k = 0; k < numTypes; k++) {
					if (r.canServe(g, k))
						++skillCount;
				}

				// Example: with staffSkillCost 0.1, a group serving 3 types costs 1 + 0.1 * 2 =
				// 1.2, and a single-skill group costs exactly 1.
				staffCost[g] = 1 + sfParams.staffSkillCost * (skillCount - 1);
			}
		} else {
			for (int g = 0; g < numGroups; g++)
				staffCost[g] = ((AgentGroupParams) cc
						.getCallCenterParams().getAgentGroups().get(g))
						.getBusyCost();
		}

		rPlusCost = UtilStochCP.getRecoursePlusCost(scenParams, staffCost);
		rMinusCost = UtilStochCP.getRecourseMinusCost(scenParams, staffCost);
	}

	public StochFluidParams getStochFluidParams() {
		return sfParams;
	}

	public void setAbanRatioFinder(AbanRatioFinder finder) {
		abanRatioFinder = finder;
	}

	public AbanRatioFinder getAbanRatioFinder() {
		return abanRatioFinder;
	}

	/**
	 * Needs the constructor's cost vectors. It overwrites bestSolution, first during threshold
	 * tuning, then with the final fluid solution, and finally with the local search result if that
	 * runs.
	 */
	public void optimize() throws IloException {

		Clock clock = new RealTimeClock();

		List<? extends CallCenterSim> simList = createListSimulator();

		verbosePrintln("Starting Fluid optimization");

		// Stores the arrival rates of each call type in each scenario.
		double[][] arrivalRates = new double[numTypes][numScenarios];

		for (int m = 0; m < numScenarios; m++) {
			// Shadows the field on purpose: each scenario's simulator has its own model, so
			// arrival rates can differ per scenario while the field stays on scenario 0.
			CallCenter cc = simList.get(m).getCallCenter();
			for (int k = 0; k < numTypes; k++)
				arrivalRates[k][m] = cc.getArrivalProcess(k)
						.getExpectedArrivalRateB(currPeriod + 1);
		}

		// Compute initial abandonment ratio thresholds
		if (abanRatioFinder == null)
			setAbanRatioFinder(new ServiceLevelToAbanRatio(cc, currPeriod,
					sfParams.serviceRateSelection));

		verbosePrintln("\nComputing initial max abandonment ratio thresholds:");

		// One row per call type plus one extra row when there are several types, e.g. 3 types give
		// 4 rows but 1 type gives 1 row. Rows past aban.length keep the value 0.
		int maxTypes = numTypes > 1 ? numTypes : 0;

		double maxAbanRatio[][] = new double[maxTypes + 1][numScenarios];
		for (int m = 0; m < numScenarios; m++) {
			double[] arrivals = new double[numTypes];
			for (int k = 0; k < numTypes; k++)
				arrivals[k] = arrivalRates[k][m];

			double aban[] = abanRatioFinder.findMaxAbanRatio(arrivals);
			verbosePrintln("Scenario " + m + " : " + Arrays.toString(aban));
			for (int i = 0; i < aban.length; i++) {
				maxAbanRatio[i][m] = aban[i];
			}

		}

		verbosePrintln("\nCost vectors:");
		verbosePrintln("staffing cost: " + Arrays.toString(staffCost));
		// Recomputed only for display. The values match rPlusCost and rMinusCost computed in the
		// constructor.
		verbosePrintln("rPlus cost: "
				+ Arrays.toString(UtilStochCP.getRecoursePlusCost(scenParams,
						staffCost)));
		verbosePrintln("rMinus cost: "
				+ Arrays.toString(UtilStochCP.getRecourseMinusCost(scenParams,
						staffCost)));

		/*
		 * OPTIMIZATION OF THE ABANDONMENT RATIO THRESHOLDS
		 */
		maxAbanRatio = optimizeAbanRatio(arrivalRates, maxAbanRatio, simList,
				sfParams.solveIP, (int) (sfParams.maxCPUSec - clock
						.getSeconds()));

		verbosePrintln("\nFinal abandonment ratio thresholds: ");
		for (int m = 0; m < numScenarios; m++)
			verbosePrintln("Scenario " + m + " : "
					+ Arrays.toString(UtilStochCP.getColumn(maxAbanRatio, m)));

		// Build stochastic fluid problem
		FluidCCProblem fluidProblem = new FluidCCProblem(cc, scenParams,
				staffCost, currPeriod, sfParams.solveIP);
		fluidProblem.setUseRecourse(scenParams.useRecourse);

		if (!scenParams.useRecourse)
			verbosePrintln("Do not use recourse variables.");

		// The final model uses the tuned thresholds, so its solution can differ from the last one
		// found inside optimizeAbanRatio.
		IloCplex cplex = fluidProblem.buildProblem(arrivalRates, maxAbanRatio);

		/*
		 * Cplex options
		 */
		if (sfParams.solveIP) {
			verbosePrintln("\nCplex parameters:");

			// Time limit
			cplex.setParam(IloCplex.DoubleParam.TiLim, sfParams.cplexTiLim);
			verbosePrintln("Cplex TiLim: " + sfParams.cplexTiLim + " sec");

			cplex.setParam(IloCplex.DoubleParam.EpGap, sfParams.cplexEpGap);
			verbosePrintln("Cplex EpGap: " + sfParams.cplexEpGap);

			cplex.setParam(IloCplex.DoubleParam.TreLim, sfParams.cplexTreLim);
			verbosePrintln("Cplex TreLim: " + sfParams.cplexTreLim);
		}

		// A null output stream stops CPLEX from printing its log.
		if (!sfParams.verbose)
			cplex.setOut(null);

		// Solution values
		int ySol[] = new int[numGroups];
		int rPlusSol[][] = new int[numGroups][numScenarios];
		int rMinusSol[][] = new int[numGroups][numScenarios];
		int zSol[][] = new int[numGroups][numScenarios];
		int scenSol[] = new int[numScenarios];

		// Writes the model to fluidcc.lp in the working directory, replacing the file from any
		// earlier run.
		cplex.exportModel("fluidcc.lp");
		// Solve.
		cplex.solve();
		// Retrieve solutions.
		for (int i = 0; i < numGroups; i++) {
			// Values are rounded to the nearest integer. With the LP relaxation they can be
			// fractional, which is why correctRounding runs below when solveIP is false.
			ySol[i] = (int) Math.round(cplex.getValue(fluidProblem.yVar[i]));
			if (scenParams.useRecourse) {
				for (int m = 0; m < numScenarios; m++) {
					rPlusSol[i][m] = (int) Math.round(cplex
							.getValue(fluidProblem.rPlusVar[i][m]));
					rMinusSol[i][m] = (int) Math.round(cplex
							.getValue(fluidProblem.rMinusVar[i][m]));
				}
			}
			for (int m = 0; m < numScenarios; m++)
				zSol[i][m] = (int) Math.round(cplex
						.getValue(fluidProblem.zVar[i][m]));
		}

		List<Integer> bestCoveredScenarios = new ArrayList<Integer>();
		for (int m = 0; m < numScenarios; m++) {
			scenSol[m] = (int) Math.round(cplex
					.getValue(fluidProblem.scenVar[m]));
			// scenSol holds rounded integers, so this test is true exactly when the scenario
			// indicator rounds to 1. Those scenarios form the covered set.
			if (scenSol[m] > 0.99999)
				bestCoveredScenarios.add(m);
		}

		// The solver's native resources are released before simulation and local search start.
		cplex.end();
		cplex = null;
		System.gc();

		/*
		 * Corrections to deal with rounding errors
		 */
		if (!sfParams.solveIP)
			UtilStochCP.correctRounding(ySol, rPlusSol, rMinusSol);

		// The cost is taken over the covered scenarios only, using the list built above.
		double objValue = UtilStochCP.computeCost(ySol, rPlusSol, rMinusSol,
				staffCost, scenParams, bestCoveredScenarios);

		bestSolution = new StochSolution(ySol, rPlusSol, rMinusSol, objValue,
				bestCoveredScenarios);

		verbosePrintln("\n" + bestSolution.toString());

		verbosePrintln("\nFinished solving the fluid model!");
		verbosePrintln("Execution time: " + clock.getSeconds() + " sec\n");

		// The remaining time is rounded up here. localSearch itself returns at once if it gets
		// zero or less.
		int timeLeft = (int) Math.ceil(sfParams.maxCPUSec - clock.getSeconds());
		if (sfParams.useLocalSearch) {
			verbosePrintln("Executing local search with remaining time: "
					+ timeLeft + " sec.");
			localSearch(staffCost, simList, timeLeft);
		}

		verbosePrintln(bestSolution.toString());

		verbosePrintln("\nFinished solving the fluid staffing with chance constraint!");
		verbosePrintln("Total execution time: " + clock.getSeconds() + " sec");
	}

	/**
	 * Each pass solves the fluid model with the current thresholds, simulates that solution on
	 * every scenario, and moves each covered scenario's thresholds by half the gap between
	 * simulated service level and target. Stops after maxAbanIter passes, after maxCPUSec seconds,
	 * or when no threshold moves by 1e-4 or more. Leaves bestSolution as the last solution solved.
	 */
	protected double[][] optimizeAbanRatio(double[][] arrivalRates,
			double[][] initAbanRatio, List<? extends CallCenterSim> simList,
			boolean solveIP, int maxCPUSec) throws IloException {

		Clock clock = new RealTimeClock();

		if (maxCPUSec <= 0 || sfParams.maxAbanIter <= 0)
			return initAbanRatio;

		double maxRatio[][] = new double[initAbanRatio.length][numScenarios];
		// Positive infinity marks a threshold that has not yet received a step.
		double stepSize[][] = new double[initAbanRatio.length][numScenarios];

		double initRatioFactor = 0.5;
		double epsilon = 1e-4;

		// Keeps each scenario's service-level matrix from this pass and the one before, so a
		// crossing of the target can be detected.
		DoubleMatrix2D[] currSLMatrix = new DoubleMatrix2D[numScenarios],
				prevSLMatrix = new DoubleMatrix2D[numScenarios];

		for (int k = 0; k < initAbanRatio.length; k++) {
			// Copies the input so the caller's array is not changed.
			System.arraycopy(initAbanRatio[k], 0, maxRatio[k], 0, numScenarios);
			Arrays.fill(stepSize[k], Double.POSITIVE_INFINITY);
		}

		if (solveIP) {
			verbosePrintln("\nCplex parameters:");
			verbosePrintln("Cplex TiLim: " + sfParams.cplexTiLim + " sec");
			verbosePrintln("Cplex EpGap: " + sfParams.cplexEpGap);
			verbosePrintln("Cplex TreLim: " + sfParams.cplexTreLim);
		} else
			verbosePrintln("\nCplex solving LP");

		int it = 0;
		boolean stop = false;
		while (!stop) {
			++it;
			verbosePrintln("\nAbandonment ratio optimization iteration " + it);

			// Build stochastic fluid problem
			FluidCCProblem fluidProblem = new FluidCCProblem(cc, scenParams,
					staffCost, currPeriod, solveIP);
			fluidProblem.setUseRecourse(scenParams.useRecourse);

			verbosePrintln("Aban ratio:");
			for (int m = 0; m < numScenarios; m++)
				verbosePrintln("Scenario " + m + " : "
						+ Arrays.toString(UtilStochCP.getColumn(maxRatio, m)));

			IloCplex cplex = fluidProblem.buildProblem(arrivalRates, maxRatio);

			/*
			 * Cplex options
			 */
			if (solveIP) {
				// Time limit
				cplex.setParam(IloCplex.DoubleParam.TiLim, sfParams.cplexTiLim);

				cplex.setParam(IloCplex.DoubleParam.EpGap, sfParams.cplexEpGap);

				// Tree memory limit
				cplex.setParam(IloCplex.DoubleParam.TreLim, sfParams.cplexTreLim);
			}
			cplex.setOut(null);

			// Solution values
			int ySol[] = new int[numGroups];
			int rPlusSol[][] = new int[numGroups][numScenarios];
			int rMinusSol[][] = new int[numGroups][numScenarios];
			int zSol[][] = new int[numGroups][numScenarios];
			int scenSol[] = new int[numScenarios];

			// Solve.
			cplex.solve();

			// Retrieve solutions.
			for (int i = 0; i < numGroups; i++) {
				ySol[i] = (int) Math.round(cplex.getValue(fluidProblem.yVar[i]));
				if (scenParams.useRecourse) {
					for (int m = 0; m < numScenarios; m++) {
						rPlusSol[i][m] = (int) Math.round(cplex
								.getValue(fluidProblem.rPlusVar[i][m]));
						rMinusSol[i][m] = (int) Math.round(cplex
								.getValue(fluidProblem.rMinusVar[i][m]));
					}
				}
				for (int m = 0; m < numScenarios; m++) {
					zSol[i][m] = (int) Math.round(cplex
							.getValue(fluidProblem.zVar[i][m]));
				}
			}

			List<Integer> bestCoveredScenarios = new ArrayList<Integer>();
			for (int m = 0; m < numScenarios; m++) {
				scenSol[m] = (int) Math.round(cplex
						.getValue(fluidProblem.scenVar[m]));
				if (scenSol[m] > 0.99999)
					bestCoveredScenarios.add(m);
			}

			cplex.end();
			cplex = null;
			System.gc();

			/*
			 * Corrections to deal with rounding errors
			 */
			if (!solveIP)
				UtilStochCP.correctRounding(ySol, rPlusSol, rMinusSol);

			double objValue = UtilStochCP.computeCost(ySol, rPlusSol,
					rMinusSol, staffCost, scenParams, bestCoveredScenarios);

			bestSolution = new StochSolution(ySol, rPlusSol, rMinusSol,
					objValue, bestCoveredScenarios);

			verbosePrintln("\n" + bestSolution.toString());

			// The limits are checked before simulation, so the last solve is never simulated and
			// its thresholds are the ones returned.
			if (it >= sfParams.maxAbanIter) {
				stop = true;
				verbosePrintln("Reached maximum iterations for abandonment ratio optimization.");
			} else if (clock.getSeconds() >= maxCPUSec) {
				stop = true;
				verbosePrintln("Reached maximum CPU time for abandonment ratio optimization.");
			}

			if (stop)
				break;

			// Simulate the current solution on each scenario
			UtilStochCP.multiSimSolution(simList, bestSolution,
					sfParams.numCPU);

			verbosePrintln("\nSL:");
			for (int m : bestSolution.getCoveredScenarios()) {
				verbosePrintln("Scenario "
						+ m
						+ " : "
						+ UtilStochCP.formatSL(simList.get(m)
								.getPerformanceMeasure(
										PerformanceMeasureType.SERVICELEVEL),
								currPeriod));
			}

			double maxAbsDiff = 0.0;

			for (int m = 0; m < numScenarios; m++) {
				// Uncovered scenarios keep their thresholds, and their service-level history is
				// not updated.
				if (bestSolution.getCoveredScenarios().contains(m)) {
					CallCenterSim sim = simList.get(m);

					// Service-level targets are read from parameter set 0.
					ServiceLevelParamReadHelper slp = sim.getCallCenter()
							.getServiceLevelParams(0);

					prevSLMatrix[m] = currSLMatrix[m];
					currSLMatrix[m] = sim
							.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);

					for (int k = 0; k < maxRatio.length; k++) {
						double target = slp.getTarget(k, currPeriod);
						// On the first adjustment there is no previous matrix, so prevSL falls
						// back to 0.
						double sl = currSLMatrix[m].get(k, currPeriod), prevSL = (prevSLMatrix[m] != null ? prevSLMatrix[m]
								.get(k, currPeriod) : 0.0);
						// Every branch gives the same step, half of (sl - target). Example: sl
						// 0.85 against target 0.80 gives +0.025, moving a threshold of 0.10 to
						// 0.125. A service level below target gives a negative step that tightens
						// the threshold.
						if (stepSize[k][m] == Double.POSITIVE_INFINITY) {
							stepSize[k][m] = (sl - target) * initRatioFactor;
						} else {
							// sl increased and passed above the target
							if (prevSL <= target && target <= sl) {
								stepSize[k][m] = (sl - target)
										* initRatioFactor;
							}
							// sl decreased and passed below the target
							else if (prevSL >= target && target >= sl) {
								stepSize[k][m] = (sl - target)
										* initRatioFactor;
							}
							// sl did not pass over the target
							else {
								stepSize[k][m] = (sl - target)
										* initRatioFactor;
							}
						}

						double prev = maxRatio[k][m];
						// The threshold is kept within [0, 1], so a step can be cut short.
						// maxAbsDiff records the change actually applied, not the raw step.
						maxRatio[k][m] = Math.max(Math.min(maxRatio[k][m] + stepSize[k][m], 1.0), 0.0);
						if (Math.abs(maxRatio[k][m] - prev) > maxAbsDiff)
							maxAbsDiff = Math.abs(maxRatio[k][m] - prev);
					}
				}
			}

			verbosePrintln("\nNew step size:");
			for (int m : bestSolution.getCoveredScenarios())
				verbosePrintln("step sc "
						+ m
						+ " : "
						+ Arrays.toString(UtilStochCP.getColumn(stepSize, m)));

			verbosePrintln("Max abs diff : " + maxAbsDiff);

			// Convergence is judged on the largest change across all covered scenarios and rows.
			if (maxAbsDiff < epsilon) {
				stop = true;
				verbosePrintln("Abandonment ratio thresholds converged to less than epsilon "
						+ epsilon);
			}
		}

		return (maxRatio);
	}

	/**
	 * Builds one simulator per scenario, each from its own scenario file and from the SimParams at
	 * the same index. A creation failure ends the process with status 1.
	 */
	protected List<? extends CallCenterSim> createListSimulator() {
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();

		List<CallCenterSim> simList = new ArrayList<CallCenterSim>(numScenarios);
		for (int i = 0; i < numScenarios; i++) {
			CallCenterParams ccParams = (CallCenterParams) cnvCC
					.unmarshalOrExit(new File(scenParams.getScenarioList().get(i).getFilename()));
			try {
				CallCenterSim sim = new CallCenterSim(ccParams, simpList.get(i));
				// Batch simulators are told to evaluate only the optimized period.
				if (simpList.get(i) instanceof BatchSimParams)
					sim.setEvalOption(EvalOptionType.CURRENTPERIOD, currPeriod);
				simList.add(sim);
			} catch (CallCenterCreationException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						"Error while creating the call center simulator for scenario: " + i, ex);
				System.exit(1);
			}

		}
		return (simList);
	}

	/**
	 * Valid only after optimize() has stored a solution.
	 */
	public StochSolution getBestSolution() {
		if (bestSolution == null)
			throw new IllegalStateException(
					"Error: no solution available. "
							+ "The optimization has not been executed!");
		return (bestSolution);
	}

	public double[] getStaffingCostVector() {
		return (staffCost);
	}

	/**
	 * Improves bestSolution by simulation-based local search and replaces it with the search
	 * result. The variant chosen depends on whether recourse is used. Existing simulators are
	 * reused when given; otherwise the search works from the simulator parameters.
	 */
	protected void localSearch(double[] staffCost,
			List<? extends CallCenterSim> simList, int maxCPUSec) {
		if (maxCPUSec <= 0) {
			verbosePrintln("No time left to execute the local search.");
			return;
		}

		verbosePrintln("Execute the stochastic staffing local search");

		if (bestSolution == null)
			throw new IllegalStateException("Error: Cannot execute local search"
					+ " before executing the stochastic fluid optimization!");

		LocalSearchStoch ls;

		if (simList != null) {
			if (scenParams.useRecourse)
				ls = new LocalSearchStochImpl(scenParams, staffCost, simList);
			else
				ls = new LocalSearchNoRecourse(scenParams, staffCost, simList);
		} else {
			if (scenParams.useRecourse)
				ls = new LocalSearchStochImpl(scenParams, simpList, staffCost);
			else
				ls = new LocalSearchNoRecourse(scenParams, simpList, staffCost);
		}
		ls.setNumCPU(sfParams.numCPU);
		ls.setVerbose(sfParams.verbose);
		ls.optimize(bestSolution, sfParams.maxLocalSearchIter,
				maxCPUSec);
		bestSolution = ls.getBestSolution();
	}

	/**
	 * Both print helpers write only when the verbose flag is set.
	 */
	protected void verbosePrint(String s) {
		if (sfParams.verbose)
			System.out.print(s);
	}

	protected void verbosePrintln(String s) {
		if (sfParams.verbose)
			System.out.println(s);
	}

	/**
	 * Exits with status 1 on a wrong argument count and status 2 when no scenario is defined.
	 * Writes sol-sfcc.xml and sim-sfcc.txt in the working directory.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err
					.println("Arguments: <fluid parameter file> <call center scenarios file> <simulation file> ");
			System.exit(1);
		}

		String sfParamsFn = args[0], scenParamsFn = args[1], simParamsFn = args[2];

		JAXBContext context = JAXBContext.newInstance(StochFluidParams.class);
		Unmarshaller um = context.createUnmarshaller();
		StochFluidParams sfParams = (StochFluidParams) um
				.unmarshal(new FileReader(sfParamsFn));

		context = JAXBContext.newInstance(ScenariosParams.class);
		um = context.createUnmarshaller();
		ScenariosParams scenParams = (ScenariosParams) um
				.unmarshal(new FileReader(scenParamsFn));

		final int numScen = scenParams.numScenarios;

		if (numScen < 1) {
			System.out
					.println("No scenario defined in the stochastic optimization! Stopping execution.");
			System.exit(2);
		}

		SimParamsConverter cnvSim = new SimParamsConverter();

		context = JAXBContext
				.newInstance(CuttingPlaneParams.class);
		um = context.createUnmarshaller();

		Clock clock = new RealTimeClock();

		DateFormat date = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.LONG);
		System.out.println("\nStart time: " + date.format(new Date()));

		System.out.println("\nParameter files:");
		System.out.println("Stochastic fluid file: " + sfParamsFn);
		System.out.println("Scenario file: " + scenParamsFn);
		System.out.println("Simulator file: " + simParamsFn);
		System.out.println();

		// Parsed once here only to print its settings. The optimizer gets the separate copies
		// built below.
		SimParams simParams = cnvSim.unmarshalOrExit(new File(simParamsFn));

		if (simParams instanceof BatchSimParams) {
			System.out.println("Optimization period: "
					+ sfParams.currentPeriod);
			System.out.println("Sim batchsize: "
					+ ((BatchSimParams) simParams).getBatchSize().toString());
			System.out
					.println("Sim minbatches: "
							+ ((BatchSimParams) simParams).getMinBatches());
			System.out
					.println("Sim warmupbatches: "
							+ ((BatchSimParams) simParams).getWarmupBatches());
		} else if (simParams instanceof RepSimParams) {
			System.out
					.println("Sim minReplications: "
							+ ((RepSimParams) simParams)
									.getMinReplications());
		}
		System.out.println();

		List<SimParams> simpList = new ArrayList<SimParams>(
				numScen);
		// The same file is read once per scenario, giving one parameter object for each simulator.
		for (int i = 0; i < numScen; i++)
			simpList.add(cnvSim.unmarshalOrExit(new File(
					simParamsFn)));

		StochFluidCC stochFluid = new StochFluidCC(sfParams, scenParams,
				simpList);

		stochFluid.optimize();

		StochSolution bestSol = stochFluid.getBestSolution();

		StochSolutionConverter.marshall(bestSol,
				new File("sol-sfcc.xml"));

		System.out.println("\nFINAL SOLUTION:");
		System.out.println(bestSol);
		System.out
				.println("Average sum of rPlus over covered scenarios: "
						+ UtilStochCP.getAverageCoverRPlus(bestSol));
		System.out
				.println("Std sum of rPlus over covered scenarios: "
						+ UtilStochCP.getStdCoverRPlus(bestSol));
		System.out
				.println("Average sum of rMinus over covered scenarios: "
						+ UtilStochCP
								.getAverageCoverRMinus(bestSol));
		System.out
				.println("Std sum of rMinus over covered scenarios: "
						+ UtilStochCP.getStdCoverRMinus(bestSol));

		// Passed to simTest as the simulation increase factor for the feasibility check.
		double simTestFactor = 10;

		System.out.println("\nTesting the feasibility of the scenarios.");
		System.out.println("Sim increase factor: " + simTestFactor);

		// Re-simulates the final solution on the scenarios and writes the results to sim-sfcc.txt.
		SimTestStochSolution.simTest(bestSol, scenParams, simParamsFn,
				simTestFactor, stochFluid.currPeriod,
				stochFluid.sfParams.numCPU, "sim-sfcc.txt");

		System.out.println("\nFinished after: " + clock.getSeconds() + " sec");

	}

	/**
	 * Runs main with standard output going to log-sfcc.txt. The opening line is printed to the
	 * console before the switch, and errors still go to standard error.
	 */
	public static class WithLog {
		public static String logFilename = "log-sfcc.txt";

		public static void main(String[] args) throws Exception {
			if (args.length != 3) {
				System.err.println("Arguments: <fluid parameter file> "
						+ "<call center scenarios file> <simulation file> ");
				System.exit(1);
			}

			System.out.println("Executing " + StochFluidCC.class.getCanonicalName());

			// Redirect the standard output of the program to the log file.
			PrintStream log = new PrintStream(logFilename);
			System.setOut(log);

			// Execute the program
			StochFluidCC.main(args);
		}
	}
}
