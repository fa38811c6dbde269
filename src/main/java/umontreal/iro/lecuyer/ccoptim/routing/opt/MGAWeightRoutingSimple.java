/*
 * Tunes a weight-based router by packing all its parameters into one real vector. The vector holds
 * totalNumSkills constant weights, one per (type, group) pair of skillList, then numTypes call
 * coefficients, then numGroups group coefficients. eval decodes a candidate vector into the cached
 * router's setters, runs the simulation and returns the objective's score. generateSolution and
 * isSolutionValid constrain candidates according to the two sign flags. Once bestResults exists,
 * the getBest methods decode it and exportSolution copies it into the router properties of the
 * call-center parameters before writing them.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingSimple;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLFeasible;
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
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;
import umontreal.iro.lecuyer.xmlbind.params.NumberListProperty;

/**
 * Optimizes the parameters of a call center using {@link umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingSimple
 * WeightRoutingSimple} routing and {@link MGA} optimization. This class extends
 * {@link AbstractMGAWeightRouting}.
 * 
 * @see RouterOptimizer
 * @see WeightRoutingSimple
 * 
 */
public class MGAWeightRoutingSimple extends AbstractMGAWeightRouting {

 /**
  * Router whose three setters eval calls before every simulation run; it is filled by setRouter
  * from cc.
  */
 protected WeightRoutingSimple.WeightRouterSimple router = null;

 /**
  * Initial standard deviation of the constant-weight block; the coefficient blocks use
  * initCoefStd, and both setters reject values less than or equal to zero.
  */
 protected double initConstStd = 10.0;
 protected double initCoefStd = 100.0;

 /**
  * When true, generateSolution clamps negative call and group coefficients to zero, and
  * isSolutionValid accepts every vector.
  */
 protected boolean positiveTimeCoeffs = false;
 protected boolean positiveConstantWeights = false;

 public MGAWeightRoutingSimple(CallCenterSim sim,
   RoutingObjectiveFunc objFunc) {
  super(sim, objFunc);
  // Runs after the superclass constructor, so it reads cc as that constructor left it; the cast
  // throws ClassCastException if the call center's router is not a WeightRouterSimple.
  setRouter();
 }

 protected void setRouter() {
  this.router = (WeightRoutingSimple.WeightRouterSimple) cc.getRouter();
 }

 @Override
 protected int computeNumDimensions() {
  // With 4 skill pairs, 2 types and 3 groups this gives 9: indices 0–3 are constant weights, 4–5
  // call coefficients and 6–8 group coefficients.
  return totalNumSkills + numTypes + numGroups;
 }

 public void setPositiveConstantWeights(boolean b) {
  positiveConstantWeights = b;
 }

 public boolean getPositiveConstantWeights() {
  return positiveConstantWeights;
 }

 public void setPositiveTimeCoeffs(boolean b) {
  positiveTimeCoeffs = b;
 }

 public boolean getPositiveTimeCoeffs() {
  return positiveTimeCoeffs;
 }

 public void setInitConstStd(double s) {
  if (s <= 0.0)
   throw new IllegalArgumentException(
     "Standard deviation must be greater than zero!");
  this.initConstStd = s;
 }

 public double getInitConstStd() {
  return this.initConstStd;
 }

 public void setInitCoefStd(double s) {
  if (s <= 0.0)
   throw new IllegalArgumentException(
     "Standard deviation must be greater than zero!");
  this.initCoefStd = s;
 }

 public double getInitCoefStd() {
  return this.initCoefStd;
 }

 protected void printExtraInitialParameters() {
  System.out.println("Init constant standard deviation : "
    + this.initConstStd);
  System.out.println("Init coefficient standard deviation : "
    + this.initCoefStd);
  System.out.println("Positive constant weights : "
    + this.positiveConstantWeights);
  System.out.println("Restrict positive time coefficients : "
    + this.positiveTimeCoeffs);
 }

 /**
  * Every parameter starts centred at zero.
  */
 protected double[] initializeMean() {
  double[] mean = new double[numDimensions];
  return mean;
 }

 /**
  * Standard deviations follow the vector layout: initConstStd for the first totalNumSkills
  * entries, initCoefStd for all later ones.
  */
 protected double[] initializeStd() {
  double[] std = new double[numDimensions];

  for (int i = 0; i < totalNumSkills; i++)
   std[i] = initConstStd;

  for (int i = totalNumSkills; i < numDimensions; i++)
   std[i] = initCoefStd;

  return std;
 }

 /**
  * Decodes bestResults rather than the argument, printing the weight matrix one type per row.
  */
 protected void printOptimalSolution(double[] x) {
  double[][] bestConstWeights = getConstWeights(bestResults.getX());
  System.out.println("Best constWeightsTG parameter : ");
  for (int k = 0; k < numTypes; k++)
   System.out.println(Arrays.toString(bestConstWeights[k]));
  System.out.println("Best callCoeffs parameter : ");
  System.out.println(Arrays.toString(getCallCoeffs(bestResults.getX())));
  System.out.println("Best groupCoeffs parameter : ");
  System.out.println(Arrays.toString(getGroupCoeffs(bestResults.getX())));
 }

 /**
  * Clamping happens after the superclass draws the vector, so a negative draw becomes exactly 0.0
  * rather than being redrawn.
  */
 protected double[] generateSolution(double[] mean, double[] std) {
  double[] x = super.generateSolution(mean, std);

  if (positiveConstantWeights) {
   for (int i = 0; i < totalNumSkills; i++)
    if (x[i] < 0.0)
     x[i] = 0.0;
  }

  if (positiveTimeCoeffs) {

   int n = totalNumSkills;

   for (int i = 0; i < numTypes; i++)
    if (x[i + n] < 0.0)
     x[i + n] = 0.0;

   // Moves the offset past the call-coefficient block to the group-coefficient block.
   n = totalNumSkills + numTypes;

   for (int i = 0; i < numGroups; i++)
    if (x[i + n] < 0.0)
     x[i + n] = 0.0;
  }

  return x;
 }

 /**
  * A vector is rejected if, for some skill pair, its constant weight, its type's call coefficient
  * and its group's coefficient are all negative. For example, pair (1, 2) with n = 4 skills and 2
  * types checks x[i], x[5] and x[8]. positiveConstantWeights is not consulted here.
  */
 protected boolean isSolutionValid(double[] x) {

  if (positiveTimeCoeffs)
   return true;

  int offset = totalNumSkills + numTypes;
  for (int i = 0; i < totalNumSkills; i++) {
   Pair<Integer, Integer> p = skillList.get(i);
   if (x[i] < 0.0 && x[totalNumSkills + p.getFirst()] < 0.0
     && x[offset + p.getSecond()] < 0.0) {
    return false;
   }
  }

  return true;
 }

 /**
  * Builds a numTypes by numGroups matrix indexed [type][group]. Pairs absent from skillList stay
  * 0.0, and if a pair appeared twice the later entry would win.
  */
 public double[][] getConstWeights(double[] x) {
  if (x.length != numDimensions)
   throw new IllegalArgumentException(
     "Vector x does not have the right dimension !");

  double[][] w = new double[numTypes][numGroups];

  for (int i = 0; i < totalNumSkills; i++) {
   Pair<Integer, Integer> p = skillList.get(i);
   w[p.getFirst()][p.getSecond()] = x[i];
  }

  return w;
 }

 public double[] getCallCoeffs(double[] x) {
  if (x.length != numDimensions)
   throw new IllegalArgumentException(
     "Vector x does not have the right dimension !");

  double[] c = new double[numTypes];
  for (int i = 0; i < numTypes; i++)
   c[i] = x[i + totalNumSkills];

  return c;
 }

 public double[] getGroupCoeffs(double[] x) {
  if (x.length != numDimensions)
   throw new IllegalArgumentException(
     "Vector x does not have the right dimension !");

  double[] c = new double[numGroups];
  int offset = totalNumSkills + numTypes;
  for (int i = 0; i < numGroups; i++)
   c[i] = x[i + offset];

  return c;
 }

 /**
  * All three parameter sets must be written before sim.eval, and the score is read afterwards so
  * that it reflects this run.
  */
 public double eval(double[] x) {

  router.setConstWeightsTG(getConstWeights(x));
  router.setCallCoeffs(getCallCoeffs(x));
  router.setGroupCoeffs(getGroupCoeffs(x));

  // run the simulation
  sim.eval();

  // compute the score
  double score = objFunc.getScore();

  return score;
 }

 /**
  * Each getBest method throws until an optimization has stored bestResults.
  */
 public double[][] getBestConstWeights() {
  if (bestResults == null)
   throw new RuntimeException(
     "Routing has not yet been optimized! No solution available!");

  return getConstWeights(bestResults.getX());
 }

 public double[] getBestCallCoeffs() {
  if (bestResults == null)
   throw new RuntimeException(
     "Routing has not yet been optimized! No solution available!");

  return getCallCoeffs(bestResults.getX());
 }

 public double[] getBestGroupCoeffs() {
  if (bestResults == null)
   throw new RuntimeException(
     "Routing has not yet been optimized! No solution available!");

  return getGroupCoeffs(bestResults.getX());
 }

 /**
  * Only router properties named constWeightsTG, callCoeffs and groupCoeffs are overwritten; other
  * properties are left as they are, and a missing name is simply not written. The casts assume the
  * matrix is a NumberArrayProperty and the two coefficient lists are NumberListProperty.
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

   if (p.getName().equals("callCoeffs"))
    ((NumberListProperty) p).setValue(getBestCallCoeffs());

   if (p.getName().equals("groupCoeffs"))
    ((NumberListProperty) p).setValue(getBestGroupCoeffs());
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
  // A sixth argument is optional; without it nothing is exported.
  if (args.length >= 6) {
   outputXML = args[5];
   if (!outputXML.endsWith(".xml") && !outputXML.endsWith(".XML"))
    throw new IllegalArgumentException(
      "Output call center file must end with \".xml\" !");
  }

  System.out.println("MGA Weight Routing Simple");

  // LOAD PARAMS
  CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
  CallCenterParams ccParams = (CallCenterParams) cnvCC
    .unmarshalOrExit(new File(mskParamsFilename));

  SimParamsConverter cnvSim = new SimParamsConverter();
  SimParams simParams = (SimParams) cnvSim
    .unmarshalOrExit(new File(simParamsFilename));

  // The factory is registered before the simulator is built from the parameters, and the router is
  // later cast to WeightRouterSimple.
  RouterManager.addRouterFactory(new WeightRoutingSimple.WeightRouterSimpleFactory());

  CallCenterSim sim = new CallCenterSim(ccParams, simParams);

  // Objective function with equal weights
  int numTypes = sim.getCallCenter().getNumInContactTypes();
  // With 3 types, s is {1, 1, 1, 0}; with a single type, s is just {1} and no zero entry is added.
  int maxTypes = numTypes > 1 ? numTypes + 1 : numTypes;

  // Objective function with equal weights
  double[] s = new double[maxTypes];
  Arrays.fill(s, 1.0);

  // Zero weight for the extra last entry
  if (s.length > numTypes)
   s[s.length - 1] = 0.0;

  RoutingObjectiveFunc objFunc = new RoutObjFuncSLFeasible(sim, s);

  // Optimization
  MGAWeightRoutingSimple opt = new MGAWeightRoutingSimple(sim, objFunc);

  long startTime = System.currentTimeMillis();
  opt.optimize(popSize, popKeep, maxIt, 3, 0.1);
  double optTimeSec = (System.currentTimeMillis() - startTime) * 0.001;

  // Loads the best parameters into the live router and simulates once more, so the printed
  // statistics describe the optimized solution.
  WeightRoutingSimple.WeightRouterSimple r = (WeightRoutingSimple.WeightRouterSimple) sim.getCallCenter().getRouter();
  r.setConstWeightsTG(opt.getBestConstWeights());
  r.setCallCoeffs(opt.getBestCallCoeffs());
  r.setGroupCoeffs(opt.getBestGroupCoeffs());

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
