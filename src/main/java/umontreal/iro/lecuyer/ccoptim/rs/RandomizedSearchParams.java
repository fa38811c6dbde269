/*
 * Holds the settings of the randomized staffing search as a JAXB-bound XML root element, where the
 * public fields map to attributes and the array fields map to whitespace-separated list elements.
 * Once JAXB has filled the fields, it calls afterUnmarshal. That method throws
 * IllegalArgumentException for missing or out-of-range values and fills in numSimCorrection when
 * it is left negative. The List getters and setters copy to and from the arrays, and the setters
 * also check that each entry lies in [0, 1], which is how afterUnmarshal validates list contents.
 */
package umontreal.iro.lecuyer.ccoptim.rs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty propOrder imposes no order, so the child elements may appear in any sequence.
 */
@XmlRootElement(name = "randomizedSearchParams", namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlType(propOrder = {})
public class RandomizedSearchParams
{
   @XmlAttribute
   public int currentPeriod = 0;

   // The schema demands this attribute, and afterUnmarshal also rejects any value below 1.
   @XmlAttribute(required = true)
   public int maxCand;

   // afterUnmarshal rejects values outside [0, 1].
   @XmlAttribute
   public double delta = 1.0;

   @XmlAttribute
   public boolean findInitialStaffing = true;

   @XmlAttribute
   public RandomizedSearch.SearchMode searchMode = RandomizedSearch.SearchMode.MIX_REMOVE_SWITCH;

   @XmlAttribute
   public boolean useSimRemove = true;

   @XmlAttribute
   public boolean useSimSwitch = false;

   @XmlAttribute
   public boolean useLDTargetSL = false;

   @XmlAttribute
   public double opGlobalTargetSL = 0.0;

   @XmlAttribute
   public SimCorrector.SimFeasiblePriority simFeasiblePriority = SimCorrector.SimFeasiblePriority.CALLTYPES;

   @XmlAttribute(required = true)
   public boolean useBusyCost;

   @XmlAttribute
   public double skillCost;

   // The default is 31,536,000 seconds, which is 365 days.
   @XmlAttribute
   public int maxRSCPUsec = 3600 * 24 * 365;

   // A negative value means the count is derived: afterUnmarshal replaces it with
   // initSLTarget.length times lowestCostRatio.length.
   @XmlAttribute
   public int numSimCorrection = -1;

   // afterUnmarshal rejects values below 1.0.
   @XmlAttribute
   public double costThresProportion = 1.05;

   @XmlAttribute
   public boolean verbose = true;

   // Null means the element was absent, and unlike lowestCostRatio and initSLTarget,
   // afterUnmarshal accepts null here and leaves it null.
   @XmlElement(name = "opTargetSL", required = false)
   @XmlList
   public double[] opTargetSL = null;

   // @XmlTransient keeps JAXB from binding this property, so the XML element writes the array
   // field directly. The getter returns a fresh list copy, which is empty when the array is null.
   @XmlTransient
   public List<Double> getOpTargetSL ()
   {
      if (opTargetSL == null)
         return new ArrayList<Double> ();
      List<Double> l = new ArrayList<Double> (opTargetSL.length);
      for (double d : opTargetSL)
         l.add (d);
      return l;
   }

   public void setOpTargetSL (List<Double> l)
   {
      opTargetSL = new double[l.size ()];
      int i = 0;
      for (double d : l) {
         // This per-entry range check is what afterUnmarshal relies on, because JAXB writes the
         // array field without passing through this setter.
         if (d < 0.0 || d > 1.0)
            throw new IllegalArgumentException (
                  "opTargetSL parameter must be between 0 and 1. Value found: "
                        + d);
         opTargetSL[i++] = d;
      }
   }

   // The default is a single ratio of 0.80, and afterUnmarshal rejects null.
   @XmlElement(name = "lowestCostRatio", required = false)
   @XmlList
   public double[] lowestCostRatio = { 0.80 };

   @XmlTransient
   public List<Double> getLowestCostRatio ()
   {
      if (lowestCostRatio == null)
         return new ArrayList<Double> ();
      List<Double> l = new ArrayList<Double> (lowestCostRatio.length);
      for (double d : lowestCostRatio)
         l.add (d);
      return l;
   }

   public void setLowestCostRatio (List<Double> l)
   {
      lowestCostRatio = new double[l.size ()];
      int i = 0;
      for (double d : l) {
         if (d < 0.0 || d > 1.0)
            throw new IllegalArgumentException (
                  "lowestCostRatio parameter must be between 0 and 1. Value found: "
                        + d);
         lowestCostRatio[i++] = d;
      }
   }

   // The default is a single target of 0.8, and afterUnmarshal rejects null.
   @XmlElement(name = "initSLTarget", required = false)
   @XmlList
   public double[] initSLTarget = { 0.8 };

   @XmlTransient
   public List<Double> getInitSLTarget ()
   {
      if (initSLTarget == null)
         return new ArrayList<Double> ();
      List<Double> l = new ArrayList<Double> (initSLTarget.length);
      for (double d : initSLTarget)
         l.add (d);
      return l;
   }

   public void setInitSLTarget (List<Double> l)
   {
      initSLTarget = new double[l.size ()];
      int i = 0;
      for (double d : l) {
         if (d < 0.0 || d > 1.0)
            throw new IllegalArgumentException (
                  "Initial SL target parameter must be between 0 and 1. Value found: "
                        + d);
         initSLTarget[i++] = d;
      }
   }

   // No range check applies, and a null array yields an empty list from the getter.
   @XmlElement(name = "randomSeeds", required = false)
   @XmlList
   public long[] randomSeeds = null;

   @XmlTransient
   public List<Long> getRandomSeeds ()
   {
      if (randomSeeds == null)
         return new ArrayList<Long> ();
      List<Long> l = new ArrayList<Long> (randomSeeds.length);
      for (long i : randomSeeds)
         l.add (i);
      return l;
   }

   public void setRandomSeeds (List<Long> l)
   {
      randomSeeds = new long[l.size ()];
      int i = 0;
      for (long d : l) {
         randomSeeds[i++] = d;
      }
   }

   // JAXB calls this callback after it fills the fields from XML. The checks run in the order
   // written, so the first failing one determines the message.
   void afterUnmarshal (Unmarshaller unmarshaller, Object parent)
   {
      if (maxCand < 1)
         throw new IllegalArgumentException ("maxCand parameter must be >= 1!");

      if (delta < 0.0 || delta > 1.0)
         throw new IllegalArgumentException (
               "delta parameter must be in the interval [0, 1]!");

      if (lowestCostRatio == null)
         throw new IllegalArgumentException (
               "lowestCostRatio parameter is missing!");

      if (initSLTarget == null)
         throw new IllegalArgumentException ("initSLTarget parameter is missing!");

      // Each array is round-tripped through its getter and setter only to apply the per-entry [0,
      // 1] check. opTargetSL is skipped when absent so it stays null.
      if (opTargetSL != null)
         setOpTargetSL (getOpTargetSL ());
      setLowestCostRatio (getLowestCostRatio ());
      setInitSLTarget (getInitSLTarget ());

      if (searchMode == null)
         throw new IllegalArgumentException ("Unable to read searchMode!");

      if (simFeasiblePriority == null)
         throw new IllegalArgumentException (
               "Unable to read simFeasiblePriority!");

      if (costThresProportion < 1.0)
         throw new IllegalArgumentException (
               "costThresProportion parameter cannot be smaller than 1!");

      // This runs last, after the null checks above guarantee that both arrays exist. For example,
      // three initSLTarget values and two lowestCostRatio values give 6, and the defaults give 1.
      if (numSimCorrection < 0)
         numSimCorrection = initSLTarget.length * lowestCostRatio.length;
   }
}
