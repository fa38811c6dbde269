/*
 * Holds the two-step scheduling settings as a JAXB-bound XML root element, with each public field
 * mapped to an attribute and two limits checked by afterUnmarshal once JAXB has filled the fields.
 */
package umontreal.iro.lecuyer.ccoptim.scheduling.ts;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "twoStepSchedParams", namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlType(propOrder = {})
public class TwoStepParams
{
   @XmlAttribute
   public double skillPremiumCost = 0.0;

   // The XML must supply this attribute even though the field has a Java default.
   @XmlAttribute(required = true)
   public boolean useBusyCost = false;

   @XmlAttribute
   public boolean allowSkillTransfer = true;

   @XmlAttribute
   public int maxCPUsec = 7200;

   @XmlAttribute
   public double cplexTreLim = 1000;

   @XmlAttribute
   public boolean verbose = true;
   
   // The defaults of 1000 and 7200 pass. A cplexTreLim of zero fails, while a maxCPUsec of zero is
   // accepted.
   void afterUnmarshal (Unmarshaller unmarshaller, Object parent)
   {
      if (cplexTreLim <= 0.0)
         throw new IllegalArgumentException ("cplexTreLim must be greater than 0!");

      if (maxCPUsec < 0)
         throw new IllegalArgumentException ("maxCPUsec cannot be negative!");
   }
}
