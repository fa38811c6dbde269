package umontreal.iro.lecuyer.ccoptim.stochcp;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.cp.LinearConstraint;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 *
 * Class to model a two-stage stochastic program with a scenario-based
 * agent group staffing problem. The variable z from the ORIGINAL 
 * chance-constrained staffing model is generalized to be
 * optionally integer-valued; it will be treated in this module as an 
 * optimal second-stage variable for the stochastic program.<br><br>
 * 
 * 
 * First-stage variables: <br>
 * \(y(i)\): physical number of agents allocated to group \(i\)<br><br>
 * 
 * Second-stage variables: <br>
 * \(r_{i}^{+}(m)\): number of phantom extra agents required for group \(i\) under scenario \(m\); <br> 
 * \(r_{i}^{-}(m)\): number of phantom absent agents from group \(i\) under scenario \(m\); <br> 
 * \(w_{k,i}(m)\): number of phantom agents from group \(i\) serving type \(k\) under scenario \(m\). <br><br>
 * 
 * The generalized staffing model is formulated as: <br><br>
 * 
 * \(\min(\sum_{i=1}^{I}{c(i) \cdot y(i) + (c^{+}(i) \cdot r_{i}^{+}(m) - c^{-}(i) \cdot \cdot r_{i}^{-}(m)) \cdot p_{m})}\) <br><br>
 * 
 * s.t. <br><br>
 * 
 * \(\sum{w_{k,i}(m)} \le s_{k}(m) \forall k\) <br>
 * \(\sum{w_{k,i}(m)} \le y(i) + r_{i}^{+}(m) - r_{i}^{-}(m) \forall i\) <br>
 * \(P(\sum_{i \in \mathbb{I}(k)}{P_{k,i} \sum_{t=1}^{\infty}{w_{k,i}(m) \cdot \alpha_{k,i} e^{-\alpha_{k,i}t}}} + 1 - \sum_{i \in \mathbb{I}(k)}{D_{k,i}w_{k,i}(m)} \le X(m))\) <br><br>
 * \(\theta_{k,i} w_{k,i}(m) \le y(i) + r_{i}^{+}(m)\) <br>
 * \(r_{i}^{-}(m) \le y(i)\) <br>
 * \(\nu_{k} a_{k}(m) \le \sum_{i \in \mathbb{I}(k)}{w_{k,i}(m)}\) <br><br>
 * \(y(i) \ge 0\), integer <br>
 * \(r_{i}^{+}(m) \ge 0\), integer <br>
 * \(r_{i}^{-}(m) \ge 0\), integer <br>
 * \(w_{k,i}(m) \ge 0\), integer <br><br>
 * 
 * [<a href="package-summary.html#bibliography">JOG</a>]
 *
 */
public class RecourseProblem {

	//cached objects that are constant for the duration of this algorithm
	protected final CallCenter cc;
	protected final ScenariosParams scenParams;
	protected final int numScenarios;
	protected final int numTypes;
	protected final int numGroups;
	protected final boolean solveIP;	//indicates if IP should be solved instead of LP relaxation

	//Cplex related objects
	protected IloCplex cplex = null;
	protected IloNumVar[] yVar = null;	//decision variable for agent allocations to agent groups
	protected IloNumVar[][] rPlusVar = null;	//extra agents
	protected IloNumVar[][] rMinusVar = null;	//absent agents
	protected HashMap<String, IloNumVar> flowVarMap = null;	//hashmap for a flow variable with key of string "w:k,i,m" and value of Cplex variable
	protected double[] staffCost = null;
	protected double[] rPlusCost = null;
	protected double[] rMinusCost = null;

	/**
	 * Per-agent staffing costs come from the first cutting-plane instance only, so every scenario
	 * shares one cost vector, and both recourse cost vectors are derived from it.
	 */
	public RecourseProblem(CallCenter cc, ScenariosParams scenParams, List<CuttingPlaneOnly> cpList, boolean solveIP) {
		this.cc = cc;
		this.scenParams = scenParams;
		this.numScenarios = scenParams.getScenarioList().size();
		this.numTypes = cc.getNumInContactTypes();
		this.numGroups = cc.getNumAgentGroups();
		this.solveIP = solveIP;
		this.staffCost = cpList.get(0).getPerAgentCost();
		this.rPlusCost = UtilStochCP.getRecoursePlusCost(scenParams, staffCost);
		this.rMinusCost = UtilStochCP.getRecourseMinusCost(scenParams, staffCost);

	}

	/**
	 * Builds the formulation of the full generalized staffing problem with recourse. If the parameter 'solveIP' is set to true 
	 * in the constructor, the integer version is built. <br><br>
	 * The variables array is obtained using {@link #parseVariables(HashMap)}.
	 * @param cpList cutting-plane algorithm instances, one per scenario
	 * @return a Cplex model of the generalized staffing problem with recourse
	 * @throws IloException
	 */
	public IloCplex buildProblem(List<CuttingPlaneOnly> cpList) throws IloException {
		// Scenario m is paired with cpList.get(m), so the list must hold exactly one instance per
		// scenario, in the same order as the scenario list.
		if (numScenarios != cpList.size())
			throw new IllegalArgumentException("Error: The number of cutting-plane instances does not match the number of scenarios!");
		// The solver must exist before initIP, initLP and addFlowVariables run, since each throws
		// IllegalStateException otherwise. Each call builds a fresh model and replaces the
		// variables of any earlier one.
		cplex = new IloCplex();
		cplex.setName("Stoch.staffing.with.recourse");

		//create necessary variables for the problem
		if (solveIP)
			initIP();	//integer version
		else
			initLP();	//LP version

		// Flow variables are continuous in both modes; only y, r+ and r- become integer when
		// solveIP is set.
		addFlowVariables();

		//add absent agent constraints
		for (int i=0; i < numGroups; ++i)
			for (int m=0; m < numScenarios; ++m)
				cplex.addLe(rMinusVar[i][m], yVar[i]);

		//build all scenario constraints
		ArrayList<StochCP.VariableData> varDataList = parseVariables(cpList.get(0).getVarIndexMap());
		for (int m=0; m < scenParams.getScenarioList().size(); ++m) {
			addConstraints(m, cpList.get(m), varDataList);
		}

		//add objective
		IloLinearNumExpr objExpr = cplex.linearNumExpr();
		for (int i=0; i < numGroups; ++i) {
			objExpr.addTerm(staffCost[i], yVar[i]);
			for (int m=0; m < numScenarios; ++m) {
				// Recourse terms are weighted by scenario probability, while y is charged once
				// regardless of scenario.
				objExpr.addTerm(rPlusCost[i] * scenParams.getScenarioList().get(m).getProbability(), rPlusVar[i][m]);
				// r- enters with a negative sign, as a credit. Example: rMinusCost 8 and
				// probability 0.25 give coefficient -2.
				objExpr.addTerm(-1.0 * rMinusCost[i] * scenParams.getScenarioList().get(m).getProbability(), rMinusVar[i][m]);
			}
		}
		cplex.addMinimize(objExpr);

		return cplex;
	}

	/**
	 * Parses a LinkedHashmap of <code>String</code> and type and group indices for each variable after constraints have been built. 
	 * @param varIndexMap a LinkedHashMap of variables and type/agent group indices
	 * @return an ArrayList of <code>VariableData</code> specifying type and group indices for each variable in the stochastic program
	 */
	protected ArrayList<StochCP.VariableData> parseVariables(HashMap<String, Integer> varIndexMap) {
		// The array is sized to the map, so the map's values must be distinct column indices in
		// [0, size). Keys with neither prefix leave their slot null.
		StochCP.VariableData[] vars = new StochCP.VariableData[varIndexMap.size()];
		for (String key : varIndexMap.keySet()) {
			int group = -1;
			int type = -1;
			// Key formats: "staff:i" gives a group column with type left at -1; "flow:k,i" gives a
			// type/group column.
			if (key.startsWith("staff:")) {
				String w[] = key.split(":");
				group = Integer.parseInt(w[1]);
			}
			else if (key.startsWith("flow:")) {
				String w[] = key.split(":");
				w = w[1].split(",");
				type = Integer.parseInt(w[0]);
				group = Integer.parseInt(w[1]);
			}
			if (group >= 0)
				vars[varIndexMap.get(key)] = new StochCP.VariableData(type, group);
		}

		ArrayList<StochCP.VariableData> list = new ArrayList<StochCP.VariableData>(vars.length);
		for (int i=0; i < vars.length; ++i)
			list.add(vars[i]);

		return list;
	}

	/**
	 * Initializes integer program variables.
	 * @throws IloException
	 */
	protected void initIP() throws IloException {
		if (cplex == null)
			throw new IllegalStateException("Cplex solver has not been initialized!");

		// Integer bounds use Integer.MAX_VALUE, where initLP uses positive infinity.
		yVar = new IloIntVar[numGroups];
		rPlusVar = new IloIntVar[numGroups][numScenarios];
		rMinusVar = new IloIntVar[numGroups][numScenarios];

		for (int i=0; i < numGroups; ++i) {
			yVar[i] = cplex.intVar(0, Integer.MAX_VALUE, "y(" + i + ")");
			for (int m=0; m < numScenarios; ++m) {
				rPlusVar[i][m] = cplex.intVar(0, Integer.MAX_VALUE, "rP(" + i + "," + m + ")");
				rMinusVar[i][m] = cplex.intVar(0, Integer.MAX_VALUE, "rM(" + i + "," + m + ")");
			}
		}
	}

	/**
	 * Initializes LP variables.
	 * @throws IloException
	 */
	protected void initLP() throws IloException {
		if (cplex == null)
			throw new IllegalStateException("Cplex solver has not been initialized!");

		yVar = new IloNumVar[numGroups];
		rPlusVar = new IloNumVar[numGroups][numScenarios];
		rMinusVar = new IloNumVar[numGroups][numScenarios];

		for (int i=0; i < numGroups; ++i) {
			yVar[i] = cplex.numVar(0.0, Double.POSITIVE_INFINITY, "y(" + i + ")");
			for (int m=0; m < numScenarios; ++m) {
				rPlusVar[i][m] = cplex.numVar(0.0, Double.POSITIVE_INFINITY, "rP(" + i + "," + m + ")");
				rMinusVar[i][m] = cplex.numVar(0.0, Double.POSITIVE_INFINITY, "rM(" + i + "," + m + ")");
			}
		}

	}

	/**
	 * Adds flow Cplex variables to model. 
	 * @throws IloException
	 */
	protected void addFlowVariables() throws IloException {
		if (cplex == null)
			throw new IllegalStateException("Cplex solver has not been initialized!");

		// Keys follow "w:k,i,m" and must match the lookup in addConstraints. Pairs the router
		// cannot serve get no variable in any scenario.
		flowVarMap = new HashMap<String, IloNumVar>();
		Router r = cc.getRouter();

		for (int k=0; k < numTypes; ++k) {
			for (int i=0; i < numGroups; ++i) {
				if (r.canServe(i, k)) {
					for (int m=0; m < numScenarios; ++m) {
						String key = "w:" + k + "," + i + "," + m;
						flowVarMap.put(key, cplex.numVar(0.0, Double.POSITIVE_INFINITY, "w(" + k + "," + i + "," + m + ")"));
					}
				}
			}
		}
	}

	/**
	 * Adds scenario-dependent constraints into the overall generalized staffing model structure, using scenario <code>scenIndex</code>
	 * for agent allocations.
	 * @param scenIndex scenario index
	 * @param cp cutting plane only algorithm instance for this scenario
	 * @param varList variable list with indices corresponding to type and agent group
	 * @throws IloException
	 */
	protected void addConstraints(int scenIndex, CuttingPlaneOnly cp, ArrayList<StochCP.VariableData> varList) throws IloException {
		//Step 1: Parse the necessary variable indices in the LinearConstraint structure for staff allocation (y) variable
		//        and type/group pairs to put the necessary flow variables (w(k)(i)) in (without the y)
		//Step 2: Put the modified coefficients in.

		for (Integer key : cp.getConstraintMap().keySet()) {
			LinearConstraint lc = cp.getConstraintMap().get(key);
			IloLinearNumExpr lin = cplex.linearNumExpr();
			double[] coefs = lc.getCoef();

			for (int i=0; i < coefs.length; ++i) {
				// Zero coefficients are skipped, so columns absent from this constraint add no
				// term.
				if (coefs[i] != 0) {
					int type = varList.get(i).type;
					int group = varList.get(i).group;
					// A staff column stands for this scenario's effective staffing: coefficient c
					// becomes c*(y + r+ - r-). Example: c = 2 expands to 2y + 2r+ - 2r-.
					if (type < 0 && group >= 0) {
						lin.addTerm(coefs[i], yVar[group]);
						lin.addTerm(coefs[i], rPlusVar[group][scenIndex]);
						lin.addTerm(-1.0 * coefs[i], rMinusVar[group][scenIndex]);
					}
					else if (type >= 0 && group >= 0) {
						// Flow columns map to this scenario's own w variable for the same type and
						// group.
						lin.addTerm(coefs[i], flowVarMap.get("w:"+type+","+group+","+scenIndex));
					}

				}
			}

			//add expression to home LP
			switch (lc.getSense()) {
			case GE:
				cplex.addGe(lin, lc.getRhs());
				break;
			case EQ:
				cplex.addEq(lin, lc.getRhs());
				break;
			case LE:
				cplex.addLe(lin, lc.getRhs());
				break;
			default:
				break;
			}

		}
	}

	/**
	 * @return a generalized staffing problem with recourse in CPLEX modeling format
	 */
	public IloCplex getCplexModel() {
		return cplex;
	}


}
