package umontreal.iro.lecuyer.ccoptim.fluid;

import java.io.File;

import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.contact.NewContactListener;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.router.ExitedContactListener;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;

/**
 * A helper class to collect, through simulation, the distribution of the number of calls in a call center
 *  seen at each arrival, as well as the distribution of the call types present in the call center
 *  at the arrival of each call type. <br>
 *  Arguments: {@code <call center param> <simulator param>}
 */
public class CallCenterCallDist implements NewContactListener, ExitedContactListener{

	private CallCenter cc = null;
	private int numTypes, numGroups;
	/**
	 * Index x counts arrivals that found x calls, themselves included. The last index collects
	 * every larger count.
	 */
	private double[] callDist = null;  // each entry is the number of arrivals that found x calls (including themselves) in the call center
	private long totalCallCount = 0L; // including blocked call or served or dequeued
	private int maxCallCount; 
	private int[] currentCallCount = null;
	private double[][] callCount = null; // callCount[i][j], i : call type arrived, j : call type queuing

    /**
     * Constructs a call distribution collection routine from the call center {@code cc}.
     * @param cc simulated call center.
     */
    public CallCenterCallDist (CallCenter cc) {
    	reset (cc);
    }
    
    // Initialize parameters
    private void reset (CallCenter cc) {
    	this.cc = cc;
        numTypes = cc.getNumInContactTypes();
        numGroups = cc.getNumAgentGroups();
        double totalLambda = 0, totalLoad = 0;
        for (int i = 0; i < numTypes; i++) 
        	totalLambda += cc.getArrivalProcess(i).getArrivalRate(1);
        for (int i = 0; i < numTypes; i++) 
        	totalLoad += cc.getArrivalProcess(i).getArrivalRate(1) * cc.getCallFactory(i).getServiceTimeGen().getMean(1);	
        // Size is twice the offered load (rate times mean service time, both at index 1), plus
        // one. Example: load 12.3 gives length 25 and maxCallCount 24.
        callDist = new double [(int) (2*totalLoad) + 1];  
        maxCallCount = callDist.length -1;
        System.out.println("maxCallCount = "+ maxCallCount);
    	totalCallCount = 0;
        // Entries 0..numTypes-1 count calls per type; entry numTypes is the total.
        currentCallCount = new int[numTypes+1];
        // callCount[i][j] sums, over arrivals of type i, the type-j calls already present; column
        // numTypes sums all calls present.
        callCount = new double[numTypes][numTypes+1];
    }
	
   /**
	 * The new contact c is added.
	 * 
	 * @param c the new contact that arrived.
	 */
	public void newContact(Contact c) { 
		int m, arrivalType = c.getTypeId(); 
		// Accumulated before the increments below, so the arriving call is excluded here but
		// included in callDist.
		for (int i = 0; i <= numTypes; i++)
			callCount[arrivalType][i] += currentCallCount[i];
		currentCallCount[numTypes]++; // adding 1 call
		currentCallCount[arrivalType]++;
		m = currentCallCount[numTypes]; // indicates a number of calls in the call center
		if (m > maxCallCount)
			m = maxCallCount;
		callDist[m]++; // the last index includes all calls > maxCallCount
		totalCallCount++;
    }

   /**
	 * The contact c was blocked.
	 * @param r the router in which the event occurred
	 * @param c the contact that was blocked
	 * @param bcode the blocking code
	 */
    public void blocked (Router r, Contact c, int bcode) { 
    	// blocked, served and dequeued each undo one newContact increment. The counts stay right
    	// only if every contact ends in exactly one of them.
    	currentCallCount[numTypes]--;
    	currentCallCount[ c.getTypeId()]--;
    	}
    
    /**
     * An event occurred when an agent finished serving a contact c. 
     * @param r the router in which the event occurred.
     * @param en the end of service event.
     */
    public void served (Router r, EndServiceEvent en) {
    	currentCallCount[numTypes]--;
    	currentCallCount[en.getContact().getTypeId()]--;
    }

 
    /**
     * An event occurred when a contact left the queue.
     * @param r the router in which the event occurred.
     * @param de the dequeue event.
     */
    public void dequeued (Router r, DequeueEvent de) { 
    	currentCallCount[numTypes]--;
    	currentCallCount[de.getContact().getTypeId()]--;
    }

    
    /**
     * Returns the distribution of state, obtained up to now.
     * @return the distribution of state. Data[i][0] : the number of calls i in the call center, data[i][1] : the distribution proportion
     */
    public double[][] getStateDistribution() { 
    	double dist[][]= new double[callDist.length][2];
        for (int i = 0; i < callDist.length; i++) {
        	dist[i][0] = i; // such as 1, 2, 3, ..
        	// Gives NaN when no call has arrived; printResults stops before that case.
        	dist[i][1] = callDist[i] / totalCallCount;
        }
    	return dist;
    }

    /**
     * Returns the call type distribution of the entered call, obtained up to now.
     * @return the call type distribution. callTypeDist[i][0] : call type, callTypeDist[i][1] : the distribution proportion
     */
    public double[][] getCallTypeDistribution() {
    	double[][] dist = new double[numTypes][2];
    	double totalSum = 0;
        for (int i = 0; i < numTypes; i++) 
        	totalSum += callCount[i][numTypes]; // all arrivals
        for (int i = 0; i < numTypes; i++) {  
        	double sum = 0;
        	for (int j = 0; j < numTypes; j++) {
        		sum += callCount[j][i]; // arrived calls type i while queuing
        	}
        	dist[i][0] = i; 
        	// Share of type i among all calls found present at arrivals; the shares sum to 1 when
        	// totalSum is positive.
        	dist[i][1] = sum / totalSum;
        }
    	return dist;
    	
    }

    /**
     * Print the results.
     */
    public void printResults() {
    	if (totalCallCount == 0) {
    		System.out.println("Warning: 0 call!");
    		System.exit(1);
    	}
        System.out.println("\nState Distribution (num call, prop) :");
    	for (int i = 0; i < callDist.length; i++) 
    		System.out.printf("%d %.8f\n", i, (double) callDist[i]/ totalCallCount);
        System.out.println("\n\nMean call distribution for all call types : "); // call distribution in general
    	double totalSum = 0;
        for (int i = 0; i < numTypes; i++) 
        	totalSum += callCount[i][numTypes]; // all arrivals
        for (int i = 0; i < numTypes; i++) {  
        	double sum = 0;
        	for (int j = 0; j < numTypes; j++) 
        		sum += callCount[j][i]; 
        	System.out.printf("%.4f%s", sum / totalSum, (i< numTypes-1)? " , " : "\n");
        }
        System.out.println("\nCall distribution of the arrival of each call type : "); 
        for (int i = 0; i < numTypes; i++) { 
        	System.out.println("Arrival of call type : " + i);
        	for (int j = 0; j < numTypes; j++) {
        		// NaN for a type whose arrivals always found the center empty.
        		System.out.printf("%.4f%s", callCount[i][j] / callCount[i][numTypes], (j< numTypes-1)? " , " : "\n");
        	}
        }
    }   
    
    
    /**
     * Main method. Read a call center parameters and a simulation parameters.
     * Arguments are {@code <call center param> <simulator param>}
     * @param args arguments.
     * @throws Exception if the simulation cannot be set up or run
     */
    public static void main (String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println ("Arguments: <call center param> <simulator param>");
            System.exit(-1);
        }
        final String sccParamsFilename = args[0];
        final String simFilename = args[1];

        /*** Make a simulation ***/
        CallCenterParams mskccp = null;
        SimParams simp = null;
        CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
        mskccp = cnvCC.unmarshalOrExit(new File(sccParamsFilename));
        SimParamsConverter cnvSim = new SimParamsConverter();
        simp = cnvSim.unmarshalOrExit (new File(simFilename));
        CallCenterSim sim = new CallCenterSim (mskccp, simp);
        
        final CallCenter cc = sim.getCallCenter();
        // Created before eval because reset reads arrival rates and service means from the model.
        CallCenterCallDist cccd = new CallCenterCallDist(cc); // creates new CallDistribution holder
       
        int numTypes = cc.getNumInContactTypes();
        int numGroups = cc.getNumAgentGroups();
        // Listeners must be attached before eval so that every arrival and exit is counted.
        for (int i = 0; i < numTypes; i++) 
        	sim.getCallCenter().getArrivalProcess(i).addNewContactListener(cccd);
        sim.getCallCenter().getRouter().addExitedContactListener(cccd);
        sim.eval(); // simulate
        cccd.printResults();
    }

	

}
