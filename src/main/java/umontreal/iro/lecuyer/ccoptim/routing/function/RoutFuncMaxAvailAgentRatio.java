/*
 * Offers a call to the groups that currently have the largest share of free agents, using a fixed
 * preference rank per group. The constructor reads one rank per agent group and treats every
 * finite rank as a group that can serve. updateRanks computes free-to-total ratios for those
 * groups and ranks only the ones tied at the highest ratio, or all of them when none has a free
 * agent.
 */
package umontreal.iro.lecuyer.ccoptim.routing.function;

import java.util.Map;

import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.OverflowAndPriorityRouter;
import umontreal.iro.lecuyer.contactcenters.router.RankFunction;

public class RoutFuncMaxAvailAgentRatio implements RankFunction {



	private CallCenter cc = null;
	private int numGroups, numTypes;

	/**
	 * One rank per agent group; +infinity means the group never serves this call type.
	 */
	private double[] prefGT = null;


	private boolean[] canServe = null;

	private int callType;


	public RoutFuncMaxAvailAgentRatio(CallCenter cc, int type, Map prop) {

		this.cc = cc;

		this.numGroups = cc.getNumAgentGroups();
		this.numTypes = cc.getNumInContactTypes();

		this.callType = type;

		this.prefGT = (double[])prop.get("agentGroupRanks");

		if(this.prefGT.length != this.numGroups)
			throw new IllegalArgumentException("Error : The number of elements in queueRanks for "
					+ "call type " + this.callType
					+ " must be equal to the number of agent groups !");

		this.canServe = new boolean[this.numGroups];

		int count = 0;
		for(int g=0; g<this.numGroups; g++) {

			if(this.prefGT[g] <Double.POSITIVE_INFINITY) {
				this.canServe[g] = true;
				count++;
			}
			else{
				this.canServe[g] = false;
			}
		}

		// Debug
		System.out.println("[Router] Call type (" + this.callType + ") : number of skill groups : " + count);
		System.out.print("Ranks pref : ");
		for(int i=0;i<this.numGroups;i++) System.out.printf("%f%s", this.prefGT[i], (i<this.numGroups-1 ? ", " : "\n\n"));
	}



	public boolean updateRanks(Contact c, double []ranks){

		OverflowAndPriorityRouter r = (OverflowAndPriorityRouter)c.getRouter();



		double bestRatio = Double.NEGATIVE_INFINITY;
		double []ratio = new double[this.numGroups];


		for(int i=0; i < this.numGroups; i++) {

			if(!this.canServe[i]) {
				ratio[i] = Double.NEGATIVE_INFINITY;
			}
			else{
				// A servable group without free agents gets -1 and never updates bestRatio, so
				// bestRatio stays -infinity when no servable group has a free agent.
				if(r.getAgentGroup(i).getNumFreeAgents() <= 0){
					ratio[i] = -1;
				}
				else{
					// For example, 2 free of 10 gives 0.2 and 3 free of 5 gives 0.6, so only the
					// second group is offered.
					ratio[i] = (double)r.getAgentGroup(i).getNumFreeAgents()/r.getAgentGroup(i).getNumAgents();
					if(ratio[i] > bestRatio)
						bestRatio = ratio[i];
				}
			}

		}

		// No group with a free agent: fall back to the preference ranks
		if(bestRatio < 0.0) {
			for(int i=0; i<ranks.length; i++) {
				ranks[i] = this.prefGT[i];
			}
		}
		else{
			for(int i=0; i<this.numGroups; i++){
				ranks[i] = Double.POSITIVE_INFINITY;
			}
			for(int i=0;i<this.numGroups; i++){
				// Exact equality keeps every group tied at the best ratio, each with its own
				// preference rank.
				if(ratio[i] == bestRatio)
					ranks[i] = this.prefGT[i];
			}
		}



		return true;
	}



	@Override
	public boolean canReturnFiniteRank(int i) {
		return this.canServe[i];
	}


}
