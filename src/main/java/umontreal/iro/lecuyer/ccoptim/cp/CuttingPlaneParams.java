/*
 * Holds the settings shared by cutting-plane runs: the period, cut-generation targets,
 * finite-difference step sizes, load coefficients, local-search choice and solver class. JAXB
 * fills the public fields from XML attributes and a space-separated loadCoefficient element, then
 * afterUnmarshal rejects out-of-range values.
 */
package umontreal.iro.lecuyer.ccoptim.cp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="cuttingPlaneParams",
                    namespace="http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlType(propOrder="loadCoefficient")
public class CuttingPlaneParams {
   public @XmlAttribute   int  currentPeriod = 0;   
   public @XmlAttribute   double skillCost = 0.0;   
   public @XmlAttribute   double minEachSLH = 0.1;   
   public @XmlAttribute   double slHCorrectionGap  = 0.09; 
   public @XmlAttribute   int defaultSubStep = 1 ;   
   public @XmlAttribute   int lowOverallSubStep = 2 ;   
   /**
    * These have no initializer, so they default to 0, which passes the [0, 1] check.
    */
   public @XmlAttribute   double pivotOverallSL;   
   public @XmlAttribute   double pivotPerCallSL;   
   public @XmlElement(name="loadCoefficient") @XmlList   double[] loadCoefficient = null; 

   /**
    * Returns a new boxed list, or an empty one when no element was read, so changes to the list
    * never reach the array.
    */
   public @XmlTransient
   List<Double> getLoadCoefficient () {
      if (loadCoefficient == null)
         return new ArrayList<>();
      List<Double> l = new ArrayList<> (loadCoefficient.length);
      for ( double d : loadCoefficient)
         l.add (d);
      return l;
   }

   /**
    * The array is replaced by one sized to the list; a null entry fails when it is unboxed.
    */
   public void setLoadCoefficient (List<Double> l) {
      loadCoefficient = new double[l.size()];
      int i = 0;
      for (double d : l)
         loadCoefficient[i++] = d;
   }
   
   public @XmlAttribute   boolean changeHeuristicCut  = true;   
   /**
    * The extended optimizer reads this to decide whether local search runs after the cutting-plane
    * phase.
    */
   public @XmlAttribute   boolean useLocalSearch = true;   
   public @XmlAttribute   CuttingPlaneOptimizer.LocalSearchMethod localSearchMethod = CuttingPlaneOptimizer.LocalSearchMethod.SIMPLE_GREEDY_SEARCH;
   /**
    * When false, the extended optimizer rounds the LP solution using roundLPThreshold; when true,
    * it rounds to the nearest integer.
    */
   public @XmlAttribute   boolean  solveIP = false;   
   public @XmlAttribute   boolean solveWithMaxFlowCut = false;   
   public @XmlAttribute   boolean verbose = true;   
   public @XmlAttribute   String  solverClass = "umontreal.iro.lecuyer.ccoptim.util.Cplex12Solver";
   public @XmlAttribute   String  solverParams = null;   

   /**
    * JAXB calls this by reflection after filling the fields. The steps must satisfy 1 <=
    * defaultSubStep <= lowOverallSubStep, which the defaults 1 and 2 do.
    */
   void afterUnmarshal (Unmarshaller unmarshaller, Object parent) {
      if (lowOverallSubStep < defaultSubStep) {
         throw new IllegalArgumentException ("lowOverallSubStep cannot be smaller than defaultSubStep!");
      }
      if (pivotOverallSL > 1 || pivotOverallSL < 0){
         throw new IllegalArgumentException ("pivotOverallSL must be in interval [0, 1].");
      }
      if (pivotPerCallSL > 1 || pivotPerCallSL < 0){
         throw new IllegalArgumentException ("pivotPerCallSL must be in interval [0, 1].");
      }
      if (slHCorrectionGap < 0){
         throw new IllegalArgumentException ("qosHCorrectionGap cannot be negative!");
      }		
      if(defaultSubStep < 1 || lowOverallSubStep < 1){
         throw new IllegalArgumentException ("The finite different step size (SubStep) cannot be smaller than 1!");
      }
   }   
}
