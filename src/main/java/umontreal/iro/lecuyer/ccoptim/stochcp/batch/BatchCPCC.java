/*
 * Runs a batch of independent stochastic cutting-plane staffing optimizations over call center
 * scenarios, then re-simulates each run's best solution with a longer simulation to check its
 * service levels against their targets, and prints summary statistics. executeBatch reads four XML
 * parameter files and loops numRuns times. Each pass builds fresh per-scenario simulation and
 * cutting-plane parameter lists for a new StochCPCC, saves the best solution in the output
 * directory, and records cost, time and rPlus/rMinus averages in Tally objects. After all runs,
 * SimTestStochSolution.simTest is called once per solution, and the returned service levels are
 * compared with the first scenario's call center targets for the staffing period taken from the
 * first optimization.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp.batch;

import cern.colt.Arrays;
import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParams;
import umontreal.iro.lecuyer.ccoptim.stochcp.ScenarioDataParams;
import umontreal.iro.lecuyer.ccoptim.stochcp.ScenariosParams;
import umontreal.iro.lecuyer.ccoptim.stochcp.SimTestStochSolution;
import umontreal.iro.lecuyer.ccoptim.stochcp.StochCPCC;
import umontreal.iro.lecuyer.ccoptim.stochcp.StochCPParams;
import umontreal.iro.lecuyer.ccoptim.stochcp.StochSolution;
import umontreal.iro.lecuyer.ccoptim.stochcp.StochSolutionConverter;
import umontreal.iro.lecuyer.ccoptim.stochcp.UtilStochCP;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.stat.Tally;

/**
 * The only instance methods are reached through main or WithLog.main, since the constructor is
 * private.
 */
public class BatchCPCC {

	private BatchCPCC () {}
	
	/** Log filename */
	public static String logFilename = "batchlog-cpcc.txt";
	
	/** SL tolerance to verify the feasibility of the solution on test scenarios */
	public static double slTol = 0.002;
	
	/** If true, print log by redirecting standard out. False by default. */  
	public boolean printLog = false;
	
	
	/**
	 * Expects exactly six arguments and exits with status 1 on a wrong count or an existing output
	 * directory, and with status 2 when the scenario file declares fewer than one scenario. Writes
	 * sol-cpcc.runN.xml and sim-cpcc.runN.txt for each run N into the newly created directory.
	 */
	public void executeBatch(final String [] args) throws Exception {
		
		if (args.length != 6) {
			System.err.println ("Arguments: <stoch CP params> <call center scenarios file> <simulation file>" +
					" <cutting plane optimizer file> <num runs> <output dir>");
			System.exit (1);
		}
		
		System.out.println ("Executing " + StochCPCC.class.getCanonicalName ());
		
		String scpParamsFn = args[0];
		String scenParamsFn = args[1];
		String simParamsFn = args[2];
		String cutParamsFn = args[3];
		int numRuns = Integer.parseInt (args[4]);
		String outputDir = args[5];
		
		if (outputDir == null) {
			System.err.println("Missing batch output directory!");
			System.exit(1);
		}
		
		File dir = new File(outputDir);
		// Each run's files have fixed names built from the run number, so an existing directory
		// could hold files from an earlier batch with the same names.
		if (dir.exists()) {
			System.err.println ("Directory " + outputDir + " already exists!");
			System.exit(1);
		}
		else
			dir.mkdirs();
		
		
		PrintStream log = null;
		
		///////////// DEBUG /////////////////////
		if (printLog) {
			File outputFile = new File(dir.getPath() + File.separator + logFilename);
			System.out.println ("output file : " + outputFile);
			log = new PrintStream(outputFile);
			System.setOut (log);
			System.out.println ("Executing " + StochCPCC.class.getCanonicalName ());
		}
		///////////// DEBUG /////////////////////
		
		// Unmarshall the call center stochastic cutting plane params
		JAXBContext context = JAXBContext.newInstance (StochCPParams.class);
		Unmarshaller um = context.createUnmarshaller ();
		StochCPParams scpParams = (StochCPParams) um.unmarshal (new FileReader (scpParamsFn));
		
		// Unmarshall the scenario params
		context = JAXBContext.newInstance (ScenariosParams.class);
		um = context.createUnmarshaller ();
		ScenariosParams scenParams = (ScenariosParams) um.unmarshal (new FileReader (scenParamsFn));
		
		int numScen = scenParams.numScenarios;
		
		if (numScen < 1) {
			System.out.println ("No scenario defined in the stochastic optimization! Stopping execution.");
			System.exit (2);
		}
		
		System.out.println ("Executing batch of " + numRuns + " runs.");
		
		// Converter for the simulation params
		SimParamsConverter cnvSim = new SimParamsConverter();
		
		// This one unmarshaller is reused both for the base cutting-plane file and for every
		// per-scenario copy parsed inside the run loop.
		context = JAXBContext.newInstance (CuttingPlaneParams.class);
		um = context.createUnmarshaller();		

		Clock clock = new RealTimeClock();
		
		DateFormat datef = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG);
		
		System.out.println ("\nStart time: " + datef.format (new Date()));
		System.out.println ("\nParameter files:");
		System.out.println ("StochCP file: " + scpParamsFn);
		System.out.println ("Scenario file: " + scenParamsFn);
		System.out.println ("Simulator file: " + simParamsFn);
		System.out.println ("Cutting-plane file: " + cutParamsFn);
		System.out.println();
		
		SimParams simParams;
		// This instance only serves to print the simulation settings below; each run parses the
		// file again for its own scenario list.
		simParams = cnvSim.unmarshalOrExit (new File (simParamsFn));
		
		CuttingPlaneParams cutParams = (CuttingPlaneParams) um.unmarshal (new FileReader (cutParamsFn));
		
		
		if (simParams instanceof BatchSimParams) {
			System.out.println ("Optimization period: " + cutParams.currentPeriod);
			System.out.println ("Sim batchsize: " + ((BatchSimParams) simParams).getBatchSize().toString());
			System.out.println ("Sim minbatches: " + ((BatchSimParams) simParams).getMinBatches());
			System.out.println ("Sim warmupbatches: " + ((BatchSimParams) simParams).getWarmupBatches());
		}
		else if (simParams instanceof RepSimParams) {
			System.out.println ("Sim minReplications: " + ((RepSimParams) simParams).getMinReplications());
		}
		
		System.out.println ();
		
		List<StochSolution> solList = new ArrayList<StochSolution> (numRuns);
		List<Double> timeSecList = new ArrayList<Double> (numRuns);
		
		Tally costTally = new Tally ("Solution cost");
		Tally costFeasTally = new Tally ("Feasible solution cost");
		Tally timeTally = new Tally ("Time sec");
		Tally sumRPlusTally = new Tally ("Average sum rPlus over covered scenarios");
		Tally sumRMinusTally = new Tally ("Average sum rMinus over covered scenarios");
		
		
		// A value of -1 means "not yet known"; it is filled from the first run's optimizer and
		// then used for every feasibility test and service-level target lookup, so later runs'
		// staffing periods are not read.
		int staffPeriod = -1;
	
		for (int run = 1; run <= numRuns; run++) {
			
			Clock runClock = new RealTimeClock();
			
			System.out.println ("\n====================================");
			System.out.println ("Starting run : " + run + " / " + numRuns);
			
			// Every scenario in every run gets its own freshly parsed SimParams and
			// CuttingPlaneParams objects instead of sharing one instance across scenarios or runs.
			List<SimParams> simpList = new ArrayList<SimParams> (numScen);
			List<CuttingPlaneParams> cutpList = new ArrayList<CuttingPlaneParams> (numScen);
			
			for (int i = 0; i<numScen; i++) {
				simpList.add (cnvSim.unmarshalOrExit (new File (simParamsFn)));
				cutpList.add ((CuttingPlaneParams)um.unmarshal (new FileReader (cutParamsFn)));
			}
			
			StochCPCC scp = new StochCPCC (scpParams, scenParams, simpList, cutpList);
			
			
			// optimize must complete before getStaffingPeriod and getBestSolution are read from
			// the same optimizer.
			scp.optimize();
			
			// get the staffing period from the scp (only the first execution)
			if (staffPeriod < 0)
				staffPeriod = scp.getStaffingPeriod();
			
			StochSolution bestSol = scp.getBestSolution();
			
			StochSolutionConverter.marshall (bestSol, new File (dir.getPath() + File.separator + "sol-cpcc.run" + run + ".xml"));
			
			System.out.println ("\nFINAL SOLUTION:");
			
			System.out.println (bestSol);
			
			solList.add (bestSol);
			
			// runClock starts at the top of the iteration, so the time includes parameter parsing,
			// optimization, writing the solution XML and printing it.
			double timeSec = runClock.getSeconds();
			
			System.out.println ("\nFinished run in time: " + timeSec + " sec");

			timeTally.add(timeSec);
			timeSecList.add(timeSec);
			costTally.add(bestSol.getCost());
			// Each run contributes one value per tally, namely the solution's average over its
			// covered scenarios.
			sumRPlusTally.add(UtilStochCP.getAverageCoverRPlus (bestSol));
			sumRMinusTally.add(UtilStochCP.getAverageCoverRMinus(bestSol));
		}
		
		
		System.out.println ("\n\n=============== Finished batch optimization ===============");
		
		
		// Lists are zero-based and were filled in run order, so run N sits at index N-1.
		for (int run = 1; run <= numRuns; run++)  {
			
			StochSolution sol = solList.get (run-1);
			
			System.out.println ("\nRun " + run + ": ");
			System.out.println ("staffing: " + Arrays.toString (sol.getStaffing()));
			System.out.printf ("cost: %.3f \n", sol.getCost());
			System.out.printf ("time: %.3f sec \n", timeSecList.get (run-1));
		}
		
		// Passed to simTest as the simulation increase factor for the test simulations.
		double simTestFactor = 20.;
		
		System.out.println ("\nTesting the feasibility of the scenarios.");
		System.out.println ("Sim increase factor: " + simTestFactor);
		
		List<List<DoubleMatrix2D>> slRunList = new ArrayList<List<DoubleMatrix2D>> (numRuns);
		
		for (int run = 1; run <= numRuns;  run++) {
			StochSolution sol = solList.get (run-1); 
			// simTest fills this list; the feasibility check below reads whatever matrices it
			// contains, one list per run in slRunList.
			List<DoubleMatrix2D> slList = 
				new ArrayList<DoubleMatrix2D> (sol.getCoveredScenarios().size());
			
			slRunList.add (slList);
			
			SimTestStochSolution.simTest (sol, scenParams, simParamsFn, 
					simTestFactor, staffPeriod, scpParams.numCPU, 
					dir.getPath() + File.separator + "sim-cpcc.run" + run + ".txt", slList);
		}

		// Verify SL constraint
		Tally slGapTally = new Tally ("SL gap");
		Tally slNegCountTally = new Tally ("SL neg count");

		System.out.println ("Computing SL feasibility with SL tol : " + slTol);
		
		// Load a CallCenter to get the service level targets
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		// Targets come from the call center of the first scenario only, and those same targets are
		// applied to the service levels of every scenario.
		CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit
				(new File (((ScenarioDataParams) scenParams.getScenarioList().get (0)).getFilename()));
		
		CallCenter cc = new CallCenter (ccParams);
		cc.create ();
		
		ServiceLevelParamReadHelper slp = cc.getServiceLevelParams(0);
		
		for (int run = 1; run <= numRuns;  run++) {
			List<DoubleMatrix2D> slList = slRunList.get (run-1);
			int slNegCount = 0; 
			// For each matrix row i, column 0 is compared with target(i, staffPeriod) minus slTol.
			// Example: with target 0.80 and slTol 0.002, a value of 0.79 is below 0.798, so it
			// counts and adds a gap of 0.01; 0.799 does not count, and NaN entries are skipped.
			for (DoubleMatrix2D sl : slList) {
				for (int i=0; i< sl.rows(); i++) {
					if ((!Double.isNaN (sl.get (i, 0))) && 
							sl.get (i, 0) < slp.getTarget (i, staffPeriod) - slTol) {
								slGapTally.add (Math.max (0, slp.getTarget (i, staffPeriod) - sl.get (i, 0)));
								slNegCount++;
					}
				}
			}
			// A run is feasible only when no row of any of its matrices fell short. Infeasible
			// runs add their shortfall count and feasible runs add their cost, so
			// slNegCountTally.numberObs() is the number of infeasible runs used in the proportion
			// below (for example 3 of 10 runs gives 0.300).
			if (slNegCount > 0) {
				slNegCountTally.add (slNegCount);
			}
			else {
				costFeasTally.add (solList.get (run-1).getCost());	
			}
		}
		
		
		// Print the batch stat
		
		System.out.println ("\n\n================ Batch Stat ================");
		
		System.out.println ("\nCost:");
		System.out.printf ("avg: %.3f , ", costTally.average());
		
		System.out.printf ("std: %.3f , ", costTally.standardDeviation());
		System.out.printf ("min: %.3f , ", costTally.min());
		System.out.printf ("max: %.3f \n", costTally.max());
		
		System.out.println ("\nAverage sum of rPlus over covered scenarios:");
		System.out.printf ("avg: %.3f , ", sumRPlusTally.average());
		System.out.printf ("std: %.3f \n", sumRPlusTally.standardDeviation());
		
		System.out.println ("\nAverage sum of rMinus over covered scenarios:");
		System.out.printf ("avg: %.3f , ", sumRMinusTally.average());
		System.out.printf ("std: %.3f \n", sumRMinusTally.standardDeviation());
		
		System.out.println ("\nTime (sec):");
		System.out.printf ("avg: %.3f , ", timeTally.average());
		System.out.printf ("std: %.3f , ", timeTally.standardDeviation());
		System.out.printf ("min: %.3f , ", timeTally.min());
		System.out.printf ("max: %.3f \n", timeTally.max());
		
		System.out.printf ("\nProportion of runs with infeasible solution: %.3f \n",
				(double) slNegCountTally.numberObs()/numRuns);
		
		System.out.println ("SL tol: " + slTol);
		
		System.out.println ("\nFeasible solution cost:");
		// Feasible-cost statistics are printed only when at least one run passed the check.
		if (costFeasTally.numberObs()>0) {
			System.out.printf ("avg: %.3f , ", costFeasTally.average());
			System.out.printf ("std: %.3f , ", costFeasTally.numberObs() > 0 ? costFeasTally.standardDeviation() : " N/A (less than 2 obs)");
			System.out.printf ("min: %.3f , ", costFeasTally.min());
			System.out.printf ("max: %.3f \n", costFeasTally.max());
		}
		else
			System.out.println ("No feasible solution.");
		
		// The pattern always shows three decimals and omits a leading zero, so 2.5 prints as
		// "2.500" and 0.25 as ".250".
		DecimalFormat df = new DecimalFormat ("#.000");
		
		System.out.println ("\nNumber of infeasible covered scenarios among the infeasible solutions:");
		// The average needs at least one observation and the standard deviation at least two,
		// otherwise the N/A text is printed instead.
		System.out.printf ("avg: %s , ", slNegCountTally.numberObs() > 0 ? df.format (slNegCountTally.average()) : " N/A (no obs)");
		System.out.printf ("std: %s \n", slNegCountTally.numberObs() > 1 ? df.format (slNegCountTally.standardDeviation()) : " N/A (less than 2 obs)");
		
		System.out.println ("\nSL gap to target over all infeasible covered scenarios:");
		System.out.printf ("avg: %s , ", slGapTally.numberObs() > 0 ? df.format (slGapTally.average()) : " N/A (no obs)");
		System.out.printf ("std: %s \n", slGapTally.numberObs() > 1 ? df.format (slGapTally.standardDeviation()) : " N/A (less than 2 obs)");
		// clock was started before the simulation and cutting-plane files were read, so this total
		// covers all runs and the feasibility tests.
		System.out.println ("\nFinished after: " + clock.getSeconds() + " sec");
		
		// log is non-null only when printLog was set.
		if (log != null)
			log.close();
		
	}
	
	/**
	 * Runs the batch with output on the console.
	 */
	public static void main(String[] args) throws Exception {
		BatchCPCC batch = new BatchCPCC ();
		batch.executeBatch (args);
	}
	
	///////////// DEBUG /////////////////////
	public final static class WithLog {
		private WithLog () {}
		public static void main (String [] args) throws Exception {
			BatchCPCC batch = new BatchCPCC ();
			batch.printLog = true;
			batch.executeBatch (args);
		}	
	}
}
