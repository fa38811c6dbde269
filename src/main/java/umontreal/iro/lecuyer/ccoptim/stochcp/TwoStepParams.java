package umontreal.iro.lecuyer.ccoptim.stochcp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class defines the parameters for the Two-Step algorithms such as
 * {@link TwoStepCC}.
 */
@XmlType(name = "twoStepParams", namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlRootElement(name = "twoStepParams", namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
public class TwoStepParams {

  /** Number of CPU used by the algorithm **/
  @XmlAttribute
  public int numCPU = 2;

  /** Solves the model IP to solve step-2 **/
  @XmlAttribute
  public boolean solveIP = true;

  /** Set Cplex TreLim parameter */
  @XmlAttribute
  public double cplexTreLim = -1;

  /** Set Cplex TiLim parameter */
  @XmlAttribute
  public double cplexTiLim = -1;

  /** Set Cplex EpGap parameter */
  @XmlAttribute
  public double cplexEpGap = -1;

  /**
   * Set the maximum number of CPU seconds to execute the two-step algorithm. To
   * be used with local search.
   */
  @XmlAttribute
  public int maxCPUSec = 99999;

  /** Calls the local search to find a better solution **/
  @XmlAttribute
  public boolean useLocalSearch = true;

  /**
   * The maximum number of iterations to be executed in the logal search
   * routine.
   **/
  @XmlAttribute
  public int maxLocalSearchIter = 10;

  /**
   * When false, TwoStepCC turns off CPLEX output with setOut(null). The CPLEX limits above apply
   * only when solveIP is true. maxCPUSec is measured from the start of optimize, so local search
   * gets only the time both steps leave.
   */
  @XmlAttribute(name = "verbose")
  public boolean verbose = false;

}
