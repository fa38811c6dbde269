/*
 * Ranks agent groups for one incoming call type by trying a primary group first and comparing its
 * estimated wait against a threshold. The constructor turns the property map into two group lists,
 * one penalty per queue group, a threshold time and per-group priorities. It also turns each call
 * type's mean service time into a rate. updateRanks offers the call to its primary group when that
 * group has an idle agent or its estimated wait is within the threshold; otherwise to the first
 * other idle group, otherwise to one or all queue groups. getExpDelayGroup supplies the wait
 * estimate, and canServe, filled once by the constructor, bounds the groups that may ever get a
 * finite rank.
 */
package umontreal.iro.lecuyer.ccoptim.routing.function;

import java.util.Map;

import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.OverflowAndPriorityRouter;
import umontreal.iro.lecuyer.contactcenters.router.RankFunction;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

public class RoutFuncBellExpDelay implements RankFunction {
	
	private CallCenter cc = null;
	private int numGroups, numTypes;

	/**
	 * Indexed by call type, not by group: 1 over the mean service time at index 0, so a mean of 4
	 * time units gives 0.25.
	 */
	private double[] serviceRates = null;
	/**
	 * Group numbers in preference order. idleGroupOrder[0] is the primary group, the later entries
	 * are tried only for idle agents, and queueGroupOrder lists where the call may wait.
	 */
	private int []idleGroupOrder = null, queueGroupOrder = null;
	/**
	 * Parallel to queueGroupOrder and added to each queue group's head-of-line wait; stays null
	 * when queueAtMinExpDelay is false.
	 */
	private double[] queuePenality = null;
	
	/**
	 * Largest estimated wait at which the call is still sent to the primary group; -1 until the
	 * constructor sets it.
	 */
	private double thresTime = -1.0;
	
	/**
	 * Indexed by group; true for each group named in either order list.
	 */
	private boolean[] canServe = null;
	
	/**
	 * Rank given to a group when it is chosen. It comes from the router's rank matrix column for
	 * this call type, or is 1.0 when no matrix is set, and is +infinity for groups outside both
	 * lists.
	 */
	private double[] groupPriority = null;
	
	/**
	 * When true, only the one queue group with the lowest penalized wait is offered; when false,
	 * every queue group is.
	 */
	private boolean queueAtMinExpDelay = true;
	
	private int callType;
	
	/**
	 * When set, calls of type 0 whose primary-group estimate exceeds the threshold carry that
	 * estimate in the EXPDELAY attribute.
	 */
	protected boolean traceDelay = true;
	
	
	public RoutFuncBellExpDelay(CallCenter cc, int type, Map prop) {
		
		this.cc = cc;

		this.numGroups = cc.getNumAgentGroups();
		this.numTypes = cc.getNumInContactTypes();
		
		this.callType = type;
		
		if(!prop.containsKey("idleGroupOrder"))
			throw new IllegalArgumentException("Error : Missing idleGroupOrder property for call type " + this.callType + " !");
		
		// Properties arrive as double arrays, and each entry must be a whole number (checked by
		// the remainder by 1.0): 2.0 becomes group 2, while 2.5 is rejected.
		double []temp = (double [])prop.get("idleGroupOrder");
		
		this.idleGroupOrder = new int[temp.length];
		
		for(int i=0; i<this.idleGroupOrder.length; i++){
			if(temp[i]%1.0 != 0){
				throw new IllegalArgumentException("Error : The property idleGroupOrder for call type " + this.callType + " has a non-integer element  : " + temp[i]);
			}
			this.idleGroupOrder[i] = (int)Math.round(temp[i]);
		}
		
		if( this.idleGroupOrder.length > this.numGroups){
			throw new IllegalArgumentException("Error : The number of elements in idleGroupOrder for "
					+ "call type " + this.callType
					+ " has more elements than the number of agent groups !");
		}
		
		if(!prop.containsKey("queueGroupOrder"))
			throw new IllegalArgumentException("Error : Missing queueGroupOrder property for call type " + this.callType + " !");
		
		// A null queueGroupOrder is accepted and becomes an empty list, so the last step of
		// updateRanks then has no group to offer.
		temp = (double [])prop.get("queueGroupOrder");
		if(temp == null)
			this.queueGroupOrder = new int[0];
		else
			this.queueGroupOrder = new int[temp.length];

		for(int i=0; i<this.queueGroupOrder.length; i++){
			if(temp[i]%1.0 != 0){
				throw new IllegalArgumentException("Error : The property queueGroupOrder for call type " + this.callType + " has no integer element  : " + temp[i]);
			}
			this.queueGroupOrder[i] = (int)Math.round(temp[i]);
		}
		
		if( this.queueGroupOrder.length > this.numGroups){
			throw new IllegalArgumentException("Error : The number of elements in queueGroupOrder for "
					+ "call type " + this.callType
					+ " has more elements than the number of agent groups !");
		}
		
		if(!prop.containsKey("queueAtMinExpDelay"))
			throw new IllegalArgumentException("Error : Missing queueAtMinExpDelay property for call type " + this.callType + " !");
		
		this.queueAtMinExpDelay = ((Boolean)prop.get("queueAtMinExpDelay")).booleanValue();
		
		// Penalties are required only in the minimum-delay mode, and there must be exactly one per
		// queue group, because updateRanks reads them by the same position.
		if(this.queueAtMinExpDelay) {

			if(!prop.containsKey("queuePenality"))
				throw new IllegalArgumentException("Error : Missing queuePenality property for call type " + this.callType + " !");
			
			this.queuePenality = (double[])prop.get("queuePenality");
			
			if(this.queuePenality == null)
				this.queuePenality = new double[0];
			
			
			if(this.queueGroupOrder.length != this.queuePenality.length)
				throw new IllegalArgumentException("Error : The properties queueGroupOrder and queuePenality must be the same "
						+ "number of elements for call type " + this.callType + " !");
			
		}
		
		this.canServe = new boolean[this.numGroups];
		
		
		int count = 0;
		
		for(int g=0; g<this.numGroups; g++) {
			this.canServe[g] = false;
		}
		
		// Each group number is checked against [0, numGroups) before it is used as an index; a
		// group listed in both orders is simply marked once.
		for(int i=0; i<this.idleGroupOrder.length;i++) {
			if(this.idleGroupOrder[i] < 0 || this.idleGroupOrder[i] >= this.numGroups) {
				throw new IllegalArgumentException("Error : The property idleGroupOrder of call type " + this.callType + " has an invalid "
						+ "agent group number : " + this.idleGroupOrder[i]);
			}
			
			if(!this.canServe[this.idleGroupOrder[i]])
				count++;
			
			this.canServe[this.idleGroupOrder[i]] = true;
		}
		
		
		for(int i=0; i<this.queueGroupOrder.length;i++) {
			if(this.queueGroupOrder[i] < 0 || this.queueGroupOrder[i] >= this.numGroups) {
				throw new IllegalArgumentException("Error : The property queueGroupOrder of call type " + this.callType + " has an invalid "
						+ "agent group number : " + this.queueGroupOrder[i]);
			}
			
			if(!this.canServe[this.queueGroupOrder[i]])
				count++;
			
			this.canServe[this.queueGroupOrder[i]] = true;
		}
		
		
		// Debug
		System.out.println("[Router] Call type (" + this.callType + ") : number of skill groups : " + this.idleGroupOrder.length);
		System.out.print("Idle group preference order : ");
		for(int i=0;i<this.idleGroupOrder.length;i++) System.out.printf("%d%s", this.idleGroupOrder[i], (i<this.idleGroupOrder.length-1 ? ", " : ""));
		System.out.println();
		System.out.print("Queue group preference order : ");
		for(int i=0;i<this.queueGroupOrder.length;i++) System.out.printf("%d%s", this.queueGroupOrder[i], (i<this.queueGroupOrder.length-1 ? ", " : ""));
		System.out.println();
		
		if(this.queueAtMinExpDelay) {
			System.out.print("Queue group penality constants : ");
			for(int i=0;i<this.queuePenality.length;i++) System.out.printf("%.3f%s", this.queuePenality[i], (i<this.queuePenality.length-1 ? ", " : ""));
			System.out.println();		
		}
		
		
		// Without a thresDuration property, the threshold falls back to the acceptable waiting
		// time of the first service-level setting for this call type, taken at index 0 in the
		// model's default time unit.
		if(prop.containsKey("thresDuration"))
			this.thresTime = ((Double)prop.get("thresDuration")).doubleValue();
		else
			this.thresTime = cc.getServiceLevelParams(0).getAwt(this.callType, 0, cc.getDefaultUnit());


		System.out.println("Threshold time : " + this.thresTime);
		
		
		this.groupPriority = new double[this.numGroups];
		
		double [][]gtr = null;
		// The rank matrix is read with the group as first index and the call type as second, so
		// gtr[i][callType] is group i's rank for this type.
		if(cc.getCallCenterParams().getRouter().getRanksGT() != null)
			gtr = ArrayConverter.unmarshalArray(cc.getCallCenterParams().getRouter().getRanksGT());
		
		
		
		if(gtr == null) {
			for(int i=0;i<this.numGroups;i++)
				if( this.canServe[i])
					this.groupPriority[i] = 1.0;
				else
					this.groupPriority[i] = Double.POSITIVE_INFINITY;
		}
		else {
			for(int i=0; i<this.numGroups;i++){
				
				if(this.canServe[i])
					this.groupPriority[i] = gtr[i][this.callType];
				else
					this.groupPriority[i] = Double.POSITIVE_INFINITY;
			}
		}
		
		System.out.print("Group priority for call type " + this.callType + " : ");
		for(int i=0; i<this.numGroups;i++)
			System.out.printf("%.1f%s", this.groupPriority[i], (i<this.numGroups-1 ? ", " : ""));
		System.out.println();
		System.out.println();
		
		
		this.serviceRates = new double[this.numTypes];
		// Rates are kept for every call type because a group's busy agents may be serving any type
		// when getExpDelayGroup sums them. A null generator, which the error message ties to
		// service times that depend on the agent group, stops construction.
		for(int i=0; i<this.numTypes; i++){
			MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimesManager().getServiceTimeGen();
			if(sr == null)
				throw new RuntimeException("Error: Service time for call type " + this.callType + " must be indepdent of the agent group.");
			this.serviceRates[i] = 1.0/sr.getMean(0);
		}
		
	}
	
	
	
	/**
	 * Writes into the caller's ranks array in place: every entry starts at +infinity, then the
	 * groups chosen by a single step receive their priority, and every path returns true.
	 */
	public boolean updateRanks(Contact c, double []ranks){
		
		
		OverflowAndPriorityRouter r = (OverflowAndPriorityRouter)c.getRouter();
		
		
		
		for(int i=0; i<this.numGroups;i++){
			ranks[i] = Double.POSITIVE_INFINITY;
		}
		
		
		// The cast above requires the contact's router to be an OverflowAndPriorityRouter, and
		// idleGroupOrder needs at least one entry because its first element is read here.
		if(r.getAgentGroup(this.idleGroupOrder[0]).getNumIdleAgents() > 0) {
			ranks[this.idleGroupOrder[0]] = this.groupPriority[this.idleGroupOrder[0]]; // groupPriority maybe +oo, then don't affect everything
			return true;
		}
		
		double expDelay = 0.0;
		
		// The estimated wait at the primary group is the time already waited by the call at the
		// head of its queue plus the group estimate. For example, 5.0 waited plus 0.57 gives 5.57,
		// which with a threshold of 20 keeps the call on the primary group.
		if(!r.getWaitingQueue(this.idleGroupOrder[0]).isEmpty()){
			expDelay = r.getWaitingQueue(this.idleGroupOrder[0]).getFirst().getEffectiveQueueTime(); // time spent so far
			expDelay += getExpDelayGroup(this.idleGroupOrder[0]);
		}
		else{
			expDelay = getExpDelayGroup(this.idleGroupOrder[0]);
		}
		
		// Within the threshold, the call still goes to the primary group and waits there, even
		// though that group has no idle agent.
		if(expDelay <= this.thresTime){
			ranks[this.idleGroupOrder[0]] = this.groupPriority[this.idleGroupOrder[0]];
			return true;
		}
		
		
			
		if(this.traceDelay && this.callType == 0){
		    Map<Object,Object> m = c.getAttributes();
		
		    m.put("EXPDELAY", new Double(expDelay));
		}
		
		
		// Secondary groups are checked in list order from the second entry, through the call
		// center model rather than the router, and only for idle agents; the first group found
		// wins.
		for(int i=1; i<this.idleGroupOrder.length; i++){
			if(this.cc.getAgentGroup(this.idleGroupOrder[i]).getNumIdleAgents() > 0) {
				ranks[this.idleGroupOrder[i]] = this.groupPriority[this.idleGroupOrder[i]]; // groupPriority maybe +oo, then don't affect everything
				return true;
			}
		}
		
		
		// Reached only when no group in idleGroupOrder has an idle agent, so the call must wait in
		// a queue group.
		if(this.queueAtMinExpDelay) {
			
			double min = Double.POSITIVE_INFINITY;
			int minIdx = -1;
			
			double score = 0.0;
			
			// Each queue group is scored as its head-of-line wait (0 when empty) plus its penalty.
			// With penalties {0, 3} and head waits {10, 4}, the scores are 10 and 7, so the second
			// group wins; the strict comparison keeps the earliest group on ties.
			for(int i=0; i<this.queueGroupOrder.length; i++){
			
				expDelay = 0.0;
				if(!r.getWaitingQueue(this.queueGroupOrder[i]).isEmpty()){
					expDelay = r.getWaitingQueue(this.queueGroupOrder[i]).getFirst().getEffectiveQueueTime();
				}
				
				score = expDelay + this.queuePenality[i];
				
				if(score < min) {
					min = score;
					minIdx = i;
				}
			}
			
			// minIdx stays -1 only when queueGroupOrder is empty, and then all ranks stay
			// infinite.
			if(minIdx >= 0) {
				ranks[this.queueGroupOrder[minIdx]] = this.groupPriority[this.queueGroupOrder[minIdx]];
				return true;
			}
		}
		else{
			
			// Every queue group receives its priority, so the rank values decide among them.
			for(int i=0; i<this.queueGroupOrder.length; i++) {
				ranks[this.queueGroupOrder[i]] = this.groupPriority[this.queueGroupOrder[i]];
			}
		}
		
		
		return true;
	}
	
	
	// Expected delay for a group: inverse of the total service rate of its busy agents
	private double getExpDelayGroup(int group){
		double expDelay = 0.0;
		
		
		// Zero is returned when the group is outside both lists, has an idle agent, or has no busy
		// agent.
		if(!this.canServe[group])
			return 0.0;
		
		
		if( this.cc.getAgentGroup(group).getNumIdleAgents() > 0)
			return 0.0;
		
		if(this.cc.getAgentGroup(group).getNumBusyAgents() == 0)
			return 0.0;
		
		
		// The total completion rate is the busy agents per call type times that type's rate. With
		// 3 agents on a type whose mean is 4 and 2 agents on a type whose mean is 2, the total is
		// 0.75 + 1.0 = 1.75, giving an estimate of about 0.57.
		for(int i=0; i<this.numTypes; i++){
			expDelay+=( this.cc.getAgentGroup(group).getNumBusyAgents(i)*this.serviceRates[i]);
		}
		
		// A zero total rate returns 0 instead of dividing by zero.
		if(expDelay > 0)
		    expDelay = 1.0/expDelay;
		
		return expDelay;
	}



	/**
	 * Only groups named in either order list can ever get a finite rank from updateRanks.
	 */
	@Override
	public boolean canReturnFiniteRank(int i) {
		return this.canServe[i];
	}
	
	
	
}
