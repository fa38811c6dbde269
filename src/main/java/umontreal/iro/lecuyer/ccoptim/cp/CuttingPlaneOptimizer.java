/*
 * Finds a low-cost integer staffing per agent group that meets service level targets, using a
 * cutting-plane loop. Each round solves a linear or integer program over the staffing variables,
 * rounds the result up, and passes it to a CuttingPlaneTest; when the test reports a shortfall, a
 * subgradient cut or a load-based heuristic cut is added. Every constraint is kept in
 * constraintMap, and the solver is rebuilt from that map on every solve, so a new cut or a changed
 * right-hand side takes effect at the next solve. init fixes one of two formulations: network
 * flow, with extra flow variables plus load and conservation constraints, or max-flow, with
 * staffing variables only and cuts found by a max-flow subproblem after each solve. optimize then
 * optionally runs a local search and evaluates the final staffing once more to record its service
 * levels.
 */
package umontreal.iro.lecuyer.ccoptim.cp;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.ccoptim.rs.SimCorrector;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.Initializable;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.ccoptim.util.Solver;
import umontreal.iro.lecuyer.ccoptim.util.SolverException;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterSim;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/*
 * A cutting-plane optimizer that minimizes the staffing cost of a call center
 * subject to service level constraints, using the CallCenter model.
 * Cuts are generated either with a network flow formulation or with max-flow cuts.
 */
public class CuttingPlaneOptimizer implements StaffingOptimizer {

	// Number of agent groups in the call center.
	protected int numGroups = -1;
	// Number of call types in the call center.
	protected int numTypes = -1;

	// Cost per agent, one element for each agent group.
	protected double[] agentCosts = null;

	// Current optimal number of agents.
	protected StaffingSolution optSolution = null;

	/**
	 * Solver class loaded from cutParams.solverClass in init; generateSolver creates a new
	 * instance of it with its no-argument constructor each time a solver is needed, including for
	 * each max-flow subproblem.
	 */
	private Class defaultSolverClass = null;

	// LP solver
	protected Solver solver = null;

	/**
	 * Number of solver variables. The first numGroups variables are always the staffing variables;
	 * the network flow formulation adds one flow variable per (call type, serving group) pair.
	 * Every coefficient vector given to addConstraint must have exactly this length.
	 */
	private int totalVar = -1;

	// map from variable keys ("staff:"+group, "flow:"+type+","+group) to solver variable indices
	protected HashMap<String, Integer> varIndexMap = null;

	// map of index of previously added cuts to their equivalent LinearConstraint objects
	protected HashMap<Integer, LinearConstraint> constraintMap = null;

	/**
	 * Judges each rounded staffing: it says whether more cuts are needed and supplies service
	 * levels, subgradients and the call-type indices used to choose the kind of cut.
	 */
	protected CuttingPlaneTest cpTest = null;

	// Reference to the CallCenter object.
	protected CallCenter cc = null;

	// Optimization params configuration
	protected CuttingPlaneParams cutp = null;

	// Evaluator of the call center.
	protected ContactCenterEval eval = null;

	// If false, there is no standard output. Default is true;
	protected boolean verbose = true;

	/**
	 * Per call type multiplier applied to the arrival rate or load; it starts at the load
	 * coefficient and addIntConstr raises it each time a heuristic cut targets that type.
	 */
	private double[] loadConstrRHS = null;
	/**
	 * Constraint number of each call type's load cut. In max-flow mode it stays -1 until
	 * addIntMaxFlowConstr first adds the cut; in network flow mode it holds the initial load
	 * constraints.
	 */
	private int[] loadConstrIndex = null;
	/**
	 * Last right-hand side used for each call type's load cut, so the next heuristic cut can start
	 * from it (network flow) or be forced at least one above it (max-flow).
	 */
	private double[] intConstrRHS = null;
	/**
	 * Per call type service rate of its lowest-index serving group, set only in max-flow mode;
	 * addIntConstr tests it for null to decide how to compute the service rate.
	 */
	protected double[] serviceRatesIG = null;
	protected double[] arrivalRates = null;
	/**
	 * In max-flow mode this is arrival rate divided by service rate, the offered load of each call
	 * type. In network flow mode the code fills it with the average service rate over the groups
	 * that serve the type.
	 */
	private double[] meanCallLoad = null;
	/**
	 * Rates indexed [call type][group], computed as 1 / mean service time; an entry stays 0 when
	 * the group cannot serve the type or has no service time generator.
	 */
	protected double[][] serviceRates = null;

	/**
	 * Binary-search state for the most recent heuristic cut. prev1RHS and prev2RHS bound the
	 * interval, and currentRHS is the midpoint written into the constraint.
	 */
	class HeuristicCutData {
		int lastHCutIndex = -1; // index of the heuristic constraint
		double prev1RHS = 0; // rhs value of already added cuts
		double prev2RHS = 0; // rhs value of already added cuts
		double currentRHS = 0; // current rhs value of the active cut
		/**
		 * Used by adjustHeuristicCut to detect whether re-solving still moves the staffing of
		 * these groups by more than one agent.
		 */
		int numAgentsH = 0; // sum of number of agents from the cut related
												// agent groups
	}

	/**
	 * Null means no heuristic cut is open for adjustment. Adding a subgradient cut clears it, and
	 * so does any exit from adjustHeuristicCut other than the early low-SL return.
	 */
	HeuristicCutData hCutData = null;

	/**
	 * Also the key of the most recently added constraint, because addConstraint pre-increments it;
	 * keys therefore start at 1.
	 */
	protected int constraintCount = 0; // number of cuts
	protected int[] numAgents = null; // optimized number of agents
	/**
	 * Unrounded values are the expansion point used by the subgradient cut right-hand sides.
	 */
	protected double[] numAgentsNoRound = null; // optimized number of agents, not rounded
	// for debugging
	protected DecimalFormat staffNoRoundDf = new DecimalFormat("0.###");

	/**
	 * Stays -1, and optSLPerCall stays null, until optimize has completed.
	 */
	protected double optSL = -1; // achieved optimized service level
	protected double[] optSLPerCall = null; // achieved SL per call type

	// agent groups (indices) that can serve each call type
	protected ArrayList<List<Integer>> callGroups = null;

	/**
	 * Loads the solver class and builds the call-type/group structure, costs and initial
	 * constraints. It throws OptimizerException if the solver class cannot be loaded or if some
	 * call type has no group able to serve it.
	 */
	public CuttingPlaneOptimizer(CallCenter cc, CuttingPlaneParams cutParams,
			CuttingPlaneTest cpTest, ContactCenterEval eval)
			throws OptimizerException {

		init(cc, cutParams, cpTest, eval);
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Main:
	// ////////////////////////////////////////////////////////////////////////////////////

	public static void main(String[] args) throws Exception {
		// The three arguments are XML files for the call center model, the simulation parameters
		// and the cutting-plane parameters, in that order.
		if (args.length < 3) {
			System.err
					.println("Arguments: <call center file> <simulation file> <cutting-plane optimizer file>");
			System.exit(-1);
		}

		// Retrieve params objects from xml
		String mskParamsFilename = args[0];
		String simParamsFilename = args[1];
		String cutParamsFilename = args[2];

		// CallCenterParams
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		CallCenterParams mskccParams = (CallCenterParams) cnvCC
				.unmarshalOrExit(new File(mskParamsFilename));

		// SimParams
		SimParamsConverter cnvSim = new SimParamsConverter();
		SimParams simParams = (SimParams) cnvSim.unmarshalOrExit(new File(
				simParamsFilename));

		// CuttingPlaneParams
		JAXBContext context = JAXBContext
				.newInstance(CuttingPlaneParams.class);
		Unmarshaller um = context.createUnmarshaller();
		CuttingPlaneParams cutParams = (CuttingPlaneParams) um
				.unmarshal(new FileReader(cutParamsFilename));

		// Create CallCenter object that handles the contruction of the model
		// network from params.
		CallCenter cc = new CallCenter(mskccParams);
		cc.create();

		Clock clock = new RealTimeClock();
		DateFormat date = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.LONG);
		System.out.println("\nStart time: " + date.format(new Date()));

		// With batch simulation the parameters are told which period to simulate, so the evaluator
		// works on the same period the optimizer staffs.
		if (simParams instanceof BatchSimParams) {
			System.out.println("Optimization period: "
					+ cutParams.currentPeriod);
			System.out.println("Sim batchsize: "
					+ ((BatchSimParams) simParams).getBatchSize().toString());
			System.out.println("Sim minbatches: "
					+ ((BatchSimParams) simParams).getMinBatches());
			System.out.println("Sim warmupbatches: "
					+ ((BatchSimParams) simParams).getWarmupBatches());
			((BatchSimParams) simParams).setCurrentPeriod(cutParams.currentPeriod);
		} else if (simParams instanceof RepSimParams) {
			System.out.println("Sim minReplications: "
					+ ((RepSimParams) simParams).getMinReplications());
			// Replication mode only accepts a single-period model, because just one staffing
			// vector for one period is optimized.
			if (cc.getNumMainPeriods() > 1) {
				throw new IllegalArgumentException(
						"Error: call center cannot have more than 1 period when using RepSimParams!");
			}
		}
		System.out.println("Sim CpuTimeLimit: " + simParams.getCpuTimeLimit());
		System.out.println();

		DecimalFormat df = new DecimalFormat("#.#");
		DecimalFormatSymbols commaSymbol = new DecimalFormatSymbols();
		commaSymbol.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(commaSymbol);
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);

		// Create a simulator from the params above.
		ContactCenterEval eval = new CallCenterSim(mskccParams, simParams);
		// The evaluator is also restricted to the optimized period in batch mode; in replication
		// mode the model has a single period anyway.
		if (simParams instanceof BatchSimParams) {
			eval.setEvalOption(EvalOptionType.CURRENTPERIOD,	cutParams.currentPeriod);
		}

		// Any ContactCenterEval and CuttingPlaneTest implementation can be used here.
		CuttingPlaneTest cptest = new TestSimulator(eval, cc, cutParams);

		// instantiate the CuttingPlaneOptimizer.
		StaffingOptimizer optimizer = new CuttingPlaneOptimizer(cc, cutParams,
				cptest, eval);

		// run the optimization. this method throws an Optimizer exception.
		optimizer.optimize();
		// get the calculated cost
		double cost = optimizer.getBestStaffingCost();
		// get the staffing vector
		int[] staffing = optimizer.getBestStaffing();
		System.out.print("staffing = [");
		for (int i = 0; i < staffing.length; i++)
			System.out.printf("%d%s", staffing[i], (i < staffing.length - 1) ? ", " : "]\n"); 
		System.out.println("cost : " + cost);

		// The clock started right after the model was built, so the reported time covers setup of
		// the evaluator, optimization and output.
		System.out.println("\nFinished after: " + clock.getSeconds() + " sec");
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Public:
	// ////////////////////////////////////////////////////////////////////////////////////

	/*
	 * This method generates a new Solver that the optimizer will work with.
	 * It looks at the solverParams (from the cutParams) and initialize the
	 * solver accordingly, if the solver can be initialized from a string.
	 */
	public Solver generateSolver() {
		// If the new solver is Initializable, parameters are set and solverParams is non-null and
		// it accepts string initialization, it is configured from solverParams; otherwise it is
		// returned as constructed. Reflection failures print a message and end the process with
		// status 2.
		try {
			Solver s = (Solver) defaultSolverClass.newInstance();
			if (s instanceof Initializable) {
				Initializable obj = (Initializable)s;
				if (cutp.solverParams != null
						&& obj.canInitFromString()) {
					obj.initFromString(cutp.solverParams);
					return s;
				}
			}
			return s;
		} catch (IllegalAccessException e) {
			System.err
					.println("Error while instantiating new default Solver !");
			e.printStackTrace();
			System.exit(2);
		} catch (InstantiationException e) {
			System.err
					.println("Error while instantiating new default Solver !");
			e.printStackTrace();
			System.exit(2);
		}
		return null;
	}

	/**
	 * Replaces the class used by every later generateSolver call, including the solvers built for
	 * max-flow subproblems.
	 */
	public void setDefaultSolver(Class c) {
		defaultSolverClass = c;
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Protected:
	//////////////////////////////////////////////////////////////////////////////////

	private void init(CallCenter cc, CuttingPlaneParams cutParams, CuttingPlaneTest cpTest,
			ContactCenterEval eval) throws OptimizerException {
		// Each way Class.forName can fail is turned into an OptimizerException naming the
		// configured class.
		Class solverClass = null;
		try {
			solverClass = Class.forName(cutParams.solverClass);
		} catch (ExceptionInInitializerError e) {
			throw new OptimizerException(
					"Couldn't initialize the solver: " + cutParams.solverClass);
		} catch (java.lang.LinkageError e) {
			throw new OptimizerException(
					"Couldn't link to the solver: " + cutParams.solverClass);
		} catch (ClassNotFoundException e) {
			throw new OptimizerException(
					"Couldn't find the solver: " + cutParams.solverClass);
		}

		if (solverClass == null)
			throw new OptimizerException(
					"Couldn't initialize the solver: " + cutParams.solverClass);

		setDefaultSolver(solverClass);

		this.cpTest = cpTest;
		this.cc = cc;
		
		this.cutp = cutParams;
		this.eval = eval;
		
		this.numGroups = cc.getNumAgentGroups();
		this.numTypes = cc.getNumInContactTypes();

		// Normalizes the load coefficient vector to one value per call type. Null gives all 1.0,
		// and a single value is repeated; for example [1.2] with three types becomes [1.2, 1.2,
		// 1.2]. A shorter vector is rejected, and a longer one is accepted with only its first
		// numTypes entries used later.
		if (cutp.loadCoefficient == null) {
			List<Double> l = new ArrayList<Double>(numTypes);
			for (int i = 0; i < numTypes; ++i)
				l.add(1.0);
			cutp.setLoadCoefficient(l);
		} else if (cutp.loadCoefficient.length == 1 && numTypes > 1) {
			double value = cutp.loadCoefficient[0];
			List<Double> l = new ArrayList<Double>(numTypes);
			for (int i = 0; i < numTypes; ++i)
				l.add(value);
			cutp.setLoadCoefficient(l);
		} else if (cutp.loadCoefficient.length < numTypes) {
			throw new IllegalArgumentException(
					"Invalid load coefficient vector size: "
							+ cutp.loadCoefficient.length
							+ ". This vector should be of size: " + numTypes
							+ " or 1 (for all call types)!");
		}

		if (cutp.verbose) {
			System.out.println("Default subgradient step size: " + cutp.defaultSubStep);
			System.out.println("Low overall SL subgradient step size: " + cutp.lowOverallSubStep);
			System.out.println("Load coefficient vector: " + Arrays.toString(cutp.loadCoefficient));
			System.out.println("Solver class: " + cutp.solverClass);
			if (cutp.solverParams != null) 
				System.out.println("Solver params: " + cutp.solverParams);
			System.out.println("Solve IP: " + cutp.solveIP);
			System.out.println("Add max-flow cuts: " + cutp.solveWithMaxFlowCut);
			System.out.println("Use local search: " + cutp.useLocalSearch);
			if (cutp.useLocalSearch)
				System.out.println("Local search method: " + cutp.localSearchMethod);
			System.out.println();
		}

		constraintMap = new HashMap<Integer, LinearConstraint>();
		constraintCount = 0;
		varIndexMap = new HashMap<String, Integer>();

		int i, j, k;
		Router router = cc.getRouter();

		// Group lists are built in ascending group order. That order fixes the flow variable
		// indices and the group chosen as representative in max-flow mode.
		callGroups = new ArrayList<List<Integer>>(numTypes);
		// agent groups that can serve each call type
		for (i = 0; i < numTypes; ++i) {
			List<Integer> l = new LinkedList<Integer>();
			callGroups.add(l);

			for (j = 0; j < numGroups; ++j) {
				if (router.canServe(j, i))
					l.add(j);
			}
			
			if (l.isEmpty()) {
				throw new OptimizerException(
						"There exists no agent group that has the skill to serve call type "
								+ i + "!");
			}
		}

		verbose = cutParams.verbose;

		/**
		 * *********************************************************************
		 * ************************ Optimal Solution Parameters
		 * **************************
		 * **********************************************************
		 * ******************
		 */

		this.optSolution = null;
		this.optSL = -1;
		this.optSLPerCall = null;
		numAgents = new int[numGroups];
		numAgentsNoRound = new double[numGroups];

		// Rates are read at index currentPeriod + 1, the same offset used for the service time
		// means below.
		arrivalRates = new double[numTypes];

		for (i = 0; i < numTypes; ++i) {
			arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB(
					cutp.currentPeriod + 1);
		}

		// Init cost per agent
		agentCosts = new double[numGroups];
		// A non-negative skillCost prices a group by its number of skills: 1 + skillCost * (skills
		// - 1). For example skillCost 0.1 and a group serving 3 types gives 1.2. A negative
		// skillCost uses each group's busy cost from the call center parameters instead.
		if (cutp.skillCost >= 0) {
			for (i = 0; i < numGroups; ++i) {
				int skillCount = 0;
				for (k = 0; k < numTypes; ++k) {
					if (router.canServe(i, k))
						++skillCount;
				}
				agentCosts[i] = 1 + cutp.skillCost * (skillCount - 1);
			}
		} else {
			// Fill the cost per busy agent.
			for (i = 0; i < numGroups; ++i) {
				agentCosts[i] = cc.getCallCenterParams().getAgentGroups()
						.get(i).getBusyCost();
			}
		}

		/**
		 * *******************************************************************
		 * ************************ init solver with appropriate vars
		 * ****************
		 * **************************************************************
		 * ******************
		 */

		if (cutp.solveWithMaxFlowCut) {
			// This choice fixes the variable layout, the initial constraints and the kind of
			// heuristic cut used for the whole run.
			initWithMaxFlow();
		} else {
			initWithNetworkFlow();
		}

	}

	/**
	 * Summed over every solve in the run, including the re-solves made during max-flow cuts and
	 * heuristic cut adjustment.
	 */
	protected long solverTimeSec = 0;
	protected double objValue = 0;

	/**
	 * Rebuilds the solver from scratch, solves it and copies the staffing variables into
	 * numAgentsNoRound. Each value is then rounded up into numAgents: 3.2 becomes 4 and 4.0 stays
	 * 4. Every caller relies on numAgents being refreshed here.
	 */
	protected void solverSolve() throws SolverException {
		Clock timer = new RealTimeClock();
		createSolverInstance();

		solver.solve();
		// retrieve objective value
		objValue = solver.getObjValue();

		solverTimeSec += timer.getSeconds();
		if (verbose)
			System.out.printf("%sObjective value: %f\n", cutp.solveIP ? "[IP] " : "[LP] ", objValue);

		double[] solution = solver.getSolution();

		for (int i = 0; i < numGroups; i++) {
			numAgentsNoRound[i] = solution[getMapStaffingIndex(i)];
		}

		if (verbose) {
			System.out.print("Staffing (not rounded): [");
			for (int i = 0; i < numGroups - 1; i++)
				System.out.print(staffNoRoundDf.format(numAgentsNoRound[i]) + ", ");
			System.out.println(staffNoRoundDf.format(numAgentsNoRound[numGroups - 1]) + "]");
		}

		// round up to integer
		for (int i = 0; i < numGroups; i++) {
			numAgents[i] = (int) Math.ceil(numAgentsNoRound[i]);
		}
		
		if (verbose) System.out.println("Cost of rounded staffing: "	+ getStaffingCost(numAgents));
	}

	/**
	 * Only records the constraint; the solver sees it at the next createSolverInstance. Returns
	 * the 1-based number under which the constraint is stored, and rejects vectors whose length
	 * differs from totalVar.
	 */
	protected int addConstraint(double coef[], LinearConstraint.EnumSense s,
			double rhs) {

		if (coef.length != totalVar) {
			throw new IllegalArgumentException(
					"Passing a coefficient vector of illegal length in function addConstaint !");
		}

		++constraintCount;
		constraintMap.put(constraintCount, new LinearConstraint(coef, s, rhs));

		return constraintCount;
	}

	/**
	 * Changes the stored constraint in place, so the new right-hand side takes effect at the next
	 * rebuild. Returns false, changing nothing, if no constraint has that number.
	 */
	protected boolean changeConstraintRhs(int index, double newRhs) {

		if (!constraintMap.containsKey(index)) {
			return false;
		}

		LinearConstraint l = constraintMap.get(index);
		l.setRhs(newRhs);

		return true;
	}

	/** Call this function to free solver when program ends ! */
	public void freeSolver() {
		// Releases the current solver, if one has been created.
		if (solver != null)
			solver.free();
	}

	/**
	 * Order matters: the previous solver is freed, then variables are declared before the
	 * objective and the constraints that refer to them. Costs go only on staffing variables, so
	 * flow variables have cost 0. All stored constraints are re-added, each with its own sense.
	 */
	protected void createSolverInstance() {
		if (solver != null) {
			solver.free();
		}

		solver = generateSolver();
		if (cutp.solveWithMaxFlowCut)
			createMaxFlowVariables();
		else
			createNetworkFlowVariables();

		double[] obj = new double[totalVar];
		for (int i = 0; i < numGroups; i++) {
			obj[getMapStaffingIndex(i)] = agentCosts[i];
		}
		solver.addMinimize(obj);

		Set<Integer> set = constraintMap.keySet();
		for (int num : set) {
			LinearConstraint lc = constraintMap.get(num);
			if (lc.getSense() == LinearConstraint.EnumSense.GE) {
				solver.addGe(lc.getCoef(), lc.getRhs());
			} else if (lc.getSense() == LinearConstraint.EnumSense.LE) {
				solver.addLe(lc.getCoef(), lc.getRhs());
			} else if (lc.getSense() == LinearConstraint.EnumSense.EQ) {
				solver.addEq(lc.getCoef(), lc.getRhs());
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// optimize
	// ////////////////////////////////////////////////////////////////////////////////////
	/*
	 * Runs the cutting-plane algorithm, then the local search if enabled, and
	 * evaluates the resulting staffing.
	 * After this you can use getBestStaffing() and getBestStaffingCost() to get the results.
	 */
	public void optimize() throws OptimizerException {
		// optimizeCP must run first because the local search and the final evaluation both start
		// from the optSolution it sets.
		Clock timer = new RealTimeClock();
		optSolution = null;

		optimizeCP();

		if (cutp.useLocalSearch) {
			optimizeLocalSearch();
		} else if (cutp.verbose)
			System.out.println("\nNot executing the local search.\n");

		// The evaluator's service level matrix has one row per call type followed by a last row
		// for the global level; column 0 is read throughout.
		ccEval(optSolution.getSolution());
		DoubleMatrix2D sl = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);

		DecimalFormat dFormat = new DecimalFormat();
		DecimalFormatSymbols commaSymbol = new DecimalFormatSymbols();
		commaSymbol.setDecimalSeparator('.');
		dFormat.setDecimalFormatSymbols(commaSymbol);
		dFormat.setMinimumFractionDigits(1);
		dFormat.setMaximumFractionDigits(3);
		if (verbose) {
			System.out.println("Period : " + cutp.currentPeriod);
			if (numTypes > 1) {
				System.out.print("SL for each call type: [");
				for (int i = 0; i < numTypes; ++i)
					System.out.printf("%s%s", dFormat.format(sl.get(i, 0)), (i < numTypes - 1) ? ", " : "]\n");
			}
			System.out.println("Global SL = " + dFormat.format(sl.get(sl.rows() - 1, 0)));
			System.out.println("Objective value with integer number of agents: " + getStaffingCost(optSolution.getSolution()));
			printNumAgents(optSolution.getSolution());
			System.out.println("Optimization finished after: " + timer.getSeconds() + " sec\n");
		}
		optSL = sl.get(sl.rows() - 1, 0);
		optSLPerCall = new double[numTypes];
		for (int i = 0; i < numTypes; ++i)
			optSLPerCall[i] = sl.get(i, 0);
	}

	/**
	 * Repeats solve, test and cut until the test accepts the rounded staffing. With no iteration
	 * limit, it ends only when the test accepts or when a needed heuristic cut cannot be added,
	 * which throws.
	 */
	protected StaffingSolution optimizeCP() throws OptimizerException {
		Clock timer = new RealTimeClock();

		boolean addedHeuristicCut = false;
		boolean addedSubGradientCut = false;
		hCutData = null;

		SubgradientInfo subg;
		double minSLH = 0;
		double minSLS = 0;
		int minSLIndexdH = 0;
		int minSLIndexS = 0;
		boolean optimal = false;
		boolean needsCuts;

		while (!optimal) {
			solverSolve();
			// In max-flow mode, max-flow cuts are added and re-solved until none is violated,
			// before the simulation test sees the staffing.
			if (cutp.solveWithMaxFlowCut) solveMaxFlow();

			// Adjust heuristic cut in the event that only one call type has poor SL.
			adjustHeuristicCut(minSLIndexdH);

			// Test the solution and receive the test results
			cpTest.setNumAgents(numAgents);
			needsCuts = cpTest.needsCuts();
			subg = cpTest.getSubgradientInfo();

			// Check if current solution is a feasible solution:
			if (!needsCuts) {
				optimal = true;
			} else {
				DoubleMatrix2D sl = cpTest.getServiceLevel();

				// The infeasible solution returned does not satisfy either
				// the overall SL target or the call type SL targets.
				// Retrieve the minimum SL and the call type index for which
				// SL is minimum, to decide which kind of constraint, given by
				// the heuristic algorithm or by the subgradient algorithm,
				// we need to generate.
				minSLIndexdH = cpTest.getMinSLIndexH();
				minSLIndexS = cpTest.getMinSLIndexS();
				minSLH = cpTest.getMinSLH();
				minSLS = cpTest.getMinSLS();

				// case 0 : no poor SL by call type -->
				// Generate subgradient cuts.
				if (minSLIndexS < 0 && minSLIndexdH < 0) {
					if (verbose)
						System.out.println("Subgradient generation is successful. No poor SL by call type");
					addedSubGradientCut = addSubGradientConstraint(subg);

					if (!addedSubGradientCut) {
						// Passing numTypes as the call type asks for an aggregate cut over all
						// groups, paired with the global service level from the last row.
						addedHeuristicCut = addHeuristicCut(numTypes,	sl.get(sl.rows() - 1, 0));
						if (!addedHeuristicCut) {
							throw new OptimizerException("Error: could not add heuristic constraint!");
						}
					}
				}

				// case 1 : minS is an index from 0 to # of call types which
				// means we must add a subgradient cut for that call type.
				// minH should be -1.
				else if (minSLIndexS >= 0 && minSLIndexdH < 0) {
					if (verbose)
						System.out.println("Poor SL by call type wrt the subgradient base cut generation bound at type "	+ minSLIndexS);
					addedSubGradientCut = addSubGradientConstraint(subg);

					if (!addedSubGradientCut) {
						addedHeuristicCut = addHeuristicCut(numTypes,	sl.get(sl.rows() - 1, 0));
						if (!addedHeuristicCut) {
							throw new OptimizerException("Error: could not add heuristic constraint!");
						}
					}
				}

				// case 2 : minS is an index from 0 to # of call types and minH
				// is also an index from 0 to # of call types which mean we have
				// poor SL for one or more call types for both subgradient
				// based and heuristic based bounds. Priority is given to
				// the heuristic cut.
				else if (minSLIndexS >= 0 && minSLIndexdH >= 0) {
					if (verbose) {
						System.out.println("Poor SL by call type wrt both subgradient and heuristic based cut generation bounds at types "
								                + minSLIndexS + " and " + minSLIndexdH + " respectively");

						System.out.println("However priority is on the heuristic based cut generation for individual call types");
					}
					addedHeuristicCut = addHeuristicCut(minSLIndexdH, minSLH);

					if (!addedHeuristicCut) {
						throw new OptimizerException("Error: could not add heuristic constraint!");
					}
				}

				// Case 3 : minS is -1, and minH is an index from 0 to the # of
				// call types, so we will add a heuristic based cut.
				else if (minSLIndexS < 0 && minSLIndexdH >= 0) {
					if (verbose)
						System.out.println("Poor SL by call type wrt the heuristic based cut generation bound at type "
								+ minSLIndexdH); 
					addedHeuristicCut = addHeuristicCut(minSLIndexdH, minSLH);

					if (!addedHeuristicCut) {
						throw new OptimizerException("Error: could not add heuristic constraint!");
					}
				}
			}
		}

		if (verbose) {
			System.out.println("OPTIMAL SOLUTION ACHIEVED !");
			System.out.println("Time elapsed in cuts: " + timer.getSeconds() + " sec");
			System.out.println("Solver time: " + solverTimeSec + " sec");
			if (cpTest instanceof TestSimulator) {
				System.out.println("Number of simulations: " + ((TestSimulator)cpTest).getEvalCount());
				System.out.println("Time spent in simulations: " + ((TestSimulator)cpTest).getEvalTimeSeconds() + " sec");
			}
		}

		// The stored cost is recomputed from the rounded staffing with agentCosts, not taken from
		// the solver objective.
		optSolution = new StaffingSolution(numAgents,	getStaffingCost(numAgents));
		return optSolution;
	}

	/**
	 * Needs the optSolution set by optimizeCP. The staffing returned by the local search replaces
	 * numAgents and optSolution.
	 */
	protected StaffingSolution optimizeLocalSearch() {
		Clock timer = new RealTimeClock();
		if (verbose) {
			System.out.println("\nStaffing before local search:");
			printNumAgents(optSolution.getSolution());
			System.out.println("Integer cost before sim correction: "
					+ getStaffingCost(optSolution.getSolution())	+ "\n");
		}

		numAgents = localSearch(numAgents);
		optSolution = new StaffingSolution(numAgents,
				getStaffingCost(numAgents));

		if (verbose)
			System.out.println("Local search finished in: " + timer.getSeconds() + " sec\n");

		return optSolution;
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////
	// Change cuts:
	// ////////////////////////////////////////////////////////////////////////////////////
	private enum BinarySearchDir { UP, DOWN }

	/**
	 * Steps the binary search on the current heuristic cut. UP replaces the lower bound with the
	 * midpoint, and DOWN replaces the upper bound. Example after a cut with prev1 10, prev2 14 and
	 * current 14: DOWN gives current 12; DOWN again gives 11; UP then sets prev1 to 11 and gives
	 * 11.5. It then records the staffing sum over the cut's groups, or over all groups for the
	 * aggregate index, and returns -1 only when no cut is open.
	 */
	private int changeHeuristicCut(int minSLIndexH, double sl, BinarySearchDir direction)
			throws SolverException {
		if (hCutData == null) { 
			if (verbose)
			System.out.println("Trying to change an invalid cut !");
			return -1;
		}

		if (direction == BinarySearchDir.UP) {
			if (hCutData.prev1RHS < hCutData.prev2RHS) {
				hCutData.prev1RHS = hCutData.currentRHS;
			} else {
				hCutData.prev2RHS = hCutData.currentRHS;
			}
			hCutData.currentRHS = (hCutData.prev1RHS + hCutData.prev2RHS) * 0.5;
			if (verbose) {
				System.out.println("prev1RHS = " + hCutData.prev1RHS	+ " ; prev2RHS = " + hCutData.prev2RHS);
				System.out.println("Changing Heur. Cut for i = " + minSLIndexH + " , with rhs = " + hCutData.currentRHS);
			}
		} else if (direction == BinarySearchDir.DOWN) {
			if (hCutData.prev1RHS < hCutData.prev2RHS) {
				hCutData.prev2RHS = hCutData.currentRHS;
			} else {
				hCutData.prev1RHS = hCutData.currentRHS;
			}
			hCutData.currentRHS = (hCutData.prev1RHS + hCutData.prev2RHS) * 0.5;

			if (verbose) {
				System.out.println("prev1RHS = " + hCutData.prev1RHS + " ; prev2RHS = " + hCutData.prev2RHS);
				System.out.println("Changing Heur. Cut for i = " + minSLIndexH + " , with rhs = " + hCutData.currentRHS);
			}
		} else {
			System.err.println("Error !");
		}
		changeConstraintRhs(hCutData.lastHCutIndex, hCutData.currentRHS);
		hCutData.numAgentsH = 0;
		if (minSLIndexH != numTypes && minSLIndexH >= 0) {
			for (int i : callGroups.get(minSLIndexH)) {
				hCutData.numAgentsH += numAgents[i];
			}
		} else {
			for (int i = 0; i < numAgents.length; i++) {
				hCutData.numAgentsH += numAgents[i];
			}
		}
		return 0;
	}
	
	/**
	 * Tunes the right-hand side of the last heuristic cut while that type's service level
	 * overshoots or undershoots its target band. It stops early and returns false when no cut is
	 * open, the type index is out of range, adjustment is disabled, or the current level is
	 * already below minEachSLH + slHCorrectionGap.
	 */
	protected boolean adjustHeuristicCut(int callType) {
		if (hCutData == null || callType < 0 || callType >= numTypes
				|| !cutp.changeHeuristicCut) {
			hCutData = null;
			return false;
		}

		cpTest.setNumAgents(numAgents);
		DoubleMatrix2D sl = cpTest.evalNumAgents();
		if (sl.get(callType, 0) < cutp.minEachSLH + cutp.slHCorrectionGap)
			return false;

		if (verbose) System.out.println("\nStarting heuristic cut adjustment on call type: "	+ callType); 

		// Each pass compares the type's current group staffing with the sum recorded at the last
		// change. A move of more than one agent triggers another evaluation: above the band it
		// steps DOWN and re-solves, below minEachSLH it steps UP and re-solves, and inside the
		// band it stops. A move of at most one agent ends the loop.
		do {
			int rhsum = 0;
			for (int i : callGroups.get(callType))
				rhsum += numAgents[i];

			if (Math.round(Math.abs(rhsum - hCutData.numAgentsH)) > 1) {
				cpTest.setNumAgents(numAgents);
				sl = cpTest.evalNumAgents();
				if (sl.get(callType, 0) > cutp.minEachSLH	+ cutp.slHCorrectionGap) {
					if (verbose) {
						TestSimulator.printServiceLevel(sl);
					}
					changeHeuristicCut(callType, cpTest.getMinSLH(), BinarySearchDir.DOWN); 
					solverSolve();
				} else if (sl.get(callType, 0) < cutp.minEachSLH) {
					if (verbose) {
						TestSimulator.printServiceLevel(sl);
					}
					changeHeuristicCut(callType, cpTest.getMinSLH(), BinarySearchDir.UP); 
					solverSolve();
				} else {
					hCutData = null;
				}
			} else {
				hCutData = null;
			}
		} while (hCutData != null);

		if (verbose) System.out.println("Heuristic cut adjustment on call type " + callType + " has ended.\n"); 
		return true;
	}
		
	// ////////////////////////////////////////////////////////////////////////////////////
	// Cuts add:
	// ////////////////////////////////////////////////////////////////////////////////////

	protected boolean addSubGradientConstraint(SubgradientInfo subgInfo) throws OptimizerException {
		// Builds linearized service level cuts from g·x >= target - SL(x̂) + g·x̂, expanded at the
		// unrounded staffing x̂. Example: target 0.8, SL 0.7, g = (0.05, 0.02), x̂ = (10, 5) gives
		// 0.05x0 + 0.02x1 >= 0.7. Only the first numGroups coefficients are set, which are the
		// staffing variables in both layouts.
		int rcnt = 0;
		double[] rhs = null;
		double[][] coeff = null;
		hCutData = null;
		
		double[] currentSL = subgInfo.getServiceLevel();
		double[][] subg = subgInfo.getSubgradient();
		
		if (currentSL.length == 0)
			throw new IllegalArgumentException("No service level in subgradient info!");
		
		// A single service level means one aggregate cut with the target at index numTypes. It is
		// skipped when the subgradient entries sum below 0.001 or when the first entry is
		// numerically zero.
		if (currentSL.length == 1) {
			double rhsCorrector = 0;
			for (int i = 0; i < numGroups; i++) {
				rhsCorrector += numAgentsNoRound[i] * subg[0][i];
			}

			rcnt = 1;
			double temp = 0;
			for (int i = 0; i < numGroups; i++)
				temp += subg[0][i];
			if (temp < 0.001) {
				rcnt = 0;
			} else if (equal(subg[0][0], 0)) {
				rcnt = 0;
			}

			if (rcnt == 1) {
				rhs = new double[rcnt];
				rhs[0] = cc.getServiceLevelParams(0).getTarget(numTypes, cutp.currentPeriod) - currentSL[0] + rhsCorrector;
				coeff = new double[1][totalVar];
				for (int i = 0; i < numGroups; i++) {
					coeff[0][i] = subg[0][i];
				}
			}
		} else {
			rcnt = 0;
			double temp = 0;

			// First pass over the per-type case: it counts the types whose subgradient row sums to
			// non-zero. A type whose SL is below 0.001 is not counted and its row is zeroed in the
			// array taken from subgInfo, so the second pass skips it.
			for (int i = 0; i < numTypes; i++) {
				temp = 0;
				for (int j = 0; j < numGroups; j++) {
					temp += subg[i][j];
				}

				if (!equal(temp ,  0)) {
					rcnt++;

					if (currentSL[i] < 0.001) {
						rcnt--;
						for (int j = 0; j < numGroups; j++)
							subg[i][j] = 0;
					}
				}
			}

			if (rcnt > 0) {
				rcnt = 0;
				// Rows and right-hand sides are packed together in call-type order. The list
				// remembers which type each packed row came from, and rhs may have spare unused
				// entries at the end.
				rhs = new double[numTypes];
				List<Integer> list = new LinkedList<Integer>();

				for (int i = 0; i < numTypes; i++) {
					temp = 0;
					for (int j = 0; j < numGroups; j++) {
						if (!equal(subg[i][j] , 0)) {
							temp += subg[i][j];
						}
					}

					if (!equal(temp , 0)) {
						list.add(i);
						rcnt++;
						double rhsCorrector = 0;
						for (int k = 0; k < numGroups; k++) {
							rhsCorrector += numAgentsNoRound[k] * subg[i][k];
						}
						rhs[rcnt - 1] = cc.getServiceLevelParams(0).getTarget(i, cutp.currentPeriod) - 
							currentSL[i] + rhsCorrector;
					}
				}

				coeff = new double[rcnt][totalVar];
				int addRowCount = 0;

				ListIterator<Integer> lit = list.listIterator();
				while (lit.hasNext()) {
					for (int i = lit.next(), j = 0; j < numGroups; ++j) {
						coeff[addRowCount][j] = subg[i][j];
					}
					addRowCount++;
				}
			}
		}

		if (rcnt > 0) {
			for (int i = 0; i < rcnt; i++) {
				int cutNumber = addConstraint(coeff[i], LinearConstraint.EnumSense.GE, rhs[i]);

				if (verbose) {
					System.out.print("--> Add subgradient cut [" + cutNumber + "] : ");

					boolean firstcut = false;
					for (int j = 0; j < numGroups; j++) {
						if (coeff[i][j] != 0) {
							System.out.printf("%s%g*x%d", (firstcut ? " + " : ""), coeff[i][j], j);
							firstcut = true;
						}
					}
					System.out.println(" >= " + rhs[i] + "\n");
				}
			}

			if (currentSL.length == 1) {
				if (verbose) System.out.println("Added subgradient cut for overall SL. Total number of cuts = " + constraintCount);
			} else {
				if (verbose) System.out.println("Added "+rcnt+" subgradient cuts for SL per call type. Total number of cuts = " + constraintCount);
			}
			return true;
		} else {

			if (verbose) System.out.println("Subgradient vectors too small or SL too low to generate subgradient cuts!");
			return false;
		}
	}

	/**
	 * Chooses the heuristic cut that matches the formulation; a callType equal to numTypes means
	 * an aggregate cut over every group.
	 */
	protected boolean addHeuristicCut(int callType, double sl) {
		boolean addedHCut;

		if (cutp.solveWithMaxFlowCut) {
			addedHCut = addIntMaxFlowConstr(callType, sl);
		} else {
			addedHCut = addIntConstr(callType, sl);
		}

		return addedHCut;
	}

	/**
	 * Aggregate case: a new cut, sum of x >= ceil(1.01 * current total); a total of 57 gives 58.
	 * Per-type case: the type's existing load constraint gets a larger right-hand side, and no new
	 * constraint is added. The previous right-hand side becomes prev1RHS and the new one prev2RHS,
	 * bracketing the later binary search.
	 */
	protected boolean addIntConstr(int minSLIndexH, double minSLH) throws SolverException {
		int nzcnt = 0;
		double rhsum = 0;
		double temp = 0;

		if (minSLIndexH == numTypes) {
			for (int i = 0; i < numGroups; i++) {
				rhsum += numAgents[i];
			}
			nzcnt = numGroups;
		} else {
			for (int i : callGroups.get(minSLIndexH)) {
				rhsum += (double)numAgents[i];
				nzcnt++;
			}
		}

		hCutData = new HeuristicCutData();
		hCutData.numAgentsH = (int) rhsum;
		double rhs;

		if (minSLIndexH == numTypes) {
			rhs = Math.ceil(rhsum * 1.01);
			temp = rhsum;
		} else {
			if (intConstrRHS[minSLIndexH] <= 0) {
				temp = loadConstrRHS[minSLIndexH] * arrivalRates[minSLIndexH];
			} else {
				temp = intConstrRHS[minSLIndexH];
			}

			// The service rate is serviceRatesIG when present. Otherwise it is the
			// staffing-weighted average over serving groups with positive rate and staffing; if
			// none qualifies, the 0/0 division gives NaN and only the last branch below can apply.
			double mu = 0;
			if (serviceRatesIG != null)
				mu = serviceRatesIG[minSLIndexH];
			else {
				double sumAg = 0;
				for (int i : callGroups.get(minSLIndexH)) {
					if (serviceRates[minSLIndexH][i] > 0 && numAgents[i] > 0) {
						sumAg += numAgents[i];
						mu += serviceRates[minSLIndexH][i] * numAgents[i];
					}
				}
				mu /= sumAg;
			}

			// The step on the load multiplier shrinks as the type's load grows. Example: arrival
			// 20 and rate 2 give ratio 10, so the multiplier rises by 0.5; from 1.0 that makes the
			// right-hand side 1.5 * 20 = 30.
			if (arrivalRates[minSLIndexH] / mu <= 5) {
				loadConstrRHS[minSLIndexH] += 1;
			} else if (arrivalRates[minSLIndexH] / mu <= 10) {
				loadConstrRHS[minSLIndexH] += 0.5;
			} else {
				loadConstrRHS[minSLIndexH] += 0.1;
			}

			if (cutp.solveWithMaxFlowCut) {
				rhs = Math.max(loadConstrRHS[minSLIndexH] * arrivalRates[minSLIndexH],
						intConstrRHS[minSLIndexH] + 1);
			} else {
				rhs = loadConstrRHS[minSLIndexH] * arrivalRates[minSLIndexH];
			}
			intConstrRHS[minSLIndexH] = rhs;
		}

		boolean addNewConstraint = false;
		if (nzcnt > 0) {
			double[] coef = new double[totalVar];
			if (minSLIndexH == numTypes) {
				for (int i = 0; i < numGroups; i++) {
					coef[getMapStaffingIndex(i)] = 1;
				}
				hCutData.lastHCutIndex = addConstraint(coef, LinearConstraint.EnumSense.GE, rhs);
				addNewConstraint = true;
			} else {
				// update old constraint
				for (int i : callGroups.get(minSLIndexH)) {
					if (i >= 0) {
						coef[getMapStaffingIndex(i)] = serviceRates[minSLIndexH][i];
					}
				}
				hCutData.lastHCutIndex = loadConstrIndex[minSLIndexH];
				changeConstraintRhs(hCutData.lastHCutIndex, rhs);
			}

			// Update infomration on heuristic constraints
			hCutData.prev1RHS = temp;
			hCutData.prev2RHS = rhs;
			hCutData.currentRHS = hCutData.prev2RHS;

			if (verbose) {
				boolean firstcut = false;
				if (addNewConstraint) {
					System.out.print("\n--> Add new heuristic cut [" + hCutData.lastHCutIndex + "] : ");
				} else {
					System.out.print("\n--> Update heuristic cut [" + hCutData.lastHCutIndex + "] : ");
				}

				for (int i = 0; i < coef.length; i++) {
					if (coef[i] > 0) {
						System.out.printf("%s%g*x%d", (firstcut ? " + " : ""), coef[i], i);
						firstcut = true;
					}
				}
				System.out.println(" >= " + rhs + "\n");
			}

			if (verbose) {
				if (addNewConstraint) {
					System.out.print("Added heuristic cut #");
				} else {
					System.out.print("Updated heuristic cut #");
				}

				System.out.println(hCutData.lastHCutIndex + " for SL of call type " + minSLIndexH + ". Total cut number = " + constraintCount);
			}

			return true;
		} else {
			if (verbose) System.out.println("There are no nonzeros in the cut vector!");
			return false;
		}
	}

	/**
	 * Heuristic cut for max-flow mode with unit coefficients. Aggregate: sum of x >= ceil(max(1.05
	 * * total, total + 1)), so a total of 10 gives 11. Per type: sum over serving groups >=
	 * max(ceil(current + (minEachSLH - SL) * load), previous + 1). For example 8 agents, target
	 * 0.8, SL 0.6 and load 15 give 11. The type's cut is added once and afterwards only its
	 * right-hand side changes.
	 */
	protected boolean addIntMaxFlowConstr(int minSLIndexH, double minSLH) throws SolverException {
		int nzcnt = 0;
		double rhsum = 0;
		
		hCutData = new HeuristicCutData();

		if (minSLIndexH == numTypes) {
			for (int i = 0; i < numGroups; i++) {
				rhsum += numAgents[i];
			}
			nzcnt = numGroups;
		} else {
			for (int i : callGroups.get(minSLIndexH)) {
				rhsum += (double)numAgents[i];
				nzcnt++;
			}
		}

		hCutData.numAgentsH = (int) rhsum;
		double temp = rhsum;
		double rhs;

		if (minSLIndexH == numTypes) {
			rhs = Math.ceil(Math.max(rhsum * 1.05, rhsum + 1));
		} else {
			double load = meanCallLoad[minSLIndexH];
			rhs = Math.max(Math.ceil(rhsum + (cutp.minEachSLH - minSLH) * load), intConstrRHS[minSLIndexH] + 1);
			intConstrRHS[minSLIndexH] = rhs;
		}

		boolean addNewConstraint = false;
		if (nzcnt > 0) {
			double[] coef = new double[totalVar];
			if (minSLIndexH == numTypes) {
				for (int i = 0; i < numGroups; i++) {
					coef[getMapStaffingIndex(i)] = 1.0;
				}
				hCutData.lastHCutIndex = addConstraint(coef, LinearConstraint.EnumSense.GE, rhs);
				addNewConstraint = true;
			} else {
				for (int i : callGroups.get(minSLIndexH)) {
					coef[getMapStaffingIndex(i)] = 1.0;
				}

				/*
				 * Indices of already added constraints are stored in array
				 * loadConstrIndex. If this is an update of a cut, then just
				 * change the rhs !
				 */
				if (loadConstrIndex[minSLIndexH] < 0) {
					loadConstrIndex[minSLIndexH] = addConstraint(coef, LinearConstraint.EnumSense.GE, rhs);
					addNewConstraint = true;
				} else {
					changeConstraintRhs(loadConstrIndex[minSLIndexH], rhs);
				}
				hCutData.lastHCutIndex = loadConstrIndex[minSLIndexH];
			}

			// Update heuristic constraint info
			hCutData.prev1RHS = temp;
			hCutData.prev2RHS = rhs;
			hCutData.currentRHS = hCutData.prev2RHS;

			if (verbose) {
				boolean firstcut = false;
				if (addNewConstraint) {
					System.out.print("\n--> Add new ");
				} else {
					System.out.print("\n--> Update ");
				}
				System.out.print("heuristic cut [" + hCutData.lastHCutIndex + "] : ");

				for (int i = 0; i < coef.length; i++) {
					if (coef[i] > 0) {
						if (firstcut) System.out.print(" + ");
						System.out.print("x" + i);
						firstcut = true;
					}
				}
				System.out.println(" >= " + rhs + "\n");
			}

			// Debug information
			if (verbose) {
				if (addNewConstraint) {
					System.out.print("Added heuristic cut #");
				} else {
					System.out.print("Updated heuristic cut #");
				}

				System.out.println( hCutData.lastHCutIndex + " for SL of call type "
						+ minSLIndexH + ". Total cut number = " + constraintCount);
			}
			return true;
		} else {
			if (verbose) System.out.println("There are no nonzeros in the cut vector!!!");
			return false;
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////
	// initAndInitMaxFlowSolver:
	// ////////////////////////////////////////////////////////////////////////////////////

	private void initWithMaxFlow() throws OptimizerException {
		// Max-flow setup: one service rate per call type, taken from its lowest-index serving
		// group, and only staffing variables. If that group has no generator, the rate stays 0 and
		// the load computed from it is an infinite double.
		serviceRatesIG = new double[numTypes];
		meanCallLoad = new double[numTypes];

		// For every call type, take the service rate of the first agent
		// group that can serve it.
		// serviceRatesIG : independent of agent group.
		for (int i = 0; i < numTypes; i++) {
			MultiPeriodGen sr = null;
			if (!callGroups.get(i).isEmpty()) {
				sr = cc.getCallFactory(i).getServiceTimesManager()
						.getServiceTimeGen(callGroups.get(i).get(0));
			}

			if (sr != null)
				serviceRatesIG[i] = 1.0 / sr.getMean(cutp.currentPeriod + 1);

			// Mean call load of call type i.
			meanCallLoad[i] = arrivalRates[i] / serviceRatesIG[i];
		}

		// Construct variable indices.
		varIndexMap.clear();
		totalVar = 0;
		// staffing variables. first numGroups variables are staffing variables.
		for (int i = 0; i < numGroups; i++) {
			setMapStaffingIndex(i, totalVar++);
		}

		// set initial max flow constraints.
		initMaxFlowConstr();
	}

	/**
	 * Adds the single starting cut: total staffing must cover the scaled aggregate load. Example:
	 * loads 4.2 and 3.1 with coefficient 1 give sum of x >= ceil(7.3) = 8. The copy needs at least
	 * numTypes coefficients, which init's normalization guarantees.
	 */
	private void initMaxFlowConstr() throws OptimizerException {
		loadConstrRHS = new double[numTypes];
		// initialize with load coefficient.
		System.arraycopy(cutp.loadCoefficient, 0, loadConstrRHS, 0, numTypes);
		intConstrRHS = new double[numTypes];
		loadConstrIndex = new int[numTypes];
		for (int i = 0; i < numTypes; i++)
			loadConstrIndex[i] = -1;

		double[] c = new double[totalVar];
		for (int i = 0; i < numGroups; i++) {
			c[getMapStaffingIndex(i)] = 1;
		}

		// Our initial rhs is the agregate load (by call type) where
		// we multiply the load by the coefficient for call type
		// specified in the params file.

		double totalLoad = 0.0;
		for (int i = 0; i < numTypes; i++) {
			totalLoad += loadConstrRHS[i] * meanCallLoad[i];
		}
		double rhs = Math.ceil(totalLoad);

		int cutNumber = addConstraint(c, LinearConstraint.EnumSense.GE, rhs);

		if (verbose) {
			System.out.print("--> Initial constraint [" + cutNumber + "] : ");
			for (int i = 0; i < numGroups - 1; i++)
				System.out.print("x" + i + " + ");
			System.out.println("x" + (numGroups - 1) + " >= " + rhs + "\n");
		}
	}

	/**
	 * Declares staffing variables with lower bound 0 and no practical upper bound: integer when
	 * solveIP is set, which the solver must support, and continuous otherwise.
	 */
	private void createMaxFlowVariables() throws OptimizerException {
		if (cutp.solveWithMaxFlowCut) {
			if (cutp.solveIP) {
				if (!solver.canSolveIP()) {
					throw new OptimizerException("This solver class cannot solve IP problem !");
				}
				int tempILB[] = new int[numGroups];
				int tempIUB[] = new int[numGroups];
				String[] names = new String[numGroups];

				for (int i = 0; i < numGroups; i++) {
					tempILB[i] = 0;					
					tempIUB[i] = Integer.MAX_VALUE;
					names[i] =  "x" + i;
				}

				solver.initIntVar(tempILB, tempIUB, names);
			} else {

				double[] lb = new double[totalVar];
				double[] ub = new double[totalVar];
				String[] names = new String[totalVar];
				for (int i = 0; i < totalVar; i++) {
					lb[i] = 0.0;
					ub[i] = Double.POSITIVE_INFINITY;
				}
				for (int i = 0; i < numGroups; i++) {
					names[getMapStaffingIndex(i)] = "x" + i;
				}
				solver.initVar(lb, ub, names);
			}
		}
	}

	/**
	 * Variable layout: staffing variables 0 to numGroups - 1, then one flow variable per serving
	 * pair in call-type and group-list order. Example with 2 groups, type 0 served by {0, 1} and
	 * type 1 by {1}: w(0,0) = 2, w(0,1) = 3, w(1,1) = 4, and totalVar = 5.
	 */
	private void initWithNetworkFlow() throws OptimizerException {
		serviceRates = new double[numTypes][numGroups];
		int i;
		meanCallLoad = new double[numTypes];

		// For every call type i and agent group j where agent group
		// j can serve call type i find service rate. serviceRates :
		// function of agent group and call type.
		for (i = 0; i < numTypes; i++) {
			for (int g : callGroups.get(i)) {
				MultiPeriodGen sr = cc.getCallFactory(i)
						.getServiceTimesManager().getServiceTimeGen(g);
				if (sr != null)
					serviceRates[i][g] = 1.0 / sr.getMean(cutp.currentPeriod + 1);
			}

			// mean service rate over the agent groups serving call type i
			double mean = 0;
			for (int g : callGroups.get(i))
				mean += serviceRates[i][g];

			if (callGroups.get(i).size() > 0)
				meanCallLoad[i] = mean / callGroups.get(i).size();
		}

		// Construct variable indices
		varIndexMap.clear();
		totalVar = 0;

		// staffing variables. first numGroups variables are staffing variables.
		for (i = 0; i < numGroups; i++) {
			setMapStaffingIndex(i, totalVar++);
		}

		// flow variables. the remaining variables are related to the w(i,j)
		// of the problem.
		for (i = 0; i < numTypes; i++) {
			for (int g : callGroups.get(i)) {
				setMapFlowIndex(i, g, totalVar++);
			}
		}

		// set initial constraints !
		initNetworkFlowConstr();
	}

	/**
	 * Builds the starting formulation. Constraints 1 to numTypes are the per-type load
	 * constraints, whose numbers are kept in loadConstrIndex; then come one flow-conservation
	 * equality per group and a final constraint requiring at least one agent in total.
	 */
	private void initNetworkFlowConstr() throws OptimizerException {
		int i;

		loadConstrIndex = new int[numTypes];
		loadConstrRHS = new double[numTypes];
		intConstrRHS = new double[numTypes];

		if (verbose) System.out.println("Initializing network flow constraint:");

		// 1) the load constraints, of the form:
		// sum_{j \in J_i} mu_{ij} * w_{ij} >= loadCoefficient_i * arrivalRate_i
		// for call type i = 0,...,numTypes - 1

		for (i = 0; i < numTypes; i++) {
			if (verbose) System.out.println("--> Initial constraint [" + (constraintCount + 1) + "] : ");
			double[] c = new double[totalVar];
			boolean first = true;

			for (int g : callGroups.get(i)) {
				// coefficient of w(i,g) is the service rate of call type i by group g
				if (serviceRates[i][g] > 0) {
					c[getMapFlowIndex(i, g)] = serviceRates[i][g];
					if (verbose) {
						System.out.printf("%s%.3f*x(%d,%d)", 
								(first ? "" : " + "), serviceRates[i][g], i, g);						
					}
					first = false;
				}
			}

			// rhs: load coefficient * arrival rate of the call type
			double rhs = arrivalRates[i] * cutp.loadCoefficient[i];

			loadConstrIndex[i] = addConstraint(c,
					LinearConstraint.EnumSense.GE, rhs);

			intConstrRHS[i] = rhs;
			loadConstrRHS[i] = cutp.loadCoefficient[i];

			if (verbose) System.out.println(" >= " + rhs + "\n");
		}

		// 2) Conservation of flow constraints.

		// For each agent group j:
		// -n_j + sum_{i : j \in J_i} w_{ij} = 0
		double[][] cArray = new double[numGroups][totalVar];

		// Putting -1 at column i assumes group i's staffing variable has index i, which
		// initWithNetworkFlow sets up.
		for (i = 0; i < numGroups; i++)
			cArray[i][i] = -1;

		for (i = 0; i < numTypes; i++) {
			for (int g : callGroups.get(i)) {
				cArray[g][getMapFlowIndex(i, g)] = 1;
			}

		}
		for (i = 0; i < numGroups; i++) {
			addConstraint(cArray[i], LinearConstraint.EnumSense.EQ, 0);
		}

		// 3) At least one staffing constraint
		double[] c = new double[totalVar];
		for (i = 0; i < numGroups; i++)
			c[getMapStaffingIndex(i)] = 1;

		addConstraint(c, LinearConstraint.EnumSense.GE, 1);

		if (verbose) {
			System.out.println("Total initial constraints added = " + constraintCount);
		}
	}

	/**
	 * In IP mode the staffing variables are declared as integers first, then the flow variables as
	 * continuous. Flow names are stored at flow index minus numGroups, matching a layout where
	 * flow variables follow the staffing block.
	 */
	private void createNetworkFlowVariables() throws OptimizerException {
		int i, g;

		// bounds on variables
		if (cutp.solveIP) {
			if (!solver.canSolveIP()) {
				throw new OptimizerException("This solver class cannot solve IP problem !");
			}

			int[] tempILB = new int[numGroups];
			int[] tempIUB = new int[numGroups];
			String[] names = new String[numGroups];

			for (i = 0; i < numGroups; i++) {
				tempILB[i] = 0;
				tempIUB[i] = Integer.MAX_VALUE;
				names[i] = "x" + i;
			}

			solver.initIntVar(tempILB, tempIUB, names);

			// Initialize the rest as real variables !
			double[] tempDLB = new double[totalVar - numGroups];
			double[] tempDUB = new double[totalVar - numGroups];
			names = new String[totalVar - numGroups];

			for (i = 0; i < tempDLB.length; i++) {
				tempDLB[i] = 0.0;
				tempDUB[i] = Double.POSITIVE_INFINITY;
			}

			for (i = 0; i < numTypes; i++) {
				for (int j : callGroups.get(i))
					names[getMapFlowIndex(i, j) - numGroups] = "w(" + i + ","
							+ j + ")";
			}

			solver.initVar(tempDLB, tempDUB, names);
		} else {
			double[] lb = new double[totalVar];
			double[] ub = new double[totalVar];
			String[] names = new String[totalVar];
			for (i = 0; i < totalVar; i++) {
				lb[i] = 0.0;
				ub[i] = Double.POSITIVE_INFINITY;
			}
			for (g = 0; g < numGroups; g++) {
				names[getMapStaffingIndex(g)] = "x" + g;
			}
			for (i = 0; i < numTypes; i++) {
				for (int j : callGroups.get(i)) {
					names[getMapFlowIndex(i, j)] = "w(" + i + "," + j + ")";
				}
			}
			solver.initVar(lb, ub, names);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Solve max flow:
	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Finds maximal flow for a network and add flow cuts if some constraints of
	 * type of forall L: SUM(callcomp in L) n_i - load_l * arrivalRate_l >= 0
	 * are not valid.
	 */
	protected void solveMaxFlow() {
		// Each added max-flow cut triggers a re-solve, which refreshes numAgents; the loop ends
		// once a staffing produces no violated cut.
		boolean addedCut = true;

		while (true) {
			addedCut = maxflow(numAgents);
			if (addedCut) {
				solverSolve();
				continue;
			} else {
				if (verbose) System.out.println("All necessary flowcuts added.");
				break;
			}
		}
	}

	/**
	 * Builds the max-flow network from the given staffing, arrival rates, per-type service rates
	 * and current load multipliers, and solves it with a freshly generated solver.
	 */
	private boolean maxflow(int[] staffing) {

		MaxNetwork network = new MaxNetwork(staffing, callGroups, arrivalRates,
				serviceRatesIG, loadConstrRHS);

		network.findMaxFlow(generateSolver());
		return addFlowCut(network);
	}

	/**
	 * The local objValue is the max-flow value, not the LP objective field. Labels are read with
	 * call types at indices 1 to numTypes and groups at numTypes + 1 onward. When the flow falls
	 * short of the aggregate scaled load, the labelled groups must cover the labelled types'
	 * scaled load, rounded up; loads 3.4 and 2.1 give a right-hand side of 6.
	 */
	private boolean addFlowCut(MaxNetwork network) {
		int nzcnt;
		int cNumber;
		double objValue = network.getObjValue();
		boolean[] nodeLabel = network.findFlowCut();

		if (nodeLabel == null)
			return false;

		double aggRho = 0;

		for (int i = 0; i < numTypes; i++)
			aggRho += loadConstrRHS[i] * meanCallLoad[i];

		if (objValue < aggRho) {
			double newRhs = 0;

			for (int i = 1; i <= numTypes; i++)
				if (nodeLabel[i])
					newRhs += loadConstrRHS[i - 1] * meanCallLoad[i - 1];

			newRhs = Math.ceil(newRhs);
			double[] matind = new double[totalVar];

			nzcnt = 0;
			for (int i = 0; i < numGroups; i++) {
				if (nodeLabel[i + numTypes + 1]) {
					matind[getMapStaffingIndex(i)] = 1;
					nzcnt++;
				} else {
					matind[i] = 0;
				}
			}
			cNumber = -1;

			if (nzcnt > 0) {
				cNumber = addConstraint(matind, LinearConstraint.EnumSense.GE, newRhs);

				if (verbose) {
					boolean firstcut = false;
					System.out.print("\n--> Add maxflow cut [" + cNumber + "] : ");
					for (int i = 0; i < numGroups; i++) {
						if (nodeLabel[i + numTypes + 1]) {
							if (firstcut) System.out.print(" + ");
							System.out.print("x" + i);
							firstcut = true;
						}
					}
					System.out.println(" >= " + newRhs + "\n");
				}
				return true;
			}
			return false;
		}
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Local seach:
	// ////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Runs the local search procedure
	 */
	protected int[] localSearch(int[] staffing) {
		// SIM_CORRECTOR first makes the staffing feasible by simulation, then removes agents, and
		// it requires eval to be a ContactCenterSim. SIMPLE_GREEDY_SEARCH works with any
		// ContactCenterEval.
		int[] solution = null;
		switch (cutp.localSearchMethod) {
		case SIM_CORRECTOR:
			if (verbose) System.out.println("Do getSimFeasible & greedy descent:");
			SimCorrector sc = new SimCorrector((ContactCenterSim) eval, cc, agentCosts, cutp.currentPeriod);
			sc.setVerbose(verbose);
			if (verbose) System.out.println("Starting simFeasible");
			solution = sc.getFeasible(staffing, SimCorrector.SimFeasiblePriority.CALLTYPES);
			if (verbose) System.out.println("Starting removeAgentViaSim");
			solution = sc.removeAgents(solution);
			if (verbose) {
				System.out.println("Local search : number of evaluations: "
						+ sc.getTotalNumSim());
				System.out.println("Local search : time spent by evaluations: "
						+ sc.getSimTimeSec() + " sec");
				System.out.println();
			}
			break;
		case SIMPLE_GREEDY_SEARCH:
			if (verbose) System.out.println("Do simple local search:");

			SimpleGreedySearch sgs = new SimpleGreedySearch(cc, eval,
					agentCosts, cutp.currentPeriod);
			solution = sgs.search(staffing);
			if (verbose) {
				System.out.println("Local search : number of evaluations: "
						+ sgs.getEvalCount());
				System.out.println("Local search : time spent by evaluations: "
						+ sgs.getEvalTimeSeconds() + " sec");
				System.out.println();
			}
			break;
		}

		return solution;
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Auxillary functions
	// ////////////////////////////////////////////////////////////////////////////////////
	public int[] getBestStaffing() {
		// Throws until optimize or optimizeCP has set a solution.
		if (optSolution == null)
			throw new IllegalStateException(
					"No solution. Cutting-plane optimizer has not been run yet!");
		return optSolution.getSolution();
	}

	/**
	 * Global service level of the final staffing, or -1 before optimize completes.
	 */
	public double getOptimalSL() {
		return optSL;
	}

	public double[] getOptimalSLPerCall() {
		return optSLPerCall;
	}

	/**
	 * Recomputed from agentCosts each call, so it always matches the returned staffing.
	 */
	public double getBestStaffingCost() {
		if (optSolution == null)
			throw new IllegalStateException(
					"No solution. Cutting-plane optimizer has not been run yet!");
		return getStaffingCost(optSolution.getSolution());
	}

	public double[] getPerAgentCost() {
		return agentCosts;
	}

	/**
	 * Sum of agentCosts[i] * staffing[i] over the groups; staffing must have at least numGroups
	 * entries.
	 */
	public double getStaffingCost(int[] staffing) {
		int i;
		double totalCost = 0;

		for (i = 0; i < numGroups; i++)
			totalCost += agentCosts[i] * staffing[i];

		return totalCost;
	}

	/**
	 * Writes the most recently built solver model, so at least one solve must have run first.
	 */
	public boolean exportLP(String filename) {
		try {
			solver.writeLP(filename);
			return true;
		} catch (IOException e) {
			System.err.println("Warning: Couldn't write model to file !");
			return false;
		}
	}

	protected void printNumAgents(int[] staffing) {
		printNumAgents(staffing, verbose);
	}

	/**
	 * Starts a new line before entries 0, 10, 20 and so on, and prints the last entry separately
	 * with the closing bracket.
	 */
	protected void printNumAgents(int[] staffing, boolean print) {
		if (!print) return;

		System.out.print("\nNumber of agents = [");
		int j;
		for (j = 0; j < staffing.length - 1; j++) {
			if (j % 10 == 0) System.out.println();
			System.out.printf(staffing[j] + ", ");
		}
		System.out.println(staffing[staffing.length - 1] + "]\n");
	}

	public CuttingPlaneTest getCuttingPlaneTest() {
		return cpTest;
	}

	public CuttingPlaneParams getCuttingPlaneParams() {
		return this.cutp;
	}

	/**
	 * Sets the staffing vector on the evaluator and runs it; results are then read from the
	 * evaluator's performance measures.
	 */
	protected void ccEval(int[] staffing) {
		eval.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);		
		eval.eval();
	}

	/**
	 * Absolute tolerance of 1e-10 on each side, with both bounds excluded.
	 */
	protected static boolean equal(double a, double b) {
		if (a > b - 1E-10 && a < b + 1E-10) return true;
		return false;
	}

	/**
	 * Keys have the form "staff:3"; -1 means the group has no mapped variable.
	 */
	protected int getMapStaffingIndex(int group) {
		String s = "staff:" + group;
		if (varIndexMap.containsKey(s))
			return varIndexMap.get(s);
		return -1;
	}

	/**
	 * The first mapping wins and duplicates return false, which is why the init methods clear the
	 * map before numbering variables.
	 */
	protected boolean setMapStaffingIndex(int group, int index) {
		String s = "staff:" + group;
		if (!varIndexMap.containsKey(s)) {
			varIndexMap.put(s, index);
			return true;
		}
		return false;
	}

	protected int getMapFlowIndex(int type, int group) {
		String s = "flow:" + type +"," + group;
		if (varIndexMap.containsKey(s))
			return varIndexMap.get(s);
		return -1;
	}

	/**
	 * Keys have the form "flow:0,2" for call type 0 and group 2; as with staffing keys, an
	 * existing mapping is never overwritten.
	 */
	protected boolean setMapFlowIndex(int type, int group, int index) {
		String s = "flow:" + type +"," + group;
		if (!varIndexMap.containsKey(s)) {
			varIndexMap.put(s, index);
			return true;
		}
		return false;
	}
	
    /**
     * XML values are the constant names, while toString returns the readable print name.
     */
    @XmlType(name="localSearchMethod")
    @XmlEnum
    public static enum LocalSearchMethod {
            @XmlEnumValue("SIM_CORRECTOR") SIM_CORRECTOR("Sim Corrector"),
            @XmlEnumValue("SIMPLE_GREEDY_SEARCH") SIMPLE_GREEDY_SEARCH("Simple greedy search");

    	private final String printName;
    	
    	LocalSearchMethod(String printName) {
            this.printName = printName;
        }

        @Override
        public String toString() {
                return printName;
        }

        /**
         * Matches the constant name without regard to case, not the print name. "sim_corrector"
         * gives SIM_CORRECTOR, while "Sim Corrector" throws.
         */
        public static LocalSearchMethod fromValue(String name) {
                for (LocalSearchMethod m : LocalSearchMethod.values())
                        if (m.name().equalsIgnoreCase(name))
                                return m;
                throw new IllegalArgumentException("Search mode invalid: " + name);
        }
    }
}
