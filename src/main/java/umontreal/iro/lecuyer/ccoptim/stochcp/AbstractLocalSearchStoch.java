package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * Provides the basic data structures for descent local search heuristic for
 * stochastic call center staffing problems.
 * 
 */
public abstract class AbstractLocalSearchStoch implements LocalSearchStoch {
	/**
	 * Stays null until a subclass assigns it; getBestSolution returns it as is.
	 */
	protected StochSolution bestSolution = null;
	protected int numCPU = 1;
	protected final int numGroups;
	protected final int currPeriod;
	protected final int numScenarios;
	protected final int numTypes;
	protected double[] rMinusCost;
	protected double[] rPlusCost;
	protected final ScenariosParams scenParams;
	protected final List<? extends CallCenterSim> simList;
	protected final List<SimParams> simpList;
	protected double[] staffCost;
	protected boolean verbose = true;

	/**
	 * Creates the local search heuristic given the scenario parameters
	 * defining the call center, the list of {@code SimParams} instances for the
	 * scenarios, and the staffing cost vector. This constructor will unmarshal
	 * the XML files that define the scenarios and create new simulators for all
	 * of them.
	 * 
	 * @param scenParams
	 *            the scenario parameters.
	 * @param simpList
	 *            the list of simulation parameters for the scenarios.
	 * @param staffCost
	 *            the staffing cost vector.
	 * @throws IllegalArgumentException
	 *             if {@code simpList} does not have the same length as
	 *             {@code scenParams.numScenarios}.
	 * @throws IllegalArgumentException
	 *             if {@code staffCost.length} is different than the number of
	 *             groups of agent in the first scenario file.
	 */
	public AbstractLocalSearchStoch(ScenariosParams scenParams,
			List<SimParams> simpList, double[] staffCost) {
		this.scenParams = scenParams;
		this.simpList = simpList;
		this.staffCost = staffCost;
		this.numScenarios = scenParams.numScenarios;

		// There must be at least one scenario
		if (numScenarios < 1) {
			throw new IllegalArgumentException("There are no scenarios!");
		}
		
		// Get number of types and number of groups (must be the same for all scenarios)
		// We only load the first scenario!
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		// Only the first scenario file is read here; every other scenario is assumed to have the
		// same number of call types and agent groups.
		CallCenterParams ccp = (CallCenterParams) cnvCC.unmarshalOrExit(new File(
				scenParams.getScenarioList().get(0)
                        .getFilename()));
		numTypes = ccp.getInboundTypes().size();
		numGroups = ccp.getAgentGroups().size();

		// Check the staffing cost vector and the simulation parameters
		if (numGroups != staffCost.length) {
			throw new IllegalArgumentException(
					"Error: The staffing cost vector length must be equal to the number "
							+ "of agent groups!");
		}
		
		if (simpList.size() != scenParams.numScenarios) {
			throw new IllegalArgumentException(
					"Error: The number of SimParams elements must "
							+ "be equal to the number of scenarios!");
		}

		// Get current period and check that if we have a RepSimParams, then the
		// number of periods must be equal to 1
		SimParams simp = simpList.get(0);
		// The current period comes from the first SimParams alone and is applied to all scenarios.
		if (simp instanceof BatchSimParams) {
			currPeriod = ((BatchSimParams) simp).getCurrentPeriod();
		} else if (simp instanceof RepSimParams) {
			currPeriod = 0;
			// With RepSimParams the period is forced to 0, so a model with several periods is
			// rejected.
			if (ccp.getNumPeriods() > 1) {
				throw new IllegalArgumentException(
						"Error: call center cannot have more than 1 period "
								+ "when using RepSimParams!");
			}
		} else {
			currPeriod = 0;
		}

		// Calculate reduced plus and minus recourse cost for all agent groups
		rPlusCost = UtilStochCP.getRecoursePlusCost(scenParams, staffCost);
		rMinusCost = UtilStochCP.getRecourseMinusCost(scenParams, staffCost);

		// Both recourse vectors are indexed by agent group, like staffCost.
		if (rPlusCost.length != numGroups || rMinusCost.length != numGroups) {
			throw new IllegalArgumentException(
					"Error: Recourse cost vector size must be equal to the number of "
							+ "agent groups!");
		}

		// Build all call center descriptions and simulators and capture all
		// possible exceptions
		// If there is any error, do not continue
		ArrayList<CallCenterSim> simList = new ArrayList<CallCenterSim>(
				numScenarios);
		// The first scenario file is read again in the loop below, so it is parsed twice.
		cnvCC = new CallCenterParamsConverter();

		// Simulator m is paired with simpList.get(m), so both lists must follow the scenario order
		// of scenParams.
		for (int m = 0; m < numScenarios; ++m) {
			CallCenterParams ccParams = (CallCenterParams) cnvCC
					.unmarshalOrExit(new File(scenParams.getScenarioList()
                            .get(m).getFilename()));
			try {
				simList.add(new CallCenterSim(ccParams, simpList.get(m)));
			} catch (CallCenterCreationException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
						null, ex);
				System.err
						.println("Error: Could not create simulator for scenario: " + m);
				// Any failure to build a simulator logs the exception and ends the whole process
				// with status 4 instead of throwing, so callers cannot recover from it.
				System.exit(4);
			}
		}

		// Assigned only after every simulator is built, so the final field never holds a partial
		// list.
		this.simList = simList;
	}

	/**
	 * Creates the local search heuristic given the scenario parameters defining
	 * the call center, the staffing cost vector, and the list of
	 * {@code CallCenterSim} instances representing the simulators for each
	 * scenario. The size of the simList must be equal to the number of
	 * scenarios and the simulation parameters in each simulator must represent
	 * the simulation in its associated scenario.
	 * 
	 * @param scenParams
	 *            the scenario parameters.
	 * @param staffCost
	 *            the staffing cost vector.
	 * @param simList
	 *            the list of simulators for the scenarios.
	 */
	public AbstractLocalSearchStoch(ScenariosParams scenParams,
			double[] staffCost, List<? extends CallCenterSim> simList) {
		this.scenParams = scenParams;
		// The list is stored as given; its order must match the scenario order of scenParams.
		this.simList = simList;
		this.staffCost = staffCost;
		this.numScenarios = scenParams.numScenarios;

		// There must be at least one scenario
		if (numScenarios < 1) {
			throw new IllegalArgumentException("There are no scenarios!");
		}

		// Get number of types and number of groups (must be the same for all scenarios)
		// We only load the first scenario!
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		CallCenterParams ccp = (CallCenterParams) cnvCC
				.unmarshalOrExit(new File(scenParams.getScenarioList().get(0)
                        .getFilename()));
		numTypes = ccp.getInboundTypes().size();
		numGroups = ccp.getAgentGroups().size();

		// Check the staffing cost vector and the simulators
		if (numGroups != staffCost.length) {
			throw new IllegalArgumentException(
					"Error: The staffing cost vector length must be equal to the number "
							+ "of agent groups!");
		}

		// Checked after the first scenario file has already been read.
		if (simList.size() != numScenarios) {
			throw new IllegalArgumentException(
					"Error: The number of simulators must be equal to the "
							+ "number of scenarios!");
		}
		
		// Built from the simulators in list order, so simpList.get(m) belongs to simList.get(m).
		simpList = new ArrayList<SimParams>(numScenarios);

		for (CallCenterSim sim : simList) {
			simpList.add(sim.getSimLogic().getSimParams());
		}

		// Get current period
		SimParams simp = simpList.get(0);
		if (simp instanceof BatchSimParams) {
			currPeriod = ((BatchSimParams) simp).getCurrentPeriod();
		} else if (simp instanceof RepSimParams) {
			currPeriod = 0;
			if (ccp.getNumPeriods() > 1) {
				throw new IllegalArgumentException(
						"Error: call center cannot have more than 1 period "
								+ "when using RepSimParams!");
			}
		} else {
			currPeriod = 0;
		}

		// Calculate reduced plus and minus recourse cost for all agent groups
		rPlusCost = UtilStochCP.getRecoursePlusCost(scenParams, staffCost);
		rMinusCost = UtilStochCP.getRecourseMinusCost(scenParams, staffCost);

		if (rPlusCost.length != numGroups || rMinusCost.length != numGroups) {
			throw new IllegalArgumentException(
					"Error: Recourse cost vector size must be equal to the number of "
							+ "agent groups!");
		}
	}

	@Override
	public StochSolution getBestSolution() {
		return bestSolution;
	}

	@Override
	public int getNumCPU() {
		return numCPU;
	}

	@Override
	public abstract StochSolution optimize(StochSolution initSolution,
			int numIters, int numNeighbors);

	@Override
	public void setNumCPU(int n) {
		// Values below 1 are rejected; there is no upper bound.
		if (n < 1) {
			throw new IllegalArgumentException(
					"The number of CPU cannot be smaller than 1!");
		}
		numCPU = n;
	}

	@Override
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	@Override
	public boolean getVerbose() {
		return verbose;
	}

	/**
	 * Writes to standard output only while verbose is true, which is the default.
	 */
	protected void verbosePrint(String s) {
		if (verbose) System.out.print(s);
	}

	protected void verbosePrintln(String s) {
		if (verbose) System.out.println(s);
	}
}
