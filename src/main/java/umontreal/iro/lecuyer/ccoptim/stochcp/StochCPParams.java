package umontreal.iro.lecuyer.ccoptim.stochcp;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Parameters class for the stochastic CP optimizer.
 * 
 */
@XmlType(name = "stochCPParams",
        namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlRootElement(name = "stochCPParams",
        namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
public class StochCPParams {
    /**
     * Number of CPUs available.
     */
    @XmlAttribute
    public int numCPU = 2;

    /**
     * Force to solve the final problem as an Integer Programming (IP) problem.
     */
    @XmlAttribute
    public boolean solveIP = true;

    /**
     * Maximum memory (in megabytes) that Cplex solving the IP can use before
     * writing nodes to disk. Non-positive value disables this option. 
     * See {@link ilog.cplex.IloCplex.DoubleParam#TreLim}.
     */
    @XmlAttribute
    public double cplexTreLim = -1.0;

    /**
     * Maximum CPU time (in seconds) that Cplex solving the IP will use.
     * Non-positive value disables this option.
     * See {@link ilog.cplex.IloCplex.DoubleParam#TiLim}.
     */
    @XmlAttribute
    public double cplexTiLim = -1.0;

    /**
     * Required relative gap for solving the IP.
     * Non-positive value disables this option.
     * See {@link ilog.cplex.IloCplex.DoubleParam#EpGap}.
     */
    @XmlAttribute
    public double cplexEpGap = -1.0;

    /**
     * Target service level tolerance for {@link SLMetric#SLCallType}.
     * See {@link SLMetric#SLCallType}.
     */
    @XmlAttribute
    public double targetSLTolCall = 0.0;

    /**
     * Target global service level tolerance for {@link SLMetric#SLGlobal}.
     * See {@link SLMetric#SLGlobal}.
     */
    @XmlAttribute
    public double targetSLTolGlobal = 0.0;

    /**
     * Set the simulation SL targets back to their original value when solving
     * the CP problem during the scenario optimization.
     */
    @XmlAttribute
    public boolean resetTargetSLCP = true;

    /**
     * The maximum number of CP iterations for the stochastic problem.
     */
    @XmlAttribute
    public int maxStochIter = 10;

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
     * Activate console output from the optimizer.
     */
    @XmlAttribute
    public boolean verbose = false;

    /**
     * JAXB calls this after filling the fields from XML. An exception here rejects the whole
     * parameter file.
     */
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
      // At least one iteration is required so that the optimize loop always produces a solution.
      if (maxStochIter < 1) {
          throw new IllegalArgumentException("Parameter maxStochIter: minimum of 1 iteration required.");
      }

      // numCPU sizes the thread pools in optimize. Executors.newFixedThreadPool rejects a size
      // below 1.
      if (numCPU < 1) {
          throw new IllegalArgumentException("Minimum of 1 CPU required.");
      }
    }
}
