package umontreal.iro.lecuyer.ccoptim.stochcp;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.ArrayList;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.cp.LinearConstraint;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * Represents the problem solved each iteration of the stochastic staffing
 * optimization method without the use of recourse and with one chance
 * constraint. This class adds the chance constraint to the method
 * {@link NoRecourseProblem#buildProblem(java.util.List)}
 */
public class NoRecourseCCProblem extends RecourseCCProblem {

  /**
   * Creates a new instance of class {@link NoRecourseCCProblem}
   * with the provided parameters.
   * 
   * @param cc the call center to optimize.
   * @param scenParams the stochastic staffing parameters and scenarios.
   * @param cpList list with information for each scenario, returned from
   * solving the sub-problems of each scenario. This information is used to
   * build the master problem.
   * @param solveIP If true, the problem to solve is Integer Programming. If
   * false, the problem to solve is Linear Programming.
   */
  public NoRecourseCCProblem(CallCenter cc, ScenariosParams scenParams,
      List<CuttingPlaneOnly> cpList, boolean solveIP) {
    super(cc, scenParams, cpList, solveIP);
  }

  /**
   * Builds the CPLEX model, including the chance constraint.
   * 
   * @param cpList an array of cplex objects that contain the necessary
   * information to build the current master problem (Global Problem).
   * @return the CPLEX model of the master problem.
   * @throws IloException 
   */
  @Override
  public IloCplex buildProblem(List<CuttingPlaneOnly> cpList) throws IloException {

    // Exactly one cutting-plane instance is required per scenario, indexed by scenario number.
    if ((numScenarios != cpList.size()))
      throw new IllegalArgumentException("Error: "
          + "The number of cutting-plane instances does not match "
          + "the number of scenarios!");

    cplex = new IloCplex();
    cplex.setName("Stoch.staffing.no.recourse.with.cc");

    // Staffing variables must exist before the z bounds, flow variables and cuts, since all of
    // them refer to yVar.
    if (solveIP)
      initIP();
    else
      initLP();

    zVar = new IloNumVar[numGroups][numScenarios]; // Staffing excluded from the cost of unselected scenarios.

    for (int i = 0; i < numGroups; ++i)
      for (int m = 0; m < numScenarios; ++m)
        zVar[i][m] = cplex.numVar(0, Double.POSITIVE_INFINITY, "z(" + i + "," + m + ")");

    scenVar = new IloIntVar[numScenarios]; // Indicates if a scenario is considered in the set Am.

    for (int m = 0; m < numScenarios; ++m)
      scenVar[m] = cplex.boolVar("s(" + m + ")");

    addFlowVariables();

    for (int i=0; i<numGroups; ++i)
      for (int m=0; m<numScenarios; ++m) {
        // With s=1 this forces z=0. With s=0, z is bounded by y only while y stays within
        // LARGE_NUMBER.
        cplex.addLe(zVar[i][m], yVar[i]);
        IloLinearNumExpr expr = cplex.linearNumExpr();
        expr.addTerm(1.0, zVar[i][m]);
        expr.addTerm(LARGE_NUMBER, scenVar[m]);
        cplex.addLe(expr, LARGE_NUMBER);
      } // Ensure that if a scenario is selected, z(i,m)=0.

    // The probabilities of the selected scenarios must sum to at least chanceConstraintProb.
    // Example: four scenarios of 0.25 and a bound of 0.9 force all four to be selected, since
    // three give only 0.75.
    IloLinearNumExpr ccExpr = cplex.linearNumExpr();
    for (int m=0; m<numScenarios; ++m)
      ccExpr.addTerm (((ScenarioDataParams) scenParams.getScenarioList().get(m)).getProbability(), scenVar[m]);
    cplex.addGe (ccExpr, scenParams.chanceConstraintProb);

    // Add constraints on the corners of each scenario.
    ArrayList<StochCP.VariableData> varDataList = parseVariables (cpList.get(0).getVarIndexMap());
    for (int m=0; m<scenParams.getScenarioList().size(); m++)
      addConstraints(m, cpList.get(m), varDataList);

    // Prepare the objective function.
    IloLinearNumExpr objExpr = cplex.linearNumExpr();
    for (int i=0; i<numGroups; ++i) {
      objExpr.addTerm (staffCost[i], yVar[i]);
      for (int m=0; m<numScenarios; ++m) {
        double probScen = ((ScenarioDataParams) scenParams.getScenarioList().get(m)).getProbability();
        // z carries a negative cost weighted by the scenario probability. For an unselected
        // scenario the minimiser pushes z up to y, which lowers the objective.
        objExpr.addTerm (-1.0 * staffCost[i] * probScen, zVar[i][m]);
      }
    }

    cplex.addMinimize (objExpr);

    return cplex;
  }

 /**
  * Adds constraints to the CPLEX model.
  * 
  * @param scenIndex index of the current number of the scenario (m).
  * @param cp the information to be used to build the global problem (cutting plane instance solved).
  * @param varList the list that contains the variable data (array of integers that represent the indices of variables).
  * @throws IloException 
  */
  @Override
  protected void addConstraints(int scenIndex, CuttingPlaneOnly cp,
      ArrayList<StochCP.VariableData> varList) throws IloException {

    for (Integer key : cp.getConstraintMap().keySet()) {

      LinearConstraint lc = (LinearConstraint) cp.getConstraintMap().get(key);
      IloLinearNumExpr lin = cplex.linearNumExpr();

      double[] coefs = lc.getCoef();
      for (int i = 0; i < coefs.length; ++i)
        if (coefs[i] != 0) {
          // type<0 marks a staffing variable and type>=0 a flow variable of this scenario. Entries
          // with group<0 are left out of the cut.
          int type = varList.get(i).type;
          int group = varList.get(i).group;
          if ((type < 0) && (group >= 0)) {
            lin.addTerm(coefs[i], yVar[group]);
          } else if ((type >= 0) && (group >= 0)) {
            lin.addTerm(coefs[i], flowVarMap.get("w:" + type + "," + group
                + "," + scenIndex));
          }
        }

      switch (lc.getSense()) {
        case GE:
          // The constraint is only enforced when the scenario is selected.
          lin.addTerm (-1 * lc.getRhs(), scenVar[scenIndex]);
          cplex.addGe(lin, 0);
          break;
        case EQ:
          cplex.addEq(lin, lc.getRhs());
          break;
        case LE:
          cplex.addLe(lin, lc.getRhs());
          break;
      }
    }
  }

  @Override
  protected void initIP() throws IloException {
    if (cplex == null)
      throw new IllegalStateException (
              "Cplex solver has not been initialized!");

    // This model has no recourse. rPlusVar and rMinusVar stay null and must not be used.
    yVar      = new IloIntVar[numGroups];
    rPlusVar  = null;
    rMinusVar = null;

    for (int i = 0; i < numGroups; ++i)
      yVar[i] = cplex.intVar(0, Integer.MAX_VALUE, "y(" + i + ")");
  }


  @Override
  protected void initLP() throws IloException {
    if (cplex == null)
      throw new IllegalStateException (
              "Cplex solver has not been initialized!");

    yVar         = new IloNumVar[numGroups];
    rPlusVar     = null;
    rMinusVar    = null;

    for (int i = 0; i < numGroups; ++i)
      yVar[i] = cplex.numVar(0, Double.POSITIVE_INFINITY, "y(" + i + ")");
	}
}
