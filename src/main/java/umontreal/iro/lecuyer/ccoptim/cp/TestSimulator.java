/*
 * Checks a staffing vector against service-level targets by evaluating a contact-center model, and
 * builds finite-difference subgradients when targets are missed. A caller stores the staffing with
 * setNumAgents, which clears the cached result only if the vector changed. needsCuts then
 * evaluates that staffing once through evalNumAgents, records the weakest per-type service levels,
 * and picks a global or per-type subgradient, which is read back through getSubgradientInfo. Every
 * evaluation goes through evalStaffing, which counts calls and time. Service-level matrices hold
 * one row per contact type and a last row for the global level, all in column 0.
 */
package umontreal.iro.lecuyer.ccoptim.cp;

import cern.colt.matrix.DoubleMatrix2D;

import java.text.DecimalFormat;
import java.util.Arrays;

import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

public class TestSimulator implements CuttingPlaneTest {
   private final static DecimalFormat dFormat = new DecimalFormat ("0.000");
   
   protected final CallCenter cc;
   protected final CuttingPlaneParams cutp;
   protected final ContactCenterEval eval;
   
   // Current number of agents
   protected int[] numAgents  = null;
   
   protected final int numGroups;
   protected final int numTypes;
   
   // Latest simulation estimates 
   private DoubleMatrix2D lastNumAgentsSL = null;
   
   // Information for subgradient with 2 constraints
   private SubgradientInfo subgInfo =  null;
   
   /**
    * Index and value of the lowest defined per-type level (H) and of the lowest level among types
    * missing their target (S), set by needsCuts; minSLIndexH becomes -1 when that lowest level
    * reaches cutp.minEachSLH, and minSLIndexS is -1 when no type misses its target.
    */
   private int    minSLIndexH;
   private int    minSLIndexS;
   private double minSLH = 0.0;
   private double minSLS = 0.0;
   
   protected boolean verbose;
   
   // Number of contact center evaluations
   protected int evalCount = 0;
   
   // Evaluation time spent in seconds 
   protected int evalTimeSec = 0;
   
   // Number of subgradient evaluations
   protected int subgEvalCount = 0; 
   
   public TestSimulator (ContactCenterEval eval, 
                         CallCenter        cc,
                         CuttingPlaneParams       cutParams) {
      this.eval  = eval;
      this.cc    = cc;
      this.cutp  = cutParams;
      this.numGroups = cc.getNumAgentGroups();
      this.numTypes  = cc.getNumInContactTypes();
      this.numAgents = new int[numGroups];
      
      setVerbose(cutParams.verbose);
   }
   
   /**
    * Returns false only when no defined per-type level misses its target and the global level
    * meets its target; otherwise it returns true and leaves subgInfo set or null, depending on
    * which constraint fails.
    */
   public boolean needsCuts () {
      // Cleared first so that a subgradient from an earlier staffing is never read back after a
      // call that builds none.
      subgInfo  = null;
      
      // Both minima start at 1.0, the top of the service-level scale, so the first defined level
      // at or below it replaces them; the >= test makes ties keep the later type.
      minSLH  = 1.0;
      minSLS  = 1.0;
      evalNumAgents();
      
      if (verbose)
         TestSimulator.printServiceLevel(lastNumAgentsSL);
         
      // The last row holds the global service level.
      double globalQos = lastNumAgentsSL.get (lastNumAgentsSL.rows()-1, 0);
      
      // Find the lowest per-type SL among the types not meeting their target,
      // and the lowest per-type SL overall
      minSLIndexS = -1;
      
      for (int i = 0; i < numTypes; i++) {
         
         // Only consider per-type SL that are defined
         if (!Double.isNaN (lastNumAgentsSL.get(i,0))) {
            
            // Minimum per-type qos
            if(minSLH >= lastNumAgentsSL.get(i, 0)){
               minSLH = lastNumAgentsSL.get(i, 0);
               minSLIndexH = i;
            }
            
            // Check if the per-type qos is violated  
            if (cc.getServiceLevelParams(0).getTarget(i, cutp.currentPeriod) -1e-10> lastNumAgentsSL.get(i, 0)) {
               
               // Minimum violation
               if(minSLS >= lastNumAgentsSL.get(i, 0)){
                  minSLS = lastNumAgentsSL.get(i, 0);
                  minSLIndexS = i;
               }
            }
         }
      }
      
      // All the per-type service levels are meeting the minimum per-type SL
      if (minSLH >= cutp.minEachSLH)
         minSLIndexH = -1;
      
      // The global target sits at index numTypes of the service-level parameters, after the
      // per-type targets.
      if ((minSLIndexS < 0) && (globalQos >= cc.getServiceLevelParams(0).getTarget(numTypes, cutp.currentPeriod))) {
         if (verbose)
            System.out.println("No subgradient needed. We are at optimality!");
         
         return false;
      }
      
      // Subgradient for the global service level constraint
      if ((minSLIndexS < 0) && (minSLIndexH < 0)) {
         // Reached when every type meets its target but the global level does not, so the
         // subgradient is taken over the global level with the default step.
         int subStep = cutp.defaultSubStep; 
         subgInfo = generateGlobalSubg(numAgents, lastNumAgentsSL, subStep);
      }
      else if ((minSLIndexS >= 0) && (minSLIndexH < 0)) {
         // Some type misses its target while none falls below minEachSLH; generateSubg then
         // chooses between a global and a per-type subgradient.
         subgInfo = generateSubg (numAgents, lastNumAgentsSL);
      }
      else if (minSLIndexH >= 0) {
         // No subgradient is computed here for the minimum per-type SL
         subgInfo = null;
      }
      
      // True whenever a constraint is violated, even when subgInfo stayed null in the minimum
      // per-type branch.
      return true;
   }
   
   // Evaluate the quality of service with the given staffing
   protected DoubleMatrix2D evalStaffing (int [] staffing) {
      // Rejects vectors not sized to the number of agent groups before the evaluator sees them.
      if (staffing.length != numGroups)
         throw new IllegalArgumentException (
            "Illegal staffing vector size: " + staffing.length + "!");
         
      // Measure elapsed time
      Clock timer = new RealTimeClock();
      
      // Closed system given the staffing vector
      eval.setEvalOption (EvalOptionType.STAFFINGVECTOR, staffing);
      // Each call runs a full evaluation; evalCount and evalTimeSec accumulate over the whole life
      // of this object, subgradient probes included.
      eval.eval();
      
      evalCount++;
      evalTimeSec += timer.getSeconds();
      
      return eval.getPerformanceMeasure (PerformanceMeasureType.SERVICELEVEL);  
   }
   
   // Evaluate the quality of service for the current number of agents
   public DoubleMatrix2D evalNumAgents() {
      // Evaluates only when the cache is empty; setNumAgents empties it when the vector changes,
      // so repeated needsCuts calls on the same staffing cost one evaluation.
      if (lastNumAgentsSL == null)
         lastNumAgentsSL = evalStaffing (numAgents);
      
      return lastNumAgentsSL;
   }
   
   protected SubgradientInfo generateSubg (int [] numAgents, 
                                           DoubleMatrix2D sl)
   {
      double globalSL = sl.get (sl.rows()-1, 0); 
      // Example: with pivotPerCallSL 0.6, pivotOverallSL 0.4 and a global target of 0.8, a global
      // level of 0.5 gives a global subgradient with the default step, 0.3 gives one with
      // lowOverallSubStep, and 0.7 gives a per-type subgradient.
      int subStep = cutp.defaultSubStep;
      
      // When the global SL is below the pivot and not meeting its target,
      // use the subgradient over the global SL to 
      // reach faster the global target
      if (globalSL < cutp.pivotPerCallSL
          && globalSL <  cc.getServiceLevelParams(0).getTarget (numTypes,cutp.currentPeriod) -1e-10) {
         
         if (sl.get (sl.rows()-1, 0) < cutp.pivotOverallSL)
            subStep = cutp.lowOverallSubStep;
         
         return generateGlobalSubg (numAgents, sl, subStep);
      }
      
      return generatePerCallSubg (numAgents, sl, subStep);
   }
   
   /**
    * Estimates one row of forward differences of the global level: each group in turn gets stepSub
    * extra agents, the model is re-evaluated, and the group is restored, so the method costs
    * numGroups evaluations and leaves staffing as it came in.
    */
   protected SubgradientInfo generateGlobalSubg (int [] staffing, 
                                                 DoubleMatrix2D sl,
                                                 int stepSub)
   {
      double [] currentSL = new double [] { sl.get (sl.rows()-1, 0) }; 
      double [][] subg = new double [1][numGroups];
      
      // Compute the subgradient over the overall SL only
      
      subgEvalCount++;
      for (int i = 0; i < numGroups; i++) {
         staffing[i] += stepSub;
         
         // Evaluate the new SL
         DoubleMatrix2D sl2 = evalStaffing (staffing);
         // Example: a global level of 0.70 at the base staffing and 0.76 with two more agents in
         // group i gives (0.76 - 0.70) / 2 = 0.03.
         subg[0][i] = (sl2.get (sl2.rows() - 1, 0)
                       -currentSL[0]) / stepSub;

         // Negative slopes are clamped to 0, so every entry of the row is nonnegative.
         if (subg[0][i] < 0)
            subg[0][i] = 0.0;
         
         // Restoring the entry matters because staffing is the caller's array; from needsCuts it
         // is the shared numAgents field.
         staffing[i] -= stepSub;
      }
      
      return new SubgradientInfo (staffing, currentSL, subg);
   }

   /**
    * Builds a numTypes by numGroups matrix of forward differences of each per-type level,
    * perturbing one group at a time as generateGlobalSubg does.
    */
   protected SubgradientInfo generatePerCallSubg(int [] staffing, 
                                                 DoubleMatrix2D sl, 
                                                 int stepSub) 
   { 
      double [] currentSL = new double [numTypes]; 
      double [][] subg    = new double [numTypes][numGroups];
      
      for (int j = 0; j < numTypes; j++)
         currentSL[j] = sl.get (j, 0);
      
      subgEvalCount++;
      for (int i = 0; i < numGroups; i++ ) {
         staffing[i] += stepSub;
         
         // Evaluate the new SL
         evalStaffing (staffing);
         // Read from the evaluator after evalStaffing, so it holds the levels for the perturbed
         // staffing.
         DoubleMatrix2D sl2 = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
         
         for (int j=0; j< numTypes;j++){
            // Only rows of types below their target whose perturbed level exceeds 0.01 get a
            // difference; every other entry keeps the array's initial 0.
            if(currentSL[j] < cc.getServiceLevelParams(0).getTarget(j, cutp.currentPeriod) - 1e-10 && sl2.get(j, 0) > 0.01 ) {
               subg[j][i] = (sl2.get (j, 0) - currentSL[j]) / stepSub;
            }
            
            if (subg[j][i] < 0)
               subg[j][i] = 0.0;
         }
         staffing[i] -= stepSub;
 
      }

      return new SubgradientInfo (staffing, currentSL, subg);
   }

   
   public SubgradientInfo getSubgradientInfo () {
      return subgInfo;
   }
    
   public int getMinSLIndexH() {
      return minSLIndexH;
   }
    
   public int getMinSLIndexS() {
      return minSLIndexS;
   }
    
   public double getMinSLH() {
      return minSLH;
   }
    
   public double getMinSLS() {
      return minSLS;
   }
    
   public void setNumAgents (int [] numAgents) {
      // Throws on a size mismatch, as evalStaffing does.
      if (numAgents.length != numGroups)
         throw new IllegalArgumentException (
            "Trying to set a staffing vector with incompatible size: " 
            + numAgents.length + ". Expecting a vector of size: " +
            numGroups + "!");
      
      // The staffing vector has changed
      if (!Arrays.equals (this.numAgents, numAgents)) {
         // Copies into the existing array instead of keeping the caller's reference, so later
         // changes to the argument don't alter the stored staffing; the cache is cleared only on a
         // real change.
         lastNumAgentsSL = null;
         System.arraycopy (numAgents, 0, this.numAgents, 0, numGroups);
      }
   }
    
   public final void setVerbose(boolean verbose) {
      this.verbose = verbose;
   }
    
   public int getEvalCount() {
      return evalCount;
   }
    
   public int getSubgEvalCount() {
      return subgEvalCount;
   }
    
   public int getEvalTimeSeconds() {
      return evalTimeSec;
   }

   public DoubleMatrix2D getServiceLevel() {
      return lastNumAgentsSL;
   }

   /**
    * Needs an evaluated staffing, and checks the cached result against the global target and every
    * defined per-type target with the same 1e-10 tolerance as needsCuts.
    */
   public boolean isFeasible () {
      if (lastNumAgentsSL == null)
         throw new IllegalStateException (
            "No staffing vector has been executed!");

      if (lastNumAgentsSL.get(lastNumAgentsSL.rows()-1, 0) < cc.getServiceLevelParams(0).getTarget(numTypes,cutp.currentPeriod) - 1e-10)
         return false;
         
      for(int i=0; i<numTypes;i++){
         // A NaN per-type level never makes the staffing infeasible.
         if( ! Double.isNaN(lastNumAgentsSL.get(i,0)) && 
        		 lastNumAgentsSL.get(i,0) < cc.getServiceLevelParams(0).getTarget(i,cutp.currentPeriod) - 1e-10 ){  
        		 return false ;
         }
      }
      
      return true;
   }
    
   public CallCenter getCallCenter () {
      return cc;
   }
    
   /**
    * Prints the per-type levels only when the matrix has more than one row, then the global level
    * from the last row, each with three decimals.
    */
   public static void printServiceLevel(DoubleMatrix2D sl) {
      StringBuilder sb = new StringBuilder (sl.rows() * 6 + 40);
      
      if (sl.rows() > 1) {
         sb.append("SL for each type = (");
         for (int i = 0; i < sl.rows() - 1; i++) {
            if (i != 0)
               sb.append(", ");
            sb.append(dFormat.format(sl.get (i, 0)));
         }
         sb.append(") \n");
      }
      sb.append("Global SL = ");
      sb.append(dFormat.format(sl.get(sl.rows()-1, 0)));
      System.out.println (sb);
   }
    
}
