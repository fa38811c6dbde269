/*
 * Extends the inherited weight-routing optimizer with a fourth block of per-skill thresholds, the
 * minimum idle agents of each (group, type) pair. The vector has four blocks of totalNumSkills
 * entries each: constant weights, two coefficient blocks, then thresholds. eval pushes all four
 * decoded blocks into the threshold router before simulating. initUserParams chooses between
 * generated defaults and superclass starting values; in the latter case the threshold means are
 * taken from the router property minIdleAgentsGT. Threshold entries are clamped to be
 * non-negative, and exportSolution writes all four blocks back as array properties.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingThreshold;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLAbandon;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.util.Pair;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;

/**
 * Optimizes the parameters of a call center using
 * {@link umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingThreshold WeightRoutingThreshold} routing and {@link MGA}
 * optimization. This class extends {@link MGAWeightRouting}.
 * 
 * @see RouterOptimizer
 * @see WeightRoutingThreshold
 * @see MGAWeightRouting
 * 
 */
public class MGAWeightRoutingThreshold extends MGAWeightRouting {

 /**
  * Threshold router whose four setters eval calls before every simulation.
  */
 protected WeightRoutingThreshold.WeightRouterThreshold router = null;

 /**
  * Mean of every threshold entry when initUserParams is false; the setter rejects values less than
  * or equal to zero.
  */
 protected double initThresholdMean = 1.0;
 protected double initThresholdStd = 1.0;

 public MGAWeightRoutingThreshold(CallCenterSim sim,
   RoutingObjectiveFunc objFunc) {
  super(sim, objFunc);
  setRouter();
 }

 protected void setRouter() {
  this.router = (WeightRoutingThreshold.WeightRouterThreshold) cc.getRouter();
 }

 @Override
 protected int computeNumDimensions() {
  // With 5 skill pairs this gives 20: 0–4 constant weights, 5–9 and 10–14 coefficients, 15–19
  // thresholds.
  return totalNumSkills * 4;
 }

 public void setInitThresholdMean(double t) {
  if (t <= 0.0)
   throw new IllegalArgumentException(
     "The initial mean of the threshold parameter cannot be negative!");
  this.initThresholdMean = t;
 }

 public double getInitThresholdMean() {
  return this.initThresholdMean;
 }

 public void setInitThresholdStd(double t) {
  if (t <= 0.0)
   throw new IllegalArgumentException(
     "Standard deviation must be greater than zero!");
  this.initThresholdStd = t;
 }

 public double getInitThresholdStd() {
  return this.initThresholdStd;
 }

 protected void printExtraInitialParameters() {
  // The threshold defaults are printed only when they are actually used, that is, when
  // initUserParams is false.
  if (!initUserParams) {
   System.out.println("Init threshold mean : " + this.initThresholdMean);
   System.out.println("Init threshold standard deviation : "
     + this.initThresholdStd);
  }
  super.printExtraInitialParameters();
 }

 protected double[] initializeMean() {
  double[] mean = null;

  // In the default case the first three blocks stay at zero and only the threshold block starts at
  // initThresholdMean.
  if (!initUserParams) {
   mean = new double[numDimensions];

   int offset = totalNumSkills * 3;
   for (int i = 0; i < totalNumSkills; i++)
    mean[i + offset] = initThresholdMean;
  } else {
   mean = super.initializeMean();

   RouterManager rm = cc.getRouterManager();

   // Without this property there is no starting value for the thresholds, so construction of the
   // mean fails early.
   if (!rm.getProperties().containsKey("minIdleAgentsGT"))
    throw new IllegalArgumentException(
      "Routing policy WEIGHTROUTING is missing double array parameter : minIdleAgentsGT !");

   double[][] initMinIdleAgents = (double[][]) ArrayConverter
     .unmarshalArray((DoubleArray) rm.getProperties().get(
       "minIdleAgentsGT"));

   int offset = totalNumSkills * 3;
   for (int i = 0; i < totalNumSkills; i++) {
    Pair<Integer, Integer> p = skillList.get(i);
    // The property matrix is indexed [group][type], so the pair's second element selects the row,
    // matching getMinIdleAgents.
    mean[i + offset] = initMinIdleAgents[p.getSecond()][p
      .getFirst()];
   }
  }

  return mean;
 }

 protected double[] initializeStd() {
  double[] std = null;

  if (!initUserParams) {
   // Default deviations per block: initConstStd, initCoefStd twice, then initThresholdStd.
   std = new double[numDimensions];

   int n = totalNumSkills;
   for (int i = 0; i < totalNumSkills; i++) {
    std[i] = initConstStd;
    std[i + n] = initCoefStd;
    std[i + n + n] = initCoefStd;
    std[i + n + n + n] = initThresholdStd;
   }

  } else {
   std = super.initializeStd();
  }

  return std;
 }

 /**
  * Thresholds are printed one group per row, after the blocks printed by the superclass.
  */
 protected void printOptimalSolution(double[] x) {
  super.printOptimalSolution(x);

  double[][] bestMinIdleAgents = getMinIdleAgents(bestResults.getX());
  System.out.println("Best minIdleAgentsGT parameter : ");
  for (int g = 0; g < numGroups; g++)
   System.out.println(Arrays.toString(bestMinIdleAgents[g]));
 }

 protected double[] generateSolution(double[] mean, double[] std) {
  double[] x = super.generateSolution(mean, std);

  // Offset of the threshold block; a negative drawn threshold becomes 0.0.
  int n = totalNumSkills * 3;

  for (int i = 0; i < totalNumSkills; i++)
   if (x[i + n] < 0.0)
    x[i + n] = 0.0;

  return x;
 }

 /**
  * Returns a numGroups by numTypes matrix; pairs absent from skillList keep 0.0.
  */
 public double[][] getMinIdleAgents(double[] x) {
  if (x.length != numDimensions)
   throw new IllegalArgumentException(
     "Vector x does not have the size dimension !");

  double[][] c = new double[numGroups][numTypes];

  int offset = totalNumSkills * 3;

  for (int i = 0; i < totalNumSkills; i++) {
   Pair<Integer, Integer> p = skillList.get(i);
   c[p.getSecond()][p.getFirst()] = x[i + offset];
  }

  return c;
 }

 /**
  * All four parameter sets must be written before sim.eval, and the score is read afterwards so
  * that it reflects this run.
  */
 public double eval(double[] x) {
  router.setConstWeightsTG(getConstWeights(x));
  router.setCallCoeffsTG(getCallCoeffs(x));
  router.setGroupCoeffsGT(getGroupCoeffs(x));
  router.setMinIdleAgentsGT(getMinIdleAgents(x));

  // run the simulation
  sim.eval();

  // compute the score
  double score = objFunc.getScore();

  return score;
 }

 /**
  * Throws until an optimization has stored bestResults.
  */
 public double[][] getBestMinIdleAgents() {
  if (bestResults == null)
   throw new RuntimeException(
     "Routing has not yet been optimized! No solution available!");

  return getMinIdleAgents(bestResults.getX());
 }

 /**
  * Every one of the four named properties is cast to NumberArrayProperty and filled through
  * marshalArray; properties with other names stay unchanged.
  */
 public void exportSolution(String outputFn) {
  if (bestResults == null)
   throw new IllegalStateException(
     "Cannot export solution : optimization has not been executed !");

  List<AbstractProperty> l = sim.getCallCenter().getCallCenterParams()
    .getRouter().getProperties().getPropertyList();

  for (AbstractProperty p : l) {
   if (p.getName().equals("constWeightsTG"))
    ((NumberArrayProperty) p)
      .setValue(ArrayConverter.marshalArray(getBestConstWeights()));

   if (p.getName().equals("callCoeffsTG"))
    ((NumberArrayProperty) p).setValue(ArrayConverter
      .marshalArray(getBestCallCoeffs()));

   if (p.getName().equals("groupCoeffsGT"))
    ((NumberArrayProperty) p).setValue(ArrayConverter
      .marshalArray(getBestGroupCoeffs()));

   if (p.getName().equals("minIdleAgentsGT"))
    ((NumberArrayProperty) p).setValue(ArrayConverter
      .marshalArray(getBestMinIdleAgents()));
  }

  CallCenterSim.write(cc.getCallCenterParams(), outputFn);
 }

 public static void main(String[] args) throws Exception {

  // IN
  if (args.length < 5 || args.length > 6) {
   System.out
     .println("Must enter in arguments: [call center parameters][simulation parameters][max num iterations][pop size][pop keep]<[output XML]>");
   System.exit(2);
  }

  String mskParamsFilename = args[0];
  String simParamsFilename = args[1];
  int maxIt = Integer.parseInt(args[2]);
  int popSize = Integer.parseInt(args[3]);
  int popKeep = Integer.parseInt(args[4]);

  String outputXML = null;
  if (args.length >= 6) {
   outputXML = args[5];
   if (!outputXML.endsWith(".xml") && !outputXML.endsWith(".XML"))
    throw new IllegalArgumentException(
      "Output call center file must end with \".xml\" !");
  }

  System.out.println("MGA Weight Routing Threshold");

  // LOAD PARAMS
  CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
  CallCenterParams ccParams = (CallCenterParams) cnvCC
    .unmarshalOrExit(new File(mskParamsFilename));

  SimParamsConverter cnvSim = new SimParamsConverter();
  SimParams simParams = (SimParams) cnvSim
    .unmarshalOrExit(new File(simParamsFilename));

  // The factory is registered before the simulator is built, and the router is later cast to
  // WeightRouterThreshold.
  RouterManager.addRouterFactory(new WeightRoutingThreshold.WeightRouterThresholdFactory());

  CallCenterSim sim = new CallCenterSim(ccParams, simParams);

  // Objective function with equal weights
  int numTypes = sim.getCallCenter().getNumInContactTypes();
  // With 3 types, s is {1, 1, 1, 0}; with a single type it is {1}.
  int maxTypes = numTypes > 1 ? numTypes + 1 : numTypes;

  // Objective function with equal weights
  double[] s = new double[maxTypes];
  Arrays.fill(s, 1.0);

  // Zero weight for the extra last entry
  if (s.length > numTypes)
   s[s.length - 1] = 0.0;

  // The same weight vector s is passed in both vector positions.
  RoutingObjectiveFunc objFunc = new RoutObjFuncSLAbandon(sim, 1.0, 1.0, s,
    s);

  // Optimization
  MGAWeightRoutingThreshold opt = new MGAWeightRoutingThreshold(sim, objFunc);

  long startTime = System.currentTimeMillis();
  opt.optimize(popSize, popKeep, maxIt, 3, 0.1);
  double optTimeSec = (System.currentTimeMillis() - startTime) * 0.001;

  // Loads the best four parameter sets into the live router and simulates once more for the
  // printed statistics.
  WeightRoutingThreshold.WeightRouterThreshold r = (WeightRoutingThreshold.WeightRouterThreshold) sim.getCallCenter()
    .getRouter();
  r.setConstWeightsTG(opt.getBestConstWeights());
  r.setCallCoeffsTG(opt.getBestCallCoeffs());
  r.setGroupCoeffsGT(opt.getBestGroupCoeffs());
  r.setMinIdleAgentsGT(opt.getBestMinIdleAgents());

  System.out
    .println("Simulating best solution : ");
  sim.eval();
  System.out.println(sim.formatStatistics());

  if (outputXML != null)
   opt.exportSolution(outputXML);

  // Display information
  System.out.println("\nOptimization time : " + optTimeSec + " sec");
 }

}
