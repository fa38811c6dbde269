/*
 * Sends each call of one type to a single agent group, drawn at random from a configured list with
 * configured probabilities, and keeps that draw for the call's whole life. The constructor checks
 * the list and the distribution, then builds a discrete generator over list positions on its own
 * MRG32k3a stream. updateRanks either replays the ranks stored in the contact's FLUIDRANKS
 * attribute or makes a fresh draw, ranks the drawn group 1.0 and every other group +infinity, and
 * stores a copy. canReturnFiniteRank reports the groups in the list.
 */
package umontreal.iro.lecuyer.ccoptim.routing.function;

import java.util.Map;

import umontreal.iro.lecuyer.contactcenters.contact.Contact;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.RankFunction;
import umontreal.iro.lecuyer.probdist.DiscreteDistribution;
import umontreal.iro.lecuyer.randvar.RandomVariateGen;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

public class RoutFuncFluidRandom implements RankFunction {
	
	
	private CallCenter cc = null;
	private int numGroups, numTypes;

	private int []groupList = null;
	private double[] groupDistribution = null;

	private boolean[] canServe = null;
	
	private int callType;
	
	private DiscreteDistribution dist = null;
	private RandomVariateGen randGen = null;
	private RandomStream rs = null;
	
	
	
	public RoutFuncFluidRandom(CallCenter cc, int type, Map prop) {
		
		this.cc = cc;

		this.numGroups = cc.getNumAgentGroups();
		this.numTypes = cc.getNumInContactTypes();
		
		this.callType = type;
		
		if(!prop.containsKey("groupList"))
			throw new IllegalArgumentException("Error : Missing groupList property for call type " + this.callType + " !");
		
		double []temp = (double [])prop.get("groupList");
		
		this.groupList = new int[temp.length];
		
		for(int i=0; i<this.groupList.length; i++){
			if(temp[i]%1.0 != 0){
				throw new IllegalArgumentException("Error : The property groupList for call type " + this.callType + " has a non-integer element  : " + temp[i]);
			}
			this.groupList[i] = (int)Math.round(temp[i]);
		}
		
		if( this.groupList.length > this.numGroups){
			throw new IllegalArgumentException("Error : The number of elements in groupList for "
					+ "call type " + this.callType
					+ " has more elements than the number of agent groups !");
		}
		
		if(!prop.containsKey("groupDistribution"))
			throw new IllegalArgumentException("Error : Missing groupDistribution property for call type " + this.callType + " !");
		
		// Probabilities parallel to groupList: entry i is the chance of drawing groupList[i].
		this.groupDistribution = (double [])prop.get("groupDistribution");
		
		if(this.groupDistribution.length != this.groupList.length)
			throw new IllegalArgumentException("Error : The properties groupList and groupDistribution must be the same "
					+ "number of elements for call type " + this.callType + " !");
		
		
		double sum = 0.0;
		for(int i=0; i< this.groupDistribution.length; i++){
			if(this.groupDistribution[i] < 0.0)
				throw new IllegalArgumentException("Error : The property groupDistribution has a negative mass probability for call type " + this.callType + " !");
			sum += this.groupDistribution[i];
		}
		
		// The sum may miss 1 by at most one unit in the last place of 1.0 per entry, about 6.7e-16
		// for three entries, so rounding errors pass but {0.5, 0.4} is rejected.
		if( Math.abs(sum - 1.0) > this.groupDistribution.length * Math.ulp(1.0))
			throw new IllegalArgumentException("Error : The property groupDistribution does not sum to 1 for call type " + this.callType + " ! sum = " + sum);
			
		
		
		this.canServe = new boolean[this.numGroups];
		
		for(int g=0; g<this.numGroups; g++) {
			this.canServe[g] = false;
		}
		
		for(int i=0; i<this.groupList.length;i++) {
			if(this.groupList[i] < 0 || this.groupList[i] >= this.numGroups) {
				throw new IllegalArgumentException("Error : The property groupList of call type " + this.callType + " has an invalid "
						+ "agent group number : " + this.groupList[i]);
			}
			
			this.canServe[this.groupList[i]] = true;
		}
		
		System.out.println("[Router] Call type : " + this.callType);
		System.out.print("group list : ");
		for(int i=0;i<this.groupList.length;i++) System.out.printf("%d%s", this.groupList[i], (i<this.groupList.length-1 ? ", " : ""));
		System.out.println();
		System.out.print("group distribution : ");
		for(int i=0;i<this.groupDistribution.length;i++) System.out.printf("%f%s", this.groupDistribution[i], (i<this.groupDistribution.length-1 ? ", " : ""));
		System.out.println();
		
		// Each instance creates its own stream, so each call type's draws come from a separate
		// generator object.
		this.rs = new MRG32k3a();
		
		// Distribution over the indices of groupList
		double []idx = new double[this.groupList.length];
		for(int i=0; i<idx.length; i++) idx[i] = i;
		
		this.dist = new DiscreteDistribution(idx, this.groupDistribution, idx.length);
		this.randGen = new RandomVariateGen(this.rs, this.dist);
		
		
	}
	
	
	
	public boolean updateRanks(Contact c, double []ranks){
		
		
		Map <Object,Object> map =  c.getAttributes();
		
		// Reuse the ranks already drawn for this contact
		if(map.containsKey("FLUIDRANKS")) {
			// The stored array has numGroups entries and is copied into the caller's array, so
			// every later call for the same contact returns the same group.
			double []r = (double[]) map.get("FLUIDRANKS");
			for(int i=0; i<this.numGroups; i++) {
				ranks[i] = r[i];
			}
			return true;
		}
		
		
		// The variate is a position in groupList, rounded back to an int. With groupList {2, 5}
		// and probabilities {0.3, 0.7}, a draw of 1.0 (probability 0.7) selects group 5.
		int gr = this.groupList[(int)Math.round(this.randGen.nextDouble())];
		
		
		for(int i=0; i<this.numGroups; i++) {
			ranks[i] = Double.POSITIVE_INFINITY;
		}
		
		ranks[gr] = 1.0;
		
		// A separate copy is stored because the caller owns ranks; storing ranks itself would let
		// the caller's later changes alter the remembered draw.
		double []r = new double[this.numGroups];
		
		for(int i=0; i<this.numGroups; i++) {
			r[i] = ranks[i];
		}
		
		map.put("FLUIDRANKS", r);
		
		
		return true;
	}

	
	
	
	/**
	 * True only for groups in groupList, the only ones a draw can pick.
	 */
	@Override
	public boolean canReturnFiniteRank(int i) {
		return this.canServe[i];
	}
	
	
	
	
	
}
