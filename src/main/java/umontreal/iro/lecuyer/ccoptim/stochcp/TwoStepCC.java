/*
 * Runs a two-step chance-constrained staffing optimization. Step one gets one best staffing vector
 * per scenario from cutting-plane optimizers. Step two builds a CPLEX model from all those vectors
 * and rounds its values into a StochSolution holding a common staffing, recourse per group and
 * scenario, and the covered scenarios. The cost is taken over covered scenarios only, and local
 * search may then refine the solution within the remaining time budget. main reads four XML
 * parameter files, builds per-scenario parameter copies, runs optimize, then saves, prints and
 * resimulates the result; WithLog sends standard output to a file first.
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

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneOptimizer;
import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParams;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Implements the Two-Step two-recourse <em>Chance Constrained</em> staffing
 * algorithm.
 */
public class TwoStepCC extends TwoStep {

	/**
	 * Creates the Two-Step Chance Constrained algorithm.
	 * 
	 * @param tsParams
	 * @param scenParams
	 * @param simpList
	 * @param cutpList
	 */
	public TwoStepCC(TwoStepParams tsParams, ScenariosParams scenParams,
			List<SimParams> simpList, List<CuttingPlaneParams> cutpList) {
		super(tsParams, scenParams, simpList, cutpList);
	}

	/*
	 * @see umontreal.iro.lecuyer.ccoptim.stochcp.TwoStep#optimize()
	 */
	@Override
	public void optimize() throws IloException {

		// The clock starts before step one, so reported times and the local-search budget include
		// both steps.
		Clock clock = new RealTimeClock();

		final List<? extends CallCenterSim> simList = createListSimulator();
		verbosePrintln("Starting Step-1");
		final List<CuttingPlaneOptimizer> cpList;

		// The optimizers are read below in list order, so position m in lSol lines up with the
		// m-th entry of cpList.
		cpList = optimizeScenarios(tsParams.numCPU, simList);

		// Build list of staffing solutions
		List<ArrayList<Integer>> lSol =
				new ArrayList<ArrayList<Integer>>(numScenarios);
		for (CuttingPlaneOptimizer cp : cpList) {
			// Each int[] is boxed into a list because Step2CCProblem takes
			// List<ArrayList<Integer>>.
			final int[] sol = cp.getBestStaffing();

			ArrayList<Integer> list = new ArrayList<Integer>(numGroups);
			for (int i : sol)
				list.add(i);
			lSol.add(list);

			// The solver is released once its staffing is copied; afterwards only getPerAgentCost
			// is read, and only from the first optimizer.
			cp.freeSolver();
		}

		// Free memory
		System.gc();

		verbosePrintln("\nCost vectors:");
		// The first optimizer's per-agent cost serves as the staffing cost for every scenario;
		// recourse costs are that vector times plusCostMult or minusCostMult when useCostMult is
		// set, else the explicit lists in scenParams.
		verbosePrintln("staffing cost: "
				+ Arrays.toString(cpList.get(0).getPerAgentCost()));
		verbosePrintln("rPlus cost: "
				+ Arrays.toString(UtilStochCP.getRecoursePlusCost(scenParams, cpList
						.get(0).getPerAgentCost())));
		verbosePrintln("rMinus cost: "
				+ Arrays.toString(UtilStochCP.getRecourseMinusCost(scenParams, cpList
						.get(0).getPerAgentCost())));

		verbosePrintln("\nStarting Step-2");
		// The same lSol is given to both the constructor and buildProblem.
		Step2CCProblem st =
				new Step2CCProblem(cc, scenParams, lSol, cpList.get(0)
						.getPerAgentCost(), tsParams.solveIP);
		// When recourse is off, rPlusSol and rMinusSol are never filled below and stay all zero.
		st.setUseRecourse(scenParams.useRecourse);
		if (!scenParams.useRecourse)
			verbosePrintln("Do not use recourse variables.");
		IloCplex cplex = st.buildProblem(lSol);

		// These limits are set only for the integer model; for the relaxation, CPLEX keeps its own
		// settings.
		if (tsParams.solveIP) {
			verbosePrintln("\nCplex parameters:");
			cplex.setParam(IloCplex.DoubleParam.TiLim, tsParams.cplexTiLim);
			verbosePrintln("Cplex TiLim: " + tsParams.cplexTiLim + " sec");
			cplex.setParam(IloCplex.DoubleParam.EpGap, tsParams.cplexEpGap);
			verbosePrintln("Cplex EpGap: " + tsParams.cplexEpGap);
			cplex.setParam(IloCplex.DoubleParam.TreLim, tsParams.cplexTreLim);
			verbosePrintln("Cplex TreLim: " + tsParams.cplexTreLim);
		}
		// Passing null as the output stream silences CPLEX's solver log.
		if (!tsParams.verbose)
			cplex.setOut(null);

		// All two-dimensional solution arrays are indexed [group][scenario].
		final int[] ySol = new int[numGroups];
		final int[][] rPlusSol = new int[numGroups][numScenarios];
		final int[][] rMinusSol = new int[numGroups][numScenarios];
		final int[][] zSol = new int[numGroups][numScenarios];
		final int[] scenSol = new int[numScenarios];

		// Solve the problem
		cplex.solve();
		// The model is written to step2cc.lp in the working directory after solving, overwriting
		// any earlier file.
		cplex.exportModel("step2cc.lp");

		// Get solution
		double valNUmber;
		for (int i = 0; i < numGroups; ++i) {
			valNUmber = cplex.getValue(st.yVar[i]);
			// Values are rounded to the nearest integer, which matters for the relaxation: 3.4
			// becomes 3 and 3.5 becomes 4.
			ySol[i] = (int) Math.round(valNUmber);

			if (scenParams.useRecourse) {
				for (int m = 0; m < numScenarios; ++m) {
					valNUmber = cplex.getValue(st.rPlusVar[i][m]);
					rPlusSol[i][m] = (int) Math.round(valNUmber);
					valNUmber = cplex.getValue(st.rMinusVar[i][m]);
					rMinusSol[i][m] = (int) Math.round(valNUmber);
				}
			}

			for (int m = 0; m < numScenarios; ++m) {
				valNUmber = cplex.getValue(st.zVar[i][m]);
				zSol[i][m] = (int) Math.round(valNUmber);
			}
		}

		List<Integer> bestCoveredScenarios = new ArrayList<Integer>();
		for (int m = 0; m < numScenarios; ++m) {
			valNUmber = cplex.getValue(st.scenVar[m]);
			scenSol[m] = (int) Math.round(valNUmber);

			// scenSol is already rounded, so this test means the raw value was at least 0.5; e.g.
			// 0.6 rounds to 1 and the scenario counts as covered.
			if (scenSol[m] > .99999) // == 1
				bestCoveredScenarios.add(m);

		}

		// This ends the native model; every value needed was copied into the arrays above, so st's
		// variables must not be read after this point.
		cplex.end();
		// Next, for the relaxation only, any rounded rMinus above y plus rPlus is lowered to y
		// plus rPlus, keeping effective staffing non-negative; e.g. y=2, rPlus=0, rMinus=3 gives
		// rMinus=2.
		System.gc();

		// correct rounding problems
		if (!tsParams.solveIP)
			UtilStochCP.correctRounding(ySol, rPlusSol, rMinusSol);

		// cost of the solution
		double objValue =
				UtilStochCP.computeCost(ySol, rPlusSol, rMinusSol, st.staffCost,
						scenParams, bestCoveredScenarios);

		// objValue sums, over covered scenarios and groups, probability times (y·staffCost +
		// rPlus·plusCost − rMinus·minusCost); uncovered scenarios add nothing. bestSolution is the
		// field that getCoveredScenarios reads.
		bestSolution =
				new StochSolution(ySol, rPlusSol, rMinusSol, objValue,
						bestCoveredScenarios);
		verbosePrintln("\n" + bestSolution.toString());
		verbosePrintln("\nFinished solving Step-2!");
		verbosePrintln("Execution time: " + clock.getSeconds() + " sec\n");

		// The remaining budget is rounded up to whole seconds; e.g. maxCPUSec 600 after 412.3 s
		// gives 188. It is negative if both steps overran the budget.
		int timeLeft = (int) Math.ceil(tsParams.maxCPUSec - clock.getSeconds());
		if (tsParams.useLocalSearch) {
			verbosePrintln("Executing local search with remaining time: "
					+ timeLeft + " sec.");
			// Local search reuses the step-one simulators and the staffing cost held by the
			// step-two problem.
			localSearch(st.staffCost, simList, timeLeft);
		}

		verbosePrintln(bestSolution.toString());
		verbosePrintln("\nFinished solving the Two-step staffing with chance constraint!");
		verbosePrintln("Total execution time: " + clock.getSeconds() + " sec");
	}

	/**
	 * Returns the set of scenarios covered by the solution.
	 * 
	 * @return the Set of covered scenarios
	 */
	public List<Integer> getCoveredScenarios() {
		// Calling this before optimize has set bestSolution throws.
		if (bestSolution == null)
			throw new IllegalStateException(
					"Error: no solution available. The optimization has not befgen executed!");
		return bestSolution.getCoveredScenarios();
	}

	/**
	 * Executes the Two-Step CC routine.
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		// Exactly four file paths are required; otherwise the program exits with code 1.
		if (args.length != 4) {
			System.err
					.println("Arguments: <Two-step parameter file> <call center scenarios file> <simulation file> <cutting plane optimizer file>");
			System.exit(1);
		}
		String tsParamsFn = args[0];
		String scenParamsFn = args[1];
		String simParamsFn = args[2];
		String cutParamsFn = args[3];

		// Read two-step params
		JAXBContext context = JAXBContext.newInstance(TwoStepParams.class);
		Unmarshaller um = context.createUnmarshaller();
		TwoStepParams tsParams =
				(TwoStepParams) um.unmarshal(new FileReader(tsParamsFn));

		// Read scenario params
		context = JAXBContext.newInstance(ScenariosParams.class);
		um = context.createUnmarshaller();
		ScenariosParams scenParams =
				(ScenariosParams) um.unmarshal(new FileReader(scenParamsFn));

		int numScen = scenParams.numScenarios;

		// The program exits with code 2 when the scenario file defines no scenario.
		if (numScen < 1) {
			System.out
					.println("No scenario defined in the stochastic optimization! Stopping execution.");
			System.exit(2);
		}

		// The unmarshaller reassigned here reads cutting-plane files both for the display copy and
		// inside the loop below.
		SimParamsConverter cnvSim = new SimParamsConverter();
		context = JAXBContext.newInstance(CuttingPlaneParams.class);
		um = context.createUnmarshaller();

		Clock clock = new RealTimeClock();
		DateFormat date =
				DateFormat.getDateTimeInstance(java.text.DateFormat.LONG,
						java.text.DateFormat.LONG);
		System.out.println("\nStart time: " + date.format(new Date()));
		System.out.println("\nParameter files:");
		System.out.println("Two-step file: " + tsParamsFn);
		System.out.println("Scenario file: " + scenParamsFn);
		System.out.println("Simulator file: " + simParamsFn);
		System.out.println("Cutting-plane file: " + cutParamsFn);
		System.out.println();

		// This copy and cutParams are used only to print settings before the per-scenario copies
		// are built.
		SimParams simParams =
				(SimParams) cnvSim.unmarshalOrExit(new File(simParamsFn));
		CuttingPlaneParams cutParams =
				(CuttingPlaneParams) um.unmarshal(new FileReader(cutParamsFn));
		// Display some info
		if (simParams instanceof BatchSimParams) {
			System.out.println("Optimization period: "
					+ cutParams.currentPeriod);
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

		List<SimParams> simpList = new ArrayList<SimParams>(numScen);
		List<CuttingPlaneParams> cutpList =
				new ArrayList<CuttingPlaneParams>(numScen);

		// Each scenario gets its own freshly unmarshalled simulation and cutting-plane parameters
		// from the same two files, so changing one scenario's object leaves the others untouched.
		for (int i = 0; i < numScen; ++i) {
			simpList.add((SimParams) cnvSim.unmarshalOrExit(new File(
					simParamsFn)));
			cutpList.add((CuttingPlaneParams) um.unmarshal(new FileReader(
					cutParamsFn)));
		}

		// Execute the Two-Step
		TwoStepCC ts = new TwoStepCC(tsParams, scenParams, simpList, cutpList);
		ts.optimize();

		StochSolution bestSol = ts.getBestSolution();

		// ==== Save the solution ====
		StochSolutionConverter.marshall(bestSol, new File("sol-tscc.xml"));

		System.out.println("\nFINAL SOLUTION:");
		System.out.println(bestSol);

		// These statistics are over per-scenario sums across groups, for covered scenarios only;
		// each returns 0 when none are covered.
		System.out.print("Average sum of rPlus over covered scenarios: ");
		System.out.println(UtilStochCP.getAverageCoverRPlus(bestSol));
		System.out.print("Std sum of rPlus over covered scenarios: ");
		System.out.println(UtilStochCP.getStdCoverRPlus(bestSol));

		System.out.print("Average sum of rMinus over covered scenarios: ");
		System.out.println(UtilStochCP.getAverageCoverRMinus(bestSol));
		System.out.print("Std sum of rMinus over covered scenarios: ");
		System.out.println(UtilStochCP.getStdCoverRMinus(bestSol));

		// ==== Resimulate the staffing scenarios ====
		double simTestFactor = 10;
		// simTest receives the parameter file path rather than the scenario copies, together with
		// a length factor of 10 and the output file sim-tscc.txt.
		System.out.println("\nTesting the feasibility of the scenarios.");
		System.out.println("Sim increase factor: " + simTestFactor);
		SimTestStochSolution.simTest(bestSol, scenParams, simParamsFn,
				simTestFactor, ts.currPeriod, tsParams.numCPU, "sim-tscc.txt");
		// ===========================================

		System.out.println("\nFinished after: " + clock.getSeconds() + " sec");
	}

	/**
	 * Class used to redirect to a log file.
	 * 
	 */
	public static final class WithLog {
		/**
		 * The private constructor leaves the nested class as a holder for its entry point only.
		 */
		private WithLog() {
		}

		/**
		 * This field is public and mutable, so a caller can change the log name before invoking
		 * main.
		 */
		public static String logFilename = "log-tscc.txt";

		public static void main(String[] args) throws Exception {

			if (args.length != 4) {
				System.err
						.println("Arguments: <Two-step parameter file> <call center scenarios file> "
								+ "<simulation file> <cutting plane optimizer file>");
				System.exit(1);
			}

			// This line still reaches the console; everything printed afterwards, including
			// TwoStepCC's output, goes to the log, while System.err is left unchanged.
			System.out.println("Executing "
					+ TwoStepCC.class.getCanonicalName());

			// PrintStream(String) creates the file, or truncates it if it already exists.
			PrintStream log = new PrintStream(logFilename);
			System.setOut(log);

			TwoStepCC.main(args);
		}
	}
}
