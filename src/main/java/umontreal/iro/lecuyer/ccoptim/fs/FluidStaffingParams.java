package umontreal.iro.lecuyer.ccoptim.fs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.ccoptim.stochcp.StochFluidParams;

/**
 * Parameters class for the fluid staffing optimizer {@link FluidRatioStaffing}:
 * the parameters of the stochastic fluid optimizer for a single scenario
 * ({@link StochFluidParams#numCPU} is not used), plus the growth of the
 * simulation length in the local search.
 */
@XmlType(name = "fluidStaffingParams",
        namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlRootElement(name = "fluidStaffingParams",
        namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
public class FluidStaffingParams extends StochFluidParams {
  /**
   * The factor by which the simulation length is multiplied after each
   * local search iteration.
   */
  @XmlAttribute
  public double localSearchIncrSimFactor = 1.2;
}
