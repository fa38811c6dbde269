/*
 * Holds the time limits, local-search settings and LP rounding threshold added to the
 * cutting-plane parameters, read by JAXB from XML attributes.
 */
package umontreal.iro.lecuyer.ccoptim.cp;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import umontreal.iro.lecuyer.xmlconfig.ParamReadException;

@XmlRootElement(name="cuttingPlaneExtParams",
                    namespace="http://www.iro.umontreal.ca/lecuyer/ccoptim")
public class CuttingPlaneExtParams extends CuttingPlaneParams {
   public @XmlAttribute   int maxCPCPUSec = 365 * 24 * 3600;
   /**
    * Total seconds allowed; local search gets what is left after the cutting-plane phase, which is
    * why it must be at least maxCPCPUSec.
    */
   public @XmlAttribute   int maxCPUSec = 2 * 365 * 24 * 3600;
   public @XmlAttribute   int numLocalSearchIter = 3;	
   public @XmlAttribute   double localSearchSimIncrFactor = 1.5;
   /**
    * In LP mode, a value of 0.3 turns 4.35 into 5 and 4.2 into 4; with 0, any nonzero fraction
    * rounds up.
    */
   public @XmlAttribute   double roundLPThreshold = 0;//round up if fractional part > threshold

   @Override
   void afterUnmarshal (Unmarshaller unmarshaller, Object parent) {
       // The parent checks run first, so errors in the base fields are reported before these.
       super.afterUnmarshal(unmarshaller, parent);	
       if (this.numLocalSearchIter < 0){
          throw new ParamReadException ("The number of local search runs cannot be negative !");
       }
       if (this.localSearchSimIncrFactor <= 0){
          throw new ParamReadException ("The local search sim increment factor must be positive !");
       } 
       if (maxCPUSec < maxCPCPUSec){
          throw new ParamReadException ("maxCPUSec cannot be smaller than maxCPCPUSec !");
       }
       if (roundLPThreshold < 0 || roundLPThreshold > 1){
          throw new ParamReadException ("ldFracRatio must be between 0 and 1 !");
       }
   }   
}
