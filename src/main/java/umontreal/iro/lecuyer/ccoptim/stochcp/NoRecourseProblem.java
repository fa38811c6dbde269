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
 * optimization method without the use of recourse.
 */
public class NoRecourseProblem extends RecourseProblem {

  /**
   * Creates a new instance of class {@link NoRecourseProblem}
   * with the provided parameters.
   * 
   * @param cc the call center to optimize.
   * @param scenParams the stochastic staffing parameters and scenarios.
   * @param cpList list with information for each scenario, returned from 
   * solving the sub-problems of each scenario. This information is used to 
   * build the master problem.
   * @param solveIP if true, the problem to solve is Integer Programming. If
   * false, the problem to solve is Linear Programming.
   */
  public NoRecourseProblem(CallCenter cc, ScenariosParams scenParams,
      List<CuttingPlaneOnly> cpList, boolean solveIP) {
    super(cc, scenParams, cpList, solveIP);
  }

  /**
   * Builds the CPLEX model.
   * 
   * @param cpList an array of cplex objects that contain the necessary
   * information to build the current master problem (Global Problem)
   * @return the CPLEX model of the master problem
   * @throws IloException 
   */
  @Override
  public IloCplex buildProblem (List<CuttingPlaneOnly> cpList)
          throws IloException {

    // Exactly one cutting-plane instance is required per scenario.
    if ((numScenarios != cpList.size()))
      throw new IllegalArgumentException("Error: "
              + "The number of cutting-plane instances does not match "
              + "the number of scenarios!");

    cplex = new IloCplex();
    cplex.setName("Stoch.staffing.with.no.recourse");

    // Staffing variables must be created before flow variables and cuts, which refer to yVar.
    if (!solveIP)
      initLP();
    else
      initIP();

    addFlowVariables();

    // Add constraints on the corners of each scenario.
    ArrayList<StochCP.VariableData> varDataList = parseVariables (cpList.get(0).getVarIndexMap());
    for (int m=0; m<scenParams.getScenarioList().size(); m++)
      addConstraints (m, cpList.get(m), varDataList);

    // Minimize the staffing cost.
    IloLinearNumExpr objExpr = cplex.linearNumExpr();
    // There is no recourse term, so the cost is the staffing alone. Every scenario must be met
    // with the same staffing.
    for (int i=0; i<numGroups; ++i)
      objExpr.addTerm (staffCost[i], yVar[i]);
    cplex.addMinimize (objExpr);

    return cplex;
  }


  /****************************** INIT-PROBLEM ********************************/

  @Override
  protected void initIP() throws IloException {

    if (cplex == null)
      throw new IllegalStateException("Cplex solver has not been initialized!");

    // rPlusVar and rMinusVar stay null because this model has no recourse.
    yVar = new IloIntVar[numGroups];
    rPlusVar = null;
    rMinusVar = null;

    for (int i = 0; i < numGroups; ++i)
      yVar[i] = cplex.intVar(0, Integer.MAX_VALUE, "y(" + i + ")");
  }


  @Override
  protected void initLP() throws IloException {
    if (cplex == null)
      throw new IllegalStateException("Cplex solver has not been initialized!");

    yVar = new IloNumVar[numGroups];
    rPlusVar = null;
    rMinusVar = null;

    for (int i = 0; i < numGroups; ++i)
      yVar[i] = cplex.numVar(0, Double.POSITIVE_INFINITY, "y(" + i + ")");
  }


  /****************** METHODS TO ADD CONSTRAINTS *****************/

  /**
   * Adds constraints to the CPLEX model.
   * @param scenIndex index of the current number of the scenario (m).
   * @param cp the information to be used to build the global problem
   * (cutting plane instance solved)
   * @param varList the list that contains the variable data (array of integers
   * that represent the indices of variables)
   * @throws IloException 
   */
  @Override
  protected void addConstraints (int scenIndex, CuttingPlaneOnly cp,
                                                ArrayList<StochCP.VariableData> varList)
          throws IloException {

    for (Integer key: cp.getConstraintMap().keySet()) {

      LinearConstraint lc  = (LinearConstraint) cp.getConstraintMap().get (key);
      IloLinearNumExpr lin = cplex.linearNumExpr();

      double coefs[] = lc.getCoef();
      for (int i=0; i<coefs.length; ++i)
        if (coefs[i] != 0) {
          int type  = varList.get (i).type;
          int group = varList.get(i).group;
          // type<0 marks staffing and type>=0 a flow variable for this scenario. Entries with
          // group<0 are dropped.
          if ((type < 0) && (group >= 0)) {
            lin.addTerm (coefs[i], yVar[group]);
          } else if ((type >= 0) && (group >= 0)) {
            lin.addTerm (coefs[i], flowVarMap.get ("w:" + type + "," + group + "," + scenIndex));
          }
        }


      // Every cut is enforced in every scenario. There is no scenario selection in this model.
      switch (lc.getSense()) {
        case GE:
          cplex.addGe (lin, lc.getRhs());
          break;
        case EQ:
          cplex.addEq (lin, lc.getRhs());
          break;
        case LE:
          cplex.addLe (lin, lc.getRhs());
          break;
      }
    }
  }

}
