package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.util.HashMap;

import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneOptimizer;
import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParams;
import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneTest;
import umontreal.iro.lecuyer.ccoptim.cp.LinearConstraint;
import umontreal.iro.lecuyer.ccoptim.cp.OptimizerException;
import umontreal.iro.lecuyer.ccoptim.cp.StaffingSolution;
import umontreal.iro.lecuyer.ccoptim.cp.SubgradientInfo;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * A cutting plane optimizer that always runs without local search and without max flow cuts.
 */
public class CuttingPlaneOnly extends CuttingPlaneOptimizer {

	/**
	 * Creates the optimizer with local search and max flow cuts disabled.
	 * 
	 * @param cc
	 *            the given call center model
	 * @param cutParams
	 *            the cutting plane parameters
	 * @param cpTest
	 *            the cutting plane test to be used
	 * @param eval
	 *            the contact center evaluator class
	 */
	public CuttingPlaneOnly(CallCenter cc, CuttingPlaneParams cutParams,
			CuttingPlaneTest cpTest, ContactCenterEval eval) {
		super(cc, cutParams, cpTest, eval);

		if (this.verbose && cutParams.useLocalSearch) {
			System.out.println("Disabling local search in CP.");
		}
		// The flags are cleared only after the superclass constructor has run, so that constructor
		// still sees the caller's values. The caller's cutParams object is changed as well.
		cutParams.useLocalSearch = false;

		if (this.verbose && cutParams.solveWithMaxFlowCut) {
			System.out.println("Disabling max flow cut network in CP.");
		}
		cutParams.solveWithMaxFlowCut = false;
	}

	/**
	 * Returns the internal map as is; changes by the caller affect the optimizer.
	 */
	public HashMap<Integer, LinearConstraint> getConstraintMap() {
		return constraintMap;
	}

	public HashMap<String, Integer> getVarIndexMap() {
		return varIndexMap;
	}

	@Override
	protected boolean addSubGradientConstraint(SubgradientInfo subgInfo)
			throws OptimizerException {
		return super.addSubGradientConstraint(subgInfo);
	}

	/**
	 * Runs the solver once and replaces optSolution with the current staffing and its cost.
	 */
	protected StaffingSolution solveInstance() throws OptimizerException {
		solverSolve();
		optSolution = new StaffingSolution(numAgents,
				getStaffingCost(numAgents));
		return optSolution;
	}

	protected void setCuttingPlaneTest(CuttingPlaneTest cpTest) {
		this.cpTest = cpTest;
	}

	protected void setCallCenter(CallCenter cc){
	  this.cc = cc;
	}
}
