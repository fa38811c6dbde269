/*
 * Approximates the steady-state performance of a multi-skill call center for one period by
 * treating each agent group as a station that receives call types in routing order. A call blocked
 * at one group overflows to the next staffed group on its route, and it can queue only at its last
 * group. reset reads rates, staffing and routes from the CallCenter model and builds one of two
 * routing structures: Network for the global fixed-point iteration, or OrderNetwork for the
 * evaluation that walks ordered sets of groups. approximate runs the chosen path and retries with
 * more iterations or looser tolerances. The outputs go into shared fields and an LDResults, and
 * getPerformanceMeasure exposes them as matrices. Callers construct the object, optionally change
 * the staffing or period with setEvalOption, call eval, and then read the measures.
 */
package umontreal.iro.lecuyer.ccoptim.approx;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.AbstractContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.util.TimeUnit;

/**
 * Implements the loss-delay approximation for call center evaluation.
 *
 */
public class LossDelayApprox extends AbstractContactCenterEval implements ContactCenterEval {

	//The call center model
    private CallCenter cc = null;
    
    //the loss-delay parameters
    private LossDelayParams ldp = null;    
    /**
     * Last value returned by an evaluation, kept even when it reports a failure; it is set back to
     * null whenever reset runs or the staffing changes, so getPerformanceMeasure refuses to serve
     * values from an older configuration.
     */
    private LDResults results = null;
    
    //Evaluation parameters
    private int itCount = 0;
    /**
     * Slack used only by the debug printout that flags a station whose blocking probability
     * dropped between two iterations by more than this amount.
     */
    private double tolMonocity = 0.00001; //hard-coded for now

    //These values can be set from XML
    private double absErrorTolerance = 0.0001;
    /**
     * reset overwrites this value and absErrorTolerance from the loss-delay parameters;
     * approximate may double either one during its retries but restores both before it returns.
     */
    private int maxIteration = 400;
    /**
     * Controls the per-iteration and per-station console output; reset copies it from the
     * loss-delay parameters.
     */
    private boolean verbose = true;

    //General
    private Network net = null;
    /**
     * reset builds only one of net and order, chosen by ldp.orderedEvaluation, and every
     * evaluation path dereferences only the matching one.
     */
    private OrderNetwork order = null; //For accelerated evaluation
    /**
     * Agents per group for the current period; groups with zero agents are dropped from every
     * route, and setEvalOption overwrites this array in place.
     */
    private int[] numAgents = null;
    private int numGroups = -1;
    private int numTypes = -1;
    /**
     * Arrival rate per call type for the current period, per unit of the model's default time
     * unit.
     */
    private double[] arrivalRates = null;
    /**
     * Indexed [type][group]: the reciprocal of the mean service time, or 0 when the model gives no
     * generator or a non-positive mean for that pair.
     */
    private double[][] serviceRates = null;
    /**
     * Reciprocal of each type's mean patience time, or positive infinity when that mean is not
     * positive.
     */
    private double[] patienceRates = null;
    /**
     * Acceptable waiting time per call type, taken from the first set of service-level parameters.
     */
    private double[] awt = null;

    //The number of skills or queues to which each agent group is linked. This is between 1 and numTypes.
    private int[] skillCount = null;

    /**
     * Zero-based main period; reset queries the model's rates with currentPeriod + 1 and the
     * staffing and targets with currentPeriod itself.
     */
    private int currentPeriod = 0;

    //For each station, arrival rates (per unit of time) including overflows
    private double[][] infl = null;
    //Blocking probabilities
    private double[] pb = null;
    //Delay probabilities
    private double[] pd = null;
    //Delay probabilities for each contact, note that this is relative to the last station in which
    //a call can queue
    private double[] cpd = null;
    //Abandonment rate per station
    private double[] pat_rate = null;

    //Evaluation results
    private double SL = -1;
    /**
     * Overall occupancy: the mean of the group occupancies weighted by their agent counts.
     */
    private double soccu = -1;
    /**
     * Each evaluation allocates these output arrays anew, so an LDResults returned earlier keeps
     * the values it referenced.
     */
    private double[] ab = null; //Abandonment probability per station
    private double[] abRatio = null; //Abandonment ratio per class
    private double[] occu = null;
    private double[] clSL = null;
    /**
     * Indexed [type][group]: the rate of calls of each type answered by each group.
     */
    private double[][] served = null;

    //Saved unstable station
    private int firstUnstable = -1;
    //Saved maximal non-convergent station (when approx fails!)
    private int maxLackConvergence = -1;

    //Count of problems related to non-convergence
    private long nonConvergentCount = 0;
    
    //Count of calls to the evaluation itself
    private long LDEvalCount = 0;

    //List of performance measure types supported by this approximation
    public static final PerformanceMeasureType[] perfMeasureTypes = {
    PerformanceMeasureType.SERVICELEVEL, PerformanceMeasureType.RATEOFSERVICES,
    PerformanceMeasureType.OCCUPANCY,
    PerformanceMeasureType.SERVEDRATES, PerformanceMeasureType.ABANDONMENTRATIO,
    PerformanceMeasureType.RATEOFABANDONMENT
    };

    /**
     * Command-line entry point that takes the model XML file and the loss-delay parameter XML
     * file, evaluates the period named in the parameters and prints the statistics and the elapsed
     * time.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Must enter: <call center model> <loss delay parameter>");
            System.exit(1);
        }
        String ccFilename = args[0];
        String ldFilename = args[1];
        //Load the call center model
        CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
        // unmarshalOrExit ends the process itself when the model file can't be read, so no check
        // follows.
        CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(ccFilename));
        //read loss-delay params
        JAXBContext context = JAXBContext
                .newInstance(LossDelayParams.class);
        Unmarshaller um = context.createUnmarshaller();
        // Reads the loss-delay parameters with a JAXB context bound to LossDelayParams alone.
        LossDelayParams ldParams = (LossDelayParams) um.unmarshal(new FileReader(ldFilename));
        //Now build the call center
        CallCenter cc = new CallCenter(ccParams);
        cc.create();
        int numGroups = cc.getNumAgentGroups();
        int[] staff = new int[numGroups];
        for (int i = 0; i < staff.length; i++) {
            staff[i] = cc.getAgentGroupManager(i).getStaffing()[ldParams.currentPeriod];
        }

        long time = System.currentTimeMillis();

        // The constructor reads its own staffing for ldParams.currentPeriod through reset and does
        // not take the staff array built above.
        LossDelayApprox lda = new LossDelayApprox(cc, ldParams);

        // The constructor already uses this period, and setEvalOption resets only when the period
        // changes, so this call validates the value and keeps the current state.
        lda.setEvalOption(EvalOptionType.CURRENTPERIOD, new Integer(lda.currentPeriod));
        lda.eval();

        // formatStatistics comes from the abstract base class and reads the measures through
        // getPerformanceMeasure, so it must follow eval.
        System.out.println(lda.formatStatistics());

        System.out.println("Total time : " + (System.currentTimeMillis() - time) + " msec");
    }

    /**
     * Builds and creates a CallCenter from the parameters, then performs the same initialization
     * as the other constructor.
     */
    public LossDelayApprox(CallCenterParams mskParams, LossDelayParams ldParams) {
        reset(mskParams, ldParams);
    }

    /**
     * Uses the given, already created model directly and reads its staffing for
     * ldParams.currentPeriod.
     */
    public LossDelayApprox(CallCenter cc, LossDelayParams ldParams) {
        reset(cc, ldParams);
    }

    /**
     * Runs the chosen evaluation path and retries while the result names a non-convergent station.
     * The first retry doubles maxIteration (400 becomes 800); each later one doubles
     * absErrorTolerance and increments c. With c at 9, one more failure counts as non-convergent
     * and ends the loop, so there are at most 11 runs and the last one uses 512 times the original
     * tolerance. An unstable or overloaded result carries mostNonConvergent -1 and ends the loop
     * at once.
     */
    public LDResults approximate() {
        itCount = 0;
        SL = -1;
        soccu = -1;
        //Saved unstable station
        firstUnstable = -1;
        //Saved maximal non-convergent station (when approx fails!)
        maxLackConvergence = -1;

        // Saves the settings so that the doublings below don't persist into later calls.
        double origError = absErrorTolerance;
        int origMaxIt = maxIteration;
        int c = 0;
        while (c < 10) {
            if (ldp.orderedEvaluation) {
                results = approximateSinglePeriodOrderedEvaluation();
            }
            else {
                results = approximateSinglePeriod();
            }
            // A negative index means the run either converged or stopped for instability; neither
            // case is retried.
            if (results.mostNonConvergent < 0) {
                break;
            }
            // maxIteration is compared with its saved value, so it is doubled once at most before
            // the tolerance starts growing.
            if (origMaxIt == maxIteration) {
                maxIteration = 2*maxIteration;
            }
            else {
                if (c == 9) {
                    nonConvergentCount++;
                    break;
                }
                c++;
                absErrorTolerance = 2*absErrorTolerance;
            }
        }
        // Restores the configured values; eval later reports this restored tolerance, not the one
        // that finally gave convergence.
        absErrorTolerance = origError;
        maxIteration = origMaxIt;

        return results;
    }

    //Evaluates the whole network, iterating over the overflow stations until the blocking probabilities converge
    private LDResults approximateSinglePeriod() {
        //[skl][g][0 or 1] station g, skill type skl, event: 0 just before an iteration and 1 after an iteration
        double[][][] iinfl = new double[numTypes][numGroups][2];
        //[g][0 or 1], station g, event: 0 just before an iteration and 1 after an iteration
        double[][] ipb = new double[numGroups][2];
        // Slot 0 of each two-slot array holds the previous iterate and slot 1 the current one;
        // convergence compares the two, and slot 1 becomes slot 0 after each pass that did not
        // converge.
        double[][] ipd = new double[numGroups][2];

        //flag for unstability
        boolean[] f1 = new boolean[numGroups];
        //flag for methods which fail to converge
        boolean[] f2 = new boolean[numGroups];
        // f1 marks stations whose model reported instability and f2 those whose mixed loss-delay
        // solver reported failure; the output stage reads both to decide whether results are
        // computed.
        for (int i = 0; i < numGroups; i++) {
            f1[i] = false;
            f2[i] = false;
        }

        // At each station, lam_de and load_de add up the arrival rate and offered load of the call
        // types that can queue there (the station is their last group), while lam_lo and load_lo
        // do the same for types that overflow when blocked.
        double[][] inload = new double[numTypes][numGroups];
        double[] load_de = new double[numGroups];
        double[] load_lo = new double[numGroups];
        double[] lam_de = new double[numGroups];
        double[] lam_lo = new double[numGroups];
        //abandonment rate (per unit of time) per station
        pat_rate = new double[numGroups];

        //For all stations in the whole system: arrival rates (per unit of time) including overflows
        infl = new double[numTypes][numGroups];
        // The fields are reallocated here rather than cleared, so a previous LDResults holding
        // clSL or served keeps its own copy.
        pd = new double[numGroups];
        pb = new double[numGroups];
        ab = new double[numGroups];
        abRatio = new double[numTypes];

        occu = new double[numGroups];
        clSL = new double[numTypes];
        served = new double[numTypes][numGroups];
        //cpd holds the delay probability for all classes
        cpd = new double[numTypes];

        //both iterative and non-iterative method use these
        double[] mu_de = new double[numGroups];
        double[] mu_lo = new double[numGroups];

        // Largest change seen in the latest pass, compared against absErrorTolerance.
        double maxError = 0;

        //Initialization for all
        for (int i = 0; i < numGroups; i++) {
            pb[i] = 0;
            occu[i] = 0;
            ab[i] = 0;
        }

        for (int i = 0; i < numTypes; i++) {
            abRatio[i] = 0;
            cpd[i] = 0;
        }

        //First check if there is any overload
        if (net.zeroCall >= 0 && !ldp.queueAbandon) {
            //The call type net.zeroCall can't be served
            SL = -1;
            // Without abandonment a call type with no staffed group on its route can never be
            // served, so the run stops before any station is evaluated.
            soccu = -1;

            //find the first unstable station
            int z = -1;
            // Scans the raw route of the unserveable type backward for its last entry that is not
            // negative; that group, though unstaffed, is reported as the unstable station.
            for (int j = net.route[net.zeroCall].length - 1; j >= 0; j--) {
                if (net.route[net.zeroCall][j] >= 0) {
                    z = net.route[net.zeroCall][j];
                    break;
                }
            }
            if (z == -1) {
                // A route with no group at all cannot be reported as a station, so the whole
                // process exits.
                System.err.println("There are no skill group for call type : " + net.zeroCall + " ! ");
                System.exit(-1);
            }
            firstUnstable = z;
            // The null arrays and SL of -1 mark an overload; mostNonConvergent is -1, so
            // approximate does not retry.
            return results = new LDResults(-1, null, false, null, firstUnstable, -1);
        }

        // Non-overflow stations receive only first-choice traffic, so their inflow is the fixed
        // exogenous arrival rate; they are solved once here, before the fixed-point loop over
        // overflow stations.
        for (int listIdx = 0; listIdx < net.listNotOverflow.length; listIdx++) {
            int j = net.listNotOverflow[listIdx];
            for (int k = 0; k < net.pos[j].length; k++) {
                if (net.pos[j][k] == 0) {
                    // Both slots get the same inflow because it never changes between iterations.
                    iinfl[k][j][0] = arrivalRates[k];
                    iinfl[k][j][1] = iinfl[k][j][0];

                }
            }
            lam_de[j] = 0;
            load_de[j] = 0;
            // patRate becomes the arrival-weighted mean patience rate of the queueing types, and
            // AWT the arrival-weighted mean acceptable wait over all types at the station: a
            // queueing type at rate 3 with awt 20 and an overflowing type at rate 1 with awt 60
            // give AWT (60 + 60) / 4 = 30.
            double patRate = 0;
            double AWT = 0;
            double tempAWT = 0;

            int callType = 0;
            for (int k = 0; k < net.listDelayNoOverflow[j].length; k++) {
                callType = net.listDelayNoOverflow[j][k];
                lam_de[j] += iinfl[callType][j][0];
                load_de[j] += iinfl[callType][j][0] / serviceRates[callType][j];
                patRate += iinfl[callType][j][0] * patienceRates[callType];
                tempAWT += iinfl[callType][j][0] * awt[callType];
                AWT += iinfl[callType][j][0];

            }

            // Divides the weighted sum by the queueing arrival rate to get the mean patience rate;
            // the value is also stored for the later per-type delay computation.
            patRate /= lam_de[j];
            pat_rate[j] = patRate;

            lam_lo[j] = 0;
            load_lo[j] = 0;
            for (int k = 0; k < net.listLossNoOverflow[j].length; k++) {
                callType = net.listLossNoOverflow[j][k];
                lam_lo[j] += iinfl[callType][j][0];
                load_lo[j] += iinfl[callType][j][0] / serviceRates[callType][j];
                tempAWT += iinfl[callType][j][0] * awt[callType];
                AWT += iinfl[callType][j][0];

            }
            AWT = tempAWT / AWT;
            // mu is assigned only when the matching load is positive and otherwise keeps its
            // previous value.
            if (load_lo[j] > 0) {
                mu_lo[j] = lam_lo[j] / load_lo[j];
            }
            if (load_de[j] > 0) {
                mu_de[j] = lam_de[j] / load_de[j];
            }

            // The station model depends on its traffic mix: a negligible queueing load gives the
            // pure-loss model, a negligible overflow load gives the pure-delay model (with or
            // without abandonment), and any other mix gives the combined loss-delay model. Loads
            // below 1e-100 count as zero.
            if (load_de[j] < 1e-100) {
                //delay load equal 0 or very small
                //there is no delay type of call
                MMc.ErlangBResults result = MMc.erlangB(numAgents[j], load_lo[j], false);
                ipb[j][0] = result.bp;
                // Pure-loss occupancy is the carried load per agent: 5 agents, load 4 and blocking
                // 0.2 give 4 × 0.8 / 5 = 0.64.
                occu[j] = load_lo[j] * (1.0 - ipb[j][0]) / numAgents[j];

            } else if (load_lo[j] < 1e-100) {
                //no call of loss type
                MMc.ErlangCResults result;
                if (!ldp.queueAbandon) {
                    // Without queue abandonment the delay model needs only the queueing load and
                    // rate; the abandonment variant also takes the patience rate and the queue
                    // capacity settings.
                    result = MMc.erlangC(numAgents[j], load_de[j], mu_de[j], AWT, false);
                } else {
                    result = MMc.erlangCAb(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], patRate, AWT, ldp.queueCapacity, ldp.delta);
                }
                ipb[j][0] = result.pb;
                ipd[j][0] = result.pd;
                ab[j] = result.ab;

                //CHECK STABILITY
                f1[j] = result.unstable;

                // Every queueing call at a stable delay station is eventually served, so occupancy
                // is load per agent capped at 1: load 4.5 on 5 agents gives 0.9.
                occu[j] = Math.min(1.0, load_de[j] / numAgents[j]);

                // The first unstable station ends the whole evaluation; its index is recorded for
                // seemsUnstable and placed in the result.
                if (f1[j]) {
                    if (ldp.debug || verbose == true) {
                        System.err.println("Delay station " + j + " UNSTABLE");
                    }
                    firstUnstable = j;
                    SL = -1;
                    soccu = -1;
                    return results = new LDResults(-1, null, false, null, j, -1);
                }

            } else {
                MMc.LDMMcResults result;
                if (!ldp.queueAbandon) {
                    result = MMc.LDMMc(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], mu_lo[j], AWT, ldp.fzeroErrorTolerance);
                }
                else {
                    result = MMc.LDAbandonMMc(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], mu_lo[j], patRate, AWT, ldp.queueCapacity, ldp.delta, ldp.fzeroErrorTolerance);
                }
                // A solver failure breaks out of this first pass and leaves the remaining
                // non-overflow stations unevaluated; the iteration still runs, and the output
                // stage sees f2 and reports failure.
                f2[j] = result.fail;
                f1[j] = result.unstable;
                if (f1[j]) {
                    if (ldp.debug || verbose == true) {
                        System.out.println("Mixed station " + j + " UNSTABLE");
                    }
                    firstUnstable = j;
                    SL = -1;
                    soccu = -1;
                    return results = new LDResults(-1, null, false, null, j, -1);
                }
                if (f2[j]) {
                    //the method failed to converge
                    break;
                }

                ipb[j][0] = result.pb;
                ipd[j][0] = result.pd;
                ab[j] = result.ab;

                // Mixed occupancy counts the whole queueing load plus the accepted part of the
                // overflow-class load: load_de 2, load_lo 3, blocking 0.4 on 5 agents give (2 +
                // 1.8) / 5 = 0.76.
                occu[j] = Math.min(1.0, (load_de[j] + load_lo[j] * (1.0 - ipb[j][0])) / numAgents[j]);

            }
            // Copying slot 0 into slot 1 makes these fixed stations show zero change in the
            // convergence test.
            ipb[j][1] = ipb[j][0];
            ipd[j][1] = ipd[j][0];

        } //end of not overflow station

        // Fixed-point iteration over the overflow stations: each pass recomputes their inflows
        // from the latest blocking probabilities upstream and stops once the largest change falls
        // below absErrorTolerance or maxIteration passes have run.
        itCount = 0;
        boolean satisfyTolerance = false;

        while (itCount < maxIteration && satisfyTolerance == false) {
            itCount++;
            // Stations are visited in increasing group index and read slot-1 values, so a station
            // sees this pass's results for any station visited earlier in the same pass, as in a
            // Gauss-Seidel sweep.
            for (int listIdx = 0; listIdx < net.listOverflow.length; listIdx++) {
                int j = net.listOverflow[listIdx];
                for (int k = 0; k < net.pos[j].length; k++) {
                    if (net.pos[j][k] == 0) {
                        // Types that start their route at this station bring their full exogenous
                        // rate.
                        iinfl[k][j][1] = arrivalRates[k];
                    }
                }
                lam_de[j] = 0;
                load_de[j] = 0;
                double patRate = 0;

                double tempAWT = 0;
                double AWT = 0;

                int callType = -1;
                // Primary traffic (position 0) is added first; the overflow traffic computed below
                // is added to the same sums.
                for (int k = 0; k < net.listPrimDelayOverflow[j].length; k++) {
                    callType = net.listPrimDelayOverflow[j][k];
                    lam_de[j] += iinfl[callType][j][1];
                    load_de[j] += iinfl[callType][j][1] / serviceRates[callType][j];
                    patRate += iinfl[callType][j][1] * patienceRates[callType];

                    tempAWT += iinfl[callType][j][1] * awt[callType];
                    AWT += iinfl[callType][j][1];

                }

                lam_lo[j] = 0;
                load_lo[j] = 0;
                for (int k = 0; k < net.listPrimLossOverflow[j].length; k++) {
                    callType = net.listPrimLossOverflow[j][k];
                    lam_lo[j] += iinfl[callType][j][1];
                    load_lo[j] += iinfl[callType][j][1] / serviceRates[callType][j];

                    tempAWT += iinfl[callType][j][1] * awt[callType];
                    AWT += iinfl[callType][j][1];

                }
                // Overflow inflow is the predecessor's inflow times the predecessor's blocking
                // probability: 10 calls per unit at a group blocking 30 % send 3 here. pos > 0
                // guarantees that prevSk names a real staffed group.
                for (int k = 0; k < net.pos[j].length; k++) {
                    if (net.pos[j][k] > 0) {
                        iinfl[k][j][1] = iinfl[k][net.prevSk[k][j]][1] * ipb[net.prevSk[k][j]][1];
                    }
                }

                double sumLam = 0;
                double sumLoad = 0;
                //patRate is used here        
                for (int k = 0; k < net.listNoPrimDelayOverflow[j].length; k++) {
                    callType = net.listNoPrimDelayOverflow[j][k];
                    sumLam += iinfl[callType][j][1];
                    sumLoad += iinfl[callType][j][1] / serviceRates[callType][j];
                    patRate += iinfl[callType][j][1] * patienceRates[callType];

                    tempAWT += iinfl[callType][j][1] * awt[callType];
                    AWT += iinfl[callType][j][1];

                }

                lam_de[j] += sumLam;
                load_de[j] += sumLoad;
                // Only now are both groups of queueing types summed, so the average patience rate
                // can be taken.
                patRate /= lam_de[j];
                pat_rate[j] = patRate;

                sumLam = 0;
                sumLoad = 0;
                for (int k = 0; k < net.listNoPrimLossOverflow[j].length; k++) {
                    callType = net.listNoPrimLossOverflow[j][k];
                    sumLam += iinfl[callType][j][1];
                    sumLoad += iinfl[callType][j][1] / serviceRates[callType][j];
                    tempAWT += iinfl[callType][j][1] * awt[callType];
                    AWT += iinfl[callType][j][1];

                }

                lam_lo[j] += sumLam;
                load_lo[j] += sumLoad;

                // The divisor AWT has summed the inflow of all four type lists, so this is the
                // weighted mean over every type at the station.
                AWT = tempAWT / AWT;

                if (load_lo[j] > 0) {
                    mu_lo[j] = lam_lo[j] / load_lo[j];
                }
                if (load_de[j] > 0) {
                    mu_de[j] = lam_de[j] / load_de[j];
                }

                // Same choice of three station models as in the first pass, but results go to slot
                // 1 of the iteration arrays.
                if (load_de[j] < 1e-100) {
                    //delay load equal 0 or very small
                    //there is no delay type of call
                    MMc.ErlangBResults res = MMc.erlangB(numAgents[j], load_lo[j], false);
                    ipb[j][1] = res.bp;
                    occu[j] = load_lo[j] * (1.0 - ipb[j][1]) / numAgents[j];

                } else if (load_lo[j] < 1e-100) {
                    //no call of loss type
                    MMc.ErlangCResults res;

                    if (!ldp.queueAbandon) {
                        res = MMc.erlangC(numAgents[j], load_de[j], mu_de[j], AWT, false);
                    }
                    else {
                        res = MMc.erlangCAb(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], patRate, AWT, ldp.queueCapacity, ldp.delta);
                    }
                    ipb[j][1] = res.pb;
                    ipd[j][1] = res.pd;
                    ab[j] = res.ab;
                    f1[j] = res.unstable;

                    double dPd = res.dPd;

                    occu[j] = Math.min(1.0, load_de[j] / numAgents[j]);

                    if (f1[j]) {
                        if (ldp.debug || verbose == true) {
                            System.err.println("Delay Station " + j + " UNSTABLE");
                        }
                        firstUnstable = j;
                        SL = -1;
                        soccu = -1;
                        return results = new LDResults(-1, null, false, null, j, -1);
                    }

                } else {
                    MMc.LDMMcResults res;
                    if (!ldp.queueAbandon) {
                        res = MMc.LDMMc(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], mu_lo[j], AWT, ldp.fzeroErrorTolerance);
                    }
                    else {
                        res = MMc.LDAbandonMMc(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], mu_lo[j], patRate, AWT, ldp.queueCapacity, ldp.delta, ldp.fzeroErrorTolerance);
                    }
                    f1[j] = res.unstable;
                    f2[j] = res.fail;
                    if (f1[j]) {
                        if (ldp.debug || verbose == true) {
                            System.err.println("Mixed station " + j + "UNSTABLE");
                        }
                        firstUnstable = j;
                        SL = -1;
                        soccu = -1;
                        return results = new LDResults(-1, null, false, null, j, -1);
                    }
                    // A failure leaves the current pass, then the convergence test and the
                    // remaining passes still run; the output stage reports the failure through f2.
                    if (f2[j]) {
                        //the method failed to converge
                        break;
                    }
                    ipb[j][1] = res.pb;
                    ipd[j][1] = res.pd;
                    ab[j] = res.ab;

                    occu[j] = Math.min(1.0, (load_de[j] + load_lo[j] * (1.0 - ipb[j][1])) / numAgents[j]);
                }

            } //end of overflow station

            //Check convergence
            maxError = 0;
            maxLackConvergence = -1;
            double error = 0;
            // Types 0 and 1 measure the largest change in any station's blocking probability. Type
            // 2 sums, for each call type, the absolute inflow changes over all groups and keeps
            // the largest sum, so maxLackConvergence then holds a call type index. Any other value
            // leaves maxError at 0 and ends the loop after one pass.
            switch (ldp.accuracyType) {
                case 0:
                case 1: for (int i = 0; i < numGroups; i++) {
                    error = Math.abs(ipb[i][1] - ipb[i][0]);
                    if (error > maxError) {
                        maxError = error;
                        maxLackConvergence = i;
                    }
                }
                break;
                case 2: for (int i = 0; i < numTypes; i++) {
                    error = 0;
                    for (int k = 0; k < iinfl[i].length; k++) {
                        error += Math.abs(iinfl[i][k][1] - iinfl[i][k][0]);
                    }
                    if (error > maxError) {
                        maxError = error;
                        maxLackConvergence = i;
                    }
                }
                break;
                default:break;
            }

            //Checking report level: first check if all stations are stable
            boolean stable = true;
            for (int i = 0; i < numGroups; i++) {
                if (f1[i]) {
                    stable = false;
                    //quick exit as soon as we find an unstable station
                    i = numGroups;
                }
            }
            if (stable) {
                for (int i = 0; i < numGroups; i++) {
                    // Flags a station whose blocking probability fell by more than tolMonocity
                    // since the previous pass.
                    if (ldp.debug && ipb[i][1] < ipb[i][0] - tolMonocity) { //Print new non-monotone pb only
                        System.out.println("Non-monotone pb, station : " + i);
                        System.out.println("ipb = " + ipb[i][1]);
                    }
                }
            }
            if (verbose == true) {
                System.out.println("it = " + itCount + " , max error = " + maxError);
            }
            // Once converged, slot 1 holds the final values; otherwise slot 1 is copied to slot 0
            // for every group before the next pass.
            if (maxError < absErrorTolerance) {
                satisfyTolerance = true;
                maxLackConvergence = -1; //this line is not necessary, but just be safe
            } 
            else {
                for (int j = 0; j < numGroups; j++) {
                    ipb[j][0] = ipb[j][1];
                    ipd[j][0] = ipd[j][1];

                    for (int k = 0; k < numTypes; k++) {
                        iinfl[k][j][0] = iinfl[k][j][1];
                    }

                }
                firstUnstable = -1;
            }

            //Print error msg here
            if (itCount == maxIteration && satisfyTolerance == false) {
                if (verbose == true) {
                    System.out.println("Maximum iteration reached !");
                }
                if (maxLackConvergence >= 0) {
                    SL = -1;
                    soccu = -1;
                    return results = new LDResults(-1, null, false, null, -1, maxLackConvergence);
                }
            }
        }  //endwhile

        //Now compute output
        boolean failTest = false;
        // Output is computed only when no station was flagged and the loop did not use all
        // maxIteration passes.
        for (int i = 0; i < numGroups; i++) {
            if (f1[i] || f2[i]) {
                failTest = true;
                break;
            }
        }
        if (failTest == false && itCount >= maxIteration) {
            failTest = true;
        }

        if (failTest == false) { //No failure or overload occured
            // Copies the final iterates into the shared output arrays; a group with no agent
            // reports a blocking probability of 1.
            for (int k = 0; k < net.listNotOverflow.length; k++) {
                int j = net.listNotOverflow[k];
                pb[j] = ipb[j][1];
                if (numAgents[j] < 1) pb[j] = 1.0;

                pd[j] = ipd[j][1];
                for (int i = 0; i < numTypes; i++) {
                    infl[i][j] = iinfl[i][j][1];
                    inload[i][j] = infl[i][j] / serviceRates[i][j];
                }
            }
            for (int k = 0; k < net.listOverflow.length; k++) {
                int j = net.listOverflow[k];
                pb[j] = ipb[j][1];
                if (numAgents[j] < 1) pb[j] = 1.0;

                pd[j] = ipd[j][1];
                for (int i = 0; i < numTypes; i++) {
                    infl[i][j] = iinfl[i][j][1];
                    inload[i][j] = infl[i][j] / serviceRates[i][j];
                }
            }

            // Each type's delay probability is computed again at its last group with the
            // loss-delay model and the type's own acceptable wait, not the station average; a type
            // with no staffed group (possible only with abandonment) counts as always delayed.
            for (int i = 0; i < numTypes; i++) {
                int j = net.lastSk[i];
                if (j < 0) {
                    cpd[i] = 1.0;
                }
                else {
                    MMc.LDMMcResults result;
                    if (!ldp.queueAbandon) {
                        result = MMc.LDMMc(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], mu_lo[j], awt[i], ldp.fzeroErrorTolerance);
                    }
                    else {
                        result = MMc.LDAbandonMMc(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], mu_lo[j], pat_rate[j], awt[i], ldp.queueCapacity, ldp.delta, ldp.fzeroErrorTolerance);
                    }
                    cpd[i] = result.pd;
                }
            }
            //SL^(k) results
            double[] clDelT = new double[numTypes];

            // clDelT is the share of a type's arrivals counted as delayed: the inflow reaching its
            // last group times cpd, over its arrival rate. With arrivals 10, inflow 2 at the last
            // group and cpd 0.25, clDelT is 0.05 and clSL 0.95. A type without a staffed group
            // gets 1 and a type with no arrivals gets 0.
            for (int i = 0; i < numTypes; i++) {
                if (arrivalRates[i] > 0 && net.lastSk[i] >= 0) {
                    clDelT[i] = infl[i][net.lastSk[i]] * cpd[i] / arrivalRates[i];
                }
                else if (net.lastSk[i] < 0) {
                    clDelT[i] = 1.0;
                }
                else {
                    clDelT[i] = 0.0;
                }
                clSL[i] = 1.0 - clDelT[i];

                // Walks the route backward through prevSk: the last group serves its whole inflow,
                // and each earlier group serves its inflow minus what overflowed to the next one.
                // Inflows 10 at the first group and 3 at the second give served 7 and 3. prevSk -1
                // at the first group ends the walk.
                int j = net.lastSk[i];
                if (j >= 0) {
                    served[i][j] = infl[i][j];

                    for (int j2 = net.prevSk[i][j]; j2 > -1; j2 = net.prevSk[i][j2]) {
                        served[i][j2] = infl[i][j2] - infl[i][j];
                        j = j2;
                    }
                }
            }
            //GLOBAL SL results
            double aggDel = 0;
            double sumArvR = 0;
            for (int i = 0; i < numTypes; i++) {
                aggDel += clDelT[i] * arrivalRates[i];
                sumArvR += arrivalRates[i];
            }
            aggDel /= sumArvR;
            if (sumArvR > 0) {
                SL = 1.0 - aggDel;
            }
            else {
                SL = 1.0;
            }


            //Compute abandonment ratio
            for (int i = 0; i < numTypes; i++) {
                //compute aban ratio based on last routing step
                if (net.lastSk[i] >= 0) {
                    // Only abandonments at the type's last group count, capped at 1: inflow 2 with
                    // an abandonment probability of 0.1 over 10 arrivals gives 0.02.
                    abRatio[i] = Math.min(1.0, infl[i][net.lastSk[i]]  * ab[net.lastSk[i]] / arrivalRates[i]);
                    //the previous routing decisions are not considered
                }
                else {
                    abRatio[i] = 1.0;
                }
            }
        }
        else { //There was a failure or overload => set QoS results to -1.
            // On failure the class levels and served rates are zeroed, abRatio keeps its initial
            // zeros and occu keeps whatever the stations computed before the stop.
            SL = -1;
            for (int i = 0; i < numTypes; i++) {
                clSL[i] = 0;
                for (int j = 0; j < numGroups; j++) {
                    served[i][j] = 0.0;
                }
            }
        }

        // Agent-weighted mean occupancy: 5 agents at 0.8 and 10 at 0.5 give (4 + 5) / 15 = 0.6.
        double sumAgents = 0;
        soccu = 0;
        for (int i = 0; i < numGroups; i++) {
            soccu += occu[i] * numAgents[i];
            sumAgents += numAgents[i];
        }
        soccu /= sumAgents;

        // The global target is read at index numTypes and each type's at its own index; a class
        // level equal to its target counts as infeasible, so a target of 0.8 needs clSL above 0.8.
        boolean isFeasible = true;
        if (SL >= cc.getServiceLevelParams(0).getTarget(numTypes, currentPeriod)) {
            for (int i = 0; i < numTypes; i++) {
                if (clSL[i] <= cc.getServiceLevelParams(0).getTarget(i, currentPeriod)) {
                    isFeasible = false;
                    break;
                }
            }
        }
        else {
            isFeasible = false;
        }
        return results = new LDResults(SL, clSL, isFeasible, served, firstUnstable, maxLackConvergence);
    }

    /**
     * Evaluates agent groups one set at a time, in the order OrderNetwork computed. A single-group
     * set is solved directly by singleEvaluation; a larger set is iterated by iterativeEvaluation.
     * Both write into the shared infl, pb, pd, ab and occu arrays and into the cpd and pat_rate
     * fields, so each set sees the values left by earlier sets. The first non-null result from a
     * set stops the loop and is returned as the failure.
     */
    private LDResults approximateSinglePeriodOrderedEvaluation() {

        //infl holds all arrival rates in the whole system
        infl = new double[numTypes][numGroups]; //[skl][g]
        pd = new double[numGroups];
        pb = new double[numGroups];
        ab = new double[numGroups];
        abRatio = new double[numTypes];
        occu = new double[numGroups];
        clSL = new double[numTypes];
        served = new double[numTypes][numGroups];
        pat_rate = new double[numGroups];
        cpd = new double[numTypes];

        for (int i = 0; i < numGroups; i++) {
            pb[i] = 0;
            occu[i] = 0;
            ab[i] = 0;
            pat_rate[i] = 0;
        }

        // Same early exit as in approximateSinglePeriod, based on OrderNetwork's own scan of the
        // routes.
        if (order.zeroCall >= 0 && ldp.queueAbandon == false) {
            //The call type order.zeroCall can't be served
            SL = -1;
            soccu = -1;

            //find the first unstable station
            int z = -1;
            for (int j = order.route[order.zeroCall].length - 1; j >= 0; j--) {
                if (order.route[order.zeroCall][j] >= 0) {
                    z = order.route[order.zeroCall][j];
                    break;
                }
            }
            if (z == -1) {
                System.err.println("There are no skill group for call type : " + order.zeroCall + " ! ");
                System.exit(-1);
            }
            firstUnstable = z;
            return results = new LDResults(-1, null, false, null, firstUnstable, -1);
        }

        // Only the first staffed group of each type is seeded here; downstream inflows are filled
        // as each group is evaluated.
        for (int i = 0; i < numTypes; i++) {
            if (order.firstSk[i] >= 0) {
                infl[i][order.firstSk[i]] = arrivalRates[i];
            }
        }

        LDResults ldr = null;
        // A group's overflow inflow reads its predecessor's infl and pb as left by earlier sets; a
        // predecessor not yet evaluated still holds zeros.
        for (Set<Integer> s : order.orderList) {
            // Sets with no element are skipped without evaluation.
            if (s.size() == 1) {
                Iterator<Integer> it = s.iterator();
                int ag = it.next();
                ldr = singleEvaluation(ag, infl, pb, pd, ab, occu);
                if (ldr != null) {
                    break;
                }
            }
            else {
                if (s.size() > 1) {
                    ldr = iterativeEvaluation(s, infl, pb, pd, ab, occu);
                    if (ldr != null) {
                        break;
                    }
                }
            }
        }

        boolean failTest = false;
        if (ldr != null) {
            failTest = true;
        }

        if (failTest == false) { //No failure
            for (int i = 0; i < numGroups; i++) {
                if (numAgents[i] < 0) {
                    pb[i] = 1.0;
                }
            }
            // Same service-level formulas as the iterative path, except that a type with no
            // arrivals counts as fully served here even when it has no staffed group.
            double[] clDelT = new double[numTypes];

            for (int i = 0; i < numTypes; i++) {
                if (arrivalRates[i] > 0) {
                    if (order.lastSk[i] >= 0) {
                        clDelT[i] = infl[i][order.lastSk[i]] * cpd[i] / arrivalRates[i];
                    }
                    else {
                        clDelT[i] = 1.0;
                    }
                }
                else {
                    clDelT[i] = 0.0;
                }
                clSL[i] = 1.0 - clDelT[i];

                int j = order.lastSk[i];
                if (j >= 0) {
                    served[i][j] = infl[i][j];

                    // prevSk is -1 at the first group of the route, which ends the backward walk.
                    for (int j2 = order.prevSk[i][j]; j2 > -1; j2 = order.prevSk[i][j2]) {
                        served[i][j2] = infl[i][j2] - infl[i][j];
                        j = j2;
                    }
                }

            }

            double aggDel = 0;
            double sumArvR = 0;
            for (int i = 0; i < numTypes; i++) {
                aggDel += clDelT[i] * arrivalRates[i];
                sumArvR += arrivalRates[i];
            }
            aggDel /= sumArvR;
            if (sumArvR > 0) {
                SL = 1.0 - aggDel;
            }
            else {
                SL = 1.0;
            }

            //Compute abandonment ratio
            for (int i = 0; i < numTypes; i++) {
                //compute aban ratio based on last routing step ONLY
                if (order.lastSk[i] >= 0) {
                    abRatio[i] = Math.min(1.0, infl[i][order.lastSk[i]]  * ab[order.lastSk[i]] / arrivalRates[i]);
                }
                else {
                    abRatio[i] = 1.0;
                }
            }

            // Occupancy is aggregated only on success in this path; after a failure soccu keeps -1
            // or its earlier value.
            double sumAgents = 0;
            soccu = 0;
            for (int i = 0; i < numGroups; i++) {
                soccu += occu[i] * numAgents[i];
                sumAgents += numAgents[i];
                
            }
            soccu /= sumAgents;

            // Debug dump of the final values; the blocking probabilities and occupancies are
            // printed only when the global level is not negative.
            if (verbose == true) {
                System.out.println("SL = " + SL);
   
                for (int i = 0; i < numTypes; i++) {
                    System.out.println("clSL[" + i + "] = " + clSL[i]);
                }
                System.out.println("soccu = " + soccu);

                if (SL >= 0) {
                    for (int i = 0; i < numGroups; i++) {
                        System.out.println("pb[" + i + "] = " + pb[i]);

                    }
                    for (int i = 0; i < numGroups; i++) {
                        System.out.println("occu[" + i + "] = " + occu[i]);
                    }
                }
                for (int i = 0; i < numGroups; i++) {
                    System.out.println("pd[" + i + "] = " + pd[i]);

                }
                for (int i = 0; i < numGroups; i++) {
                    System.out.print("infl[" + i + "] = ( ");
                    for (int j = 0; j < numTypes - 1; j++) {
                        System.out.print(infl[j][i] + " , ");
                    }
                    System.out.println(infl[numTypes - 1][i] + " )");
                }
                for (int i = 0; i < numGroups; i++) {
                    System.out.print("served[" + i + "] = ( ");
                    for (int j = 0; j < numTypes - 1; j++) {
                        System.out.print(served[j][i] + " , ");
                    }
                    System.out.println(served[numTypes - 1][i] + ")");
                }
            }
            // Same feasibility rule as the other path: the global target at index numTypes, strict
            // inequality for each class.
            boolean isFeasible = true;
            if (SL >= cc.getServiceLevelParams(0).getTarget(numTypes, currentPeriod)) {
                for (int i = 0; i < numTypes; i++) {
                    if (clSL[i] <= cc.getServiceLevelParams(0).getTarget(i, currentPeriod)) {
                        isFeasible = false;
                        break;
                    }
                }
            }
            else {
                isFeasible = false;
            }
            return results = new LDResults(SL, clSL, isFeasible, served, firstUnstable, maxLackConvergence);
        }
        else { //There was a failure or overload => set QoS results to -1.
            // The failure result from the set evaluation is returned below with its null arrays;
            // these fields are zeroed so the measure getters don't show partial values.
            SL = -1;
            for (int i = 0; i < numTypes; i++) {
                clSL[i] = 0;
                for (int j = 0; j < numGroups; j++) {
                    served[i][j] = 0.0;
                }
            }

        }
        return ldr;
    }

    //for ordered evaluation
    private LDResults singleEvaluation(int ag,
    double[][] infl,
    double[] pb,
    double[] pd,
    double[] ab,
    double[] occu) {


        // Solves one group from the current values of its predecessors: computes its overflow
        // inflows, aggregates the queueing and overflow classes, picks the station model, writes
        // pb, pd, ab and occu at ag and cpd for each type that queues here. It returns null on
        // success and an LDResults on instability or solver failure.
        double lam_de = 0;
        double load_de = 0;
        double mu_de = 0;

        double lam_lo = 0;
        double load_lo = 0;
        double mu_lo = 0;

        double patRate = 0;
        double AWT = 0;
        double tempAWT = 0;

        int callType = 0;

        for (int k = 0; k < numTypes; k++) {
            // An overflow inflow is computed only when the predecessor carries positive traffic;
            // otherwise the entry keeps its seeded primary rate or zero.
            if (order.prevSk[k][ag] >= 0 && infl[k][order.prevSk[k][ag]] > 0.0) {
                infl[k][ag] = infl[k][order.prevSk[k][ag]] * pb[order.prevSk[k][ag]];
            }
        }
        for (int k = 0; k < order.delayFlow[ag].length; k++) {
            callType = order.delayFlow[ag][k];
            lam_de += infl[callType][ag];
            load_de += infl[callType][ag] / serviceRates[callType][ag];
            patRate += infl[callType][ag] * patienceRates[callType];
            tempAWT += infl[callType][ag] * awt[callType];
            AWT += infl[callType][ag];
        }

        // Division by the queueing arrival rate gives the weighted mean patience rate of the
        // queueing types.
        patRate /= lam_de;
        pat_rate[ag] = patRate;

        for (int k = 0; k < order.lossFlow[ag].length; k++) {
            callType = order.lossFlow[ag][k];
            lam_lo += infl[callType][ag];
            load_lo += infl[callType][ag] / serviceRates[callType][ag];
            tempAWT += infl[callType][ag] * awt[callType];
            AWT += infl[callType][ag];

        }

        // Weighted mean acceptable wait over every type arriving at this group.
        AWT = tempAWT / AWT;

        if (load_de < 1e-100) {
            //delay load equal 0 or very small
            //there is no delay type of call
            MMc.ErlangBResults result = MMc.erlangB(numAgents[ag], load_lo, false);
            pb[ag] = result.bp;
            // Pure-loss group: occupancy is the carried load per agent, and no cpd is set for
            // queueing types, so they keep 0.
            occu[ag] = load_lo * (1.0 - pb[ag]) / numAgents[ag];
        }
        else {
            // mu_de is computed only in this branch, where the queueing load is not negligible.
            mu_de = lam_de / load_de;
            if (load_lo < 1e-100) {
                //no call of loss type
                MMc.ErlangCResults result;
                if (!ldp.queueAbandon) {
                    result = MMc.erlangC(numAgents[ag], load_de, mu_de, AWT, false);
                }
                else {
                    result = MMc.erlangCAb(numAgents[ag], lam_de, lam_lo, mu_de, patRate, AWT, ldp.queueCapacity, ldp.delta);
                }
                pb[ag] = result.pb;
                pd[ag] = result.pd;
                ab[ag] = result.ab;
                boolean f1 = result.unstable;
                occu[ag] = Math.min(1.0, load_de / numAgents[ag]);

                if (f1) {
                    if (ldp.debug || verbose == true) {
                        System.err.println("Delay station " + ag + " UNSTABLE");
                    }
                    firstUnstable = ag;
                    SL = -1;
                    soccu = -1;
                    return results = new LDResults(-1, null, false, null, ag, -1);
                }
            }
            else {
                mu_lo = lam_lo / load_lo;
                MMc.LDMMcResults result;
                if (!ldp.queueAbandon) {
                    result = MMc.LDMMc(numAgents[ag], lam_de, lam_lo, mu_de, mu_lo, AWT, ldp.fzeroErrorTolerance);
                }
                else {
                    result = MMc.LDAbandonMMc(numAgents[ag], lam_de, lam_lo, mu_de, mu_lo, patRate, AWT, ldp.queueCapacity, ldp.delta, ldp.fzeroErrorTolerance);
                }
                boolean f2 = result.fail;
                boolean f1 = result.unstable;
                if (f1) {
                    if (ldp.debug || verbose == true) {
                        System.out.println("Mixed station " + ag + " UNSTABLE");
                    }
                    firstUnstable = ag;
                    SL = -1;
                    soccu = -1;
                    return results = new LDResults(-1, null, false, null, ag, -1);
                }
                if (f2) {
                    // A solver failure returns the group in the unstable slot with
                    // mostNonConvergent -1, so approximate does not retry, though firstUnstable is
                    // left unchanged.
                    return results = new LDResults(-1, null, false, null, ag, -1);
                }
                pb[ag] = result.pb;
                pd[ag] = result.pd;
                ab[ag] = result.ab;

                // Occupancy of the mixed case: all queueing load plus the accepted part of the
                // overflow-class load, per agent, capped at 1.
                occu[ag] = Math.min(1.0, (load_de + load_lo * (1.0 - pb[ag])) / numAgents[ag]);
            }
            // Each type that queues here gets its own delay probability from the loss-delay model
            // and its own awt; in the pure-delay case lam_lo and mu_lo stay 0.
            for (int k = 0; k < order.delayFlow[ag].length; k++) {
                callType = order.delayFlow[ag][k];

                MMc.LDMMcResults result;
                if (!ldp.queueAbandon) {
                    result = MMc.LDMMc(numAgents[ag], lam_de, lam_lo, mu_de, mu_lo, awt[callType], ldp.fzeroErrorTolerance);
                }
                else {
                    result = MMc.LDAbandonMMc(numAgents[ag], lam_de, lam_lo, mu_de, mu_lo, patRate, awt[callType], ldp.queueCapacity, ldp.delta, ldp.fzeroErrorTolerance);
                }
                cpd[callType] = result.pd;
            }
        }

        return null;
    }

    //for ordered evaluation, the implementation is similar to approximateSinglePeriod()
    private LDResults iterativeEvaluation(Set groups, //this is a cycle
    double[][] infl,
    double[] pb,
    double[] pd,
    double[] ab,
    double[] occu) {

        // Solves a set of mutually dependent groups by fixed-point iteration, like
        // approximateSinglePeriod but only over the groups in the set. Slot 0 holds the previous
        // iterate and slot 1 the current one; the arrays cover every group so predecessors outside
        // the set can be looked up by index.
        double[][][] iinfl = new double[numTypes][numGroups][2];
        double[][] ipb = new double[numGroups][2];
        double[][] ipd = new double[numGroups][2];

        // Starting at 1 allows at most maxIteration - 1 passes; the field is shared, so this
        // overwrites the count kept by the other path.
        itCount = 1;
        boolean satisfyTolerance = false;

        // Seeds each member's inflows: the full rate for types starting here, and for overflow
        // types the predecessor's inflow times its blocking probability. The predecessor's inflow
        // and pb are also copied into the iteration arrays so later passes find predecessors
        // outside the set.
        Iterator it = groups.iterator();
        //initialize matrices from the groups already evaluated
        while (it.hasNext()) {
            int j = (Integer) it.next();
            for (int k = 0; k < numTypes; k++) {
                if (order.firstSk[k] == j) {
                    iinfl[k][j][1] = arrivalRates[k];
                    iinfl[k][j][0] = iinfl[k][j][1];
                }
                //check if p[h,skl] > 0
                if (order.prevSk[k][j] >= 0 && infl[k][order.prevSk[k][j]] > 0.0) {
                    //initialize j
                    iinfl[k][j][1] = infl[k][order.prevSk[k][j]] * pb[order.prevSk[k][j]];
                    iinfl[k][j][0] = iinfl[k][j][1];

                    iinfl[k][order.prevSk[k][j]][1] = infl[k][order.prevSk[k][j]];
                    iinfl[k][order.prevSk[k][j]][0] = iinfl[k][order.prevSk[k][j]][1];

                    ipb[order.prevSk[k][j]][1] = pb[order.prevSk[k][j]];
                    ipb[order.prevSk[k][j]][0] = ipb[order.prevSk[k][j]][1];
                }
            }
        }

        double[] lam_de = new double[numGroups];
        double[] load_de = new double[numGroups];
        double[] mu_de = new double[numGroups];

        double[] lam_lo = new double[numGroups];
        double[] load_lo = new double[numGroups];
        double[] mu_lo = new double[numGroups];

        //abandonment rate (per unit of time) per station
        double[] patRate = new double[numGroups];
        double tempAWT = 0;
        double[] AWT = new double[numGroups];

        // Each pass recomputes every member from slot-1 values, so members later in the set's
        // iteration order see this pass's results for earlier members.
        while (itCount < maxIteration && satisfyTolerance == false) {
            itCount++;
            it = groups.iterator();
            while (it.hasNext()) {
                int j = (Integer) it.next();
                lam_de[j] = 0;
                load_de[j] = 0;
                mu_de[j] = 0;

                lam_lo[j] = 0;
                load_lo[j] = 0;
                mu_lo[j] = 0;

                patRate[j] = 0;
                tempAWT = 0;
                AWT[j] = 0;
                int callType = -1;
                //loop again since p[h,skl] > 0
                for (int k = 0; k < numTypes; k++) {
                    // Predecessors outside the set keep the values copied at initialization; those
                    // inside carry the latest pass.
                    if (order.prevSk[k][j] >= 0) {
                        iinfl[k][j][1] = iinfl[k][order.prevSk[k][j]][1] * ipb[order.prevSk[k][j]][1];
                    }
                }
                for (int k = 0; k < order.delayFlow[j].length; k++) {
                    callType = order.delayFlow[j][k];
                    lam_de[j] += iinfl[callType][j][1];
                    // A type with no service rate at this group adds to the arrival rate but not
                    // to the load, which avoids a division by zero.
                    if (serviceRates[callType][j] > 0) {
                        load_de[j] += iinfl[callType][j][1] / serviceRates[callType][j];
                    }

                    patRate[j] += iinfl[callType][j][1] * patienceRates[callType];
                    tempAWT += iinfl[callType][j][1] * awt[callType];
                    AWT[j] += iinfl[callType][j][1];
                }

                patRate[j] /= lam_de[j];
                pat_rate[j] = patRate[j];

                for (int k = 0; k < order.lossFlow[j].length; k++) {
                    callType = order.lossFlow[j][k];

                    lam_lo[j] += iinfl[callType][j][1];
                    if (serviceRates[callType][j] > 0) {
                        load_lo[j] += iinfl[callType][j][1] / serviceRates[callType][j];
                    }

                    tempAWT += iinfl[callType][j][1] * awt[callType];
                    AWT[j] += iinfl[callType][j][1];
                }
                // Per-group arrays let the output step below reuse each member's final aggregates
                // for the per-type delay probabilities.
                AWT[j] = tempAWT / AWT[j];

                if (load_lo[j] > 0) {
                    mu_lo[j] = lam_lo[j] / load_lo[j];
                }
                if (load_de[j] > 0) {
                    mu_de[j] = lam_de[j] / load_de[j];
                }

                // Same three station models as in singleEvaluation, writing slot 1.
                if (load_de[j] < 1e-100) {
                    //delay load equal 0 or very small
                    //there is no delay type of call
                    MMc.ErlangBResults res = MMc.erlangB(numAgents[j], load_lo[j], false);
                    ipb[j][1] = res.bp;
                    occu[j] = load_lo[j] * (1.0 - ipb[j][1]) / numAgents[j];

                }
                else {
                    if (load_lo[j] < 1e-100) {
                        //no call of loss type
                        MMc.ErlangCResults res;

                        if (!ldp.queueAbandon) {
                            res = MMc.erlangC(numAgents[j], load_de[j], mu_de[j], AWT[j], false);
                        }
                        else {
                            res = MMc.erlangCAb(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], patRate[j], AWT[j], ldp.queueCapacity, ldp.delta);
                        }
                        ipb[j][1] = res.pb;
                        ipd[j][1] = res.pd;
                        ab[j] = res.ab;
                        boolean f1 = res.unstable;

                        occu[j] = Math.min(1.0, load_de[j] / numAgents[j]);

                        if (f1) {
                            if (ldp.debug || verbose == true) {
                                System.err.println("Delay Station " + j + " UNSTABLE");
                            }
                            firstUnstable = j;
                            SL = -1;
                            soccu = -1;
                            return results = new LDResults(-1, null, false, null, j, -1);
                        }
                    }
                    else {
                        MMc.LDMMcResults res;
                        if (!ldp.queueAbandon) {
                            res = MMc.LDMMc(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], mu_lo[j], AWT[j], ldp.fzeroErrorTolerance);
                        }
                        else {
                            res = MMc.LDAbandonMMc(numAgents[j], lam_de[j], lam_lo[j], mu_de[j], mu_lo[j], patRate[j], AWT[j], ldp.queueCapacity, ldp.delta, ldp.fzeroErrorTolerance);
                        }
                        boolean f1 = res.unstable;
                        boolean f2 = res.fail;
                        if (f1) {
                            if (ldp.debug || verbose == true) {
                                System.err.println("Mixed station " + j + "UNSTABLE");
                            }
                            firstUnstable = j;
                            SL = -1;
                            soccu = -1;
                            return results = new LDResults(-1, null, false, null, j, -1);
                        }
                        // Any solver failure in a set ends the whole ordered evaluation at once,
                        // unlike the global path, which only breaks the pass.
                        if (f2) {
                            //the method failed to converge
                            return results = new LDResults(-1, null, false, null, j, -1);
                        }
                        ipb[j][1] = res.pb;
                        ipd[j][1] = res.pd;
                        ab[j] = res.ab;

                        occu[j] = Math.min(1.0, (load_de[j] + load_lo[j] * (1.0 - ipb[j][1])) / numAgents[j]);

                    }
                }
            } //end for each station

            //Check convergence
            double maxError = 0;
            maxLackConvergence = -1;
            double error = 0;
            // Only members of the set are checked. Type 2 here takes the largest single (type,
            // group) inflow change rather than a per-type sum, and maxLackConvergence is a group
            // index in every case.
            switch (ldp.accuracyType) {
                case 0:
                case 1: it = groups.iterator();
                    while (it.hasNext()) {
                        int i = (Integer) it.next();
                        error = Math.abs(ipb[i][1] - ipb[i][0]);
                        if (error > maxError) {
                            maxError = error;
                            maxLackConvergence = i;
                        }
                    }
                    break;
                case 2: it = groups.iterator();
                    while (it.hasNext()) {
                        int i = (Integer) it.next();
                        for (int k = 0; k < numTypes; k++) {
                            error = Math.abs(iinfl[k][i][1] - iinfl[k][i][0]);
                            if (error > maxError) {
                                maxError = error;
                                maxLackConvergence = i;
                            }
                        }
                    }
                    break;
                default: break;
            }
            if (verbose == true) {
                System.out.println("it = " + itCount + " , max error = " + maxError);
            }
            // On convergence slot 1 holds the final values; otherwise it becomes slot 0 for every
            // member.
            if (maxError < absErrorTolerance) {
                satisfyTolerance = true;
                maxLackConvergence = -1; //this line is not necessary, but just be safe
            }
            else {
                it = groups.iterator();
                while (it.hasNext()) {
                    int j = (Integer) it.next();
                    ipb[j][0] = ipb[j][1];
                    ipd[j][0] = ipd[j][1];
                    for (int k = 0; k < numTypes; k++) {
                        iinfl[k][j][0] = iinfl[k][j][1];
                    }

                }
                firstUnstable = -1;
            }

            //Print error msg here
            if (itCount == maxIteration && satisfyTolerance == false) {
                if (verbose == true) {
                    System.out.println("Maximum iteration reached !");
                }
                if (maxLackConvergence >= 0) {
                    SL = -1;
                    soccu = -1;
                    return results = new LDResults(-1, null, false, null, -1, maxLackConvergence);
                }
            }
        } //end while

        //Compute output: blocking and delay probabilities, inflows and per-class delay probabilities
        it = groups.iterator();
        while (it.hasNext()) {
            int i = (Integer) it.next();
            pb[i] = ipb[i][1];

            pd[i] = ipd[i][1];
            for (int j = 0; j < numTypes; j++) {
                infl[j][i] = iinfl[j][i][1];
            }

            int callType = 0;
            // Per-type delay probabilities use the loss-delay model with each member's last
            // aggregates, whichever model the station used during the iteration.
            for (int k = 0; k < order.delayFlow[i].length; k++) {
                callType = order.delayFlow[i][k];

                MMc.LDMMcResults res;
                if (!ldp.queueAbandon) {
                    res = MMc.LDMMc(numAgents[i], lam_de[i], lam_lo[i], mu_de[i], mu_lo[i], awt[callType], ldp.fzeroErrorTolerance);
                }
                else {
                    res = MMc.LDAbandonMMc(numAgents[i], lam_de[i], lam_lo[i], mu_de[i], mu_lo[i], patRate[i], awt[callType], ldp.queueCapacity, ldp.delta, ldp.fzeroErrorTolerance);
                }
                cpd[callType] = res.pd;
            }
        }

        return null;
    } //end iterativeEvaluation()

    /**
     * Null until an evaluation has run since the last reset or staffing change.
     */
    public LDResults getResults() {
        return results;
    }

    /**
     * The next reset overwrites this value with the one in the loss-delay parameters; approximate
     * treats it as the starting tolerance for its retries.
     */
    public void setAbsErrorTolerance(double tol) {
        absErrorTolerance = tol;
    }

    @Override
    public void eval() {
        // Counts every evaluation, retries included in one call.
        LDEvalCount++;
        Map<String, Object> m = getEvalInfo();
        m.clear();
        // The info map is cleared and refilled on every call, so it describes only the last
        // evaluation.
        m.put("Approximation started on", new Date());
        m.put("Period evaluated", currentPeriod);
        // The clock starts just before approximate, so the reported time covers all retries.
        Clock timer = new RealTimeClock();

        approximate();

        m.put("Absolute error tolerance", absErrorTolerance);
        if (ldp.queueAbandon) {
            m.put("LD queue abandon", true);
            // A negative queue capacity means the delta parameter applies instead, so only the
            // relevant one is reported.
            if (ldp.queueCapacity < 0) {
                m.put("Queue capacity delta parameter", ldp.delta);
            }
            else {
                m.put("Queue capacity", ldp.queueCapacity);
            }
        }
        else {
            m.put("LD queue abandon", false);
        }
        // The ordered path resets the shared counter for each iterated set, so no single count is
        // reported for it.
        if (ldp.orderedEvaluation == false) {
            m.put("Iterations needed", itCount);
        }
        else {
            m.put("Iterations needed", "N/A");

        }
        // The string form of the clock started before approximate.
        m.put("Total CPU time", timer.toString());
    }

    public int getNumAgentGroups() {
        return numGroups;
    }

    public int getNumContactTypes() {
        return numTypes;
    }

    /**
     * Every contact type is treated as inbound.
     */
    public int getNumInContactTypes() {
        return numTypes;
    }

    public int getNumOutContactTypes() {
        return 0;
    }

    public int getNumMainPeriods() {
        return cc.getNumMainPeriods();
    }

    //Returns the number of queues
    public int getNumWaitingQueues() {
        // Only a type's last group can hold a queue, so this counts the groups that are last for
        // at least one type; it needs the routing structure that reset built.
        int count = 0;
        if (ldp.orderedEvaluation) {
            if (order == null) {
                throw new RuntimeException("No data ! Approximation is not initialized !");
            }
            for (int i = 0; i < numGroups; i++) {
                if (order.delayFlow[i].length > 0) {
                    count++;
                }
            }
        }
        else {
            if (net == null) {
                throw new RuntimeException("No data ! Approximation is not initialized !");
            }
            for (int i = 0; i < numGroups; i++) {
                if ((net.listDelayNoOverflow[i].length > 0)
                || (net.listPrimDelayOverflow[i].length > 0)
                || (net.listNoPrimDelayOverflow[i].length > 0)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the name of the i-th queueing group in increasing group index, or null when fewer
     * than i + 1 groups queue.
     */
    public String getWaitingQueueName(int i) {
        int count = 0;
        if (ldp.orderedEvaluation) {
            if (order == null) {
                throw new RuntimeException("No data ! Approximation is not initialized !");
            }
            for (int j = 0; j < numGroups; j++) {
                if (order.delayFlow[j].length > 0) {
                    if (count == i) {
                        return getAgentGroupName(j);
                    }
                    count++;
                }
            }
        }
        else {
            if (net == null) {
                throw new RuntimeException("No data ! Approximator is not  initialized !");
            }
            for (int j = 0; j < numGroups; j++) {
                if ((net.listDelayNoOverflow[j].length > 0)
                || (net.listPrimDelayOverflow[j].length > 0)
                || (net.listNoPrimDelayOverflow[j].length > 0)) {

                    if (count == i) {
                        return getAgentGroupName(j);
                    }
                    count++;
                }
            }
        }
        return null;
    }

    public String getAgentGroupName(int i) {
        return cc.getAgentGroup(i).getName();
    }

    public String getContactTypeName(int i) {
        return cc.getContactTypeName(i);
    }

    /**
     * True only when the last run stopped on an unstable or unserveable station, which sets
     * firstUnstable and leaves SL negative.
     */
    public boolean seemsUnstable() {
        if (firstUnstable > -1 && SL < 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean v) {
        this.verbose = v;
    }

    public TimeUnit getDefaultUnit() {
        return cc.getDefaultUnit();
    }

    //Returns number of staffing periods used in the matrices of services targets
    public int getNumMatricesOfAWT() {
        return cc.getNumMatricesOfAWT();
    }

    /**
     * STAFFINGVECTOR and CURRENTPERIOD are the only options getEvalOption and setEvalOption
     * accept.
     */
    public EvalOptionType[] getEvalOptions() {
        return new EvalOptionType[] {
            EvalOptionType.STAFFINGVECTOR,
            EvalOptionType.CURRENTPERIOD
        };
    }

    /**
     * The staffing option returns the internal array itself, so changes made through it alter the
     * staffing used by later evaluations.
     */
    @Override
    public Object getEvalOption(EvalOptionType option) {
        if (option == EvalOptionType.STAFFINGVECTOR) {
            if (numAgents == null) {
                throw new NullPointerException("Staffing vector uninstantiated !");
            }
            return numAgents;
        }
        else if (option == EvalOptionType.CURRENTPERIOD) {
            return new Integer(currentPeriod);
        }
        else {
            throw new NoSuchElementException("Unavailable evaluation option: " + option.toString());
        }
    }

    @Override
    public boolean hasEvalOption(EvalOptionType option) {
        if (option == EvalOptionType.STAFFINGVECTOR
        || option == EvalOptionType.CURRENTPERIOD) {
            return true;
        }
        return false;
    }


    /**
     * New staffing rebuilds the routing structure only when some group switches between zero and
     * non-zero agents, since zero-staffed groups are dropped from the routes: [3, 0] to [5, 0]
     * keeps it, [3, 0] to [3, 1] rebuilds it. Rates are not reread, and all outputs are cleared.
     */
    @Override
    public void setEvalOption(EvalOptionType option, Object value) {
        if (option == EvalOptionType.STAFFINGVECTOR) {
            if (! (value instanceof int[])) {
                throw new IllegalArgumentException ("Argument to STAFFINGVECTOR must be int[] (array of integer).");
            }
            if (((int[]) value).length != numGroups) {
                throw new IllegalArgumentException("Incompatible staffing vector dimensions.");
            }
            boolean needNewNetwork = false;
            // The old and new staffing are compared before the copy below overwrites the old
            // values.
            for (int i = 0; i < numAgents.length; i++) {
                if (numAgents[i] == 0) {
                    if (((int[]) value)[i] != 0) {
                        //must rebuild structure
                        needNewNetwork = true;
                        break;
                    }
                }
                else {
                    if (((int[]) value)[i] == 0) {
                        //must rebuild structure
                        needNewNetwork = true;
                        break;
                    }
                }
            }
            //Assign the NEW STAFF VECTOR
            System.arraycopy((int[])value, 0, numAgents, 0, numAgents.length);
            if (needNewNetwork) {
                if (ldp.orderedEvaluation) {
                    order = new OrderNetwork(cc, numAgents, ldp.queueAbandon);
                }
                else {
                    int[][] typeToGroupMap = cc.getRouterManager().getTypeToGroupMap();
                    net = new Network(numTypes, numGroups, typeToGroupMap, numAgents, ldp.queueAbandon);
                }
            }
            results = null;
            SL = -1;
            soccu = -1;
            occu = null;
            clSL = null;
            served = null;
            firstUnstable = -1;
            maxLackConvergence = -1;
            itCount = -1;
            abRatio = null;
        }
        else if (option == EvalOptionType.CURRENTPERIOD) {
            if (! (value instanceof Integer)) {
                throw new IllegalArgumentException ("Argument for CURRENTPERIOD must be an object Integer.");
            }
            // Main periods are zero-based, so the valid range is 0 to getNumMainPeriods() - 1.
            if (((Integer) value).intValue() < 0 || ((Integer) value).intValue() >= cc.getNumMainPeriods()) {
                throw new IllegalArgumentException ("Argument for CURRENTPERIOD is not valid. The first period is zero.");
            }
            // A new period triggers a full reset that keeps the current staffing but rereads every
            // rate and target; the same period changes nothing.
            if (currentPeriod != ((Integer) value).intValue()) {
                reset(numAgents, ((Integer) value).intValue());
            }
        }
        else {
            throw new NoSuchElementException("Unavailable evaluation option: " + option.toString());
        }
    }

    /**
     * The shared static array is returned, so changes to it affect every instance.
     */
    public PerformanceMeasureType[] getPerformanceMeasures() {
        return perfMeasureTypes;
    }

    @Override
    public boolean hasPerformanceMeasure(PerformanceMeasureType pmt) {
        for (int i = 0; i < perfMeasureTypes.length; i++) {
            if (perfMeasureTypes[i] == pmt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Results from a failed run are also served, with SL -1 and zeroed arrays. When several types
     * or groups exist, each matrix gets an extra last row, and SERVEDRATES also a last column,
     * holding the global value.
     */
    @Override
    public DoubleMatrix2D getPerformanceMeasure(PerformanceMeasureType pmt) {
        if (results == null) {
            throw new IllegalStateException("Must evaluate first !");
        }
        if (pmt == PerformanceMeasureType.SERVICELEVEL) {
            DoubleMatrix2D qos = null;
            // With one type the single class level is not stored separately; the global SL is
            // returned.
            if (numTypes == 1) {
                qos = new DenseDoubleMatrix2D(1, 1);
                qos.set(0, 0, SL);
            }
            else if (numTypes > 1) {
                qos = new DenseDoubleMatrix2D(numTypes + 1, 1); //The last row for global QoS
                for (int i = 0; i < numTypes; i++) {
                    qos.set(i, 0, clSL[i]);
                }
                qos.set(numTypes, 0, SL);
            }
            return qos;
        }
        else if (pmt == PerformanceMeasureType.OCCUPANCY) {
            DoubleMatrix2D occupancy = null;
            if (numGroups == 1) {
                occupancy = new DenseDoubleMatrix2D(1, 1);
                occupancy.set(0, 0, occu[0]);
            }
            else if (numGroups > 1) {
                // Row numGroups holds the agent-weighted global occupancy.
                occupancy = new DenseDoubleMatrix2D(numGroups + 1, 1); //The last row for global occupancy
                for (int i = 0; i < numGroups; i++) {
                    occupancy.set(i, 0, occu[i]);
                }
                occupancy.set(numGroups, 0, soccu);
            }
            return occupancy;
        }
        else if (pmt == PerformanceMeasureType.RATEOFSERVICES) {
            //Rates of customers served by call type
            DoubleMatrix2D ns = null;
            // Rate of answered calls per type, summed over groups, with the grand total in the
            // last row.
            if (numTypes == 1) {
                ns = new DenseDoubleMatrix2D(1, 1);
                double serv = 0;
                for (int i = 0; i < numGroups; i++) {
                    serv += served[0][i];
                }
                ns.set(0, 0, serv);
            }
            else if (numTypes > 1) {
                ns = new DenseDoubleMatrix2D(numTypes + 1, 1); //The last row for global info
                double callServ = 0;
                double totalServ = 0;
                for (int i = 0; i < numTypes; i++) {
                    callServ = 0;
                    for (int j = 0; j < numGroups; j++) {
                        callServ += served[i][j];
                        totalServ += served[i][j];
                    }
                    ns.set(i, 0, callServ);
                }
                ns.set(numTypes, 0, totalServ);
            }
            return ns;
        }
        else if (pmt == PerformanceMeasureType.SERVEDRATES) {
            //Rates of customers served by call type and agent group.
            DoubleMatrix2D sr = null;
            // Only pairs where the group is a staffed stop on the type's route are filled; the
            // others stay 0. Row numTypes holds per-group totals, column numGroups per-type totals
            // and the corner the grand total.
            if (numTypes == 1) {
                sr = new DenseDoubleMatrix2D(1, numGroups);
                for (int i = 0; i < numGroups; i++) {
                    sr.set(0, i, served[0][i]);
                }
            }
            else if (numTypes > 1) {
                sr = new DenseDoubleMatrix2D(numTypes + 1, numGroups + 1); //The last row and the last column for global info
                double callServ = 0;
                double[] byAgent = new double[numTypes];
                if (ldp.orderedEvaluation) {
                    for (int i = 0; i < numGroups; i++) {
                        callServ = 0;
                        for (int j = 0; j < numTypes; j++) {
                            if (order.pos[i][j] >= 0) {
                                sr.set(j, i, served[j][i]);
                                callServ += served[j][i];
                                byAgent[j] += served[j][i];
                            }
                        }
                        sr.set(numTypes, i, callServ);
                    }
                }
                else {
                    for (int i = 0; i < numGroups; i++) {
                        callServ = 0;
                        for (int j = 0; j < numTypes; j++) {
                            if (net.pos[i][j] >= 0) {
                                sr.set(j, i, served[j][i]);
                                callServ += served[j][i];
                                byAgent[j] += served[j][i];
                            }
                        }
                        sr.set(numTypes, i, callServ);
                    }
                }
                double sum = 0;
                for (int j = 0; j < numTypes; j++) {
                    sr.set(j, numGroups, byAgent[j]);
                    sum += byAgent[j];
                }
                sr.set(numTypes, numGroups, sum);
            }

            return sr;
        }
        else if (pmt == PerformanceMeasureType.ABANDONMENTRATIO) {
            // The global ratio is the arrival-weighted mean of the class ratios, capped at 1:
            // ratios 0.1 and 0.4 at rates 10 and 5 give (1 + 2) / 15 = 0.2.
            DoubleMatrix2D aban = null;
            if (numTypes == 1) {
                aban = new DenseDoubleMatrix2D(1, 1);
                for (int i = 0; i < numTypes; i++) {
                    aban.set(0, 0, abRatio[0]);
                }
            }
            else if (numTypes > 1) {
                aban = new DenseDoubleMatrix2D(numTypes + 1, 1); //Last row for global ab ratio!

                double gaban = 0;  //global abandonment ratio
                double tar = 0; //total arrival rate
                for (int i = 0; i < numTypes; i++) {
                    aban.set(i, 0, abRatio[i]);
                    gaban += abRatio[i] * arrivalRates[i];
                    tar += arrivalRates[i];
                }
                aban.set(numTypes, 0, Math.min(1.0, gaban/tar));
            }
            return aban;
        }
        else if (pmt == PerformanceMeasureType.RATEOFABANDONMENT) {
            // Abandonment rate per type is its ratio times its arrival rate; the last row sums
            // them.
            DoubleMatrix2D aban = null;
            if (numTypes == 1) {
                aban = new DenseDoubleMatrix2D(1, 1);
                for (int i = 0; i < numTypes; i++) {
                    aban.set(0, 0, abRatio[0] * arrivalRates[0]);
                }
            }
            else if (numTypes > 1) {
                aban = new DenseDoubleMatrix2D(numTypes + 1, 1); //Last row for global ab rate!
                double gaban = 0;  //global abandonment rate
                for (int i = 0; i < numTypes; i++) {
                    aban.set(i, 0, abRatio[i] * arrivalRates[i]);
                    gaban += abRatio[i] * arrivalRates[i];
                }
                aban.set(numTypes, 0, gaban);
            }
            return aban;
        }
        throw new NoSuchElementException("Performance measure not supported: " + pmt);
    }

    /**
     * Returns to the period named in the loss-delay parameters and rereads the staffing from the
     * model.
     */
    @Override
    public void reset() {
        reset(null, ldp.currentPeriod);
    }

    /**
     * Rebuilds everything that depends on the period and staffing, in order: validates the period,
     * reads sizes and staffing, copies settings from ldp, makes sure the type-to-group map exists,
     * reads rates, builds the routing structure and skill counts and clears the outputs. It must
     * run before any evaluation because the routing structures are created only here and in
     * setEvalOption.
     */
    private void reset(int[] staffing, int currentPeriod) {
        if (currentPeriod < 0 || currentPeriod >= cc.getNumMainPeriods()) {
            throw new IllegalArgumentException("The argument currentPeriod is invalid ! First period start at 0.");
        }
        else {
            this.currentPeriod = currentPeriod;
        }
        numGroups = cc.getNumAgentGroups();
        numTypes = cc.getNumInContactTypes();

        //initialize numAgents
        numAgents = new int[numGroups];
        // A given staffing array is copied, so later changes by the caller don't reach this
        // object; null means the model's staffing for the period.
        if (staffing != null && numAgents != null) {
            if (staffing.length != numGroups) {
                throw new IllegalArgumentException("The given staffing doesn't match the number of groups !");
            }
            else {
                System.arraycopy(staffing, 0, numAgents, 0, numGroups);
            }
        }
        else {
            for (int i = 0; i < numGroups; i++) {
                numAgents[i] = cc.getAgentGroupManager(i).getStaffing(currentPeriod);
            }
        }

        // Overrides any value given earlier through setAbsErrorTolerance or setVerbose.
        absErrorTolerance = ldp.absErrorTolerance;
        maxIteration = ldp.maxIteration;
        verbose = ldp.verbose;

        //initialize typeToGroupMap
        if (cc.getRouterManager().getTypeToGroupMap() == null) {
            // Network and OrderNetwork both read this map, so it is built from the router
            // parameters when absent.
            cc.getRouterManager().initTypeToGroupMap(cc.getCallCenterParams().getRouter());
        }

        arrivalRates = new double[numTypes];
        serviceRates = new double[numTypes][numGroups];
        patienceRates = new double[numTypes];
        awt = new double[numTypes];
        for (int i = 0; i < numTypes; i++) {
            // The model's rate getters are queried with the period shifted by one.
            arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB(currentPeriod + 1);
            for (int j = 0; j < numGroups; j++) {
                MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimesManager().getServiceTimeGen(j);
                // A pair with no generator or a non-positive mean keeps service rate 0.
                if (sr != null && sr.getMean(currentPeriod + 1) > 0.0) {
                    serviceRates[i][j] = 1.0 / sr.getMean(currentPeriod + 1);

                }
            }
            //abandonment rates
            if (cc.getCallFactory(i).getPatienceTimeGen().getMean(currentPeriod + 1) > 0.0) {
                // A non-positive mean patience gives an infinite rate.
                patienceRates[i] = 1.0 / cc.getCallFactory(i).getPatienceTimeGen().getMean(currentPeriod + 1);
            }
            else {
                patienceRates[i] = Double.POSITIVE_INFINITY;
            }

            if (ldp.queueAbandon) {
                //let users know small patience will cause numerical difficulties.
                if (patienceRates[i] < 1e-5) {
                    System.err.println(
                   "Warning : very low patience for call type " + i +", parameter queueAbandon should be set to false.");
                }
            }
            //rate awt[i] is expressed in unit of cc time unit
            awt[i] = cc.getServiceLevelParams(0).getAwt(i, currentPeriod, cc.getDefaultUnit());
        }
        // Only one structure is built; the other keeps its earlier value, possibly null.
        if (ldp.orderedEvaluation) {
            order = new OrderNetwork(cc, numAgents, ldp.queueAbandon);
        }
        else {
            net = new Network(numTypes, numGroups, cc.getRouterManager().getTypeToGroupMap(), numAgents, ldp.queueAbandon);
        }

        //count the number of skill a group has to serve
        skillCount = new int[numGroups];
        // Skill counts use the router's canServe and ignore staffing, so unstaffed groups still
        // count.
        Router r = cc.getRouter();
        for (int g = 0; g < numGroups; g++) {
            int c = 0;
            for (int i = 0; i < numTypes; i++) {
                if (r.canServe(g, i)) {
                    c++;
                }
            }
            skillCount[g] = c;
        }


        // Clears every output so getPerformanceMeasure refuses to run until the next evaluation.
        results = null;
        SL = -1;
        soccu = -1;
        occu = null;
        clSL = null;
        served = null;
        firstUnstable = -1;
        maxLackConvergence = -1;
        itCount = -1;
        abRatio = null;
    }

    /**
     * A model that fails to be created is reported as an illegal argument with the original
     * exception as its cause.
     */
    private void reset(CallCenterParams mskParams, LossDelayParams ldParams) {
        CallCenter cc = new CallCenter (mskParams);
        try {
            cc.create();
        }
        catch (CallCenterCreationException e) {
            throw new IllegalArgumentException("Cannot create the call center model", e);
        }
        reset(cc, ldParams);
    }

    /**
     * ldp must be assigned before reset(), which reads the period and the settings from it.
     */
    private void reset(CallCenter cc, LossDelayParams ldNetParams) {
        this.cc = cc;
        this.ldp = ldNetParams;
        setReportParams(ldp.reportParams);
        reset();
    }

    /**
     * Number of approximate calls that still had not converged after their last retry.
     */
    public long getNonConvergentCount() {
        return nonConvergentCount;
    }

    /**
     * Number of eval calls on this instance.
     */
    public long getLDEvalCount() {
        return LDEvalCount;
    }

    //Returns number of contact types that have non-zero arrival rate
    public int getNumActiveCallTypes() {
        // Types with zero arrivals for the current period are not counted.
        int count = 0;
        for (int i = 0; i < numTypes; i++) {
            if (arrivalRates[i] > 0.0) {
                count++;
            }
        }
        return count;
    }

    //Returns number of agent groups that have at least one skill to serve.
    public int getNumActiveAgentGroups() {
        // Groups whose router serves at least one type, whatever their staffing.
        int count = 0;
        for (int i = 0; i < numGroups; i++) {
            if (skillCount[i] > 0) {
                count++;
            }
        }
        return count;
    }

    //Returns sum of all skill counts
    public int getSumSkillCount() {
        // Total number of (group, type) pairs the router allows.
        int sum = 0;
        for (int i = 0; i < numGroups; i++) {
                sum += skillCount[i];
        }
        return sum;
    }

    //Routing structure of the overflow network, split into overflow and non-overflow stations

    private final class Network {

        /**
         * route is the raw type-to-group map, one row per type listing groups in routing order and
         * ending at the first negative entry. pos[g][t] is g's rank among the staffed groups on
         * t's route, or -1. prevSk[t][g] is the previous staffed group, -1 at the first one and -2
         * when g is not on the route. lastSk[t] is the last staffed group, or -1.
         */
        int[][] route = null;
        int[][] pos = null;
        int[][] prevSk = null;
        int[] lastSk = null;

        //the following lists start from 0 to  numOverflowGrps - 1 for "listOverflow"
        //and the first numNotOverflowGrps elements for "listNotOverflow"
        int[] listOverflow = null;
        /**
         * Staffed groups that receive only first-choice traffic; listOverflow holds those reached
         * at a later route position by at least one type. Both are in increasing group index.
         */
        int[] listNotOverflow = null;

        /**
         * Per group, the six lists split the types arriving there by two tests: queueing (the
         * group is the type's last) or overflowing, and, at overflow stations, primary (position
         * 0) or overflow arrival.
         */
        int[][] listDelayNoOverflow = null;
        int[][] listLossNoOverflow = null;
        int[][] listPrimDelayOverflow = null;
        int[][] listPrimLossOverflow = null;
        int[][] listNoPrimDelayOverflow = null;
        int[][] listNoPrimLossOverflow = null;

        /**
         * First type with no staffed group on its route, when abandonment is off; -1 otherwise.
         */
        int zeroCall = -1;

        /**
         * Boxed indices reused when filling the temporary lists, sized to cover both type and
         * group indices.
         */
        Integer[] integer = null;

        boolean abandon = false;

        /**
         * The routing tables are fully built here; evaluation only reads them afterward.
         */
        private Network(int numTypes, int numGroups, int[][] route, int[] numAgents, boolean abandon) {
            //one boxed index for each call type or agent group
            integer = new Integer[Math.max(numTypes, numGroups) + 1];
            for (int i = 0; i < integer.length; i++) {
                integer[i] = new Integer(i);
            }
            this.abandon = abandon;
            zeroCall = fillRouting(numTypes, numGroups, route, numAgents);

        }

        //returns the call type if call can not be served or -1
        private int fillRouting(int numTypes, int numGroups, int[][] route, int[] numAgents) {

            // Keeps a reference to the model's map rather than a copy.
            this.route = route;
            pos = new int[numGroups][numTypes];
            prevSk = new int[numTypes][numGroups];
            lastSk = new int[numTypes];

            for (int i = 0; i < numGroups; i++) {
                for (int j = 0; j < numTypes; j++) {
                    pos[i][j] = -1;
                    prevSk[j][i] = -2;
                }
            }

            for (int i = 0; i < numTypes; i++) {
                lastSk[i] = -1;
            }

            //This first loop goes through all call type and update
            for (int i = 0; i < numTypes; i++) {
                //updating pos matrix and prevSk matrix
                int lastpos = -1;
                int lastsk = -1;
                // The scan stops at the first negative entry and skips unstaffed groups, so a
                // blocked call overflows to the next staffed one. For route [2, 0, 1] with group 0
                // unstaffed, pos is 0 at group 2 and 1 at group 1, prevSk at group 1 is 2 and
                // lastSk is 1.
                for (int k = 0; k < route[i].length && route[i][k]>=0 ; k++) {
                    //there may be groups with 0 agents, such groups are excluded.
                    int j = route[i][k];
                    if (j >= 0 && numAgents[j] > 0) {
                        lastpos++;
                        pos[j][i] = lastpos;
                        if (lastpos == 0) {
                            prevSk[i][j] = -1;
                        }
                        else {
                            prevSk[i][j] = lastsk;
                        }
                        lastsk = j;
                    }
                }
                lastSk[i] = lastsk;
                // Returns the first unserveable type at once and leaves the station lists unbuilt;
                // evaluation checks zeroCall before it reads them.
                if (lastSk[i] == -1 && abandon == false) {
                    //Non-serveable call
                    return i;
                }
            }
            boolean[] isOverflow = new boolean[numGroups];
            boolean[] isNotOverflow = new boolean[numGroups];
            LinkedList<Integer> tempListOverflow = new LinkedList<Integer>();
            LinkedList<Integer> tempListNotOverflow = new LinkedList<Integer>();
            for (int k = 0; k < numGroups; k++) {
                isOverflow[k] = false;
                isNotOverflow[k] = false;
            }
            // A group reached at a later position by any type is an overflow station; one reached
            // only at position 0 is a non-overflow station; a group reached by no type is neither
            // and is never evaluated.
            for (int i = 0; i < pos.length; i++) {
                for (int j = 0; j < pos[i].length; j++) {
                    if (pos[i][j] > 0) {
                        isOverflow[i] = true;
                        isNotOverflow[i] = false;
                        //quick exit here
                        j = pos[i].length;
                    }

                    else if (pos[i][j] == 0) {

                        isOverflow[i] = false;
                        isNotOverflow[i] = true;

                    }
                }
            }
            // Only staffed groups enter the station lists.
            for (int j = 0; j < numGroups; j++) {
                if (numAgents[j] > 0) {
                    if (isOverflow[j] == true) {
                        tempListOverflow.add(integer[j]);
                    }
                    if (isNotOverflow[j] == true) {
                        tempListNotOverflow.add(integer[j]);
                    }
                }
            }

            //this list is from 0 to numOverflowGrps - 1
            listOverflow = new int[tempListOverflow.size()];
            //this list is from 0 to numNotOverflowGrps - 1
            listNotOverflow = new int[tempListNotOverflow.size()];
            // The temporary lists were filled in increasing group index, so the arrays keep that
            // order.
            Iterator it = tempListOverflow.iterator();
            int overflowIdx = 0;
            while (it.hasNext()) {
                listOverflow[overflowIdx] = (Integer) it.next();
                overflowIdx++;
            }
            it = tempListNotOverflow.iterator();
            int notOverflowIdx = 0;
            while (it.hasNext()) {
                listNotOverflow[notOverflowIdx] = (Integer) it.next();
                notOverflowIdx++;
            }

            LinkedList[] tempListDelayNoOverflow = new LinkedList[numGroups];
            LinkedList[] tempListLossNoOverflow = new LinkedList[numGroups];
            LinkedList[] tempListPrimDelayOverflow = new LinkedList[numGroups];
            LinkedList[] tempListPrimLossOverflow = new LinkedList[numGroups];
            LinkedList[] tempListNoPrimDelayOverflow = new LinkedList[numGroups];
            LinkedList[] tempListNoPrimLossOverflow = new LinkedList[numGroups];
            for (int j = 0; j < numGroups; j++) {
                tempListDelayNoOverflow[j] = new LinkedList<Integer>();
                tempListLossNoOverflow[j] = new LinkedList<Integer>();
                tempListPrimDelayOverflow[j] = new LinkedList<Integer>();
                tempListPrimLossOverflow[j] = new LinkedList<Integer>();
                tempListNoPrimDelayOverflow[j] = new LinkedList<Integer>();
                tempListNoPrimLossOverflow[j] = new LinkedList<Integer>();
            }
            // Each type at a station is classed as queueing when the station is its last group and
            // as overflowing otherwise, and at overflow stations also by primary or later
            // position.
            for (int j = 0; j < numGroups; j++) {

                if (isNotOverflow[j] == true) {
                    //check which type of class it is relative to the class stations belong to
                    for (int k = 0; k < pos[j].length; k++) {
                        if (pos[j][k] == 0) {
                            if (lastSk[k] == j) {
                                tempListDelayNoOverflow[j].add(integer[k]);
                            }
                            else {
                                tempListLossNoOverflow[j].add(integer[k]);
                            }
                        }
                    }
                }
                else if (isOverflow[j] == true) {
                    //check which type of class it is relative to the class stations belong to
                    for (int k = 0; k < pos[j].length; k++) {
                        if (pos[j][k] == 0) {
                            if (lastSk[k] == j) {
                                tempListPrimDelayOverflow[j].add(integer[k]);
                            }
                            else {
                                tempListPrimLossOverflow[j].add(integer[k]);
                            }
                        }
                        else if (pos[j][k] > 0) {
                            if (lastSk[k] == j) {
                                tempListNoPrimDelayOverflow[j].add(integer[k]);
                            }
                            else {
                                tempListNoPrimLossOverflow[j].add(integer[k]);
                            }
                        }
                    }
                } //end if the station is overflow
            } //end loop j

            // Every group gets all six arrays, empty where no type falls in that class, so callers
            // can loop over them without null checks.
            listDelayNoOverflow = new int[numGroups][];
            listLossNoOverflow = new int[numGroups][];
            listPrimDelayOverflow = new int[numGroups][];
            listPrimLossOverflow = new int[numGroups][];
            listNoPrimDelayOverflow = new int[numGroups][];
            listNoPrimLossOverflow = new int[numGroups][];

            for (int j = 0; j < numGroups; j++) {
                listDelayNoOverflow[j] = new int[tempListDelayNoOverflow[j].size()];
                listLossNoOverflow[j] = new int[tempListLossNoOverflow[j].size()];
                listPrimDelayOverflow[j] = new int[tempListPrimDelayOverflow[j].size()];
                listPrimLossOverflow[j] = new int[tempListPrimLossOverflow[j].size()];
                listNoPrimDelayOverflow[j] = new int[tempListNoPrimDelayOverflow[j].size()];
                listNoPrimLossOverflow[j] = new int[tempListNoPrimLossOverflow[j].size()];

                //copy listDelayNoOverflow, etc...
                it = tempListDelayNoOverflow[j].iterator();
                int delayIdx = 0;
                while (it.hasNext()) {
                    listDelayNoOverflow[j][delayIdx] = (Integer) it.next();
                    delayIdx++;
                }
                it = tempListLossNoOverflow[j].iterator();
                int lossIdx = 0;
                while (it.hasNext()) {
                    listLossNoOverflow[j][lossIdx] = (Integer) it.next();
                    lossIdx++;
                }
                it = tempListPrimDelayOverflow[j].iterator();
                int primDelayIdx = 0;
                while (it.hasNext()) {
                    listPrimDelayOverflow[j][primDelayIdx] = (Integer) it.next();
                    primDelayIdx++;
                }
                it = tempListPrimLossOverflow[j].iterator();
                int primLossIdx = 0;
                while (it.hasNext()) {
                    listPrimLossOverflow[j][primLossIdx] = (Integer) it.next();
                    primLossIdx++;
                }
                it = tempListNoPrimDelayOverflow[j].iterator();
                int noPrimDelayIdx = 0;
                while (it.hasNext()) {
                    listNoPrimDelayOverflow[j][noPrimDelayIdx] = (Integer) it.next();
                    noPrimDelayIdx++;
                }
                it = tempListNoPrimLossOverflow[j].iterator();
                int noPrimLossIdx = 0;
                while (it.hasNext()) {
                    listNoPrimLossOverflow[j][noPrimLossIdx] = (Integer) it.next();
                    noPrimLossIdx++;
                }
            }
            //every call type can be served
            return -1;
        }  //end method fillRouting
    }

    /**
     * Routing tables for the ordered evaluation: route positions, predecessors, first and last
     * staffed groups per type, the types that queue or overflow at each group, and the ordered
     * list of group sets to evaluate.
     */
    private final class OrderNetwork {

        /**
         * Kept to reread the routing map and the sizes of the model.
         */
        final CallCenter cc;

        /**
         * Unlike Network, prevSk is -1 both at a type's first group and for groups off its route,
         * and firstSk holds each type's first staffed group or -1.
         */
        int[][] route = null;
        int[][] pos = null;
        int[][] prevSk = null;
        int[] firstSk = null;
        int[] lastSk = null;

        int zeroCall = -1;

        //For each station, list of call types, regardless of their routing positions: delay call types
        int[][] lossFlow = null;
        /**
         * delayFlow holds the types whose last staffed group is this one, and lossFlow the other
         * types reaching it, whatever their position.
         */
        int[][] delayFlow = null;

        //List of ordered sets of agent groups to evaluate, if the set has a single element it will be evaluated using single station net,
        //else it needs to be iterated
        List<Set<Integer>> orderList = null;

        /**
         * Boxed type indices, created on the first fill and reused afterward.
         */
        Integer[] integer = null;

        boolean abandon = false;

        /**
         * The routing tables are filled before the ordering is computed, and the ordering is
         * computed even when an unserveable type was found.
         */
        private OrderNetwork(CallCenter cc, int[] numAgents, boolean abandon) {
            this.cc = cc;
            this.abandon = abandon;
            zeroCall = fillRouting(numAgents);
            orderList = AgentGroupsOrdering.getOrder(cc, numAgents);
        }

        //returns the call type if call can not be served or -1, by default it assigns -1
        private int fillRouting(int[] numAgents) {
            // Builds the map from the router parameters when the model has none yet; a map still
            // missing after that is an error.
            route = cc.getRouterManager().getTypeToGroupMap();
            if (route == null) {
                cc.getRouterManager().initTypeToGroupMap(cc.getCallCenterParams().getRouter());
                route = cc.getRouterManager().getTypeToGroupMap();
            }
            if (route == null) {
                throw new IllegalArgumentException("Call center parameters has no Type to Group Map defined.");
            }

            int numGroups = cc.getNumAgentGroups();
            int numTypes = cc.getNumInContactTypes();

            if (integer == null) {
                integer = new Integer[numTypes];
                for (int i = 0; i < integer.length; i++) {
                    integer[i] = new Integer(i);
                }
            }

            pos = new int[numGroups][numTypes];
            firstSk = new int[numTypes];
            prevSk = new int[numTypes][numGroups];
            lastSk = new int[numTypes];

            for (int i = 0; i < numGroups; i++) {
                for (int j = 0; j < numTypes; j++) {
                    pos[i][j] = -1;
                    prevSk[j][i] = -1;
                }
            }

            for (int i = 0; i < numTypes; i++) {
                lastSk[i] = -1;
                firstSk[i] = -1;
            }

            //This first loop goes through all call type and update
            for (int i = 0; i < numTypes; i++) {
                //updating pos matrix and prevSk matrix
                int lastpos = -1;
                int lastsk = -1;
                // Same scan as in Network: it stops at the first negative entry and skips
                // unstaffed groups; the first staffed group found becomes firstSk.
                for (int k = 0; k < route[i].length && route[i][k] >= 0 ; k++) {
                    //there may be groups with 0 agents, such groups are excluded.
                    int j = route[i][k];
                    if (j >= 0 && numAgents[j] > 0) {
                        if (firstSk[i] < 0) {
                            firstSk[i] = j;
                        }
                        lastpos++;
                        pos[j][i] = lastpos;
                        if (lastpos == 0) {
                            prevSk[i][j] = -1;
                        }
                        else {
                            prevSk[i][j] = lastsk;
                        }
                        lastsk = j;
                    }
                }
                lastSk[i] = lastsk;
                // Returns the first unserveable type when abandonment is off, leaving delayFlow
                // and lossFlow unbuilt.
                if (lastSk[i] == -1 && abandon == false) {
                    //Non-serveable call
                    return i;
                }
            }
            LinkedList[] listDelayFlow = new LinkedList[numGroups];
            LinkedList[] listLossFlow = new LinkedList[numGroups];

            for (int j = 0; j < numGroups; j++) {
                listDelayFlow[j] = new LinkedList<Integer>();
                listLossFlow[j] = new LinkedList<Integer>();
            }
            // Every type reaching a group is classed as queueing there when the group is its last
            // and as overflowing otherwise.
            for (int j = 0; j < numGroups; j++) {
                //check which type of class it is relative to the class stations belong to
                for (int k = 0; k < pos[j].length; k++) {
                    if (pos[j][k] >= 0) {
                        if (lastSk[k] == j) {
                            listDelayFlow[j].add(integer[k]);
                        }
                        else {
                            listLossFlow[j].add(integer[k]);
                        }
                    }
                }
            }

            delayFlow = new int[numGroups][];
            lossFlow = new int[numGroups][];

            for (int j = 0; j < numGroups; j++) {
                delayFlow[j] = new int[listDelayFlow[j].size()];
                lossFlow[j] = new int[listLossFlow[j].size()];

                ListIterator lit = listDelayFlow[j].listIterator();
                int delayIdx = 0;
                while (lit.hasNext()) {
                    delayFlow[j][delayIdx] = (Integer) lit.next();
                    delayIdx++;
                }
                lit = listLossFlow[j].listIterator();
                int lossIdx = 0;
                while (lit.hasNext()) {
                    lossFlow[j][lossIdx] = (Integer) lit.next();
                    lossIdx++;
                }
            }
            return -1;
        }  //end method fillRouting

        /**
         * Lists the sets of groups, one per line, in evaluation order.
         */
        @Override
        public String toString() {
            if (orderList.isEmpty()) {
                return "Ordered list of groups to evaluate:\n List is EMPTY!";
            }
            StringBuilder sb = new StringBuilder("Ordered list of groups to evaluate:\n");
            for (Set<Integer> s : orderList) {
                sb.append(s.toString()).append("\n");
            }
            return sb.toString();
        }
    }

    //the results of the approximation model
    public final class LDResults {

        //Overall service level
        public final double globalSL;
        //Service level per call type
        public final double[] classSL;
        //Boolean to indicate if current configuration satisfies the wanted QoS
        public final boolean isFeasible;

        /**
         * Indexed [type][group]; it is the same array as the served field at return time, or null
         * on overload or failure.
         */
        public final double[][] served;
        /**
         * Index of the station that stopped the evaluation as unstable or failing, or -1.
         */
        public final int unstable;

        //the index of the most non-convergent station, initially -1
        public final int mostNonConvergent;

        /**
         * Stores the given arrays by reference; the evaluation allocates new output arrays on each
         * run, so the values kept here are not overwritten by later runs.
         */
        public LDResults(
        double globalSL, double[] classSL,
        boolean isFeasible,
        double[][] served, int unstable, int mostNonConvergent) {
            this.globalSL = globalSL;
            this.classSL = classSL;
            this.isFeasible = isFeasible;
            this.served = served;
            this.unstable = unstable;
            this.mostNonConvergent = mostNonConvergent;
        }
    }


}
