package umontreal.iro.lecuyer.ccoptim.cp;

import cern.colt.matrix.DoubleMatrix2D;

import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * Test callback to cutting-plane optimization.
 * A test can be by exact computation or by simulation.
 * While cutting-plane execution, test return the sub-gradient and QoS
 * information to guide the addition of a cut.
 */
public interface CuttingPlaneTest {
  
   CallCenter getCallCenter ();
   
   /** 
    * Test if the current staffing solution needs cuts or not.
    * Return true if need a cut at the current solution
    */
   boolean needsCuts ();
  
   /**
    * Return the subgradient information computed while calling needsCuts()
    * Return null if no any subgradient
    */
   SubgradientInfo getSubgradientInfo ();
  
   /**
    * optimizeCP treats a negative index as no call type below the heuristic bound.
    */
   int getMinSLIndexH ();
  
   int getMinSLIndexS ();
  
   double getMinSLH ();
  
   double getMinSLS ();

   /**
    * optimizeCP calls this before needsCuts, then reads the subgradient and service-level results.
    */
   void setNumAgents (int[] numAgents);
  
   DoubleMatrix2D evalNumAgents ();
    
   /**
    * optimizeCP reads the last row as the overall service level.
    */
   DoubleMatrix2D getServiceLevel ();  
  
   boolean isFeasible ();  
}
