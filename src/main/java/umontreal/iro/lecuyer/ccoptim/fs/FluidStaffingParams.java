package umontreal.iro.lecuyer.ccoptim.fs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.ccoptim.stochcp.ServiceLevelToAbanRatio;

/**
 * Parameters class for the fluid staffing optimizer {@link FluidRatioStaffing}
 * (the single-scenario counterpart of
 * {@link umontreal.iro.lecuyer.ccoptim.stochcp.StochFluidParams}).
 * 
 * @see ServiceLevelToAbanRatio
 */
@XmlType(name = "fluidStaffingParams",
        namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlRootElement(name = "fluidStaffingParams",
        namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
public class FluidStaffingParams {
    /**
     * The selection of the service rate for Erlang A to compute the
     * maximum abandonment ratios.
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
     * The weight used to compute the staffing cost per skill: a group with s
     * skills costs 1 + staffSkillCost (s - 1). A negative value uses the busy
     * cost of the agent groups.
     */
    @XmlAttribute
    public double staffSkillCost = 0.0;

    /**
     * Force to solve the staffing problem as an Integer Programming (IP) problem.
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
     * The maximum execution time of the optimizer, in seconds.
     */
    @XmlAttribute
    public int maxCPUSec = 99999;

    /**
     * Use a simulation-based local search as the last step of the optimization.
     */
    @XmlAttribute
    public boolean useLocalSearch = true;

    /**
     * The maximum number of local search iterations.
     */
    @XmlAttribute
    public int maxLocalSearchIter = 10;

    /**
     * The factor by which the simulation length is multiplied after each
     * local search iteration.
     */
    @XmlAttribute
    public double localSearchIncrSimFactor = 1.2;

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
