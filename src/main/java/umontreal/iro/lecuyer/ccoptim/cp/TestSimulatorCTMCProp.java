/*
 * Specializes the simulator test for an AbstractCallCenterCTMCSim evaluator, growing its per-group
 * maximum number of agents by a proportion incrProp beyond what a subgradient probe needs. This
 * leaves room above the probed staffing. Each subgradient first calls changeMaxNumAgents and
 * re-evaluates the base staffing if the cap moved. It then probes each group with subStep extra
 * agents as the parent does. Its evalStaffing also averages the ratio of false to expected
 * transitions over all evaluations.
 */
package umontreal.iro.lecuyer.ccoptim.cp;

import cern.colt.matrix.DoubleMatrix2D;

import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.ctmc.AbstractCallCenterCTMCSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

public class TestSimulatorCTMCProp extends TestSimulator {
   private double incrProp = 0.0;
    
   // Number of times the max number of agents in the simulator
   // have changed
   private int numChangeMaxNumAgents   = 0;
   
   // Running average over evaluations of the ratio of false
   // transitions over expected transitions
   private double ratioFalseTransitions = 0;
   
   public TestSimulatorCTMCProp (AbstractCallCenterCTMCSim eval, CallCenter cc, 
                            CuttingPlaneParams cutParams, double incrProp) {
      super (eval, cc, cutParams );
      this.incrProp = incrProp;
   }
    
   public double getIncrProportion () {
      return incrProp;
   }

   /**
    * subgEvalCount is incremented before changeMaxNumAgents because that method treats a count of
    * at most 1 as the first subgradient.
    */
   protected SubgradientInfo generateGlobalSubg(int[] staffing, DoubleMatrix2D sl, int subStep) {
      subgEvalCount++;
      boolean resim = changeMaxNumAgents (staffing, subStep, 
                                           incrProp);
      
      DoubleMatrix2D currSL = sl;
      
      if(resim) {
         // recompute service level with the new maxNumAgents
         evalStaffing(staffing);
         currSL = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
      }
      
      double [][] subg   = new double [1][numGroups];
      // The baseline global level comes from the re-evaluated staffing when the cap changed, and
      // otherwise from the sl passed in.
      double []   currentSL = new double [] { currSL.get (currSL.rows()-1, 0) };
     
      // One evaluation per group with subStep extra agents; each entry is clamped at 0 and the
      // group restored afterwards.
      for (int i = 0; i < numGroups; i++) {
         staffing[i] += subStep;
         evalStaffing(staffing);

         DoubleMatrix2D sl2 =eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
         subg[0][i] = (sl2.get (sl2.rows() -1, 0) - currentSL[0]) / subStep;
         
         if(subg[0][i] < 0)
            subg[0][i] = 0;

         staffing[i] -= subStep;
      }
      
      return new SubgradientInfo(staffing,currentSL,subg);
   }

   /**
    * Per-type counterpart; only types below their target whose perturbed level exceeds 0.01 get a
    * nonzero entry.
    */
   protected SubgradientInfo generatePerCallSubg(int[] staffing, DoubleMatrix2D sl, int subStep) {
      subgEvalCount++;
      
   
      boolean resim = changeMaxNumAgents (staffing, subStep, incrProp);
      DoubleMatrix2D currSL = sl;
      
      if(resim) {
         // recompute service level with the new maxNumAgents
         evalStaffing(staffing);
         currSL = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
      }
      
      double [][] subg   = new double [numTypes][numGroups];
      double []   currentSL = new double[numTypes];
      
      for (int j = 0; j < numTypes; j++)
         currentSL[j] = currSL.get (j, 0);
      
      for (int i = 0; i < numGroups; i++) {
         staffing[i] += subStep;
         evalStaffing(staffing);

         DoubleMatrix2D sl2 = eval.getPerformanceMeasure (PerformanceMeasureType.SERVICELEVEL);

         for (int j = 0; j < numTypes; j++) {

            if(currentSL[j] < cc.getServiceLevelParams(0).getTarget(j, cutp.currentPeriod) - 1e-10 && sl2.get(j, 0) > 0.01){
               subg[j][i] = (sl2.get(j, 0) - currentSL[j]) / subStep;
            }
            
            if(subg[j][i] < 0)
               subg[j][i] = 0;
           
         }
         staffing[i] -= subStep;
      }
      
      return new SubgradientInfo(staffing,currentSL,subg);
   }

   /**
    * Unlike the incremental variant, this raises only the groups whose cap is below staffing plus
    * subStep, each to ceil((staffing + subStep) * (1 + prop)); staffing 10, subStep 2 and prop 0.2
    * give ceil(14.4) = 15, and that cap then holds until staffing plus the step exceeds 15.
    */
   private boolean changeMaxNumAgents(int [] numAgents, int subStep, double prop){
      
      // The array read from the simulator is edited here and passed back through setMaxNumAgents.
      int[] maxAgents = ((AbstractCallCenterCTMCSim)eval).getMaxNumAgents ();
      
      // Start from zero at the first subgradient evaluation
      if (subgEvalCount <= 1) {
         // On the first subgradient the caps are zeroed, so every group with a positive staffing
         // plus step is sized from its own need rather than from the cap the simulator started
         // with.
         for (int i = 0; i< maxAgents.length; i++)
            maxAgents[i] = 0;
      }

      boolean changed  = false;
      
      // Set the new maximum number of agents 
      for (int i = 0; i< cc.getNumAgentGroups(); i++) {
         if (maxAgents[i] < numAgents[i] + subStep) {
            maxAgents[i] = (int) Math.ceil((numAgents[i] + subStep)*(1 + prop));
            changed = true;
         }
      }

      // The simulator is left untouched when every cap already covers the probe.
      if (!changed)
         return false;

      ((AbstractCallCenterCTMCSim)eval).setMaxNumAgents (maxAgents);
      
      // Counts only the calls that actually changed the cap.
      numChangeMaxNumAgents++;
      if (verbose) {
         System.out.println ("Change maxNumAgents");
         System.out.print ("Current maxNumAgents : [ ");
         int [] maxn     = ((AbstractCallCenterCTMCSim)eval).getMaxNumAgents();
         for (int i=0; i<maxn.length; i++)
            System.out.printf ("%d%s", maxn[i],
                               (i < maxn.length - 1) ? ", " : " ]\n");
      }
      return true;
   }

   /**
    * Same as in TestSimulatorCTMCIncr: evaluation, counters and the running mean of the transition
    * ratio.
    */
   protected DoubleMatrix2D evalStaffing(int[] staffing){
      if (staffing.length != numGroups)
         throw new IllegalArgumentException ("Illegal staffing vector size: " + staffing.length + "!");

      // Measure elapsed time
      Clock timer = new RealTimeClock();
      
      // Closed system given the staffing vector
      eval.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);
      eval.eval();
      
      evalCount++;
      evalTimeSec += timer.getSeconds(); 
      
      // The running mean is (old * (evalCount - 1) + ratio) / evalCount, and it is skipped when no
      // transitions were expected, so the divisor is never zero.
      if (((AbstractCallCenterCTMCSim)eval).getNumExpectedTransitions() > 0)
         ratioFalseTransitions = 
            ((ratioFalseTransitions * (evalCount-1) + 
              ((AbstractCallCenterCTMCSim)eval).getNumFalseTransitions() / 
              ((AbstractCallCenterCTMCSim)eval).getNumExpectedTransitions()) 
             / evalCount);
      
      return eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
   }
    
   /**
    * Returns the number of times the maximum number of agents
    * changed in the simulator.
    */
   public int getNumChangeMaxNumAgents () {
      return numChangeMaxNumAgents;
   }
    
   /**
    * Returns the ratio of false transitions over the expected
    * number of transitions averaged over all the evaluations.
    */
   public double getAvgRatioFalseTransitions() {
      return ratioFalseTransitions;
   }
    
   /**
    * Prints the cap-change count, the subgradient count and the simulator's current caps.
    */
   public void printMaxNumAgentsStat() {
      System.out.println ("Number of changeMaxNumAgents : " + 
                          numChangeMaxNumAgents);
      System.out.println ("Number of subgradient evaluations : " + 
                              subgEvalCount);
         
      System.out.print ("Current maxNumAgents : [ ");
      int[] maxn  = ((AbstractCallCenterCTMCSim) eval).getMaxNumAgents();
      for (int i=0; i < maxn.length; i++)
         System.out.printf ("%d%s", maxn[i],
                              (i < maxn.length - 1) ? ", " : " ]\n");
      
   }
}
