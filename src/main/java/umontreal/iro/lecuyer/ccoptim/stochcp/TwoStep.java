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

import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneOptimizer;
import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneParams;
import umontreal.iro.lecuyer.ccoptim.cp.CuttingPlaneTest;
import umontreal.iro.lecuyer.ccoptim.cp.TestSimulator;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * Execute Two-step staffing algorithm. It is the main class for solving the
 * stochastic staffing problem.<p>
 <p>
 * The main parameters of stochastic programming are loaded from
 * configuration files.
 The parameters of the Two-step staffing algorithm are defined using the class
 * TwoStepParams.<P>
 * The different scenarios of the stochastic
 * optimization are defined using the class
 * ScenariosParams.
 */

public class TwoStep {

/** The parameters of the Two-step algorithm. */
 
  protected TwoStepParams tsParams;
  
/** The different call-center scenarios for the stochastic optimization. */

  protected ScenariosParams scenParams;

/** The simulator parameters for all scenarios. */

  protected List<SimParams> simpList;

/** The cutting-plane optimizer parameters for all scenarios. */

  protected List<CuttingPlaneParams> cutpList;

/** The call center model of the first scenario.
 * It is used to build the Step-2 problem. */
 
  protected CallCenter cc = null;

/** The number of agent groups, also the number of staffing 
 * variables y-k for the stochastic optimization. */

  protected final int numGroups;

/** The number of call types. */

  protected final int numTypes;
  
/** The best solution found by the Two-step algorithm. */
  
  protected StochSolution bestSolution = null;

/** The number of stochastic scenarios. */
 
  protected final int numScenarios;
  
/** The period where the staffing is executed. */

  protected final int currPeriod;
    
/**
 * Create a Two-step staffing algorithm object for stochastic programming.
 
 * @param tsParams the Two-step staffing algorithm parameters.
 * @param scenParams the defined scenarios of the stochastic program.
 * @param simpList the list of Electra simulator parameters, one for each scenario.
 * @param cutpList the list of cutting-plane optimizer parameters, one for each scenario.
 */

  public TwoStep(TwoStepParams tsParams, ScenariosParams scenParams, 
                 List<SimParams> simpList, List<CuttingPlaneParams> cutpList) {
    
    this.tsParams = tsParams;
    this.scenParams = scenParams;
    this.simpList = simpList;
    this.cutpList = cutpList;
    
    numScenarios = scenParams.numScenarios;
    
    if(numScenarios < 1) throw new IllegalStateException("Error: no call center scenario found!");
    
    // Create the call center model from the first scenario
    
    CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
    CallCenterParams mskp;
    
    mskp = (CallCenterParams)cnvCC.unmarshalOrExit(
            new File(((ScenarioDataParams)scenParams.getScenarioList().get(0)).getFilename()));
   
    cc = new CallCenter(mskp);
    
    try {
      cc.create();
    } catch(CallCenterCreationException ex) {
      Logger.getLogger(getClass().getName()).log(
              Level.SEVERE, "Error on creating the call center model", ex);
      System.exit(1);
    }
    
// Get the number of call types and groups    
    
    this.numTypes = cc.getNumInContactTypes();
    this.numGroups = cc.getNumAgentGroups();
    
// Update the involved periods for the stochastic optimization
    
    if(simpList.get(0) instanceof RepSimParams) {
      if(cc.getNumMainPeriods() > 1)
        throw new IllegalArgumentException("Error: call center cannot have more than 1 period "
                + "when using RepSimParams!");
      currPeriod = 0;
    } else if(simpList.get(0) instanceof BatchSimParams) {

// Set the current period of the batch simulation parameters
      currPeriod = cutpList.get(0).currentPeriod;
      for(int i = 0; i < simpList.size(); i++){
        BatchSimParams bp = (BatchSimParams)simpList.get(i);
        bp.setCurrentPeriod(currPeriod);
      }
    } else
      throw new IllegalArgumentException(
              "Unknown simulator parameter file! It must be either RepSimParams "
                      + "or BatchSimParams.");
  }
    
/** 
 * Returns the Two-step algorithm parameters.
 *
 * @return the Two-step algorithm parameters.
 */

  public TwoStepParams getTwoStepParams() {
    return tsParams;
  }

/**
 * Execute the Two-step staffing algorithm for stochastic staffing.
 * 
 * @throws IloException from CPlex solver.
 */

  public void optimize() throws IloException {
    int[] sol;
    
// Time clock for the execution time.    

    Clock clock = new RealTimeClock();
    
// Instantiate an Electra simulator for each call center scenario
    
    List<? extends CallCenterSim> simList = createListSimulator();

// Do Step-1 in parallel

    verbosePrintln("Starting Step-1");
    
    List<CuttingPlaneOptimizer> cpList = optimizeScenarios(tsParams.numCPU, simList);
    
    List<ArrayList<Integer>> lSol = new ArrayList<ArrayList<Integer>>(numScenarios);
    
    for(CuttingPlaneOptimizer cp : cpList) {
      sol = cp.getBestStaffing();
      ArrayList<Integer> list = new ArrayList<Integer>(numGroups);
      for(int i : sol) list.add(i);
      lSol.add(list);
      cp.freeSolver();  // release the solver

    }

    System.gc();
    
    verbosePrintln("\nCost vectors:");
    verbosePrintln("staffing cost: " + 
            Arrays.toString(cpList.get(0).getPerAgentCost()));

    verbosePrintln("rPlus cost: " + 
            Arrays.toString(
            UtilStochCP.getRecoursePlusCost(scenParams, cpList.get(0).getPerAgentCost())));
    verbosePrintln("rMinus cost: " + 
            Arrays.toString(
            UtilStochCP.getRecourseMinusCost(scenParams, cpList.get(0).getPerAgentCost())));
    
// Start Step-2
    
    verbosePrintln("\nStarting Step-2");
    
    Step2Problem st = new Step2Problem(cc, scenParams, lSol, 
                                       cpList.get(0).getPerAgentCost(), 
                                       tsParams.solveIP);
    st.setUseRecourse(scenParams.useRecourse);
    
    if(!scenParams.useRecourse) verbosePrintln("Do not use recourse variables.");
    
// Setup the IP
    
    IloCplex cplex = st.buildProblem(lSol);
    
// Set parameters for solving the IP
    
    if(tsParams.solveIP){
      verbosePrintln("\nCplex parameters:");
      cplex.setParam(IloCplex.DoubleParam.TiLim, tsParams.cplexTiLim);
      verbosePrintln("Cplex TiLim: " + tsParams.cplexTiLim + " sec");
      cplex.setParam(IloCplex.DoubleParam.EpGap, tsParams.cplexEpGap);
      verbosePrintln("Cplex EpGap: " + tsParams.cplexEpGap);
      cplex.setParam(IloCplex.DoubleParam.TreLim, tsParams.cplexTreLim);
      verbosePrintln("Cplex TreLim: " + tsParams.cplexTreLim);
    }

    if(!tsParams.verbose) cplex.setOut(null);
    
    int[] ySol = new int [numGroups];
    int[][] rPlusSol = new int [numGroups][numScenarios];
    int[][] rMinusSol = new int [numGroups][numScenarios];

    cplex.solve();
    cplex.exportModel("step2.lp");

    for (int i = 0; i < numGroups; i++) {
      ySol[i] = (int)Math.round(cplex.getValue(st.yVar[i]));
      if(scenParams.useRecourse){
        for (int m = 0; m < numScenarios; m++){
          rPlusSol[i][m] = (int)Math.round(cplex.getValue(st.rPlusVar[i][m]));
          rMinusSol[i][m] = (int)Math.round(cplex.getValue(st.rMinusVar[i][m]));
        }
      }
    }
    
    cplex.end();

    System.gc();

// Correct bad rounding in CPlex, if any. Check only if solved the LP relaxation
    
    if(!tsParams.solveIP) {
      UtilStochCP.correctRounding(ySol, rPlusSol, rMinusSol);
    }
    
// Get the objective value of the solution

    double objValue = UtilStochCP.computeCost(ySol, rPlusSol, rMinusSol,
                                              st.staffCost, scenParams);

// Create the initial solution object
    
    bestSolution = new StochSolution(ySol, rPlusSol, rMinusSol, objValue);
    
// Print the solution out
    
    verbosePrintln("\n" + bestSolution.toString());
        
    verbosePrintln("\nFinished solving Step-2!");
    verbosePrintln("Execution time: " + clock.getSeconds() + " sec\n");
    
// Execute the local search algorithm
    
    int timeLeft = (int) Math.ceil(tsParams.maxCPUSec - clock.getSeconds());
    
    if(tsParams.useLocalSearch) {
      verbosePrintln("Executing local search with remaining time: " + timeLeft + " sec.");
      localSearch(st.staffCost, simList, timeLeft);
    }
    
// Print the best solution found
    
    verbosePrintln(bestSolution.toString());

    
    verbosePrintln("\nFinished solving the Two-step staffing with recourse!");
    verbosePrintln("Total execution time: " + clock.getSeconds() + " sec");
  }
  
/** 
 * Instantiate an Electra CallCenterSim for each scenario in the stochastic
 * optimization.
 *
 * @return the list of call center simulators, one for each scenario.
 */

  protected List<? extends CallCenterSim> createListSimulator(){

    CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
    CallCenterParams ccParams;
    
    ArrayList<CallCenterSim> simList = new ArrayList<CallCenterSim>(numScenarios);
    
    CallCenterSim sim;
    
    for(int i = 0; i < numScenarios; i++){
      ccParams = (CallCenterParams)cnvCC.unmarshalOrExit(
              new File(((ScenarioDataParams)scenParams.getScenarioList().get(i)).getFilename()));
      
      try {
        sim = new CallCenterSim(ccParams, simpList.get(i));

// Set the current period for this simulation
        
        if(simpList.get(i) instanceof BatchSimParams){
          sim.setEvalOption(EvalOptionType.CURRENTPERIOD, cutpList.get(i).currentPeriod);
        }
        simList.add(sim);
      } catch(CallCenterCreationException ex) {
        Logger.getLogger(getClass().getName()).log(
                Level.SEVERE, 
                "Error while creating the call center simulator for scenario: " + i, 
                ex);
        System.exit(1);
      }
    }
    return simList;
  }

/** 
 * Execute the cutting-plane optimizer for each scenario (parallel processing).
 * 
 * @param numCPU the number of threads in the threads pool.
 * @param simList the list of Electra call center simulators.
 *
 * @return the set of CuttingPlaneOptimizer after solving in parallel.
 */

  protected List<CuttingPlaneOptimizer> optimizeScenarios(int numCPU, 
          List<? extends CallCenterSim> simList){

    new CallCenterParamsConverter();
      
    verbosePrintln("Number of scenarios: " + numScenarios);

// Create a thread pool and assign worker(s) to use it
    
    ExecutorService executor = Executors.newFixedThreadPool(numCPU);
    verbosePrintln("Creating a pool of " + numCPU + " threads.");

    ArrayList<CPWorker> workList =
            new ArrayList<CPWorker>(scenParams.getScenarioList().size());
    
    for(int i = 0; i < numScenarios; i++) {
      workList.add(new CPWorker(i, simList.get(i),
                                cutpList.get(i)));
    }

// Execute the workers in parallel
    
    for(CPWorker worker : workList) {
      executor.execute(worker);
    }
    executor.shutdown();

// Wait until all threads are finish
    
    try {
      executor.awaitTermination(9999, TimeUnit.MINUTES);
    } catch(InterruptedException ex) {
      Logger.getLogger(getClass().getName()).log(
              Level.SEVERE, "Error while optimizing the scenarios in parallel", ex);
      System.exit(2);
    }

    verbosePrintln("\nAll scenarios optimized!");
    
    List<CuttingPlaneOptimizer> cpList = 
            new ArrayList<CuttingPlaneOptimizer>(numScenarios);

// Display the solutions after finishing the optimization of all scenarios
    
    for(CPWorker worker : workList) {
      if(worker.getCuttingPlane() == null) {
        throw new IllegalStateException("Error: scenario " + worker.scenarioNum
                + " could not be optimized!");
      }
      cpList.add(worker.getCuttingPlane());
      verbosePrintln("\nScenario " + worker.scenarioNum);
      
      verbosePrintln("Staffing: " + 
              Arrays.toString(worker.getCuttingPlane().getBestStaffing()));

      verbosePrintln("Cost: " + worker.getCuttingPlane().getBestStaffingCost());
    }
    
    return cpList;
  }

/** 
 * Execute the cutting-plane optimizer to one scenario in sequential mode.
 * @param sim the Electra simulator for the call center
 * @param cutParams the cutting-plane optimization parameters
 * @return the output of the cutting-plane algorithm.
 * @throws Exception any errors during the optimizations are thrown as exceptions.
 */

  protected static CuttingPlaneOptimizer optOneScenario(CallCenterSim sim,
          CuttingPlaneParams cutParams) throws Exception {
    
    CuttingPlaneTest cptest = new TestSimulator(sim, sim.getCallCenter(), cutParams);
    CuttingPlaneOptimizer optimizer = new CuttingPlaneOptimizer(sim.getCallCenter(),
                                                                cutParams,cptest,sim);
    optimizer.optimize();
    
    return optimizer;
  }
  
/**
 * Returns the best solution found by the stochastic staffing optimization.
 *
 * @return the best solution found by the stochastic staffing optimization.
 */

  public StochSolution getBestSolution() {
    if(bestSolution == null) 
      throw new IllegalStateException("Error: no solution available. "
              + "The optimization has not been executed!");

    return bestSolution;
  }
  
/**
 * Execute the local search algorithm.<p>
 * The parameters of the local search is defined in the member variable "tsParams".<p>
 * The best solution found from the Two-step algorithm is already stored in bestSolution.
 
 * @param staffCost the staffing cost for the stochastic problem.
 * @param simList the optional list of Electra simulator of the call center. The
 * Electra simulation parameters in the list of simpList are not needed when the
 * simulator list is available.
 * @param maxCPUSec the maximum time (in seconds) to execute the local search algorithm.
 */

  protected void localSearch(double[] staffCost, 
          List<? extends CallCenterSim> simList, int maxCPUSec){
    LocalSearchStoch ls;
    
    if(maxCPUSec <= 0) {
      verbosePrintln("No time left to execute the local search.");
      return;
    }
    
    verbosePrintln("Execute the stochastic staffing local search");
    
    if(bestSolution == null) 
      throw new IllegalStateException("Error: Cannot execute local search before "
              + "executing the Two-step algorithm!");
    
    if(simList != null) {
      if(scenParams.useRecourse) {
        ls = new LocalSearchStochImpl(scenParams, staffCost, simList);
      } else {
        ls = new LocalSearchNoRecourse(scenParams, staffCost, simList);
      }
    } else {
      if(scenParams.useRecourse) {
        ls = new LocalSearchStochImpl(scenParams, simpList, staffCost);
      } else {
        ls = new LocalSearchNoRecourse(scenParams, simpList, staffCost);
      }
    }
    
    ls.setNumCPU(this.tsParams.numCPU);
    ls.setVerbose(this.tsParams.verbose);
    ls.optimize(bestSolution, tsParams.maxLocalSearchIter, maxCPUSec);
    
// Save the best solution found after local search into bestSolution
    
    bestSolution = ls.getBestSolution();
  }
  
/** 
 * Print a string to stdout when verbose is on. 
 *
 * @param s the string to print
 */

  protected void verbosePrint(String s) {
    if(tsParams.verbose) System.out.print(s);
  }
  
/** 
 * Print a string to stdout when verbose is on. The string is terminated with
 * a new line.
 * @param s the string to print
 */

  protected void verbosePrintln(String s) {
    if (tsParams.verbose) System.out.println(s);
  }
  
/**
 * Returns the period where the staffing is executed.
 *
 * @return the staffing period.
 */

  public int getStaffingPeriod() {
    return currPeriod;
  }
  
/**
 * The CPWorker is for parallel processing using multi-thread framework.
 */
  private class CPWorker implements Runnable {
    
    private int scenarioNum = -1;
    
    private final CallCenterSim sim;
    private final CuttingPlaneParams cutParams;
    
    private CuttingPlaneOptimizer cp = null;
    
    private CPWorker(int scenNum, CallCenterSim sim, CuttingPlaneParams cutParams) {
      scenarioNum = scenNum;
      this.sim = sim;
      this.cutParams = cutParams;
    }
    
    @Override
    public void run() {
      verbosePrintln("\nStarting optimization of scenario: " + scenarioNum + "\n");
      try {
        cp = TwoStep.optOneScenario(sim, cutParams);
      } catch(Exception e) {
        System.err.println("Error occured while optimizing scenario: " + scenarioNum);
        e.printStackTrace();
      }
    }
    
    private CuttingPlaneOptimizer getCuttingPlane() {
      return cp;
    }
  }
  
  public static void main(String[] args) throws Exception {
    if(args.length != 4) {
      System.err.println("Arguments: <Two-step parameter file> <call center scenarios file> "
              + "<simulation file> <cutting plane optimizer file>");
      System.exit(1);
    }
    
    String tsParamsFn = args[0];
    String scenParamsFn = args[1];
    String simParamsFn = args[2];
    String cutParamsFn = args[3];

// Get the stochastic staffing parameters
    
    JAXBContext context;
    Unmarshaller um;
    
    context = JAXBContext.newInstance(TwoStepParams.class);
    um = context.createUnmarshaller();
    TwoStepParams tsParams = (TwoStepParams)um.unmarshal(new FileReader(tsParamsFn));
    
// Get the scenario file

    context = JAXBContext.newInstance(ScenariosParams.class);
    um = context.createUnmarshaller();
    ScenariosParams scenParams = (ScenariosParams)um.unmarshal(new FileReader(scenParamsFn));

// Make sure that there are at least one scenario defined
    
    int numScen = scenParams.numScenarios;
    if(numScen < 1){
      System.out.println("No scenario defined in the stochastic optimization! Stopping execution.");
      System.exit(2);
    }
    
// Get the Electra simulator parameters
    
    SimParamsConverter cnvSim = new SimParamsConverter();
    
// Get the cutting-plane optimizer parameters
    
    context = JAXBContext.newInstance(CuttingPlaneParams.class);
    um = context.createUnmarshaller();
    
// Time clock for the execution time. Display it in the Main to compute the total time.    

    Clock clock = new RealTimeClock();
    DateFormat date = DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                     DateFormat.LONG);
    System.out.println("\nStart time: " + date.format(new Date()));
    
// Display the parameter files

    System.out.println("\nParameter files:");
    System.out.println("Two-step file: " + tsParamsFn);
    System.out.println("Scenario file: " + scenParamsFn);
    System.out.println("Simulator file: " + simParamsFn);
    System.out.println("Cutting-plane file: " + cutParamsFn);
    System.out.println();

// Get the simulation parameters for displaying on-screen
// The same file is used for all scenarios.
    
    SimParams simParams = (SimParams)cnvSim.unmarshalOrExit(new File(simParamsFn));
    CuttingPlaneParams cutParams =
            (CuttingPlaneParams)um.unmarshal(new FileReader(cutParamsFn));

// Display the simulator parameters and current period
    
    if(simParams instanceof BatchSimParams) {
      System.out.println("Optimization period: " + cutParams.currentPeriod);
      System.out.println("Sim batchsize: " + 
              ((BatchSimParams)simParams).getBatchSize().toString());
      System.out.println("Sim minbatches: " + 
              ((BatchSimParams)simParams).getMinBatches());
      System.out.println("Sim warmupbatches: " + 
              ((BatchSimParams)simParams).getWarmupBatches());
    } else if(simParams instanceof RepSimParams) {
      System.out.println("Sim minReplications: " +
              ((RepSimParams)simParams).getMinReplications());
    }

    System.out.println();
    
// Copy all simulation parameters in a list
// Note that they are all in the same file
    
    List<SimParams> simpList = new ArrayList<SimParams>(numScen);
    List<CuttingPlaneParams> cutpList = new ArrayList<CuttingPlaneParams>(numScen);
    
    for(int i = 0; i < numScen; i++) {
      simpList.add((SimParams)cnvSim.unmarshalOrExit(new File(simParamsFn)));
      cutpList.add((CuttingPlaneParams)um.unmarshal(new FileReader(cutParamsFn)));
    }
    
    // Create a stochastic problem with multiple CC scenarios
    
    TwoStep ts = new TwoStep(tsParams, scenParams, simpList, cutpList);
    
    // Run the optimization

    ts.optimize();
    
    // Get the best solution to display it
    
    StochSolution bestSol = ts.getBestSolution();

    StochSolutionConverter.marshall(bestSol, new File("sol-ts.xml"));
    
// Prints some additional information to the output file

    System.out.println("\nFINAL SOLUTION:");
    System.out.println(bestSol);
    
    System.out.println("Average sum of rPlus over covered scenarios: " 
            + UtilStochCP.getAverageCoverRPlus(bestSol));
    System.out.println("Std sum of rPlus over covered scenarios: " 
            + UtilStochCP.getStdCoverRPlus(bestSol));
    System.out.println("Average sum of rMinus over covered scenarios: " 
            + UtilStochCP.getAverageCoverRMinus(bestSol));
    System.out.println("Std sum of rMinus over covered scenarios: " 
            + UtilStochCP.getStdCoverRMinus(bestSol));
    
// Test the feasibility of each scenario

    double simTestFactor = 10;
    
    System.out.println("\nTesting the feasibility of the scenarios.");
    System.out.println("Sim increase factor: " + simTestFactor);
    
    SimTestStochSolution.simTest(bestSol, scenParams, simParamsFn, 
            simTestFactor, ts.currPeriod, tsParams.numCPU, "sim-ts.txt");
    
// Print the total execution time
    
    System.out.println("\nFinished after: " + clock.getSeconds() + " sec");
  }
  
/**
 * Redirects the standard output to a log file, then executes the main program.
 */

  public static final class WithLog {
    private WithLog() {}

    public static String logFilename = "log-ts.txt";
    public static void main(String[] args) throws Exception {
      if(args.length != 4) {
        System.err.println("Arguments: <Two-step parameter file> <call center scenarios file> "
                + "<simulation file> <cutting plane optimizer file>");
        System.exit(1);
      }
      
      System.out.println ("Executing " + TwoStep.class.getCanonicalName());
      
      PrintStream log = new PrintStream(logFilename);
      System.setOut(log);
      
      TwoStep.main(args);
    }
  }  
  
}
