package umontreal.iro.lecuyer.ccoptim.stochcp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Parameters class for the stochastic CP Fluid optimizer.
 * 
 * @see ServiceLevelToAbanRatio
 */
@XmlType(name = "stochFluidParams",
        namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlRootElement(name = "stochFluidParams",
        namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
public class StochFluidParams {
  /**
   * The selection of the service rate for Erlang C to compute the 
   * abandonment ratio derivative.
   */
  @XmlAttribute
  public ServiceLevelToAbanRatio.ServiceRateSelection serviceRateSelection =
          ServiceLevelToAbanRatio.ServiceRateSelection.FASTEST;

  /**
   * The maximum number of abandonment ratio iterations.
   */
  @XmlAttribute
  public int maxAbanIter = 10;

  /**
   * The weight used to compute the staffing cost per skill to Fluid.
   * @see StochFluid
   */
  @XmlAttribute
  public double staffSkillCost = 0.0;

  /**
   * Number of CPUs available.
   */
  @XmlAttribute
  public int numCPU = 2;

  /**
   * Force to solve the final staffing problem as an Integer Programming (IP) problem.
   */
  @XmlAttribute
  public boolean solveIP = true;

  /**
   * Maximum memory (in megabytes) that Cplex solving the IP can use before
   * writing nodes to disk. Negative value disables this option. 
   * See {@link ilog.cplex.IloCplex.DoubleParam#TreLim}.
   */
  @XmlAttribute
  public double cplexTreLim = -1.0;

  /**
   * Maximum CPU time (in seconds) that Cplex solving the IP will use.
   * Negative value disables this option.
   * See {@link ilog.cplex.IloCplex.DoubleParam#TiLim}.
   */
  @XmlAttribute
  public double cplexTiLim = -1.0;

  /**
   * Required relative gap for solving the IP.
   * See {@link ilog.cplex.IloCplex.DoubleParam#EpGap}.
   */
  @XmlAttribute
  public double cplexEpGap = -1.0;

  /**
   * The maximum execution time for the stochastic problem, in seconds.
   * The stochastic optimizer is stopped once this limit is exceeded.
   */
  @XmlAttribute
  public int maxCPUSec = 99999;

  /**
   * Use a local search as the last step of the optimization.
   *
   */
  @XmlAttribute
  public boolean useLocalSearch = true;

  /**
   * The maximum number of local search iterations.
   * A given iteration may try several potential solutions.
   * The local search may terminate before using all the iterations.
   *
   */
  @XmlAttribute
  public int maxLocalSearchIter = 10;
  
  /**
   * The current period being optimized.
   */
  @XmlAttribute
  public int currentPeriod = 0;  

  /**
   * Activate console output from the optimizer.
   */
  @XmlAttribute
  public boolean verbose = false;

}
