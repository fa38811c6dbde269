package umontreal.iro.lecuyer.ccoptim.fluid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RanksTGSource;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray.Row;
import umontreal.iro.lecuyer.xmlbind.params.NumberListProperty;
import umontreal.iro.lecuyer.xmlbind.params.PropertiesParams;

/**
 * This program modifies the routing parameters of a call center using the FLUIDRATIO policy
 * in order to build the routing for the BALANCE policy.
 * Each agent group is replaced by multiple agent groups, one for each call type with a positive
 * group call ratio, and the routing ranks (group to type) as well as the {@code ratioTG} property
 * are generated for the new agent groups.
 * <br> The staffing s_i of group i is divided into multiple s_ij (\sum_j s_{ij} = s_i).
 * We consider the group_call_ratio (i,j) row of group i. Then, s_{ij} is calculated according to \lfloor s_i *group_call_ratio(i,j) \rfloor and
 * the remaining staffing is distributed from those indices j with the highest fractional parts of s_i *group_call_ratio(i,j).
 * <br> <br> Note that this program should be run only if the FLUIDRATIO has the callGroupRatio and groupCallRatio parameters.
 * <br> <br> Arguments: {@code <call center parameters> <output file>}
 */

public class BalanceRoutingGenerator {

	/** Creates a new routing parameter for the BALANCE policy.
	 * @param ccParams original CallCenterParams
	 * @param ratio1  ratio1[i][g] is the call group ratio of call type i and agent group g, for i = 0, .. m-1, g = 0, .. n-1
	 * @param ratio2  ratio2[g][i] is the group call ratio of agent group g and call type i, for g = 0, .. n-1, i = 0, .. m-1
	 * n and m are the number of agent groups and the number of call types respectively.
	 */
	public static void newRouting(CallCenterParams ccParams, double ratio1[][], double ratio2[][]) {
	// n and m are the sizes before the split; total ends as the number of new groups, one per
	// (group, served call type) pair.
	int g, i, l, total = 0;
	int n, m; //n : #agent groups, m : #call types
	
	n = ccParams.getAgentGroups().size();
	m = ccParams.getInboundTypes().size();
	System.out.println("Original number of agent groups = "+ n);
	System.out.println("Original number of call types = "+ m);
	int staffing[] = new int[n];
	// Only the first staffing entry of each group is split.
	for (g = 0; g < n; g++)
		staffing[g] = ccParams.getAgentGroups().get(g).getStaffing()[0];
	ArrayList<List<Integer>> skillLists = new ArrayList<List<Integer>> (n);
	for (g = 0; g < n; g++) {
			// Only call types with a positive group call ratio become skills, listed in ascending
			// call type order.
			List<Diff<Integer,Double>> list = new LinkedList<Diff<Integer,Double>>(); 
			for (i = 0; i < m; i++) 
					if (ratio2[g][i] > 0) // group -> call	
						list.add (new Diff<Integer,Double> (i, ratio2[g][i]));
							// This runs once per group g, so skillLists.get(g) belongs to group g.
							// A group with no positive ratio gets an empty list and produces no
							// new group.
							skillLists.add(new LinkedList<Integer>());
			for (Diff<Integer,Double> d : list)
						skillLists.get(g).add(d.getEntity());	
		System.out.println("Group["+ g +"] Skill count = " + skillLists.get(g).size());
	}
	List<AgentGroupParams> agp_list = new LinkedList<AgentGroupParams>();
	int staffing2[][] = new int [n][]; 
	int index2[][] = new int[n][]; 
	for (g = 0; g < n; g++) {
		AgentGroupParams agp =  ccParams.getAgentGroups().get(g);
		// st is indexed by call type; entries for types with a ratio of 0 or less stay 0.
		int st[] = divideStaffing(staffing[g], ratio2[g]);
		// one new group, with its staffing, for each call type served by group g
		staffing2[g] = new int [skillLists.get(g).size()];
		index2[g] = new int [skillLists.get(g).size()];
		for (i = 0; i < staffing2[g].length; i++) {
			l = skillLists.get(g).get(i); // call type l
			AgentGroupParams agp2 = duplicate(agp); // copy all
			if (agp2.isSetName())
				agp2.setName(agp2.getName() + "-" + l);
				else
					agp2.setName("Group " + g + "-" + l);
			agp2.setStaffing(new int[]{st[l]});
			agp_list.add(agp2);
			staffing2[g][i] = st[l];
			// index2[g][i] is the position of the new group in agp_list. Rows of ranksGT and
			// columns of ratioTG rely on this same (g, i) order.
			index2[g][i] = total++;
		}
	}
	// The original groups are dropped here; later loops use only n, staffing, skillLists and the
	// ratios saved above.
	ccParams.getAgentGroups().clear();
	ccParams.getAgentGroups().addAll(agp_list);
	RouterParams rp = ccParams.getRouter();
	// Type-to-group ranks are not stored; they are derived from ranksGT (see setRanksTG(RANKS_GT)
	// below).
	rp.setRanksTG(null);
	
	DoubleArray gtArray = new DoubleArray ();
	List<Row> gtrList = gtArray.getRows();
	
	for (g = 0; g < n; g++) { // new group -> call type ranks, from ratio2
		int ts = skillLists.get(g).size(); 
		List<Diff<Integer,Double>> ck_list = new LinkedList<Diff<Integer,Double>>(); 
		for (int k: skillLists.get(g)) // k call type
			ck_list.add(new Diff<Integer,Double>(k, ratio2[g][k]));
		// Sorted by Diff's natural ordering; the rank rotation below follows this sorted order,
		// not skill order.
		Collections.sort(ck_list); 
		for (i = 0; i < ts; i++) {
			double ranks[] = new double [m];
			for (int k = 0; k < m; k++) 
				ranks[k] = Double.POSITIVE_INFINITY;
			// dis is where the new group's own call type sits in the sorted list. Ranks start
			// there and wrap around, so its own type gets rank 1. Example: ts = 3, dis = 1 gives
			// sorted positions 1, 2, 0 the ranks 1, 2, 3. Types the original group did not serve
			// keep +infinity.
			int rank = 1, dis = -1;
			for (int k2 = 0; k2 < ck_list.size(); k2++)
				if (ck_list.get(k2).getEntity().equals(skillLists.get(g).get(i)))
					dis = k2;
				for (int k = 0; k < ts; k++) { // call type l -> new group priority
					int l2 = (dis + k) % ts;
					ranks[ck_list.get(l2).getEntity().intValue()] = rank++;
				}
			// One row per new group, added in the same order as agp_list.
			Row row = new Row();
			for (int k = 0; k < m; k++) {
				if (ranks[k] == Double.POSITIVE_INFINITY)
					row.getValue().add(Double.POSITIVE_INFINITY);
				else
					row.getValue().add(ranks[k]);
			}
			gtrList.add(row);
		}
	}
	rp.setRanksGT(gtArray); 
	rp.getRoutingTableSources().setRanksTG(RanksTGSource.RANKS_GT); 
	// ratio3[i][c] is a ratio for call type i and new group c.
	double ratio3[][] = new double[m][total];
	double mult = 1.8;
	for (g = 0; g < n; g++) { // multiply
		// Groups with zero staffing leave their columns at 0, which also avoids dividing by zero.
		if (staffing[g] > 0)
			for (i = 0; i < m; i++) {
				if (ratio1[i][g] > 0) // if an appropriate ratio is used
					for (int j = 0; j < skillLists.get(g).size(); j++) {
						if (j == 0) // note that j is for staffing2
							ratio3[i][index2[g][j]] = mult * staffing2[g][j] / staffing[g] * ratio1[i][g]; 
						else
							ratio3[i][index2[g][j]] = mult * staffing2[g][j] / staffing[g] * ratio1[i][g];
						// Rounds to 5 decimals, e.g. 0.123456 becomes 0.12346.
						ratio3[i][index2[g][j]] = (Math.round(ratio3[i][index2[g][j]]*100000))/100000.0;
					}
			}
	}
	// Row-major layout: ratio4[i*total + c] = ratio3[i][c].
	double ratio4[] = new double[m*total];
	int idx = 0;
	for (i = 0; i < m; i++) // flatten ratio3 row by row
		for (g = 0; g < total; g++) { 
			ratio4[idx++] = ratio3[i][g];
		}

	// property list
	if (rp.getProperties().isSetPropertyList()) {
		// Only the last property named ratioTG (case-insensitive) is removed.
		List<AbstractProperty> lp = rp.getProperties().getPropertyList();
		int rm = -1;
		for (i=0; i<lp.size(); i++)
			if (lp.get(i).getName().equalsIgnoreCase("ratioTG")) 
				rm =i;
		if (rm >=0)
			lp.remove(rm);
	}
	if (!rp.getProperties().isSetPropertyList()) {
			rp.setProperties(new PropertiesParams());
	}
	// The new ratioTG list holds m*total values, matching the regrouped agents.
	NumberListProperty rtg= new NumberListProperty();
	rtg.setName("ratioTG");
	rtg.setValue(ratio4);
	rp.getProperties().getPropertyList().add(rtg);
}

// To duplicate agent params. 
private static AgentGroupParams duplicate(AgentGroupParams agp) {
	// Only fields marked as set are copied, so unset fields stay unset in the copy. The caller
	// then overwrites the name and staffing.
	AgentGroupParams newp = new AgentGroupParams ();
	if (agp.isSetAgentsMult())
		newp.setAgentsMult(agp.getAgentsMult());
	if (agp.isSetBusyCost())
		newp.setBusyCost(agp.getBusyCost());
	if (agp.isSetDetailed())
		newp.setDetailed(agp.isDetailed());
	if (agp.isSetDisconnectTime())
		newp.setDisconnectTime(agp.getDisconnectTime());
	if (agp.isSetEfficiency())
		newp.setEfficiency(agp.getEfficiency());
	if (agp.isSetIdleCost())
		newp.setIdleCost(agp.getIdleCost());
	if (agp.isSetMaxAgents())
		newp.setMaxAgents(agp.getMaxAgents());
	if (agp.isSetMinAgents())
		newp.setMinAgents(agp.getMinAgents());
	if (agp.isSetName())
		newp.setName(agp.getName());
	if (agp.isSetPerUseCost())
		newp.setPerUseCost(agp.getPerUseCost());
	if (agp.isSetProbAgents())
		newp.setProbAgents(agp.getProbAgents());
	if (agp.isSetProbDisconnect())
		newp.setProbDisconnect(agp.getProbDisconnect());
	if (agp.isSetServiceTimesMult())
		newp.setServiceTimesMult(agp.getServiceTimesMult());
	if (agp.isSetSkillCount())
		newp.setSkillCount(agp.getSkillCount());
	if (agp.isSetStaffing())
		newp.setStaffing(agp.getStaffing());
	if (agp.isSetWeight())
		newp.setWeight(agp.getWeight());
	return newp;
}

/* To divide staffing into each call type.
 * Generate staff[] according to x * callRatio, whose
 * fractional part is rounded down. After that, 
 * from higher fractional parts, the remaining agents are distributed. */
private static int[] divideStaffing(int x, double callRatio[]) {
	int n = callRatio.length;
	int[] staff = new int[n];
	int i, a, total = 0;
	double frac;
	List<Diff<Integer,Double>> fracList = new LinkedList<Diff<Integer,Double>>(); 
	for (int k = 0; k < n; k++) {
		if (callRatio[k] > 0) { // if the call type is related this group
			// The small epsilon keeps a product that should be a whole number, but is computed
			// just below it, from flooring one too low. frac can then be slightly negative.
			a =  (int ) Math.floor(x * callRatio[k] + 0.0000000001); 
			frac = x * callRatio[k] - a;
			fracList.add(new Diff<Integer,Double>(k, frac));
			staff[k] += a;
			total += a;
		}
	}
	// Distribute the remaining agents 
	if (total < x) {
		Collections.sort(fracList); 
		Collections.reverse(fracList); 
		for (i = 0; i < fracList.size(); i++) {
			staff[ fracList.get(i).getEntity() ]++;
			total++;
			if (total >= x)
				break;
		}
	}
	return staff;
}

/**
  * Reads the call group ratio matrix from the callCenter parameters.
  * @param ccParams the call center parameters
  * @return the call group ratio matrix, {@code null} if it is not found
  */
 public static double[][] readCallGroupRatio(CallCenterParams ccParams) {
 int m = ccParams.getInboundTypes().size();
 int n = ccParams.getAgentGroups().size();
 // Throws IllegalArgumentException when the router has no property list. A matching property that
 // is not a NumberListProperty fails the cast.
 if (!ccParams.getRouter().getProperties().isSetPropertyList())
	 	throw new IllegalArgumentException ("Error : The FLUIDRATIO policy has no property parameters !");
	  AbstractProperty abp;
	  ListIterator<AbstractProperty> iter =
	      ccParams.getRouter().getProperties().getPropertyList().listIterator();
	  double [] ratio = null;
	  // If several properties match, the last one wins.
	  while (iter.hasNext()) {
	    abp = iter.next();
	    if (abp.getName().equalsIgnoreCase("callGroupRatio")) 
	      ratio = ((NumberListProperty) abp).getValue();
	  }
	  if (ratio == null)
	      return null;
	
	double ratio2[][] = new double[m][n];
	int idx =0;
	// Flat list read row by row as m call types by n groups; it needs at least m*n values.
	for (int l = 0; l < m; l++) {
		for (int k = 0; k < n*1; k++) 
			ratio2 [l][k] = ratio[idx++];
	}
	return ratio2;
 }
 
 /**
  * Reads the group call ratio matrix from the callCenter parameters.
  * @param ccParams the call center parameters
  * @return the group call ratio matrix, {@code null} if it is not found
  */
 public static double[][] readGroupCallRatio(CallCenterParams ccParams) {
 int m = ccParams.getInboundTypes().size();
 int n = ccParams.getAgentGroups().size();
 if (!ccParams.getRouter().getProperties().isSetPropertyList())
	 	throw new IllegalArgumentException ("Error : The FLUIDRATIO policy has no property parameters !");
	  AbstractProperty abp;
	  ListIterator<AbstractProperty> iter =
	      ccParams.getRouter().getProperties().getPropertyList().listIterator();
	  double [] ratio = null;
	  while (iter.hasNext()) {
	    abp = iter.next();
	    if (abp.getName().equalsIgnoreCase("groupCallRatio")) 
	      ratio = ((NumberListProperty) abp).getValue();
	  }
	  if (ratio == null)
	      return null;
	double ratio2[][] = new double[n][m];
	int idx =0;
	// Flat list read row by row as n groups by m call types.
	for (int g = 0; g < n; g++) {
		for (int k = 0; k < m ; k++) 
			ratio2 [g][k] = ratio[idx++];
	}
	return ratio2;
 }
 
	/* Entry point */ 
	public static void main(String[] args) 
	throws IOException, SAXException, ParserConfigurationException, 
	TransformerException {
	if (args.length < 2) {
		System.err.println ("Arguments: <call center parameters> <output file>");
		System.exit(1);
	}
	String ccPsFn  = args[0]; // call center file
	String ccPsFnOut  = args[1]; // output 
	// The names are compared as strings, ignoring case, not as resolved paths.
	if (args[0].equalsIgnoreCase(args[1])) {
		System.err.println ("Error : Output XML filename must be different than the input XML file !");
		System.exit(2);
	}

	CallCenterParams ccPs = CallCenterSim.readCallCenterParams (ccPsFn);
	// Both matrices must be read before newRouting, which changes the group count and replaces
	// ratioTG.
	double callGroupRatio[][] = readCallGroupRatio (ccPs);
	double groupCallRatio[][] = readGroupCallRatio (ccPs);
	if (callGroupRatio == null) {
			System.err.println ("Error : The FLUIDRATIO policy is missing callGroupRatio numberList property !");
			System.exit(3);
	}
	if (groupCallRatio == null) {
		System.err.println ("Error : The FLUIDRATIO policy is missing groupCallRatio numberList property !");
		System.exit(3);
	}
	System.out.println ("call group ratio : " );
	for (int i = 0; i < callGroupRatio.length; i++) {
		for (int g = 0; g < callGroupRatio[i].length; g++) 
			if (callGroupRatio[i][g] > 0)
				System.out.printf("%.3f ", (double) callGroupRatio[i][g]);
			else
				System.out.print("0     ");
			System.out.println();
	}
	System.out.println ("group call ratio : " );
	for (int i = 0; i < groupCallRatio.length; i++) {
		for (int g = 0; g < groupCallRatio[i].length; g++) 
			if (groupCallRatio[i][g] > 0)
				System.out.printf("%.3f ", groupCallRatio[i][g]);
			else
				System.out.print("0     ");
		System.out.println();
	}
	new BalanceRoutingGenerator();
	newRouting(ccPs, callGroupRatio, groupCallRatio);
	CallCenterSim.write(ccPs, ccPsFnOut);
	} // main.

}
