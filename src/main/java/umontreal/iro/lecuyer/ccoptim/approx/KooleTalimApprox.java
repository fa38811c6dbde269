package umontreal.iro.lecuyer.ccoptim.approx;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangB;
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
import umontreal.iro.lecuyer.util.TimeUnit;

/**
 *  <p>
 *      Implements the Koole-Talim approximation for a multi-skill call
 *      center in which calls overflow from one agent group to the next
 *      along the routing list of their contact type. Each agent group is
 *      treated as an Erlang loss system, and the blocking probabilities are
 *      obtained by fixed-point iteration on the overflow rates.
 *  </p>
 *
 *  <p>
 *      The workforce is entered using the method
 *      <span class="exm">setEvalOption</span>; the arrival rates, service
 *      times, routing and AWT threshold are retrieved from the call center
 *      model.
 *  </p>
 *
 *  <p>
 *      From the blocking probabilities, the approximation derives the loss
 *      rate and loss fraction of each contact type, the occupancy of each
 *      agent group, and the aggregate probability of delay, service level
 *      and expected waiting time.
 *  </p>
 *
 *  @see AbstractContactCenterEval
 *  @see PerformanceMeasureType
 *  @see mmc.ErlangB
 */
public class KooleTalimApprox extends AbstractContactCenterEval
        implements ContactCenterEval {

    /**
     * The stochastic call center model.
     */
    protected CallCenter cc = null;

    /**
     * The parameters for the system.
     */
    protected KooleTalimParams ktp = null;

    /**
     * The number of iterations needed to reach the error tolerance.
     */
    protected int numIteration = 0;

    /**
     *  The network structure of the model of the call center.
     */
    protected Network net = null;

    /**
     * The capacity of each agent group.
     */
    protected int numAgents[] = null;

    /**
     * The label of the main period being evaluated.
     */
    protected int currentPeriod;
    
    /**
     * The number of contact types.
     */
    protected int numTypes;

    /**
     * The number of agent groups.
     */
    protected int numGroups;

    /**
     * The arrival rate of each contact type.
     */
    protected double arrivalRates[] = null;

    /**
     * The service rate of each contact type at each agent group (2D array)
     */
    protected double serviceRates[][] = null;

    /**
     * The expected inflow rate of each contact type into each agent group (2D array)
     */
    protected double[][] infl = null;

    /**
     * The expected blocking probability for each agent group
     */
    protected double[] pb = null;

    /**
     * The occupancy for each agent group
     */

    protected double[] occu = null;

    /**
     * Global Service Level
     */
    protected double SL = 0.0;

    /**
     * Probability of waiting
     */
    protected double delayProb = 0.0;

    /**
     * Expected Waiting Time
     */
    protected double EW = 0.0;

    /**
     * Queue load for agent group j and type i
     */
    protected double[][] inload = null;

    /**
     * Agent group load for agent group j
     */
    protected double[] sk_load = null;


    /**
     * Loss Fraction of contact type(s)
     */
    protected double[] cl_lossPr = null;

    /**
     * Loss for each contact type
     */
    protected double[] cl_loss = null;

    /**
     * Aggregate loss rate
     */
    protected double agg_loss = 0.0;

    /**
     * Global Loss Fraction
     */
    protected double agg_lossPr = 0.0;

    /**
     * Set this to true for console output.
     */
    protected boolean verbose = true;

    /**
     * Set this to true if the network seems unstable.
     */
    protected boolean seemsUnstable = false;

	/**
	 * This array enumerates the performance measures available through this 
	 * class. 
	 */
	public static final PerformanceMeasureType [] perfMeasureTypes 
    	= new PerformanceMeasureType [] {

        PerformanceMeasureType.SERVICELEVEL,
        PerformanceMeasureType.DELAYRATIO,
        PerformanceMeasureType.RATEOFBLOCKING,
        PerformanceMeasureType.BLOCKRATIO,
        PerformanceMeasureType.OCCUPANCY,
        PerformanceMeasureType.SERVEDRATES,
        PerformanceMeasureType.RATEOFSERVICES,
        PerformanceMeasureType.WAITINGTIME
    };
    
	/**
	 *  The class of the network used.
	 */
    
    public class Network {

        /**
         * The routing plan
         */
        public int[][] route = null;

        // Type & Position
        /**
         * Position of agent group j in the routing list of call type i.
         * Stored as pos[j][i] = position. -1 means not applicable.
         */
        public int[][] pos = null;

        /**
         * The agent group visited by call type i just before agent group j.
         * Stored as prevSk[i][j]; -1 if j is the first group or not visited.
         */
        public int[][] prevSk = null;

        // Station number of last agent group
        /**
         * The last agent group
         */
        public int[] lastSk = null;

        // Is this an overflow station
        /**
         * true if group j is an overflow station
         */
        public boolean[] isOverFlow = null;

        /**
         * true if group j in not an overflow station
         */
        public boolean[] isNotOverFlow = null;

        /**
         *  The constructor of a network which establishes the
         *  routing between the agent groups and takes the key
         *  identifiers which distinguish the agent groups from
         *  the contact types.
         * 
         *  @param numTypes the number of contact types.
         *  @param numGroups the number of agent groups.
         *  @param route the routing plan of the call center.
         *  @param numAgents the workforce for each agent group.
         */
        public Network(int numTypes, int numGroups,
                int[][] route, int[] numAgents) {
            fillRouting(numTypes, numGroups, route, numAgents);
        }

        /**
         *  This method takes the routing scheme of the call center and
         *  translates into a propper routing table for the network.
         * 
         *  @param numTypes the number of contact types.
         *  @param numGroups the number of agent groups.
         *  @param route the routing plan of the call center.
         *  @param numAgents the workforce for each agent group.
         */
        public void fillRouting(int numTypes, int numGroups,
                int[][] route, int[] numAgents) {
            this.route = route;

            // pos is indexed [group][type], whereas prevSk is indexed [type][group].
            pos = new int[numGroups][numTypes];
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
            }

            for (int i = 0; i < numTypes; i++) {
                int lastpos = -1;
                int lastsk = -1;

                for (int k = 0; k < route[i].length; k++) {
                	
                	// A negative entry ends the routing list of the type.
                	if (route [i] [k] < 0)
                		break;

                    int j = route[i][k];

                    if (j >= 0 && numAgents[j] > 0) {
                        lastpos++;

                        // Positions count staffed groups only. For a route {3, 1, 4} where group 1
                        // has no agents, group 3 gets position 0 and group 4 position 1,
                        // prevSk[i][4] = 3 and lastSk[i] = 4.
                        pos[j][i] = lastpos;

                        if (lastpos == 0) {
                            prevSk[i][j] = -1; // first station
                        } else { // the previous station in the route
                            prevSk[i][j] = lastsk;
                        }
                        lastsk = j;
                    }
                }
                // Stays -1 when the type reaches no staffed group.
                lastSk[i] = lastsk; // lastsk= last station
            }

            isOverFlow = new boolean[numGroups];
            isNotOverFlow = new boolean[numGroups];

            for (int i = 0; i < numGroups; i++) {
                isOverFlow[i] = false;
                isNotOverFlow[i] = false;
            }

            // A group is an overflow station as soon as any type reaches it at a position above 0.
            // It is flagged not-overflow only when it is first for some type and later for none.
            // Unreached or unstaffed groups keep both flags false.
            for (int i = 0; i < pos.length; i++) {
                for (int j = 0; j < pos[i].length; j++) {
                    if (pos[i][j] > 0) {
                        isOverFlow[i] = true;
                        isNotOverFlow[i] = false;
                        // Ends the inner loop, since the overflow verdict can no longer change.
                        j = pos[i].length;
                    } else if (pos[i][j] == 0) {
                        isOverFlow[i] = false;
                        isNotOverFlow[i] = true;
                    }
                }
            }

        }
    }

    /**
     *  Entry point to the simulator. This method loads the data files of both
     *  the call center model and the Koole-Talim approximation parameters, then
     *  instantiates the approximation object and evaluates the model.
     *
     *  @param args the name of the call center parameters XML
     *         file and the name of the approximation parameters XML file.
     *
     *  @throws java.lang.Exception if an error occurs while unmarshalling
     *  			the parameters XML file.
     */
    public static void main(String[] args) throws Exception {

        if (args.length != 2) {
            System.out.println
                ("Must enter: <call center file> <Koole-Talim file>");
            System.exit(1);
        }

        String sccParamsFilename = args[0];
        String ktpFilename = args[1];
        CallCenter cc = null;

        // Load the MSKCC parameters
        CallCenterParamsConverter cnvCC
        	= new CallCenterParamsConverter ();
        CallCenterParams ccParams 
        	= (CallCenterParams) cnvCC.unmarshalOrExit (
        			new File (sccParamsFilename));
        
        // Load the Koole-Talim parameters
        JAXBContext context = JAXBContext.newInstance
            (KooleTalimParams.class);
        Unmarshaller um = context.createUnmarshaller();
        KooleTalimParams ktp = (KooleTalimParams)
            um.unmarshal(new FileReader(ktpFilename));

        // Initialize the call center
        cc = new CallCenter(ccParams);
        cc.create();

        // Evaluate
        KooleTalimApprox kta = new KooleTalimApprox(cc, ktp);
        int[] numAgents 
        	= new int[cc.getNumAgentGroups()];
        for (int i = 0; i < numAgents.length; i++)
            numAgents[i] = cc.getAgentGroupManager(i).getStaffing()[ktp.currentPeriod];
        // Order matters: setting CURRENTPERIOD resets the staffing from the model, so the staffing
        // vector must be set after it.
        kta.setEvalOption (EvalOptionType.CURRENTPERIOD, ktp.currentPeriod);
        kta.setEvalOption (EvalOptionType.STAFFINGVECTOR, numAgents);
        kta.eval();
        System.out.println(kta.formatStatistics());
    }

    /**
     * Instantiates a Koole-Talim evaluation object
     * with given call center parameters and evaluation parameters.
     *
     * @param mskccp the call center parameters.
     * @param ktp the Koole-Talim parameters.
     */
    public KooleTalimApprox(CallCenterParams mskccp, KooleTalimParams ktp) {
        reset(mskccp, ktp);
    }

    /**
     * Instantiates a Koole-Talim evaluation object with a given
     * call center object and evaluation parameters.
     *
     * @param cc the call center to be evaluated.
     * @param ktp the Koole-Talim parameters.
     */
    public KooleTalimApprox(CallCenter cc, KooleTalimParams ktp) {
        reset(cc, ktp);
    }

    /**
     *  Approximates the inflow rates and blocking probabilities of the
     *  agent groups by fixed-point iteration on the overflow rates,
     *  using the Erlang B formula for each group.
     */

    public void approximate() {

        // All result arrays are reallocated on every call, discarding earlier results.
        infl = new double[numTypes][numGroups];
        pb = new double[numGroups];
        occu = new double[numGroups];
        inload = new double[numTypes][numGroups];
        sk_load = new double[numGroups];

        double[][] ipb = new double[numGroups][2];
        double[][][] iinfl = new double[numTypes][numGroups][2];
        double[][] isk_load = new double[numGroups][2];

        // Initialize all values to 0, 0=last, 1=current
        for (int i = 0; i < numGroups; i++) { // Agent groups
            for (int j = 0; j < 2; j++) { // Last or current
                ipb[i][j] = 0.0;
                isk_load[i][j] = 0.0;
                for (int k = 0; k < numTypes; k++) // call types
                    iinfl[k][i][j] = 0.0; // intermediate inflow into Sk
            }
            pb[i] = 0.0;
            occu[i] = 0.0;
        }

        // ====================================================================
        // First approximation - all calls go to their first queue.
        // ====================================================================
        numIteration = 1;

        for (int j = 0; j < numGroups; j++){ // For each station

            // Pure first-station groups receive only fresh arrivals, so their load and blocking
            // from this single pass are final. The iteration below updates overflow groups only.
            if (net.isNotOverFlow[j]) { // And the station is not an overflow station
                         
                for (int k = 0; k < net.pos[j].length; k++) { // For each contact type
                    if (net.pos[j][k] == 0) { // For each first station
                            iinfl[k][j][0] = arrivalRates[k]; // arrivals go to first station for each call type (station prediction)
                            iinfl[k][j][1] = arrivalRates[k]; // same

                        // A type with no service rate at the group adds no load.
                        if (serviceRates[k][j] > 0)
                                isk_load[j][0] += (arrivalRates[k] / serviceRates[k][j]);
                            isk_load[j][1] = isk_load[j][0];
                        }
                    }
                // Erlang B with the summed offered load and the group's agents. For example, a
                // load of 2 on 2 agents gives 2 / 5 = 0.4.
                ipb[j][0] = ErlangB.getProbBlocking(
                            isk_load[j][0], numAgents[j]);
                ipb[j][1] = ipb[j][0];
                }
            }
        // Counting resumes at 2 for the first iterative pass. The loop bound uses Math.max(2,
        // maxIteration), so at least one pass runs even when maxIteration is below 2.
        numIteration = 2;
        boolean satisfyTolerance = false;

        List[] firstPosList = new LinkedList[numGroups];
        List[] notFirstPosList = new LinkedList[numGroups];
        for (int i = 0; i < numGroups; i++) {
            firstPosList[i] = null;
            notFirstPosList[i] = null;
        }

        // ====================================================================
        // Reiterate until error tolerance is reached or count > max iterations.
        // ====================================================================
        while (numIteration <= Math.max(2, ktp.maxIteration)
               && !satisfyTolerance) {

            // Go through each agent group
            for (int j = 0; j < numGroups; j++){

                if (net.isOverFlow[j]){ // If it is an overflow agent group

                    // do this only once: note positions of first waiting
                    if (firstPosList[j] == null) {
                        // Positions do not change during one call, so these lists are built once
                        // per overflow group and reused across iterations.
                        firstPosList[j] = new LinkedList();
                        notFirstPosList[j] = new LinkedList();
                        for (int i = 0; i < net.pos[j].length; i++) {
                            if (net.pos[j][i] == 0) {
                                firstPosList[j].add(new Integer(i));
                            } else if (net.pos[j][i] > 0) {
                                notFirstPosList[j].add(new Integer(i));
                            }
                        }
                    }
                    // From last update. Sum load for first positions
                    isk_load[j][1] = 0.0;

                    // The current load slot was zeroed above and is rebuilt from scratch each
                    // iteration. Types that start at this group send it their full arrival rate.
                    for (Iterator iter = firstPosList[j].iterator(); 
                            iter.hasNext();){
                        int idx3 = ((Integer) iter.next()).intValue();
                        iinfl[idx3][j][1] = arrivalRates[idx3];
                        isk_load[j][1] += (arrivalRates[idx3]
                                           / serviceRates[idx3][j]);
                    }

                    // Update inflows to other agent groups
                    for (Iterator iter = notFirstPosList[j].iterator(); 
                            iter.hasNext();){
                            int i = ((Integer) iter.next()).intValue();
                            // The inflow of an overflowing type is the inflow it had at the
                            // previous group on its route times that group's blocking probability.
                            // Both values come from slot 0, the previous iteration, so the result
                            // does not depend on the order in which groups are visited. For
                            // example, an inflow of 5 with blocking 0.2 upstream sends 1 here.
                            iinfl[i][j][1] = iinfl[i][net.prevSk[i][j]][0]
                                           * ipb[net.prevSk[i][j]][0];
                            isk_load[j][1] += (iinfl[i][j][1] / serviceRates[i][j]);
                    }

                    ipb[j][1] = ErlangB.getProbBlocking(
                                isk_load[j][1], numAgents[j]);

                }
            }
            // Update for next iteration
            satisfyTolerance = true;
            double maxError = 0.0;
            double error = 0.0;

            // Tolerance is met only when every group's change between iterations is below
            // errorTolerance. Any error reaching it either raises the running max or is already
            // covered by a larger max, so the flag ends false. Pure first-station groups always
            // contribute 0.
            for (int i = 0; i < ipb.length; i++) {
                error = Math.abs(ipb[i][1] - ipb[i][0]);
                if (error > maxError) {
                    maxError = error;
                    if (error >= ktp.errorTolerance) {
                        satisfyTolerance = false;
                    }
                }

            }

            if (verbose)
                System.out.println
                        ("Max Error [" + numIteration + "] = " + maxError);

            // Only overflow groups are shifted, because pure first-station groups already hold
            // equal slots from the first pass. On convergence nothing is shifted, so slot 1 holds
            // the final values read after the loop.
            if (!satisfyTolerance) {
                numIteration++;
                for (int j = 0; j < numGroups; j++){
                    if (net.isOverFlow[j]){
                        ipb[j][0] = ipb[j][1];
                        ipb[j][1] = 0.0;

                        isk_load[j][0] = isk_load[j][1];
                        isk_load[j][1] = 0.0;
                    
                        for (int k = 0; k < numTypes; k++) {
                            iinfl[k][j][0] = iinfl[k][j][1];
                            iinfl[k][j][1] = 0.0;
                        }
                    }
                }
            }
        }

        // ====================================================================
        // End of Reiteration
        // ====================================================================

        if (numIteration > ktp.maxIteration) { // Reached Maximum Iterations

            System.out.print("\nWARNING !!! ");
            System.out.println("Reached the maximum number of iterations ("
                    + ktp.maxIteration + ") !");
            System.out.println("Set the max iterations parameter higher.\n");

        }

        for (int j = 0; j < numGroups; j++){
            // Groups with neither flag, having no agents or no route, keep zero blocking, inflow
            // and occupancy. Either flag implies at least one agent, so the division below is by a
            // positive count.
            if (net.isOverFlow[j] || net.isNotOverFlow[j]) {

                pb[j] = ipb[j][1]; // probability of blocking

                for (int i = 0; i < iinfl.length; i++) { // Contact types

                    infl[i][j] = iinfl[i][j][1];

                    inload[i][j] = infl[i][j] / serviceRates[i][j];

                }
                sk_load[j] = isk_load[j][1];
                // Occupancy is the carried load per agent. A load of 8 with blocking 0.05 on 10
                // agents gives 8 × 0.95 / 10 = 0.76.
                occu[j] = isk_load[j][1]
                          * (1 - pb[j]) / numAgents[j];
            }
        }

        if (verbose) {
            for (int i = 0; i < numGroups; i++) {// Agent groups
                System.out.println("pb[" + i + "] = " + pb[i] 
                    	+ " \t, occu[" + i + "] = "
                        + occu[i]);
            }

            double agg_occu = 0.0;
            double agg_numAgents = 0.0;

            for (int i = 0; i < numGroups; i++) {//Calculate global occupancy
                agg_occu += occu[i] * numAgents[i];
                agg_numAgents += numAgents[i];
            }

            agg_occu = agg_occu / agg_numAgents;

            System.out.println("agg_occu = " + agg_occu);
            System.out.println("Number of iterations = " + numIteration);
       }

    }

    /**
     *  Method to calculate the loss probability and loss rate
     *  of each call type and in aggregate, from the blocking
     *  probabilities of the agent groups obtained by the
     *  approximation method.
     */
    public void findLossProbability() {

        cl_lossPr = new double[numTypes];
        cl_loss = new double[numTypes];
        agg_loss = 0.0;
        agg_lossPr = 0.0;//Global loss and loss Probability

        // Blocking probabilities of the contact types
        for (int i = 0; i < numTypes; i++)
            cl_lossPr[i] = 1;

        // Loss/Blocking Probability by contact type
        for (int i = 0; i < numTypes; i++)
            for (int j = 0; j < numGroups; j++)
                if (net.pos[j][i] >= 0) {
                    // A call of type i is lost only if it is blocked at every staffed group on its
                    // route, so the group blocking probabilities are multiplied, treating the
                    // groups as independent. Blocking 0.2 then 0.1 gives 0.02. A type with no
                    // staffed group keeps the initial 1 and is counted as fully lost.
                    cl_lossPr[i] *= pb[j];
                    //	MULTIPLICATION, NOT ADDITION!!!
                }
        
        double sumArrivalRates = 0;
        
        // Loss / Blocking Rate for each contact type
        agg_loss = 0.0;
        for (int i = 0; i < numTypes; i++) {
            cl_loss[i] = cl_lossPr[i] * arrivalRates[i];
            agg_loss += cl_loss[i];
            sumArrivalRates += arrivalRates[i];
        }
        
        agg_lossPr = agg_loss / sumArrivalRates;

        if (verbose) {
            System.out.println("agg_loss = " + agg_loss);
            System.out.println("agg_lossPr = " + agg_lossPr);
        }

    }

    /**
     *  Method to calculate the probability of delay, SL, and EW
     *  given the system load and other basic parameters of the simulation
     *  such as the AWT.
     *
     *  @param AWT the acceptable waiting time.
     */

    public void delayPerfMeasures(double AWT) {

        // Total number of agents
        int agg_nserv = 0;
        for (int i = 0; i < numGroups; i++)
            agg_nserv += numAgents[i];

        double agg_load = 0.0;

        for (int i = 0; i < numTypes; i++) {//Calculate global load
            for (int j = 0; j < numGroups; j++)
                if (serviceRates[i][j] > 0.0) {
                    // At the last staffed group a blocked call has nowhere to overflow, so its
                    // whole inflow counts as workload. At earlier groups only the carried part
                    // counts, because the blocked part is counted again downstream. This way the
                    // work of each call is counted once.
                    if (j == net.lastSk[i])// last station of the route
                        agg_load += infl[i][j]/serviceRates[i][j];
                    else
                        agg_load += infl[i][j] * (1 - pb[j])/serviceRates[i][j];
                }

        }

        // if agg_load >= agg_nserv, the arrival rate exceeds the service rate and the system is unstable
        
        double KTdelPr 	= 0.0;

        if (verbose)
            System.out.println("agg_load = " + agg_load
             + " \tagg_nserv = " + agg_nserv);

        // Applies only when the load is below the number of agents. Otherwise c - a is zero or
        // negative and the formulas give meaningless values, so the other branch reports SL 0,
        // delay 1 and an infinite wait.
        if (agg_load < agg_nserv) {

        	// Delay probability obtained from the Erlang B value as cB / (c - a(1 - B)). With c =
        	// 10 agents, a = 8 and B = 0.1 this gives 1 / 2.8, about 0.357. agg_lossPr must
        	// already have been set by findLossProbability.
        	KTdelPr = agg_nserv * agg_lossPr
        		/ (agg_nserv - agg_load * (1 - agg_lossPr));

            if (verbose)
                System.out.println
                		( "agg_nserv = " + agg_nserv
                        + "\nagg_lossPr = " + agg_lossPr
                        + "\nagg_load = " + agg_load
                        + "\nKTdelPr = " + KTdelPr);

            // compute average service rate
            double agg_svcR = 0.0;
            double sumArrivalRates = 0;
            
            for (int i=0; i<numTypes; i++)
            	sumArrivalRates += arrivalRates [i]; 
            
            // Load is arrival rate over service rate, so total arrivals over total load gives the
            // mean service rate. For example, 12 calls per unit over a load of 8 gives 1.5.
            agg_svcR = sumArrivalRates / agg_load;
            // Service level and mean wait of an M/M/c queue with c = agg_nserv and load a =
            // agg_load: SL = 1 - C exp(-(c - a) mu AWT) and EW = C / (mu (c - a)).
            SL = 1 - (KTdelPr / Math.exp((agg_nserv - agg_load)
                                         * agg_svcR * AWT));
            EW = KTdelPr / (agg_svcR * (agg_nserv - agg_load));
            delayProb = KTdelPr;

        } else {
            SL = 0.0;
            delayProb = 1.0;
            EW = Double.POSITIVE_INFINITY;
            // Cleared only by reset().
            seemsUnstable = true;
            if (verbose)
                System.out.println("System is unstable : agg_load = " + agg_load
                                   + " \tagg_nserv = " + agg_nserv);
        }

        if (verbose) {
            System.out.println("Delay = " + delayProb);
            System.out.println("SL = " + SL);
            System.out.println("EW = " + EW);
        }
    }

    /**
     * Evaluates the steady-state performance
     * measures of the call center with the parameters given
     * at the instantiation of the class.
     */
    @Override
	public void eval() {
        // The info map is cleared so that entries from an earlier evaluation do not linger.
        Map<String, Object> m = getEvalInfo ();

        m.clear();
        m.put("Evaluation started on", new Date());
        m.put("Period evaluated", currentPeriod);

		// The clock is read right after approximate(), so the reported time covers only the
		// fixed-point iteration.
		Clock timer = new RealTimeClock();
        approximate();
        m.put("Absolute error tolerance", ktp.errorTolerance);
        m.put("Iterations needed", numIteration);
        m.put("Total CPU time", timer.toString());

        // Must run between approximate() and delayPerfMeasures(): it reads pb and supplies
        // agg_lossPr.
        findLossProbability();


        // With one type, the AWT at index 0 is used. Otherwise index numTypes is used, the same
        // index as the aggregate row of the result matrices, because the delay measures are
        // computed only in aggregate.
        if (numTypes == 1)
            delayPerfMeasures(cc.getServiceLevelParams(0).getAwt(0,
                                  currentPeriod, cc.getDefaultUnit()));
        else
            delayPerfMeasures(cc.getServiceLevelParams(0).getAwt(numTypes,
                                  currentPeriod, cc.getDefaultUnit()));
		}

    /**
     * Returns the number of agent groups in the call center.
     *
     * @return the number of groups.
     */
	public int getNumAgentGroups() {
        return numGroups;
    }

    /**
     * Returns the total number of incoming contact types.
     *
     * @return the total number of types.
     */
	public int getNumContactTypes() {
        return numTypes;
    }

    /**
     * Returns the total number of incoming contact types.
     *
     * @return the total number of incoming contact types.
     */
	public int getNumInContactTypes() {
        return numTypes;
    }

    /**
     * Returns the number of outbound contact types, which is always 0.
     *
     * @return 0.
     */
	public int getNumOutContactTypes() {
        return 0;
    }

    /**
     * Returns the number of main time periods the
     * evaluation has been conducted at.
     *
     * @return the number of main periods evaluated.
     */
	public int getNumMainPeriods() {
        return 1;
    }

    /**
     * Returns the total number
     * of waiting queues in the call center, which is always 0
     * for the Koole-Talim model.
     *
     * @return 0.
     */
	public int getNumWaitingQueues() {
        return 0;
    }

    /**
     * Returns the name of a waiting queue; always <b>null</b>, as
     * the model has no waiting queues.
     *
     * @param i the label of the waiting queue.
     * @return <b>null</b>.
     */
	public String getWaitingQueueName (int i) {        
        return null;
    }

    /**
     * Returns the name of an agent group.
     *
     * @param i the label of the agent group.
     * @return the name of the agent group.
     */
	public String getAgentGroupName (int i) {
        return cc.getAgentGroup(i).getName();
    }

    /**
     * Returns the name of an incoming contact type.
     *
     * @param i the label of the contact type.
     * @return the name of the contact type.
     */
	public String getContactTypeName (int i) {
        return cc.getCallFactory(i).getName();
    }
    
    /**
     * Returns the number of matrices of AWTs to be used to define the service
     * level constraints (considering all service level objectives of
     * the same constraint as one matrix).
     * 
     * @return the number of matrices of AWTs.
     */
	public int getNumMatricesOfAWT () {
    	return cc.getNumMatricesOfAWT ();
    }


    /**
     * Returns true if this evaluation class suspects unstable results.
     */
    public boolean seemsUnstable() {
        return seemsUnstable;
    }

    /**
     * Returns true if instructed to output to console.
     */
    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Enables output to the console.
     * @param v Set to true to enable logging of popped text to console.
     */
    public void setVerbose(boolean v) {
        verbose = v;
    }


    /**
     * Returns the default time unit of the call center model.
     *
     * @return the default time unit.
     */
	public TimeUnit getDefaultUnit() {
        return cc.getDefaultUnit();
    }

    /**
     * Returns the options that may be set prior to evaluating the model.
     *
     * @return the evaluation options that may be set.
     */
	public EvalOptionType [] getEvalOptions() {
        return new EvalOptionType[] 
        		{ EvalOptionType.STAFFINGVECTOR,
                  EvalOptionType.CURRENTPERIOD };
    }

    /**
     * Returns the 
     * value for an evaluation option.
     *
     * @param option an evaluation option.
     * @return the value of the evaluation option.
     * @throws java.util.NoSuchElementException if the option is not supported.
     */
    @Override
	public Object getEvalOption (EvalOptionType option) {
        if (option == EvalOptionType.STAFFINGVECTOR) {
            if (numAgents == null)
                throw new NullPointerException("Staffing vector uninstantiated !");
            return numAgents;
        } else if (option == EvalOptionType.CURRENTPERIOD) {
            return new Integer(currentPeriod);
        }
        throw new NoSuchElementException("Unavailable evaluation option: "
        		+ option.toString ());
    }

    /**
     * Indicates whether or not an option is supported.
     *
     * @param option an evaluation option.
     * @return <b>true</b> if <i>option</i> is supported.
     */
    @Override
	public boolean hasEvalOption (EvalOptionType option) {
        if (option == EvalOptionType.STAFFINGVECTOR
            || option == EvalOptionType.CURRENTPERIOD) {
            return true;
        }
        return false;
    }

    /**
     * Sets a value for an evaluation option.
     *
     * @param option an evaluation option.
     * @param value an new evaluation option value.
     * @throws java.util.NoSuchElementException if <i>option</i> is not supported.
     * @throws IllegalArgumentException if <i>value</i> is invalid.
     */
    @Override
	public void setEvalOption (EvalOptionType option, Object value) {
        if (option == EvalOptionType.STAFFINGVECTOR) {
            // value must be an int[] of length numGroups; any other type fails the cast.
            if (((int[]) value).length != numGroups)
                throw new IllegalArgumentException("Incompatible staffing "
                                                   + "vector dimensions.");
            boolean needNewNetwork = false;
            // The Network skips unstaffed groups when assigning positions. It therefore has to be
            // rebuilt only when some group switches between zero and nonzero agents; changes among
            // positive counts leave all positions intact.
            for (int i = 0; i < numAgents.length; i++)
                if ((numAgents[i] == 0 && ((int[]) value)[i] != 0) ||
                       (numAgents[i] != 0 && ((int[]) value)[i] == 0)){
                    needNewNetwork = true;
                    break;
                }
            // Values are copied into the existing array; the caller's array is not kept.
            for (int i = 0; i < numAgents.length; i++)
                numAgents[i] = ((int[]) value)[i];
            if (needNewNetwork) {
                net = new Network(numTypes, numGroups,
                                  cc.getRouterManager().getTypeToGroupMap(),
                                  numAgents);
            }
        } else if (option == EvalOptionType.CURRENTPERIOD) {
            if (!(value instanceof Integer))
                throw new IllegalArgumentException (
                        "Argument for CURRENTPERIOD must be an object Integer."
                );
            if (((Integer) value).intValue () < 0 
                || ((Integer) value).intValue () >= cc.getNumMainPeriods())
                throw new IllegalArgumentException (
                        "Argument for CURRENTPERIOD is not valid. The first "
                        + "period is zero.");
            currentPeriod = (Integer) value;
            // reset() reloads the staffing of the new period from the model, overwriting any
            // vector set through STAFFINGVECTOR, so CURRENTPERIOD has to be set first.
            reset();
        } else
            throw new NoSuchElementException("Unavailable evaluation option: "
            		+ option.toString());
    }

    /**
     * Returns the performance measure types supported by this evaluation
     * class.
     */
	public PerformanceMeasureType [] getPerformanceMeasures () {
        return perfMeasureTypes;
    }

    /**
     * Returns <b>true</b> if a given performance measure type is supported.
     *
     * @param pmt a performance measure type.
     */
    @Override
	public boolean hasPerformanceMeasure (
            PerformanceMeasureType pmt) {
        for (int i = 0; i < perfMeasureTypes.length; i++)
            if (perfMeasureTypes[i] == pmt)
                return true;
        return false;
    }
    
    
    /**
     *  Get the performance measure results of the Koole-Talim evaluation
     *  method.
     *
     *  @param pmt a performance measure type.
     */
    @Override
	public DoubleMatrix2D getPerformanceMeasure (
            PerformanceMeasureType pmt) {
        // Results stay null until eval() has run, and reset() nulls them again.
        if (pb == null || occu == null)
            throw new IllegalStateException("Must evaluate first !");
        
        if (pmt == PerformanceMeasureType.SERVICELEVEL) {
            DoubleMatrix2D qos = null;
            // With one type the result is a 1×1 matrix. With several, rows 0 to numTypes - 1 are
            // per type and row numTypes is the aggregate. Service level has only an aggregate
            // value, so the per-type rows are NaN.
            if (numTypes == 1) { // Only individual QoS, no aggregate one
                qos = new DenseDoubleMatrix2D(1, 1);
                qos.set(0, 0, SL);
            } else if (numTypes > 1) { // Aggregate QoS only, no individual
                    qos = new DenseDoubleMatrix2D(numTypes + 1, 1);
                    for (int i = 0; i < numTypes; i++) {
                        qos.set(i, 0, Double.NaN);
                    }
                    qos.set(numTypes, 0, SL);
            }
            return qos;
        }
        if (pmt == PerformanceMeasureType.DELAYRATIO) {
            DoubleMatrix2D delay = null;
            if (numTypes == 1) { // Only individual QoS, no aggregate one
                 delay = new DenseDoubleMatrix2D(1, 1);
                 delay.set(0, 0, delayProb); 
            } else if (numTypes > 1) { // Aggregate QoS only, no individual
                    delay = new DenseDoubleMatrix2D(numTypes + 1, 1);
                    for (int i = 0; i < numTypes; i++) {
                        delay.set(i, 0, Double.NaN);
                    }
                    delay.set(numTypes, 0, delayProb);
            }
        return delay;
        }
        if (pmt == PerformanceMeasureType.RATEOFBLOCKING) {
            DoubleMatrix2D numblocked = null;
            if (numTypes == 1) { // Only individual QoS, no aggregate one
                 numblocked = new DenseDoubleMatrix2D(1, 1);
                 numblocked.set(0, 0, agg_loss); 
            } else if (numTypes > 1) { // Individual and aggregate values
                    numblocked = new DenseDoubleMatrix2D(numTypes + 1, 1);
                    for (int i = 0; i < numTypes; i++) {
                        numblocked.set(i, 0, cl_loss[i]);
                    }
                    numblocked.set(numTypes, 0, agg_loss);
            }
        return numblocked;
        }
        if (pmt == PerformanceMeasureType.BLOCKRATIO) {
            DoubleMatrix2D blockratio = null;
            if (numTypes == 1) { // Only individual QoS, no aggregate one
                 blockratio = new DenseDoubleMatrix2D(1, 1);
                 blockratio.set(0, 0, agg_lossPr); 
            } else if (numTypes > 1) { // Individual and aggregate values
                    blockratio = new DenseDoubleMatrix2D(numTypes + 1, 1);
                    for (int i = 0; i < numTypes; i++) {
                        blockratio.set(i, 0, cl_lossPr[i]);
                    }
                    blockratio.set(numTypes, 0, agg_lossPr);
            }
        return blockratio;
        }
        if (pmt == PerformanceMeasureType.OCCUPANCY) {
            DoubleMatrix2D occupancy = null;
        	
            if (numGroups == 1) { // Only individual QoS, no aggregate one
                occupancy = new DenseDoubleMatrix2D(1, 1);
                occupancy.set(0, 0, occu[0]);
            } else if (numGroups > 1) { // Individual and aggregate values
                occupancy = new DenseDoubleMatrix2D(numGroups + 1, 1);
                double agg = 0.0;
                double sumAgents = 0.0;
                for (int i = 0; i < numGroups; i++) {
                    occupancy.set(i, 0, occu[i]);
                    agg += numAgents[i] * occu[i];
                    sumAgents += numAgents[i];
                }
                
                // With no agents at all, the aggregate occupancy is reported as 0.
                if (sumAgents > 0)
                	agg = agg / sumAgents;
                
                else
                	agg = 0.0;
                
                occupancy.set(numGroups, 0, agg);
            }
        return occupancy;
        }
        if (pmt == PerformanceMeasureType.WAITINGTIME) {
            DoubleMatrix2D ew;
            if (numTypes == 1) { // Only individual QoS, no aggregate one
                 ew = new DenseDoubleMatrix2D(1, 1);
                 ew.set(0, 0, EW);
            } else { // Aggregate QoS only, no individual
                 ew = new DenseDoubleMatrix2D(numTypes + 1, 1);
                 for (int i = 0; i < numTypes; i++) {
                        ew.set(i, 0, Double.NaN);
                    }
                 ew.set(numTypes, 0, EW);
            }
        return ew;
        }
        
        if (pmt == PerformanceMeasureType.RATEOFSERVICES) {
            DoubleMatrix2D rs = null;
            if (numTypes == 1) { // Only individual QoS, no aggregate one
                 rs = new DenseDoubleMatrix2D(1, 1);
                 double serv = 0.0;
                 for (int i = 0; i < numGroups; i++) {
                    serv += infl[0][i] * (1-pb[i]);
                 }
                 rs.set(0, 0, serv);
            } else if (numTypes > 1) { // Individual and aggregate values
                  rs = new DenseDoubleMatrix2D(numTypes + 1, 1);
                  double callServ   = 0.0;
                  double totalServ  = 0.0;
                  for (int i=0; i<numTypes; i++) {
                	  	callServ	= 0.0;
                        for (int j=0; j<numGroups; j++) {
                           callServ += infl[i][j] * (1-pb[j]);
                           totalServ += infl[i][j] * (1-pb[j]);
                        }
                        rs.set(i, 0, callServ);
                   }
                  rs.set(numTypes, 0, totalServ);
            }
        return rs;
        }
        if (pmt == PerformanceMeasureType.SERVEDRATES) {
            DoubleMatrix2D sr = null;
            if (numTypes == 1) { // Only individual QoS, no aggregate one
                 sr = new DenseDoubleMatrix2D(1, numGroups + 1);
                 double callServ = 0.0;
                 for (int i = 0; i < numGroups; i++) {
                    sr.set(0, i, infl[0][i] * (1 - pb[i]));
                    callServ += infl[0][i] * (1 - pb[i]);
                 }
                 sr.set(0, numGroups, callServ);
            } else if (numTypes > 1) { // Individual and aggregate values
                  // Rows are the types plus a total row, and columns are the groups plus a total
                  // column. Each entry is the inflow times (1 - blocking).
                  sr = new DenseDoubleMatrix2D(numTypes + 1, numGroups + 1);
                  double callServ = 0.0;
                  // byAgent[j] sums the rate at which type j is served over all groups.
                  double[] byAgent = new double[numTypes];
                  for (int i = 0; i < numGroups; i++) {
                   callServ = 0.0;
                   for (int j = 0; j < numTypes; j++) {
                      // Groups off the type's route, including unstaffed ones, leave the matrix
                      // entry at 0.
                      if (net.pos[i][j] >= 0) {
                         sr.set(j, i, infl[j][i] * (1 - pb[i]));
                         callServ += infl[j][i] * (1 - pb[i]);
                         byAgent[j] += infl[j][i] * (1 - pb[i]);
                      } 
                   }
                   sr.set(numTypes, i, callServ);
                  }
                  double sum = 0.0;
                  for (int j = 0; j < numTypes; j++) {
                     sr.set(j, numGroups, byAgent[j]);
                     sum += byAgent[j];
                  }
                  sr.set(numTypes, numGroups, sum);
            }
        return sr;
        }
        
        throw new NoSuchElementException("Performance measure not supported: " 
        		+ pmt);
    }

    /**
     * Resets all data members using a given call center model and evaluation
     * parameters.
     *
     * @param mskccp the call center parameters.
     * @param ktp    the Koole-Talim parameters.
     */
    public void reset(CallCenterParams mskccp, KooleTalimParams ktp) {        
        // A model that cannot be created ends the JVM instead of propagating the exception.
        CallCenter cc2 = new CallCenter(mskccp);
        try {
            cc2.create();
        } catch (CallCenterCreationException e) {
            e.printStackTrace();
            System.exit(-1);
        }
        reset(cc2, ktp);
    }

    /**
     * Reset all data members using a given call center object and evaluation parameters
     *
     * @param cc  the call center to be evaluated.
     * @param ktp the Koole-Talim parameters.
     */
    public void reset(CallCenter cc, KooleTalimParams ktp) {

        // Store the model and parameters
        this.cc = cc;
        this.ktp = ktp;
        currentPeriod = ktp.currentPeriod;
        setReportParams (ktp.reportParams);
        
        // Meta Data of SCC
        numGroups = cc.getNumAgentGroups();
        numTypes = cc.getNumInContactTypes();

        // Instantiate Arrays
        arrivalRates = new double[numTypes];
        serviceRates = new double[numTypes][numGroups];

        // Filled by reset() below from the model's staffing for the current period.
        this.numAgents = new int[numGroups];

        // Reset from SCC interface
        reset();
    }

	/**
	 * Resets this object back to its instantiation specifications.
	 */
	@Override
	public void reset () {
		verbose = ktp.verbose;
		
        // Arrival rates and service rates
        for (int i = 0; i < numTypes; i++) {
            
            // Arrival and service generators are queried at currentPeriod + 1, whereas the
            // staffing below uses currentPeriod itself; the two indexings differ by one.
            arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB (
            		currentPeriod + 1);

            // Service Rates
            for (int j = 0; j < numGroups; j++) {

                MultiPeriodGen sr 
                	= cc.getCallFactory(i).getServiceTimesManager()
                		.getServiceTimeGen(j);

                // A rate is written only for a generator with a positive mean. Other entries keep
                // their earlier value, which is 0 after allocation.
                if (sr != null && sr.getMean(currentPeriod + 1) > 0) {
                    serviceRates[i][j] = 1.0 / sr.getMean (
                    		currentPeriod + 1);
                }
            }
        }

        for (int i = 0; i < numAgents.length; i++)
            numAgents[i] = cc.getAgentGroupManager(i).getStaffing(currentPeriod);

        // The type-to-group map may not exist yet. In that case it is built from the router
        // parameters before the Network reads it.
        int[][] route = cc.getRouterManager().getTypeToGroupMap();
        if (route == null) {
            cc.getRouterManager().initTypeToGroupMap(
                    cc.getCallCenterParams().getRouter());
            route = cc.getRouterManager().getTypeToGroupMap();
        }

        net = new Network(numTypes, numGroups, route, numAgents);

        numIteration = 0;

        // Clearing the results makes getPerformanceMeasure throw until eval() runs again.
        infl = null;
        pb = null;
        occu = null;
        inload = null;
        sk_load = null;

        seemsUnstable = false;

	}

}
