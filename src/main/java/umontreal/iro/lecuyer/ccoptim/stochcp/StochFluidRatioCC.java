/*
 * Chooses agent staffing per group for one period under a set of arrival scenarios, by solving a
 * fluid optimization model whose per-scenario abandonment ratio thresholds are tuned through
 * repeated solve-and-simulate rounds. optimize gathers expected arrival rates and starts from
 * thresholds given by the abandonment ratio finder and from even work splits. It hands these to
 * optimizeAbanRatio, then solves the model one last time and can run a local search with the time
 * left. Both methods write the inherited bestSolution field and share the work ratio array, which
 * the tuning loop updates in place. main reads three XML parameter files, runs the optimization,
 * saves the solution and checks it by a larger simulation; WithLog does the same with standard
 * output sent to a log file.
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

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParams;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * This class implements the heuristic solution to the stochastic fluid problem
 * with 2 step abandonment ratio optimization + local search. It builds on
 * StochFluidCC by adding an iterative approach to the optimization of
 * abandonment ratios thresholds.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class StochFluidRatioCC extends StochFluidCC {
	/**
	 * Constructor that take the information needed to perform the optimization.
	 * 
	 * @param sfParams
	 *          general stochastic fluid parameters
	 * @param scenParams
	 *          scenario-based parameters
	 * @param simpList
	 *          list of simulation parameters: one simulation per scenario
	 */
	public StochFluidRatioCC(StochFluidParams sfParams, ScenariosParams scenParams,
			List<SimParams> simpList) {
		super(sfParams, scenParams, simpList);
	}

	/**
	 * Runs the whole optimization within sfParams.maxCPUSec. The tuning loop gets the budget left
	 * after setup, and local search gets what remains after the final solve. The result is stored
	 * in bestSolution rather than returned.
	 */
	@Override
	public void optimize() throws IloException {
		Clock clock = new RealTimeClock();
		
		List<? extends CallCenterSim> simList = createListSimulator();
		verbosePrintln("Starting Fluid optimization");
		// Expected arrival rate per call type (rows) and scenario (columns), read from each
		// scenario's own simulator at period index currPeriod + 1.
		double[][] arrivalRates = new double[numTypes][numScenarios];
		for (int m = 0; m < numScenarios; m++) {
			CallCenter cc = simList.get(m).getCallCenter();
			for (int k = 0; k < numTypes; k++)
				arrivalRates[k][m] = cc.getArrivalProcess(k)
						.getExpectedArrivalRateB(currPeriod + 1);
		}

		// The finder is built from the base model cc only when none was set earlier, so a finder
		// given beforehand through setAbanRatioFinder is kept.
		if (abanRatioFinder == null)
			setAbanRatioFinder(new ServiceLevelToAbanRatio(cc, currPeriod, 
					sfParams.serviceRateSelection));
		
		
		// Initial work ratios split each group's work evenly over the types it can serve. A group
		// that serves 3 types gets 1/3 for each of them and 0 for the others, and a group with no
		// skill keeps all zeros. The router of the base model is used for every scenario.
		Router r = this.cc.getRouter();
		double[][][] workRatio = new double[numTypes][numGroups][numScenarios];
		for (int m = 0; m < numScenarios; m++) {
			for (int g = 0; g < numGroups; g++) {
				int skillCount = 0;
				for (int k = 0; k < numTypes; k++)
					if (r.canServe(g, k))
						skillCount++;
					double ratio = skillCount > 0 ? 1.0 / skillCount : 0;
					for (int k = 0; k < numTypes; k++)
						if (r.canServe(g, k))
							workRatio[k][g][m] = ratio;
			}
		}

		verbosePrintln("\nComputing initial max abandonment ratio thresholds:");
 		// The threshold matrix has one row per type plus an extra row when there are several
 		// types, and a single row when there is one type; 3 types give 4 rows.
 		int maxTypes = numTypes > 1 ? numTypes : 0;
 		// compute aban ratio initial values
		double[][] maxAbanRatio = new double[maxTypes+1][numScenarios];
		for (int m = 0; m < numScenarios; m++) {
			double[] arrivals = new double[numTypes];
			CallCenter model = simList.get(m).getCallCenter();
			for (int k = 0; k < numTypes; k++)
				arrivals[k] = model.getArrivalProcess(k)
						.getExpectedArrivalRateB(currPeriod + 1);

			// Each entry of the returned array becomes row i of column m, so its length must not
			// exceed the number of rows allocated above.
			double[] aban = abanRatioFinder.findMaxAbanRatio(arrivals);
			verbosePrintln ("Scenario " + m + " : " + Arrays.toString(aban));
			for (int i = 0; i < aban.length; i++) {
				maxAbanRatio[i][m] = aban[i];
			}
		}

		verbosePrintln("\nCost vectors:");
		verbosePrintln("staffing cost: " + Arrays.toString(staffCost));
		verbosePrintln("rPlus cost: "
				+ Arrays.toString(UtilStochCP.getRecoursePlusCost(scenParams,
						staffCost)));
		verbosePrintln("rMinus cost: "
				+ Arrays.toString(UtilStochCP.getRecourseMinusCost(scenParams,
						staffCost)));

		// The tuning loop gets the remaining seconds truncated to int; zero or less makes it
		// return the starting thresholds unchanged. It also updates workRatio in place, so the
		// final model below uses the learned work ratios.
		maxAbanRatio = optimizeAbanRatio(arrivalRates, maxAbanRatio, workRatio, simList, 
				sfParams.solveIP, (int)(sfParams.maxCPUSec - clock.getSeconds()));
 
		verbosePrintln("\nFinal abandonment ratio thresholds: ");
		for (int m = 0; m < numScenarios; m++) 
			verbosePrintln ("Scenario " + m + " : " + Arrays.toString(
					UtilStochCP.getColumn(maxAbanRatio, m))); 
		
		// Final solve with the tuned thresholds. The model is rebuilt from scratch with the same
		// cost data as the tuning rounds.
		FluidRatioCCProblem fp = new FluidRatioCCProblem(cc, scenParams, staffCost,
				currPeriod, sfParams.solveIP);
		fp.setUseRecourse(scenParams.useRecourse);
		if (!scenParams.useRecourse)
			verbosePrintln("Do not use recourse variables.");

		IloCplex cplex = fp.buildProblem(arrivalRates, maxAbanRatio, workRatio);

		// Time, gap and tree memory limits are set only for the integer model; the LP relaxation
		// runs with the solver's defaults.
		if (sfParams.solveIP)	{
			// Set and print CPLEX parameters
			verbosePrintln("\nCplex parameters:");
			cplex.setParam(IloCplex.DoubleParam.TiLim, sfParams.cplexTiLim);
			verbosePrintln("Cplex TiLim: " + sfParams.cplexTiLim + " sec");
			cplex.setParam(IloCplex.DoubleParam.EpGap, sfParams.cplexEpGap);
			verbosePrintln("Cplex EpGap: " + sfParams.cplexEpGap);
			cplex.setParam(IloCplex.DoubleParam.TreLim, sfParams.cplexTreLim);
			verbosePrintln("Cplex TreLim: " + sfParams.cplexTreLim);
		}
		
		if (!sfParams.verbose) {
			cplex.setOut(null);
		}

		int[] ySol = new int[numGroups];
		int[][] rPlusSol = new int[numGroups][numScenarios];
		int[][] rMinusSol = new int[numGroups][numScenarios];
		int[][] zSol = new int[numGroups][numScenarios];
		int[] scenSol = new int[numScenarios];

		// Writes the model in LP format to fluidcc.lp in the working directory before solving,
		// replacing any earlier file of that name.
		cplex.exportModel("fluidcc.lp");
		cplex.solve();
		// Variable values are rounded to the nearest integer. When recourse is disabled, the rPlus
		// and rMinus arrays stay at zero.
		for (int i = 0; i < numGroups; i++) {
			ySol[i] = (int) Math.round(cplex.getValue(fp.yVar[i]));
			if (scenParams.useRecourse) {
				for (int m = 0; m < numScenarios; m++) {
					rPlusSol[i][m] = (int) Math.round(cplex.getValue(fp.rPlusVar[i][m]));
					rMinusSol[i][m] = (int) Math
							.round(cplex.getValue(fp.rMinusVar[i][m]));
				}
			}
			for (int m = 0; m < numScenarios; m++) {
				zSol[i][m] = (int) Math.round(cplex.getValue(fp.zVar[i][m]));
			}
		}

		List<Integer> bestCoveredScenarios = new ArrayList<Integer>();
		for (int m = 0; m < numScenarios; m++) {
			// A scenario counts as covered only when its indicator rounds to 1.
			scenSol[m] = (int) Math.round(cplex.getValue(fp.scenVar[m]));
			if (scenSol[m] > .99999)
				bestCoveredScenarios.add(m);
		}

		// end releases the native CPLEX model, so no value may be read through fp after this
		// point.
		cplex.end();
		cplex = null;
		System.gc();

		if (!sfParams.solveIP) {
			// correct rounding errors: continuous recourse and staffing variables
			// have already been converted to int
			UtilStochCP.correctRounding(ySol, rPlusSol, rMinusSol);
		}

		// The objective is recomputed from the rounded integer values rather than taken from
		// CPLEX, so it matches the stored solution.
		double objValue = UtilStochCP.computeCost(ySol, rPlusSol, rMinusSol, 
				staffCost, scenParams, bestCoveredScenarios);
		bestSolution = new StochSolution(ySol, rPlusSol, rMinusSol, objValue, 
				bestCoveredScenarios);
		verbosePrintln("\n" + bestSolution.toString());
		verbosePrintln("\nFinished solving the fluid model!");
		verbosePrintln("Execution time: " + clock.getSeconds() + " sec\n");

		// Local search with the remaining time
		int timeLeft = (int)Math.ceil(sfParams.maxCPUSec - clock.getSeconds());  
		// The time left is rounded up here, while the tuning loop's budget was truncated.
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
	 * Tunes the abandonment ratio thresholds by fixed-point iteration. Each round solves the fluid
	 * model, simulates the solution and moves each covered scenario's thresholds by half the gap
	 * between simulated service level and target. It stops after sfParams.maxAbanIter solves, when
	 * maxCPUSec is reached, or when no threshold moved by more than epsilon. The caller's
	 * threshold array is copied and left unchanged, but workRatio is modified in place. On return,
	 * bestSolution holds the last solved model's solution.
	 */
	protected double[][] optimizeAbanRatio(double[][] arrivalRates, 
			double[][] initAbanRatio, double[][][] workRatio,
			List<? extends CallCenterSim> simList, boolean solveIP, int maxCPUSec) 
			throws IloException {
		Clock clock = new RealTimeClock();
		// With no time or no iterations allowed, the starting thresholds are returned and
		// bestSolution is left as it was.
		if (maxCPUSec <= 0 || sfParams.maxAbanIter <= 0)
			return initAbanRatio;
		
		int it = 0;
		
		// Contains the max aban ratio values after each iteration
		double [][] maxRatio2 = new double [initAbanRatio.length][numScenarios];
		// Contains step size after each iteration (end of sim)
		double [][] stepSize = new double[initAbanRatio.length][numScenarios];
		// Smoothing factor for the work ratios and its complement
		double workRatioSmoothing = 0.5;
		double workRatioSmoothingC = 1.0 - workRatioSmoothing;
		// Smoothing factor for the step size.  Step size will be
		// initRatioFactor*(L - Target) where L is the obtained service level
		// and Target is the service level target specified by the user.
		double initRatioFactor = 0.5;
		// Stopping factor
		double epsilon = 1e-4;
		// Store SL matrices at each iteration
		DoubleMatrix2D[] currSLMatrix = new DoubleMatrix2D[numScenarios];
		DoubleMatrix2D[] prevSLMatrix = new DoubleMatrix2D[numScenarios];
		
		for (int k = 0; k < initAbanRatio.length; k++) {
			// Infinity in stepSize marks a threshold that has not been updated yet.
			System.arraycopy(initAbanRatio[k], 0, maxRatio2[k], 0, numScenarios);
			Arrays.fill(stepSize[k], Double.POSITIVE_INFINITY); 
		}
		
		if (solveIP)	{
			// Print CPLEX parameters
			verbosePrintln("\nCplex parameters:");
			verbosePrintln("Cplex TiLim: " + sfParams.cplexTiLim + " sec");
			verbosePrintln("Cplex EpGap: " + sfParams.cplexEpGap);
			verbosePrintln("Cplex TreLim: " + sfParams.cplexTreLim);
		}
		else
			verbosePrintln("\nCplex solving LP");
		
		

		boolean stop = false;
		while (!stop) {
			it++;
			verbosePrintln("\nAbandonment ratio optimization iteration " + it);
			// A new model is built each round because the thresholds and work ratios passed to
			// buildProblem change between rounds.
			FluidRatioCCProblem fp = new FluidRatioCCProblem(cc, scenParams, 
					staffCost, currPeriod, solveIP);
			fp.setUseRecourse(scenParams.useRecourse);

			verbosePrintln("Aban ratio:");
			for (int m = 0; m < numScenarios; m++) 
				verbosePrintln ("Scenario " + m + " : " + 
					Arrays.toString(UtilStochCP.getColumn(maxRatio2, m))); 

			IloCplex cplex = fp.buildProblem(arrivalRates, maxRatio2, workRatio);

			if (solveIP)	{
				// Set CPLEX parameters
				cplex.setParam(IloCplex.DoubleParam.TiLim, sfParams.cplexTiLim);
 				cplex.setParam(IloCplex.DoubleParam.EpGap, sfParams.cplexEpGap);
				cplex.setParam(IloCplex.DoubleParam.TreLim, sfParams.cplexTreLim);
			}
			cplex.setOut(null);

			int[] ySol = new int[numGroups];
			int[][] rPlusSol = new int[numGroups][numScenarios];
			int[][] rMinusSol = new int[numGroups][numScenarios];
			int[][] zSol = new int[numGroups][numScenarios];
			int[] scenSol = new int[numScenarios];
			cplex.solve();
			for (int i = 0; i < numGroups; i++) {
				ySol[i] = (int) Math.round(cplex.getValue(fp.yVar[i]));
				if (scenParams.useRecourse) {
					for (int m = 0; m < numScenarios; m++) {
						rPlusSol[i][m] = (int) Math.round(cplex.getValue(fp.rPlusVar[i][m]));
						rMinusSol[i][m] = (int)Math.round(cplex.getValue(fp.rMinusVar[i][m]));
					}
				}
				for (int m = 0; m < numScenarios; m++) {
					zSol[i][m] = (int) Math.round(cplex.getValue(fp.zVar[i][m]));
				}
			}

			List<Integer> bestCoveredScenarios = new ArrayList<Integer>();
			for (int m = 0; m < numScenarios; m++) {
				scenSol[m] = (int) Math.round(cplex.getValue(fp.scenVar[m]));
				if (scenSol[m] > .99999)
					bestCoveredScenarios.add(m);
			}

			cplex.end();
			cplex = null;
			System.gc();

			if (!solveIP) {
				// correct rounding errors: continuous recourse and staffing
				// variables have already been converted to int
				UtilStochCP.correctRounding(ySol, rPlusSol, rMinusSol);
			}
			double objValue = UtilStochCP.computeCost(ySol, rPlusSol, rMinusSol, 
					staffCost, scenParams, bestCoveredScenarios);
			bestSolution = new StochSolution(ySol, rPlusSol, rMinusSol, objValue, 
					bestCoveredScenarios);
			verbosePrintln("\n" + bestSolution.toString());
			
			// Check stopping conditions
			if (it >= sfParams.maxAbanIter) {
				stop = true;
				verbosePrintln("Reached maximum iterations for abandonment ratio optimization.");
			} else if (clock.getSeconds() >= maxCPUSec) {
				stop = true;
				verbosePrintln("Reached maximum CPU time for abandonment ratio optimization.");
			}
			// The limits are checked after solving and before simulating, so the last round's
			// solution is kept without being simulated and its thresholds are not moved again.
			// With maxAbanIter equal to 1, the starting thresholds come back unchanged.
			if (stop)
				break;	 
			
			// Simulates the current solution with each scenario's simulator. The service levels
			// and served rates read below come from this run.
			UtilStochCP.multiSimSolution(simList, bestSolution, sfParams.numCPU);
			
			// Print SLs
			verbosePrintln("\nSL:");
			for (int m : bestSolution.getCoveredScenarios())
				verbosePrintln("Scenario " + m + " : " + 
							UtilStochCP.formatSL(simList.get(m).getPerformanceMeasure(
									PerformanceMeasureType.SERVICELEVEL), currPeriod));
			
			// Update max ratio for the next iteration
			double maxAbsDiff = 0; // max abs difference
			for (int m = 0; m < numScenarios; m++) {
				// Scenarios not covered by the solution keep their thresholds and work ratios and
				// do not count toward the convergence measure.
				if (!bestSolution.getCoveredScenarios().contains(m))
					continue;
				
				CallCenterSim sim = simList.get(m);
				ServiceLevelParamReadHelper slp = 
	 				sim.getCallCenter().getServiceLevelParams(0);

				// The previous matrix is kept for the crossing tests below. It is null on the
				// first round, where prevSL is taken as 0.0.
				prevSLMatrix[m] = currSLMatrix[m];
				currSLMatrix[m] = sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
				for (int k = 0; k < maxRatio2.length; k++) {
					double target = slp.getTarget(k, currPeriod); 
					double sl = currSLMatrix[m].get(k, currPeriod);
					double prevSL = prevSLMatrix[m] != null ? prevSLMatrix[m].get(k, currPeriod) : 0.0;
					// Each branch sets the step to half the signed gap between simulated service
					// level and target. With target 0.8 and simulated 0.9, the step is 0.05, so a
					// threshold of 0.10 becomes 0.15; a simulated 0.7 would lower it to 0.05.
					if (stepSize[k][m] == Double.POSITIVE_INFINITY)
						stepSize[k][m] = (sl - target)*initRatioFactor;
					else
					if (prevSL <= target && target <= sl)
						// target was crossed from below
						stepSize[k][m] = (sl - target)*initRatioFactor;
					else
						if (prevSL >= target && target >= sl)
							// target was crossed from above
							stepSize[k][m] = (sl - target)*initRatioFactor;
						else
							// same direction as before
							stepSize[k][m] = (sl - target)*initRatioFactor;
					
					double prev = maxRatio2[k][m];
					// The new threshold is clamped to [0, 1]. maxAbsDiff keeps the largest change
					// in any row of any covered scenario.
					maxRatio2[k][m] = Math.max(0, Math.min(maxRatio2[k][m] + stepSize[k][m], 1));
					if (Math.abs(maxRatio2[k][m] - prev) > maxAbsDiff)
						maxAbsDiff = Math.abs(maxRatio2[k][m] - prev);
				}  
				
				// Update work ratios from the simulated served rates
				DoubleMatrix2D served = sim.getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES);
				for (int g = 0; g < numGroups; g++) {
					// Row numTypes, column g, is used as the group's total served rate. Groups
					// with a total below 1e-20 are skipped, which avoids dividing by zero.
					if (served.get(numTypes, g) < 1e-20)
						continue;
					double totalRate = served.get(numTypes, g);
					for (int k = 0; k < numTypes; k++) {
						if (served.get(k, g) > 0) {
							// Exponential smoothing with weight 0.5: an old ratio of 0.5 and a
							// simulated share of 0.8 give 0.65. Types with a zero served rate for
							// this group keep their old ratio.
							workRatio[k][g][m] = workRatio[k][g][m]*workRatioSmoothingC + 
									served.get(k, g)/totalRate*workRatioSmoothing;
						}
					}
				}
				
			} // end of loop over scenarios

			if (sfParams.verbose) {
				System.out.println ("New work ratio : ");
				for (int m : bestSolution.getCoveredScenarios()) {
					System.out.println ("scenario " + m + " : ");
					for (int g = 0; g < numGroups; g++) {
						for (int k = 0; k < numTypes; k++)
							System.out.printf("%.4f %s", workRatio[k][g][m], k == numTypes-1 ? "\n" : ", ");
					}
				}
			}
			
			verbosePrintln("\nNew step size:");
			for (int m : bestSolution.getCoveredScenarios())
				verbosePrintln("step sc " + m +" : " + 
						Arrays.toString(UtilStochCP.getColumn(stepSize, m)));
			
			verbosePrintln ("Max abs diff : " + maxAbsDiff);
			// Only covered scenarios feed maxAbsDiff, so a round with no covered scenario leaves
			// it at 0 and ends the loop.
			if (maxAbsDiff < epsilon) {
				// Stop because the distance between previous and current
				// max aban ratio is less than epsilon.
				stop = true;
				verbosePrintln("Abandonment ratio thresholds converged to less than epsilon " + epsilon);
			}

		} // while (!stop)

		return maxRatio2;
	}
		
	/** Executes the optimization based on parameters files. The files contain
	 * general parameters for the optimization, the possible scenarios, and
	 * the simulation parameters for each scenario */
	public static void main(String[] args) throws Exception {
		// Expects the fluid parameter file, the scenario file and the simulation file, in that
		// order; any other argument count exits with status 1.
		if (args.length != 3) {
			System.err
					.println("Arguments: <fluid parameter file> <call center scenarios file> <simulation file> ");
			System.exit(1);
		}
		String sfParamsFn = args[0];
 		String scenParamsFn = args[1];
		String simParamsFn = args[2];
		
		/** Fluid params files */
		JAXBContext context = JAXBContext.newInstance(StochFluidParams.class);
		Unmarshaller um = context.createUnmarshaller();
		StochFluidParams sfParams = (StochFluidParams) um.unmarshal(new FileReader(
				sfParamsFn));
		
		/** Scenario params files */
		context = JAXBContext.newInstance(ScenariosParams.class);
		um = context.createUnmarshaller();
		ScenariosParams scenParams = 
					(ScenariosParams) um.unmarshal(new FileReader(scenParamsFn));

		int numScen = scenParams.numScenarios;
		// Exits with status 2 when the scenario file defines no scenario.
		if (numScen < 1) {
			System.out.println("No scenario defined in the stochastic optimization! "
					+ "Stopping execution.");
			System.exit(2);
		}

		SimParamsConverter cnvSim = new SimParamsConverter();
		context = JAXBContext.newInstance(CuttingPlaneParams.class);
		um = context.createUnmarshaller();
		Clock clock = new RealTimeClock();
		DateFormat date = DateFormat.getDateTimeInstance (DateFormat.LONG, 
				DateFormat.LONG);
	     
		System.out.println("\nStart time: " + date.format(new Date()));
		System.out.println("\nParameter files:");
		System.out.println("Stochastic fluid file: " + sfParamsFn);
		System.out.println("Scenario file: " + scenParamsFn);
		System.out.println("Simulator file: " + simParamsFn);
		System.out.println();
		
		//Read params
		SimParams simParams = (SimParams)cnvSim.unmarshalOrExit(new File(simParamsFn));
		if (simParams instanceof BatchSimParams) {
			System.out.println("Optimization period: " + sfParams.currentPeriod);
			System.out.println("Sim batchsize: " + 
					((BatchSimParams)simParams).getBatchSize().toString());
			System.out.println("Sim minbatches: " + 
					((BatchSimParams)simParams).getMinBatches());
			System.out.println("Sim warmupbatches: " + 
					((BatchSimParams)simParams).getWarmupBatches());
		}
		else
			if (simParams instanceof RepSimParams)
				System.out.println("Sim minReplications: " + 
						((RepSimParams)simParams).getMinReplications());
		
		System.out.println();
		List<SimParams> simpList = new ArrayList<SimParams>(numScen);
		// The same file is unmarshalled again for each scenario, so each scenario gets its own
		// SimParams object.
		for (int i = 0; i < numScen; i++)
			simpList.add((SimParams)cnvSim.unmarshalOrExit((new File(simParamsFn))));
		StochFluidRatioCC stochFluid = 
				new StochFluidRatioCC(sfParams, scenParams, simpList);
		stochFluid.optimize();
		
		StochSolution bestSol = stochFluid.getBestSolution();
		// The best solution is written to sol-sfrcc.xml in the working directory.
		StochSolutionConverter.marshall(bestSol, new File("sol-sfrcc.xml"));
		System.out.println("\nFINAL SOLUTION:");
		System.out.println(bestSol);
		System.out.println("Average sum of rPlus over covered scenarios: " + 
				UtilStochCP.getAverageCoverRPlus(bestSol));
		System.out.println("Std sum of rPlus over covered scenarios: " 
				+ UtilStochCP.getStdCoverRPlus(bestSol));
		System.out.println("Average sum of rMinus over covered scenarios: " 
				+ UtilStochCP.getAverageCoverRMinus(bestSol)); 
		System.out.println("Std sum of rMinus over covered scenarios: " 
				+ UtilStochCP.getStdCoverRMinus(bestSol));
		
		// Test the solution by simulation
		double simTestFactor = 10.0; // simulation increase factor
		System.out.println("\nTesting the feasibility of the scenarios.");
		System.out.println("Sim increase factor: " + simTestFactor);
		// Re-simulates the solution with the simulation enlarged by simTestFactor and writes the
		// results to sim-sfrcc.txt.
		SimTestStochSolution.simTest(bestSol, scenParams, simParamsFn, simTestFactor, 
				stochFluid.currPeriod, sfParams.numCPU, "sim-sfrcc.txt");

		System.out.println("\nFinished after: " + clock.getSeconds() + " sec");
 	}
	
	/** Executes the optimization based on parameters files and writes a
	 * log file */
	public static class WithLog {
		/**
		 * Public and mutable, so another log name can be set before main is called.
		 */
		public static String logFilename = "log-sfrcc.txt";

		/**
		 * The class name goes to the console before standard output is redirected. Everything main
		 * prints afterwards lands in the log file, while error output stays on the console.
		 */
		public static void main (String [] args) throws Exception {
			if (args.length != 3) {
				System.err
						.println("Arguments: <fluid parameter file> <call center scenarios file> <simulation file> ");
				System.exit(1);
			}
			System.out.println("Executing "+ StochFluidRatioCC.class.getCanonicalName());

			PrintStream log = new PrintStream(logFilename);
			System.setOut(log);
			StochFluidRatioCC.main(args);
		}
	}
}
