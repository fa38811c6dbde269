/*
 * Solves a stochastic call-center staffing problem with a chance constraint by alternating between
 * one CPLEX master problem and per-scenario cutting-plane models. optimize() first runs the
 * cutting plane on every scenario in parallel. It then repeatedly solves the master problem, reads
 * back staffing, recourse and scenario-coverage values, and simulates only the covered scenarios.
 * For each infeasible scenario it adds cuts in parallel, until all covered scenarios pass or an
 * iteration or time limit is hit. bestSolution, inherited state, holds the result, which
 * getCoveredScenarios() and main read after optimize() returns. main loads four XML parameter
 * files, runs the optimizer, writes the solution and re-tests it by simulation; WithLog sends that
 * same run's standard output to a file.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParams;
import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneTest;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * An implementation of Stochastic CP with chance constraints.
 * 
 */
public class StochCPCC extends StochCP {

  /**
   * Only stored and returned by the accessors shown here; set it before optimize() so it is in
   * place for the whole run.
   */
  protected ScenarioFixer scenFixer = null;
  
/**
   * Constructor.
   * 
   * @param scpParams optimizer params
   * @param scenParams scenario params
   * @param simpList simulator params for each scenario
   * @param cutpList cutting-plane params for each scenario
   */
  public StochCPCC(StochCPParams scpParams, ScenariosParams scenParams,
          List<SimParams> simpList, List<CuttingPlaneParams> cutpList) {
      super(scpParams, scenParams, simpList, cutpList);
  }

  /**
   * Execute the stochastic optimization method.
   * 
   * @throws IloException
   */
  @Override
  public void optimize() throws IloException {
    // Elapsed seconds from this clock drive both the time-limit stop inside the loop and the time
    // budget handed to local search.
    Clock clock = new RealTimeClock();
    
    // create simulators
    List<? extends CallCenterSim> ccsList = createListSimulator();

    // backup orignal SL target
    double[][] origSLTarget = getSLTargets(ccsList.get(0));

    // Tolerances are applied before the scenario cutting planes run, so those models are built
    // against the tolerance-adjusted targets.
    for (CallCenterSim sim : ccsList) {
        // apply target SL tolerance (to call type and global)
       applyTargetSLTol(sim);
    }

    // optimize cutting plane scenarios in parallel
    List<CuttingPlaneOnly> cpList = optimizeScenarios(scpParams.numCPU, ccsList);

    // reset to original SL targets
    if (scpParams.resetTargetSLCP) {
        // With resetTargetSLCP false, this reset is instead done after the master loop, just
        // before local search, so every path restores the targets exactly once.
        verbosePrintln("\nChanging new simulators with original SL targets");
        for (CallCenterSim sim : ccsList) {
            resetSLTargets(sim, origSLTarget);
        }
    }

    // tests the solution
    List<CuttingPlaneTest> simList = new ArrayList<CuttingPlaneTest>(cpList.size());
    // One test per scenario in the same order as cpList, so later simList.get(i) and cpList.get(i)
    // both refer to scenario i.
    for (CuttingPlaneOnly cp : cpList) {
        simList.add(cp.getCuttingPlaneTest());
    }

    // show cost information
    verbosePrintln("\nCost vectors:");
    // Per-agent costs come from the first scenario's cutting plane; the recourse costs printed
    // below are derived from them through scenParams.
    verbosePrintln("staffing cost: " + Arrays.toString(cpList.get(0).getPerAgentCost()));
    verbosePrintln("rPlus cost: " + Arrays.toString(
            UtilStochCP.getRecoursePlusCost(scenParams, cpList.get(0).getPerAgentCost())));
    verbosePrintln("rMinus cost: " + Arrays.toString(
            UtilStochCP.getRecourseMinusCost(scenParams, cpList.get(0).getPerAgentCost())));

    boolean finished = false;
    int it = 0;

    List<Integer> bestCoveredScenarios;

    // Assigned on every pass of the do-while loop, which runs at least once, so rp is set when
    // local search reads rp.staffCost after the loop.
    RecourseCCProblem rp;

    // The CPLEX limits are only printed and applied when solving as an IP; a non-positive value
    // leaves that CPLEX parameter untouched.
    if (scpParams.solveIP) {
        verbosePrintln("\nCplex parameters:");
        if (scpParams.cplexTiLim > 0.0) {
            verbosePrintln("Cplex TiLim: " + scpParams.cplexTiLim + " sec");
        }
        if (scpParams.cplexEpGap > 0.0) {
            verbosePrintln("Cplex EpGap: " + scpParams.cplexEpGap);
        }
        if (scpParams.cplexTreLim > 0.0) {
            verbosePrintln("Cplex TreLim: " + scpParams.cplexTreLim);
        }
    }

    // iterate
    do {
        // it starts at 1 for the first master solve and is compared with maxStochIter after each
        // solution is tested.
        ++it;
        verbosePrintln("\nStarting iteration: " + it);

        if (scenParams.useRecourse) {
            rp = new RecourseCCProblem(cc, scenParams, cpList, scpParams.solveIP);
        } else {
            verbosePrintln("Do not use recourse variables.");
            // NoRecourseCCProblem is held in the RecourseCCProblem variable; in this branch the
            // rPlus and rMinus arrays below are never filled and stay all zero.
            rp = new NoRecourseCCProblem(cc, scenParams, cpList, scpParams.solveIP);
        }

        // A fresh IloCplex model is built from cpList on every iteration, so any state the cut
        // workers left in each CuttingPlaneOnly during the previous pass is included.
        IloCplex cplex = rp.buildProblem(cpList);

        if (scpParams.solveIP) {
            // add imposed CPLEX termination parameters
            if (scpParams.cplexTiLim > 0.0) {
                cplex.setParam(IloCplex.DoubleParam.TiLim, scpParams.cplexTiLim);
            }
            if (scpParams.cplexEpGap > 0.0) {
                cplex.setParam(IloCplex.DoubleParam.EpGap, scpParams.cplexEpGap);
            }
            if (scpParams.cplexTreLim > 0.0) {
                cplex.setParam(IloCplex.DoubleParam.TreLim, scpParams.cplexTreLim);
            }
        }
        
        // disable CPLEX verbose
        if (!scpParams.verbose)
            cplex.setOut(null);
        
        // solve problem
        // arrays to store solution
        int[] ySol = new int[numGroups];
        // Recourse and coverage arrays are indexed [group][scenario]; ySol holds one staffing
        // level per group.
        int[][] rPlusSol = new int[numGroups][numScenarios];
        int[][] rMinusSol = new int[numGroups][numScenarios];
        int[][] zSol = new int[numGroups][numScenarios];
        int[] scenSol = new int[numScenarios];

        cplex.solve();
        cplex.getStatus();

        //debug
        cplex.exportModel("stochcc.lp");

        // store the solution
        for (int i = 0; i < numGroups; i++) {
            // Rounding then casting turns an IP value such as 2.9999997 into 3; in LP mode a
            // fractional 3.4 becomes 3, and correctRounding adjusts these values afterwards.
            ySol[i] = (int) Math.round(cplex.getValue(rp.yVar[i]));

            // do not add this part if the problem has no recourse variables
            if (scenParams.useRecourse) {
                for (int m = 0; m < numScenarios; m++) {
                    // Only read when the model has recourse variables; otherwise rp.rPlusVar and
                    // rp.rMinusVar are not queried.
                    rPlusSol[i][m] = (int) Math.round(cplex.getValue(rp.rPlusVar[i][m]));
                    rMinusSol[i][m] = (int) Math.round(cplex.getValue(rp.rMinusVar[i][m]));
                }
            }
            for (int m = 0; m < numScenarios; m++) {
                   zSol[i][m] = (int) Math.round(cplex.getValue(rp.zVar[i][m]));
            }
           
        }

        // A new list is built each iteration; a scenario counts as covered when its indicator
        // rounds to 1, e.g. 0.6 counts and 0.4 does not.
        bestCoveredScenarios = new ArrayList<Integer>();
        for (int m = 0; m < numScenarios; ++m) {
            scenSol[m] = (int) Math.round(cplex.getValue(rp.scenVar[m]));
            // scenSol is an int, so this test is the same as scenSol[m] >= 1.
            if (scenSol[m] > 0.99999) {
                bestCoveredScenarios.add(m);
            }
        }

        // All getValue calls must come before end(), since the values are read from the solver
        // that end() releases.
        cplex.end();

        System.gc();

        // round solution
        if (!scpParams.solveIP) {
            // Only the LP relaxation needs this correction; IP values are already integral after
            // rounding.
            UtilStochCP.correctRounding(ySol, rPlusSol, rMinusSol);
        }
        
        // Cost is computed on the rounded values and only over the covered scenarios.
        final double objValue = UtilStochCP.computeCost(ySol, rPlusSol, rMinusSol,
            rp.staffCost, scenParams, bestCoveredScenarios);

        // Overwritten on each iteration, so after the loop it holds the last master solution,
        // which local search then starts from.
        bestSolution = new StochSolution(ySol, rPlusSol, rMinusSol, objValue,
                bestCoveredScenarios);

        verbosePrintln("\n" + bestSolution.toString());

        // test the feasibility of the covered scenarios
        verbosePrintln("\nTesting the feasibility of the covered scenarios.");
        // Only covered scenarios are simulated, at currPeriod; the returned scenario indices are
        // later used to index simList and cpList.
        final List<Integer> infeasList = getInfeasibleScenarios(bestSolution, simList, 
                bestCoveredScenarios, currPeriod);
        
        // All three stop checks run independently and any one ends the loop; with maxStochIter =
        // 1, exactly one solve and one feasibility test happen.
        if (infeasList.isEmpty()) {
           verbosePrintln("\nAll covered scenarios are SL-tol feasible!");
            finished = true;
        }
        
        // reach maximum iterations limit!
        if (it >= scpParams.maxStochIter) {
            verbosePrintln("\nReached maximum number of cutting-plane iterations!");
            finished = true;
        }

        // reach CPU time limit!
        if (clock.getSeconds() >= scpParams.maxCPUSec) {
            verbosePrintln("\nReached maximum time limit: " + scpParams.maxCPUSec);
            finished = true;
        }

        if (!finished) {
            verbosePrintln("These scenarios are infeasible: " + infeasList.toString());

            // add linear constraints
            System.out.println("Adding new subgradient cuts.");

            // create workers that add cuts and solve in parallel
            final List<AddConstraintWorker> cutWorkList
                    = new ArrayList<AddConstraintWorker>(infeasList.size());

            // One worker per infeasible scenario, each given that scenario's effective staffing
            // from the current solution, its simulator test and its own cutting plane.
            for (final int i : infeasList) {
                cutWorkList.add(
                    new AddConstraintWorker(i, 
                                            bestSolution.getEffectiveStaffing(i),
                                            simList.get(i),
                                            cpList.get(i)
                    )
                );
            }

            // execute the workers
            ExecutorService executor = Executors.newFixedThreadPool(scpParams.numCPU);
            for (final AddConstraintWorker work : cutWorkList) {
                executor.execute(work);
            }
            // shutdown() accepts no new work, and the wait that follows blocks until every worker
            // finishes, so the next buildProblem(cpList) never sees half-added cuts.
            executor.shutdown();
            try {
                // practically no wait limit
                executor.awaitTermination(9999L, TimeUnit.MINUTES);
            } catch (InterruptedException ex) {
                // An interrupt during the wait stops the whole program with exit code 1 rather
                // than continuing with a partial set of cuts.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                        "Error while add constraint and solving in parallel", ex);
                System.exit(1);
            }
        }
        
    } while (!finished);
    
    for (CuttingPlaneOnly cp: cpList) {
        // Solvers are freed only after the loop, because cut workers need them on every non-final
        // iteration.
        cp.freeSolver();
    }
    
    verbosePrintln("\nFinished solving the linear problem!");
    verbosePrintln("Required " + it + " iterations.");
    verbosePrintln("Execution time: " + clock.getSeconds() + " sec\n");

    // reset to original SL targets if we have not done it yet!
    if (!scpParams.resetTargetSLCP) {
        for (CallCenterSim sim : ccsList) {
            resetSLTargets(sim, origSLTarget);
        }
    }
    
    // execute local search - try to reduce over-staffing and improve SL
    // max time is computed given what is remaining
    final int timeLeft = (int) Math.ceil(scpParams.maxCPUSec - clock.getSeconds());

    // timeLeft is ceil(maxCPUSec - elapsed); e.g. 600 s allowed with 587.2 s used gives 13, and it
    // is zero or negative when the time limit already stopped the loop.
    if (scpParams.useLocalSearch) {
        verbosePrintln("Executing local search with remaining time: " + timeLeft + " sec.");
        // Uses the staffing costs from the last iteration's problem and the simulators, whose
        // targets have by now been reset to the originals.
        localSearch(rp.staffCost, ccsList, timeLeft);
    }
    
    verbosePrintln(bestSolution.toString());
    
    verbosePrintln("\nFinished solving the stochastic staffing with chance constraint!");
    verbosePrintln("Total execution time: " + clock.getSeconds() + " sec");

  }
  
  /**
   * Return the scenarios that are proven to satisfy the chance constraint
   * in this solution.
   * @return scenarios in the solution
   */
  public List<Integer> getCoveredScenarios() {
      // bestSolution is set only inside optimize(), so calling this first fails rather than
      // returning an empty list.
      if (bestSolution == null) {
          throw new IllegalStateException("Error: no solution available. The optimization has not been executed!");
      }
      
      return bestSolution.getCoveredScenarios();
  }
  
  /**
   * Add a ScenarioFixer object to the optimizer. 
   * This should be done before calling {@link #optimize()}.
   * @param sf scenario fixer to set
   */
  public void setScenarioFixer(ScenarioFixer sf) {
      this.scenFixer = sf;
  }
  
  /**
   * Retrieve the scenario fixer used during the optimization.
   * @return the scenario fixer
   */
  public ScenarioFixer getScenarioFixer() {
      return this.scenFixer;
  }
  
  /**
   * Command line interface for the stochastic CP algorithm.
   *
   * @param args
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    // Exactly four paths are required, in the order stochastic params, scenarios, simulation,
    // cutting plane.
    if (args.length != 4) {
      System.err.println("Arguments: <stoch CP params> <call center scenarios file> "
              + "<simulation file> "
              + "<cutting plane optimizer file>");
      System.exit(-1);
    }

    String scpParamsFn = args[0];
    String scenParamsFn = args[1];
    String simParamsFn = args[2];
    String cutParamsFn = args[3];

    // Each parameter type is read with its own JAXB context and unmarshaller.
    JAXBContext context = JAXBContext.newInstance(StochCPParams.class);
    Unmarshaller um = context.createUnmarshaller();
    StochCPParams scpParams = (StochCPParams) um.unmarshal(new FileReader(scpParamsFn));

    context = JAXBContext.newInstance(ScenariosParams.class);
    um = context.createUnmarshaller();
    ScenariosParams scenParams = (ScenariosParams) um.unmarshal(new FileReader(scenParamsFn));
    int numScen = scenParams.numScenarios;
    
    // Zero scenarios ends the run with exit code 2 before any simulator or optimizer is created.
    if (numScen < 1) {
        System.out.println("No scenario defined in the stochastic optimization! Stopping execution.");
        System.exit(2);
    }

    // The cutting-plane unmarshaller created just below is reused for the first read and for every
    // per-scenario copy.
    SimParamsConverter cnvSim = new SimParamsConverter();
    context = JAXBContext.newInstance(CuttingPlaneParams.class);
    um = context.createUnmarshaller();

    // start measuring execution time
    Clock clock = new RealTimeClock();
    DateFormat date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    System.out.println("\nStart time: " + date.format(new Date()));

    System.out.println("\nParameter files:");
    System.out.println("StochCP file: " + scpParamsFn);
    System.out.println("Scenario file: " + scenParamsFn);
    System.out.println("Simulator file: " + simParamsFn);
    System.out.println("Cutting-plane file: " + cutParamsFn);
    System.out.println();

    // This first read is only used to print the run settings; each scenario gets its own copy in
    // the loop below.
    SimParams simParams = (SimParams) cnvSim.unmarshalOrExit(new File(simParamsFn));
    CuttingPlaneParams cutParams = (CuttingPlaneParams) um.unmarshal(new FileReader(cutParamsFn));

    // Batch runs report period and batch settings, replication runs their minimum replications;
    // other types print nothing here.
    if (simParams instanceof BatchSimParams) {
        System.out.println("Optimization period: " + cutParams.currentPeriod);
        System.out.println("Sim batchsize: " + ((BatchSimParams) simParams).getBatchSize().toString());
        System.out.println("Sim minbatches: " + ((BatchSimParams) simParams).getMinBatches());
        System.out.println("Sim warmupbatches: " + ((BatchSimParams) simParams).getWarmupBatches());
    } else if (simParams instanceof RepSimParams) {
        System.out.println("Sim minReplications: " + ((RepSimParams) simParams).getMinReplications());
    }

    System.out.println();

    List<SimParams> simpList = new ArrayList<SimParams>(numScen);
    List<CuttingPlaneParams> cutpList = new ArrayList<CuttingPlaneParams>(numScen);

    // Re-reading the same files yields separate parameter objects per scenario, so no two
    // scenarios share a SimParams or CuttingPlaneParams instance.
    for (int i = 0; i < numScen; i++) {
      simpList.add((SimParams) cnvSim.unmarshalOrExit(new File(simParamsFn)));
      cutpList.add((CuttingPlaneParams) um.unmarshal(new FileReader(cutParamsFn)));
    }

    // optimize the call centers
    final StochCPCC scp = new StochCPCC(scpParams, scenParams, simpList, cutpList);
    scp.optimize();

    // print the best solution to a file
    final StochSolution bestSol = scp.getBestSolution();
    // Writes sol-cpcc.xml in the working directory.
    StochSolutionConverter.marshall(bestSol, new File("sol-cpcc.xml"));

    // diplays the best solution
    System.out.println("\nFINAL SOLUTION:");
    System.out.println(bestSol);

    // These statistics are taken over the covered scenarios stored in the solution.
    System.out.println("Average sum of rPlus over covered scenarios: "
            + UtilStochCP.getAverageCoverRPlus(bestSol));
    System.out.println("Std sum of rPlus over covered scenarios: "
            + UtilStochCP.getStdCoverRPlus(bestSol));
    System.out.println("Average sum of rMinus over covered scenarios: "
            + UtilStochCP.getAverageCoverRMinus(bestSol));
    System.out.println("Std sum of rMinus over covered scenarios: "
            + UtilStochCP.getStdCoverRMinus(bestSol));

    // test solution feasibility with the simulator
    final double simTestFactor = 10.0;
    
    System.out.println("\nTesting the feasibility of the scenarios.");
    System.out.println("Sim increase factor: " + simTestFactor);

    // Re-simulates every scenario with a simulation size raised by simTestFactor, at the
    // optimizer's period, writing results to sim-cpcc.txt.
    SimTestStochSolution.simTest(bestSol, scenParams, simParamsFn, simTestFactor, scp.currPeriod, scpParams.numCPU, 
            "sim-cpcc.txt");
    
    System.out.println("\nFinished after: " + clock.getSeconds() + " sec");
  }
  
  /**
   * Similar to the main method above, but will generate a log file.
   */
  public final static class WithLog {

      /**
       * Private constructor: the class only holds the static entry point and log file name.
       */
      private WithLog() {
      }
  
      /**
       * Public and mutable, so a caller can change the log file name before calling main.
       */
      public static String logFilename = "log-cpcc.txt";
      
      /**
       * Calls the main method, but will generate the log file {@link #logFilename}.
       * @throws Exception
       */
      public static void main(String[] args) throws Exception {
          // Arguments are checked here so the usage message reaches the console before output is
          // redirected.
          if (args.length != 4) {
              System.err.println("Arguments: <stoch CP params> <call center scenarios file> "
                      + "<simulation file> "
                      + "<cutting plane optimizer file>");
              System.exit(1);
          }
          
          // Printed to the console, since it comes before the redirect.
          System.out.println("Executing " + StochCPCC.class.getCanonicalName());

          // Creates the file, or truncates an existing one, at logFilename.
          final PrintStream log = new PrintStream(logFilename);
          // From here on all standard output, including everything main prints, goes to the log;
          // System.err still goes to the console.
          System.setOut(log); 
          StochCPCC.main(args);  
          
      }
  }  
}
