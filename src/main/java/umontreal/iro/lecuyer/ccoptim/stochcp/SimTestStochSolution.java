/*
 * For each scenario covered by a stochastic solution, builds a call center simulator from that
 * scenario's parameter file and the shared simulation parameter file, lengthens it by a factor and
 * fixes the solution's staffing for that scenario. It then runs all the simulators together
 * through UtilStochCP.multiSim. Next it reads each simulator's service level matrix, prints it for
 * the current period with a feasibility verdict, and can write full statistics to a file and
 * collect the matrices for the caller. It ends by reporting which scenarios were infeasible.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

public class SimTestStochSolution {

	/**
	 * simList is filled in the order of getCoveredScenarios, so position i in the second loop
	 * matches the i-th covered scenario, while m is that scenario's index in the scenario list.
	 */
	public static void simTest(StochSolution sol, ScenariosParams scenParams,
			String simFn, double factor, int currentPeriod, int numCPU,
			String simOutput, List<DoubleMatrix2D> slList) throws Exception {
		// Long replication
		List<CallCenterSim> simList = new ArrayList<CallCenterSim>(sol
				.getCoveredScenarios().size());
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		SimParamsConverter cnvSim = new SimParamsConverter();
		int m;
		CallCenterParams ccParams;
		for (Integer integer : sol.getCoveredScenarios()) {
			m = integer.intValue();
			ccParams = (CallCenterParams) cnvCC
					.unmarshalOrExit(new File(((ScenarioDataParams) scenParams
							.getScenarioList().get(m)).getFilename()));
			// The simulation parameter file simFn is read again for every scenario, so each
			// simulator is built from its own parsed parameters.
			CallCenterSim sim = new CallCenterSim(ccParams,
					(SimParams) cnvSim.unmarshalOrExit(new File(simFn)));
			UtilStochCP.increaseSimLength(sim, factor, true);
			sim.setEvalOption(EvalOptionType.STAFFINGVECTOR, sol
					.getEffectiveStaffing(m));
			simList.add(sim);

		}
		// Every simulation must have run here, because the loop below only reads performance
		// measures from the finished simulators.
		UtilStochCP.multiSim(simList, numCPU);
		List<Integer> infeasList = new LinkedList<Integer>();
		BufferedWriter bw = null;
		if (simOutput != null) {
			bw = new BufferedWriter(new FileWriter(simOutput));
			bw.write("Long simulation results\n");
			bw.write("Covered scenario: "+String.valueOf(sol.getCoveredScenarios())+"\n");
		}
		for (int i = 0; i < sol.getCoveredScenarios().size(); i++) {
			System.out.println("Scenario: "
					+ sol.getCoveredScenarios().get(i));
			System.out.println(UtilStochCP.formatSL((DoubleMatrix2D) simList
					.get(i).getPerformanceMeasure(
					PerformanceMeasureType.SERVICELEVEL), currentPeriod));
			// The verdict uses the simulator's call center model together with the service level
			// matrix for currentPeriod.
			boolean feas = UtilStochCP.isSLFeasible(simList.get(i)
					.getCallCenter(), (DoubleMatrix2D) simList.get(i)
					.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL),
					currentPeriod);
			System.out.println("Feasible? " + feas);
			// The list records scenario ids, not loop positions; for example, with covered
			// scenarios [3, 7], a failure at i=1 adds 7.
			if (!feas)
				infeasList.add(sol.getCoveredScenarios().get(i));
			if (bw != null) {
				bw.write("\n\n----------------------\nScenario: "
						+ sol.getCoveredScenarios().get(i)
						+ "\n");
				bw.write(simList.get(i).formatStatistics());
			}
			// Matrices are appended in covered-scenario order; existing entries in slList are
			// kept, and a null list skips this step.
			if (slList != null)
				slList.add((DoubleMatrix2D) simList.get(i)
						.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL));
		}
		if (bw != null)
			bw.close();
		System.out.println("\nLong sim results:");
		// An empty list also results when no scenario is covered, in which case the solution is
		// still reported as feasible.
		if (infeasList.isEmpty())
			System.out.println("Stochastic solution is feasible!");
		else {
			System.out.println("Infeasible stochastic solution! \nInfeasible "
					+ "scenarios: " + infeasList.toString());
		}
	}

	/**
	 * Same test without collecting service level matrices.
	 */
	public static void simTest(StochSolution sol, ScenariosParams scenParams,
			String simFn, double factor, int currentPeriod, int numCPU,
			String simOutput) throws Exception {
		simTest(sol, scenParams, simFn, factor, currentPeriod, numCPU,
				simOutput, null);
	}
}
