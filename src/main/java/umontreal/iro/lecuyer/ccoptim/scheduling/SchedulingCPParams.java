/*
 * Holds the scheduling settings as a JAXB-bound XML root element with field access, so public
 * fields bind as attributes and the two ordered child elements are loadCoefficient and
 * abandonThreshold. The two-dimensional abandonThresholdArray is not bound itself. Instead it
 * travels through a DoubleArray property that ArrayConverter converts on read and on write. After
 * unmarshalling, afterUnmarshal checks the two finite-difference step sizes.
 */
package umontreal.iro.lecuyer.ccoptim.scheduling;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;

@XmlRootElement(name = "schedulingCPParams", namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlType(propOrder = { "loadCoefficient", "abandonThreshold" })
@XmlAccessorType(XmlAccessType.FIELD)
public class SchedulingCPParams
{
   
   @XmlAttribute
   public double skillCost = 0.0;

   @XmlAttribute
   public int defaultSubStep = 1;

   @XmlAttribute
   public int lowOverallSubStep = 2;

   @XmlAttribute
   public double pivotOverallQoS = 0.0;

   @XmlAttribute
   public boolean allowSkillTransfer = true;

   @XmlAttribute
   public boolean solveIP = false;
   
   @XmlAttribute
   public double targetIncr = 0.0;
   
   @XmlAttribute
   public double roundLPThreshold = 0.5;

   @XmlAttribute
   public boolean useLocalSearch = true;

   @XmlAttribute
   public int lsMinSimRep = 0;

   @XmlAttribute
   public int lsMaxSimRep = 0;

   @XmlAttribute
   public double cplexTreLim = -1.0;
   
   @XmlAttribute
   public double cplexTiLim = -1.0;
   
   @XmlAttribute
   public double cplexEpGap = -1.0;
   
   @XmlAttribute
   public int minSimRepCP = 0;

   @XmlAttribute
   public boolean verbose = false;
   
   // The product is computed in int as 31,536,000 seconds (365 days) and then widened to long.
   @XmlAttribute
   public long maxCPUSec = 365 * 24 * 3600;
   
   @XmlAttribute
   public boolean checkAbandon = false;
   
   // This is an optional list with no range check, and it is null when the element is absent.
   @XmlElement(name = "loadCoefficient")
   @XmlList
   public double[] loadCoefficient = null;
   
   // Returns a copy, which is an empty list when the array is null.
   @XmlTransient
   public List<Double> getLoadCoefficient ()
   {
      if (loadCoefficient == null)
         return new ArrayList<Double> ();
      List<Double> l = new ArrayList<> (loadCoefficient.length);
      for (double d : loadCoefficient)
         l.add (d);
      return l;
   }

   public void setLoadCoefficient (List<Double> l)
   {
      loadCoefficient = new double[l.size ()];
      int i = 0;
      for (double d : l) {
         loadCoefficient[i++] = d;            
      }
   }
   
   // Excluded from direct binding, because the abandonThreshold property below serializes it.
   @XmlTransient
   public double[][] abandonThresholdArray = null;
   
   // Under field access, this annotation is what makes the getter and setter pair a bound
   // property, and the getter converts the matrix on each marshal.
   @XmlElement(name = "abandonThreshold")
   public DoubleArray getAbandonThreshold ()
   {
      return ArrayConverter.marshalArray(abandonThresholdArray);
   }

   
   public void setAbandonThreshold (DoubleArray d)
   {
      abandonThresholdArray = ArrayConverter.unmarshalArray(d);
   }

   // With the defaults of 1 and 2 both checks pass. defaultSubStep 3 with lowOverallSubStep 2
   // fails the first check. Both values at 0 pass the first check and fail the second.
   void afterUnmarshal (Unmarshaller unmarshaller, Object parent)
   {
      if (lowOverallSubStep < defaultSubStep)
         throw new IllegalArgumentException ("lowOverallSubStep cannot be smaller than defaultSubStep!");

      if (defaultSubStep < 1 || lowOverallSubStep < 1)
         throw new IllegalArgumentException(
               "The finite different step size (SubStep) cannot be smaller than 1!");    
   }
}
