// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.ctmc;

import java.util.NoSuchElementException;

import org.apache.commons.math3.distribution.TDistribution;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import umontreal.iro.lecuyer.contactcenters.app.AbstractContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterSim;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimRandomStreamFactory;
import umontreal.iro.lecuyer.contactcenters.app.params.CTMCRepSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Simulator of the continuous-time Markov chain of one main period of a call center, by independent
 * replications of length <tt>timeHorizon</tt> (see {@link CTMCRepSimParams}). The chain is uniformized:
 * transitions happen at the times of a Poisson process whose rate bounds the total event rate of
 * every state; this rate counts, for each agent group, its maximal number of agents
 * ({@link #getMaxNumAgents()}), raised to the staffing when the staffing exceeds it. A transition
 * whose chosen event cannot happen in the current state is a false transition. Keeping this bound
 * fixed while the staffing changes makes the simulations of close staffing vectors use the random
 * numbers the same way.
 * <p>Replication <tt>r</tt> uses substream <tt>r</tt> of the simulator's stream, so evaluations
 * reuse the same random numbers until {@link #newSeeds()}.
 * <p>Measures: <tt>SERVICELEVEL</tt> (K' x 1: calls answered within the acceptable waiting time
 * over the calls that did not abandon within it) and <tt>SERVEDRATES</tt> (K' x I': calls served
 * per time unit by call type and agent group). Option: <tt>STAFFINGVECTOR</tt>.
 */
public abstract class AbstractCallCenterCTMCSim extends AbstractContactCenterEval implements ContactCenterSim {
    protected final CallCenter cc;
    protected final CTMCRepSimParams simParams;
    protected final int numTypes;
    protected final int numGroups;

    /** Number of agents of each group. */
    protected int[] staffing;
    /** Maximal number of agents of each group, used to uniformize the chain. */
    protected int[] maxNumAgents;
    protected RandomStream stream;

    /** Counts of the last evaluation. */
    protected double numFalseTransitions = 0;
    protected double numExpectedTransitions = 0;

    /**
     * Counts of the current replication, filled by {@link #simulateReplication}: calls answered
     * within the acceptable waiting time, calls counted in the service level (arrivals minus
     * abandonments within the acceptable waiting time), and services by type and group.
     */
    protected double[] numGoodSL;
    protected double[] numRelevantSL;
    protected double[][] numServed;

    // per-replication values: [replication][row][column], numerator and denominator
    private double[][][] slNum, slDen, servedNum;
    private int numRep = 0;

    /**
     * Creates a simulator of main period <tt>mainPeriod</tt> of the model <tt>cc</tt>, with the
     * staffing of the model for this period.
     */
    protected AbstractCallCenterCTMCSim(CallCenter cc, CTMCRepSimParams simParams, int mainPeriod) {
        if (mainPeriod < 0 || mainPeriod >= cc.getNumMainPeriods()) {
            throw new IllegalArgumentException("Invalid main period: " + mainPeriod);
        }
        this.cc = cc;
        this.simParams = simParams;
        numTypes = cc.getNumInContactTypes();
        numGroups = cc.getNumAgentGroups();
        staffing = new int[numGroups];
        for (int i = 0; i < numGroups; i++) {
            staffing[i] = cc.getAgentGroupManager(i).getEffectiveStaffing(mainPeriod);
        }
        maxNumAgents = staffing.clone();
        SimRandomStreamFactory.initSeed(simParams.getRandomStreams());
        stream = new MRG32k3a();
    }

    /**
     * Simulates one replication of length <tt>timeHorizon</tt> with {@link #stream}, filling the
     * counts of the replication and adding the false transitions of the replication to
     * {@link #numFalseTransitions} and its expected number of transitions to
     * {@link #numExpectedTransitions}.
     */
    protected abstract void simulateReplication(double timeHorizon);

    public void eval() {
        for (int i = 0; i < numGroups; i++) {
            if (staffing[i] > maxNumAgents[i]) {
                maxNumAgents[i] = staffing[i];
            }
        }
        double horizon = cc.getTime(simParams.getTimeHorizon());
        numRep = simParams.getMinReplications();
        int rows = numTypes > 1 ? numTypes + 1 : 1;
        int cols = numGroups > 1 ? numGroups + 1 : 1;
        slNum = new double[numRep][rows][1];
        slDen = new double[numRep][rows][1];
        servedNum = new double[numRep][rows][cols];
        numFalseTransitions = 0;
        numExpectedTransitions = 0;
        stream.resetStartStream();
        for (int r = 0; r < numRep; r++) {
            numGoodSL = new double[numTypes];
            numRelevantSL = new double[numTypes];
            numServed = new double[numTypes][numGroups];
            simulateReplication(horizon);
            for (int k = 0; k < numTypes; k++) {
                slNum[r][k][0] = numGoodSL[k];
                slDen[r][k][0] = numRelevantSL[k];
                slNum[r][rows - 1][0] += rows > 1 ? numGoodSL[k] : 0;
                slDen[r][rows - 1][0] += rows > 1 ? numRelevantSL[k] : 0;
                for (int i = 0; i < numGroups; i++) {
                    double rate = numServed[k][i] / horizon;
                    servedNum[r][k][i] += rate;
                    if (rows > 1) servedNum[r][rows - 1][i] += rate;
                    if (cols > 1) servedNum[r][k][cols - 1] += rate;
                    if (rows > 1 && cols > 1) servedNum[r][rows - 1][cols - 1] += rate;
                }
            }
            stream.resetNextSubstream();
        }
    }

    public void reset() {
        numRep = 0;
    }

    /**
     * Returns the estimate of a measure of the last evaluation, a fresh matrix.
     */
    public DoubleMatrix2D getPerformanceMeasure(PerformanceMeasureType pm) {
        return estimate(pm, Double.NaN)[0];
    }

    /**
     * Returns the lower and upper bounds of Student confidence intervals of level <tt>level</tt>
     * on the measure <tt>pm</tt>, computed from the replications (ratio estimators for the
     * service level).
     */
    public DoubleMatrix2D[] getConfidenceInterval(PerformanceMeasureType pm, double level) {
        DoubleMatrix2D[] res = estimate(pm, level);
        return new DoubleMatrix2D[] { res[1], res[2] };
    }

    /**
     * Makes the next evaluations use random numbers independent of those used so far.
     */
    public void newSeeds() {
        stream = new MRG32k3a();
    }

    // Returns the estimate and, if level is a number, the bounds of the confidence intervals.
    private DoubleMatrix2D[] estimate(PerformanceMeasureType pm, double level) {
        if (numRep == 0) {
            throw new IllegalStateException("The simulator has not been evaluated");
        }
        double[][][] num, den;
        if (pm == PerformanceMeasureType.SERVICELEVEL) {
            num = slNum;
            den = slDen;
        }
        else if (pm == PerformanceMeasureType.SERVEDRATES) {
            num = servedNum;
            den = null;
        }
        else {
            throw new NoSuchElementException("Unsupported performance measure: " + pm);
        }
        int rows = num[0].length;
        int cols = num[0][0].length;
        DoubleMatrix2D[] res = { new DenseDoubleMatrix2D(rows, cols), new DenseDoubleMatrix2D(rows, cols),
                new DenseDoubleMatrix2D(rows, cols) };
        double t = Double.NaN;
        if (!Double.isNaN(level) && numRep > 1) {
            t = new TDistribution(numRep - 1).inverseCumulativeProbability(0.5 + level / 2);
        }
        for (int a = 0; a < rows; a++) {
            for (int b = 0; b < cols; b++) {
                double sn = 0, sd = 0;
                for (int r = 0; r < numRep; r++) {
                    sn += num[r][a][b];
                    sd += den == null ? 1 : den[r][a][b];
                }
                double ratio = sn / sd;
                // variance of num - ratio * den over the replications
                double var = 0;
                for (int r = 0; r < numRep; r++) {
                    double d = num[r][a][b] - ratio * (den == null ? 1 : den[r][a][b]);
                    var += d * d;
                }
                var /= numRep - 1;
                double halfWidth = t * Math.sqrt(var / numRep) / (sd / numRep);
                res[0].set(a, b, ratio);
                res[1].set(a, b, ratio - halfWidth);
                res[2].set(a, b, ratio + halfWidth);
            }
        }
        return res;
    }

    /**
     * Returns a copy of the maximal number of agents of each group.
     */
    public int[] getMaxNumAgents() {
        return maxNumAgents.clone();
    }

    /**
     * Sets the maximal number of agents of each group; a group whose staffing exceeds it gets its
     * staffing as maximum at the next evaluation.
     */
    public void setMaxNumAgents(int[] m) {
        if (m.length != numGroups) {
            throw new IllegalArgumentException("Expected " + numGroups + " maximal numbers of agents");
        }
        maxNumAgents = m.clone();
    }

    /**
     * Returns the number of false transitions of the last evaluation.
     */
    public double getNumFalseTransitions() {
        return numFalseTransitions;
    }

    /**
     * Returns the expected number of transitions of the last evaluation (uniformization rate times
     * the time horizon, summed over the replications).
     */
    public double getNumExpectedTransitions() {
        return numExpectedTransitions;
    }

    public PerformanceMeasureType[] getPerformanceMeasures() {
        return new PerformanceMeasureType[] { PerformanceMeasureType.SERVICELEVEL,
                PerformanceMeasureType.SERVEDRATES };
    }

    public boolean hasPerformanceMeasure(PerformanceMeasureType pm) {
        return pm == PerformanceMeasureType.SERVICELEVEL || pm == PerformanceMeasureType.SERVEDRATES;
    }

    public boolean hasEvalOption(EvalOptionType option) {
        return option == EvalOptionType.STAFFINGVECTOR;
    }

    public Object getEvalOption(EvalOptionType option) {
        if (option != EvalOptionType.STAFFINGVECTOR) {
            throw new NoSuchElementException("Unsupported evaluation option: " + option);
        }
        return staffing.clone();
    }

    public void setEvalOption(EvalOptionType option, Object value) {
        if (option != EvalOptionType.STAFFINGVECTOR) {
            throw new NoSuchElementException("Unsupported evaluation option: " + option);
        }
        int[] s = (int[]) value;
        if (s.length != numGroups) {
            throw new IllegalArgumentException("Invalid staffing vector size: " + s.length);
        }
        staffing = s.clone();
    }

    public int getNumAgentGroups() {
        return numGroups;
    }

    public int getNumContactTypes() {
        return numTypes;
    }

    public int getNumMainPeriods() {
        return cc.getNumMainPeriods();
    }

    public String getAgentGroupName(int i) {
        return cc.getCallCenterParams().getAgentGroups().get(i).getName();
    }

    public String getContactTypeName(int k) {
        return cc.getContactTypeName(k);
    }
}
