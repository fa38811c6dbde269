/*
 * Runs a call center simulation from two XML parameter files and prints one tab-separated line for
 * each served contact whose attributes hold an expected delay, comparing it with the contact's
 * actual total queue time. main builds the simulator, attaches the listener to the model's router,
 * then evaluates. served reads the current main period from the call center both to tag each line
 * and to look up an arrival rate. Blocked and dequeued contacts produce no output.
 */
package umontreal.iro.lecuyer.ccoptim.routing.function;

import java.io.File;
import java.util.Map;

import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.queue.DequeueEvent;
import umontreal.iro.lecuyer.contactcenters.router.ExitedContactListener;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.contactcenters.server.EndServiceEvent;

/**
 * If the contacts stored the information about the expected delay then
 * we can compare their actual delay with their expected value.
 * The contacts are not directly stored in this class to reduce the memory needed;
 * only the delays are outputted.
 */
public class BellExpDelayTrace implements ExitedContactListener {

	private CallCenter cc = null;
	private CallCenterSim sim = null;
	
	private int numTypes; 
	private int numGroups;
	
	/**
	 * Contact type and group counts are read once here, so the model must already be built when
	 * the listener is created.
	 */
	public BellExpDelayTrace (CallCenter cc, CallCenterSim sim) {
		this.cc = cc;
		this.sim = sim;
		this.numTypes = cc.getNumInContactTypes();
		this.numGroups = cc.getNumAgentGroups();
	}
	
	public void blocked(Router r, Contact c, int type) {}

	public void dequeued(Router r, DequeueEvent ev) {
	}

	public void served(Router router, EndServiceEvent ev) {
		Contact c = ev.getContact();
		Map<Object,Object> m = c.getAttributes();
		// Contacts without the "EXPDELAY" key are skipped; when the key is present, the cast below
		// requires its value to be a Double.
		if(m.containsKey("EXPDELAY")) {
			// There is an expected delay
			
			double expDelay = (Double)m.get("EXPDELAY");
			double trueDelay = c.getTotalQueueTime();

			int period = cc.getPeriodChangeEvent().getCurrentMainPeriod();

			// The fifth column uses the arrival rate of the next main period, so a contact served
			// in period 2 prints period 3's rate multiplied by 7200.0.
			System.out.printf("%d\t %d\t %.3f \t %.3f \t%.3f\n", period,
					c.getTypeId(), expDelay, trueDelay, 
					cc.getArrivalProcess(c.getTypeId()).getArrivalRate(period + 1)*7200.0);

		}
	}

    public static void main (String [] args) throws Exception {
   	 
   	 // Filenames
   	 
      if (args.length < 2) {
         System.out.println ("Must enter the call center " + 
               "parameters and simulator parameters !");
         System.exit(-1);
         }
      String sccParamsFilename = args[0];
      String simFilename = args[1];
      
      CallCenterParams mskccp = null;
      SimParams simp = null;
      
      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      mskccp = (CallCenterParams) cnvCC.unmarshalOrExit (new File (sccParamsFilename));

      SimParamsConverter cnvSim = new SimParamsConverter();
      simp = (SimParams) cnvSim.unmarshalOrExit (new File (simFilename));
    
      CallCenterSim sim = new CallCenterSim (mskccp,simp);
      CallCenter cc = sim.getCallCenter();
      
      // Add the ExitedContactListener
      BellExpDelayTrace trace = new BellExpDelayTrace (cc, sim);
      // The listener is attached before eval so that served fires during every replication.
      sim.getCallCenter().getRouter().addExitedContactListener(trace);

      System.out.println("[Period]  [Call type]  [Expected Delay] [Actual Delay]\n");
      
      sim.eval();                      // Make replications, collect stats.
         // The statistics summary comes after all trace lines, since eval has finished every
         // replication by then.
         System.out.println (sim.formatStatistics());   // Print results and confidence intervals.
   }
}
