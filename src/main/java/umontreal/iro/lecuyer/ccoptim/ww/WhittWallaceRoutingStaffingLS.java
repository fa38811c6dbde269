/*
 * Builds an initial skills-based routing and staffing for a multi-skill call center, hands it to
 * the inherited search steps, and reports the result. Per-type arrival, service and patience rates
 * for period cp+1 feed an Erlang staffing count and a Whitt-Wallace split of agents into
 * workgroups, done either over the whole center or separately for each region of call types. Each
 * agent group built here holds one agent with a first and a second skill. The router gives zero
 * delay to types in the same region as a group's first skill and a fixed overflow delay to all
 * other types. optimize fixes the call order: region-based construction, feasibility, improvement,
 * cleanup, then group naming; printResult re-simulates and prints the final matrix and service
 * level.
 */
package umontreal.iro.lecuyer.ccoptim.ww;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureFormatText;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.RouterPolicyType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.InboundTypeParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RoutingTableSources;
import umontreal.iro.lecuyer.contactcenters.msk.params.TypeToGroupMapSource;
import umontreal.iro.lecuyer.contactcenters.router.RoutingTableUtils;
import umontreal.iro.lecuyer.util.ArrayUtil;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

public class WhittWallaceRoutingStaffingLS extends WhittWallaceRoutingStaffing {
   /**
    * Region index of each call type, read from the router manager at construction; it drives both
    * the grouping in the region-based construction and the delays written by setGroupToTypeMap.
    */
   private int[] typeRegions  = null;   
   /**
    * Delay a group waits before serving a type outside its first skill's region, taken from the
    * router's local spec overflow delay.
    */
   private Duration delayTime = null;
   /**
    * Zero-length duration used as the delay for types in the group's own region; it is built once
    * and shared by every such matrix entry.
    */
   private Duration zeroDelay = null;
   
      
   /**
    * Constructs a new staffing and routing algorithm for multi-skill call
    * centers using the Whitt-Wallace algorithm, with an additional local search
    * to improve the routing solution.
    * 
    * @param ccParams
    *           call center parameters.
    * @param simParams
    *           simulation parameters.
    */
   public WhittWallaceRoutingStaffingLS(CallCenterParams ccParams, BatchSimParams simParams) {
      super(ccParams, simParams);
      try {
         // If no XML DatatypeFactory can be created, the JVM exits with status 1, since the delay
         // matrix needs this zero duration.
         zeroDelay = DatatypeFactory.newInstance().newDuration(0L);
      } catch (DatatypeConfigurationException e) {
         e.printStackTrace();
         System.exit(1);
      }
      // A null region array is rejected because setGroupToTypeMap and setGroupName index it for
      // every group.
      if ((typeRegions = sim.getCallCenter().getRouterManager().getTypeRegions()) == null) 
         throw new IllegalArgumentException("No region specified for call types !");
      delayTime = ccParams.getRouter().getLocalSpecOverflowDelay();
   }
   

   /**
    * Splits agents over the whole center at once. It computes one Erlang staffing count for the
    * pooled traffic, then Whitt-Wallace workgroup sizes per type, then a proportional split of
    * each workgroup over second skills. Each agent becomes its own group with two skills, and the
    * agent groups and router parameters are replaced.
    */
   @Override
   protected void constructInitialRoutingMatrix() {
      double[] lambdak = new double[K];
      double[] muk = new double[K];
      double[] patk = new double[K];
      double lambda = 0.0;

      /* Get parameters for each call type from the simulator */
      for (int k = 0; k < K; k++) {
         // Rates are read for period cp+1; service and patience rates are reciprocals of the
         // generator means, so a mean service time of 4 gives mu_k = 0.25.
         lambdak[k] = sim.getCallCenter().getArrivalProcess(k).getExpectedArrivalRateB(cp+1);
         muk[k] = 1.0 / sim.getCallCenter().getCallFactory(k).getServiceTimeGen().getMean(cp+1);
         patk[k] = 1.0 / sim.getCallCenter().getCallFactory(k).getPatienceTimeGen().getMean(cp+1);

         lambda += lambdak[k];
      }

      // Service rate and patience rate for the combined arrival process
      double mu = 0.0;
      // The pooled service rate is the reciprocal of the arrival-weighted mean service time. With
      // lambda_k = (1, 3) and mu_k = (1, 0.5), the sum is 1/4 + 3/2 = 1.75 and mu is about 0.571;
      // this keeps alpha = lambda/mu equal to the sum of the alpha_k.
      for (int k = 0; k < K; k++)
         mu += lambdak[k] / (lambda * muk[k]);
      mu = 1.0 / mu;
      double pat = 0.0;
      // The pooled patience rate is the arrival-weighted mean of the per-type patience rates.
      for (int k = 0; k < K; k++)
         pat += lambdak[k] * patk[k];
      pat /= lambda;
      System.out.print("lambda_k=[");
      for (int k = 0; k < K; k++)
         System.out.printf("%s%.3f", k > 0 ? ", " : "", lambdak[k]);
      System.out.println("]");
      System.out.print("mu_K=[");
      for (int k = 0; k < K; k++)
         System.out.printf("%s%.3f", k > 0 ? ", " : "", muk[k]);
      System.out.println("]");
      System.out.print("pat_K=[");
      for (int k = 0; k < K; k++)
         System.out.printf("%s%.3f", k > 0 ? ", " : "", patk[k]);
      System.out.println("]");
      System.out.printf("lambda=%.3f, mu=%.3f, pat=%.3f\n", lambda, mu, pat);

      // The acceptable waiting time and target come from the first service level parameters at
      // indices K and P, one past the last type and the last period.
      double awt = sim.getCallCenter().getServiceLevelParams(0).getAwt(K, P, sim.getCallCenter().getDefaultUnit());
      double minSL = sim.getCallCenter().getServiceLevelParams(0).getTarget(K, P);
      System.out.printf("Acceptable waiting time = %.3f %s\n", awt, sim.getCallCenter().getDefaultUnit());
      System.out.printf("Service level target = %.3f\n", minSL);
      System.out.println();

      System.out.println("Finding initial number of agents");
      int numAgents = getStaffingByErlang(lambda, mu, pat, awt, minSL);
      System.out.printf("Staffing %d agents\n", numAgents);

      // Using the Whitt-Wallace algorithm to determine the initial routing matrix
      System.out.println("Determining initial size of workgroups");
      double alpha = lambda / mu;
      double[] alphak = new double[K];
      for (int k = 0; k < K; k++)
         alphak[k] = lambdak[k] / muk[k];
      // x is chosen so that the targets r_k = alpha_k + x*sqrt(alpha_k) sum to numAgents, because
      // the alpha_k sum to alpha. With alpha_k = (4, 9) and 16 agents, x = (16-13)/5 = 0.6 and r =
      // (5.2, 10.8).
      double x = 0.0;
      for (int k = 0; k < K; k++)
         x += Math.sqrt(alphak[k]);
      x = (numAgents - alpha) / x;
      double[] rk = new double[K];
      for (int k = 0; k < K; k++)
         rk[k] = alphak[k] + x * Math.sqrt(alphak[k]);
      // roundValues receives the real-valued targets with numAgents as the total and returns
      // integer workgroup sizes.
      int[] ck = roundValues(rk, numAgents);
      System.out.println("Initial size of workgroups = " + Arrays.toString(ck));
      int[][] ckk = new int[K][];
      // Each workgroup k is split among second skills l != k in proportion to the other
      // workgroups' sizes. These targets sum to ck[k] because the other sizes sum to numAgents -
      // ck[k]. With ck = (5, 11), workgroup 0 gets target 5*11/11 = 5 for type 1 and 0 for itself.
      for (int k = 0; k < K; k++) {
         double div = numAgents - ck[k];
         for (int l = 0; l < K; l++)
            rk[l] = k == l ? 0.0 : ck[k] * ck[l] / div;
         ckk[k] = roundValues(rk, ck[k]);
      }
      // There is one row per agent, holding first skill k and second skill l, filled in order of k
      // then l.
      int[][] groupToTypeMap = new int[numAgents][2];
      int idx = 0;
      for (int k = 0; k < K; k++)
         for (int l = 0; l < K; l++) {
            int n = ckk[k][l];
            for (int i = 0; i < n; i++) {
               groupToTypeMap[idx][0] = k;
               groupToTypeMap[idx][1] = l;
               idx++;
            }
         }

      System.out.println("Initial routing matrix");
      System.out.println(RoutingTableUtils.formatGroupToTypeMap(groupToTypeMap));

      // put all these agent groups in the call center parameters
      ccParams.getAgentGroups().clear();
      for (int i = 0; i < numAgents; i++) {
         AgentGroupParams gpar = new AgentGroupParams();
         gpar.setDetailed(true);
         int[] staffing = new int[P];
         Arrays.fill(staffing, 1);
         gpar.setStaffing(staffing);
         gpar.setSkillCount(groupToTypeMap[i].length);
         ccParams.getAgentGroups().add(gpar);
      }

      // Use the AGENTSPREFWITHDELAYS policy with the groupToTypeMap
      RouterParams rpar = ccParams.getRouter();
      // The router switches to agent preferences with delays; setGroupToTypeMap then writes the
      // delay and rank matrices for this map.
      rpar.setRouterPolicy(RouterPolicyType.AGENTSPREFWITHDELAYS.name());
      setGroupToTypeMap(rpar, groupToTypeMap);
      System.out.println();
   }
   
   
   /**
    * Runs the same construction separately for each region. Types are grouped by typeRegions, and
    * each region gets its own pooled rates and Erlang staffing. Second skills are drawn only from
    * that region's types, and the rows from all regions are concatenated into one map.
    */
   protected void constructInitialRoutingMatrixRegionBased() {
      double awt = sim.getCallCenter().getServiceLevelParams(0).getAwt(K, P, sim.getCallCenter().getDefaultUnit());
      double minSL = sim.getCallCenter().getServiceLevelParams(0).getTarget(K, P);
      System.out.printf("Acceptable waiting time = %.3f %s\n", awt, sim.getCallCenter().getDefaultUnit());
      System.out.printf("Service level target = %.3f\n", minSL);
      System.out.println();

      double[] lambdak = new double[K];
      double[] muk = new double[K];
      double[] patk = new double[K];

      /* Get parameters for each call type from the simulator */
      for (int k = 0; k < K; k++) {
         lambdak[k] = sim.getCallCenter().getArrivalProcess(k).getExpectedArrivalRateB(cp+1);
         muk[k] = 1.0 / sim.getCallCenter().getCallFactory(k).getServiceTimeGen().getMean(cp+1);
         patk[k] = 1.0 / sim.getCallCenter().getCallFactory(k).getPatienceTimeGen().getMean(cp+1);
      }
      double[] alphak = new double[K];
      for (int k = 0; k < K; k++)
         alphak[k] = lambdak[k] / muk[k];
      int[][] ckk = new int[K][];
      int[][] groupToTypeMap = new int[0][2];

      /* Find regions and their call types */
      SortedMap<Integer, SortedSet<Integer>> regionsMap = new TreeMap<Integer, SortedSet<Integer>>();
      for (int k = 0; k < K; k++) {
         if (!regionsMap.containsKey(typeRegions[k])) {
            SortedSet<Integer> ss = new TreeSet<Integer>();
            ss.add(k);
            regionsMap.put(typeRegions[k], ss); 
         } else { 
            regionsMap.get(typeRegions[k]).add(k);
         }
      }

      /* Allocation, region by region */
      System.out.println("Number of regions : " + regionsMap.keySet().size());
      System.out.println("Initial allocation by region.");
      Set<Integer> key = regionsMap.keySet();
      for (Integer integer : key) {
         int region = integer;
         System.out.println("Initializing for region : " + region + "(" + sim.getCallCenter().getRouterManager().getRegion(region) + ")");
         SortedSet<Integer> callSet = regionsMap.get(region);
         double lambda = 0.0;
         double mu = 0.0;
         double pat = 0.0;

         // Service rate and patience rate for the combined arrival process
         for (Integer integer2 : callSet) {
            int k = integer2;
            lambda += lambdak[k];
            pat += patk[k] * lambdak[k];
            mu += 1.0 / muk[k] * lambdak[k];
         }
         // Pooled rates per region use the same weighting as the global version: pat is the
         // arrival-weighted mean, and mu is lambda divided by the arrival-weighted sum of mean
         // service times.
         pat /= lambda;
         mu   =   lambda / mu;
         System.out.printf("lambda=%.3f, mu=%.3f, pat=%.3f\n", lambda, mu, pat);
         System.out.println("Finding initial number of agents");
         int numAgents = getStaffingByErlang(lambda, mu, pat, awt, minSL);
         System.out.printf("Staffing %d agents\n", numAgents);

         // Using the Whitt-Wallace algorithm to determine the initial routing matrix
         System.out.println("Determining initial size of workgroups");
         double alpha = lambda / mu;
         double x = 0.0;
         for (Integer integer2 : callSet) {
            int k = integer2;
            x += Math.sqrt(alphak[k]);
         }
         x = (numAgents - alpha) / x;
         // rk has one entry per type, but only this region's types get a target. The others stay
         // zero, so the workgroup sizes and the second-skill split cover only this region.
         double[] rk = new double[K];
         for (Integer integer2 : callSet) {
            int k = integer2;
            rk[k] = alphak[k] + x * Math.sqrt(alphak[k]);
         }
         int[] ck = roundValues(rk, numAgents);
         System.out.println("Initial size of workgroups (region " + region + ") = " + Arrays.toString(ck));
         // ckk is shared across regions, but each type belongs to exactly one region, so each row
         // ckk[k] is written once and uses only this region's ck.
         for (Integer integer2 : callSet) {
            int k = integer2;
            double div = numAgents - ck[k];
            for (int l = 0; l < K; l++)
               rk[l] = k == l ? 0.0 : ck[k] * ck[l] / div;
            ckk[k] = roundValues(rk, ck[k]);
         }

         // Append the groups of this region to the routing matrix
         groupToTypeMap = (int[][]) ArrayUtil.resizeArray(groupToTypeMap, groupToTypeMap.length + numAgents);         
         int idx = groupToTypeMap.length - numAgents;
         for (Integer integer2 : callSet) {
            int k = integer2;
            for (int l = 0; l < K; l++) {
               int n = ckk[k][l];
               for (int i = 0; i < n; i++) {
                  groupToTypeMap[idx] = new int[]{k, l};
                  idx++;
               }
            }
         }
      }

      System.out.println("Initial routing matrix");
      System.out.println(RoutingTableUtils.formatGroupToTypeMap(groupToTypeMap));

      // put all these agent groups in the call center parameters
      ccParams.getAgentGroups().clear();
      // Creates one single-agent group per row, with an empty name that setGroupName later
      // replaces; unlike the global version, no skill count is set here.
      for (int i = 0; i < groupToTypeMap.length ; i++) {
         AgentGroupParams gpar = new AgentGroupParams();
         gpar.setDetailed(true);
         gpar.setName("");
         int[] staffing = new int[P];
         Arrays.fill(staffing, 1);
         gpar.setStaffing(staffing);
         ccParams.getAgentGroups().add(gpar);
      }

      // Use the AGENTSPREFWITHDELAYS policy with the groupToTypeMap
      RouterParams rpar = ccParams.getRouter();
      rpar.setRouterPolicy(RouterPolicyType.AGENTSPREFWITHDELAYS.name());
      setGroupToTypeMap(rpar, groupToTypeMap);
      System.out.println();
   }
   
   
   /**
    * For group i and type j, the delay is zero when j lies in the same region as the group's first
    * skill, and delayTime otherwise; a negative first skill gets delayTime for every type.
    * Group-to-type ranks are derived from the map, and their transpose becomes the type-to-group
    * ranks. Weights and any explicit type-to-group map are cleared, and the routing table sources
    * state that the type-to-group map comes from those ranks.
    */
   @Override
   protected void setGroupToTypeMap(RouterParams rpar, int[][] groupToTypeMap) {
      Duration[][] delaysGT = new Duration[groupToTypeMap.length][K];
      for (int i = 0; i < delaysGT.length; i++)
         for (int j = 0; j < K; j++) {
            if (groupToTypeMap[i][0] < 0) delaysGT[i][j] = delayTime;
            else {
               delaysGT[i][j] = (typeRegions[groupToTypeMap[i][0]] == typeRegions[j]) ? zeroDelay : delayTime;
            }
         }
      
      rpar.setDelaysGT(ArrayConverter.marshalArrayNonNegative(delaysGT));
      rpar.setTypeToGroupMap(null);
      rpar.setGroupToTypeMap(ArrayConverter.marshalArray(groupToTypeMap));
      rpar.setRanksGT(ArrayConverter.marshalArray(RoutingTableUtils.getRanksFromGT(K, groupToTypeMap)));
      double[][] m = ArrayUtil.getTranspose(RoutingTableUtils.getRanksFromGT(K, groupToTypeMap));
      rpar.setRanksTG(ArrayConverter.marshalArray(m));
      rpar.setWeightsGT(null);
      rpar.setWeightsTG(null);
      RoutingTableSources rts = new RoutingTableSources();
      rts.setTypeToGroupMap(TypeToGroupMapSource.RANKS_TG);
      rpar.setRoutingTableSources(rts);
    }
   
   

   /* Names each agent group after its skills and the region of its first skill,
    * so we can quickly identify to which region the agents belong
    */
   protected void setGroupName() {
      // The router manager's group-to-type map is built from the router parameters only if it has
      // not been built yet.
      if (sim.getCallCenter().getRouterManager().getGroupToTypeMap() == null) {
         sim.getCallCenter().getRouterManager().initGroupToTypeMap(sim.getCallCenter().getCallCenterParams().getRouter());
      }
      final int[][] groupToTypeMap = sim.getCallCenter().getRouterManager().getGroupToTypeMap();
      

      // Names are assigned by index, so the number of agent group parameters must equal the number
      // of map rows.
      if (sim.getCallCenter().getCallCenterParams().getAgentGroups().size() != groupToTypeMap.length)
         throw new IllegalArgumentException ("The number of agent group parameters is not equal to the number of rows in groupToTypeMap matrix!");  

      sim.getCallCenter().getRouterManager().initTypeRegions();
      StringBuilder sb = new StringBuilder();
      // Names take the form "k, l; region", or "k; region" when the row has one entry or both
      // entries are equal. For row (2, 5) the name is "2, 5; " followed by the region name of type
      // 2.
      for (int i = 0; i < groupToTypeMap.length; i++) {
         sb.delete(0, sb.length());
         sb.append(groupToTypeMap[i][0]);
         if (groupToTypeMap[i].length>1) {
            if (groupToTypeMap[i][0] != groupToTypeMap[i][1]) {
               sb.append(", ")
               .append(groupToTypeMap[i][1]);
            }
            
         }
         sb.append("; ")
         .append(sim.getCallCenter().getRouterManager().getRegion(typeRegions[groupToTypeMap[i][0]]));
         sim.getCallCenter().getCallCenterParams().getAgentGroups().get(i).setName(sb.toString());
      }
   }   
   
   
   protected void printResult() {
      /* Simulate again and print the final routing matrix */
      sim.reset();
      sim.eval();
      System.out.println("Final routing matrix");
      int[][] groupToTypeMap = sim.getCallCenter().getRouterManager().getGroupToTypeMap();
      if (groupToTypeMap == null) {
         sim.getCallCenter().getRouterManager().initGroupToTypeMap(sim.getCallCenter().getCallCenterParams().getRouter());
         groupToTypeMap = sim.getCallCenter().getRouterManager().getGroupToTypeMap();
      }
      
      // Each line shows the group's staffing in period cp and its row of the map, printed as its
      // priorities.
      for (int i=0; i<groupToTypeMap.length; i++) {
         System.out.print("Agent group[" + i + "] : " + sim.getCallCenter().getAgentGroupManager(i).getStaffing(cp) + " agents ; \t priorities: [");
            for (int j=0; j<groupToTypeMap[i].length; j++)
               System.out.printf("%d%s", groupToTypeMap[i][j], j<groupToTypeMap[i].length-1 ? ", ": "");
         System.out.println(" ]");
      }
      
      
      // Total staffing in period cp over all agent groups.
      int sum = 0;
      /* Display staffing for all agents */
      int[] staffing = new int[sim.getCallCenter().getNumAgentGroups()];
      for (int i = 0; i < staffing.length; i++) {
         staffing[i] = sim.getCallCenter().getAgentGroupManager(i).getStaffing(cp);
         sum += staffing[i];
      }
      System.out.println("Total number of agents : " +sum);
      System.out.println("Service level with the improved solution");
      System.out.println(new PerformanceMeasureFormatText().formatStatisticsDetailed(sim,
               sim.getConfidenceLevel(), PerformanceMeasureType.SERVICELEVEL));
      System.out.println();
   }
   
    /**
    * Compute staffing and additional cross-training costs.  The cost of each agent
    * is either (1.0 + costPremium) or 1.0, depending on cross-training status.
    * @return The total cost for the group to type map.
    */
   public double getStaffingCost(int[][] groupToTypeMap, int[] staffing, double costPremium) {
      // Each group's two skills are compared by the part of their call type names before the first
      // ';', trimmed and case-insensitive. Equal non-empty prefixes cost 1 per agent; anything
      // else costs 1 + costPremium. With names "Tech; East" and "tech; West", the group counts as
      // single-skill. Three agents with "Tech" and "Billing" at premium 0.2 cost 3.6.
      double cost = 0.0;
      if  (groupToTypeMap.length != staffing.length) {
         throw new IllegalArgumentException("GroupToTypeMap and staffing vector lengths do not match");
      }
      
      for (int i = 0; i < staffing.length; i++) {
         if (groupToTypeMap[i].length > 2)
            throw new IllegalArgumentException("Routing error : Agents must have exactly 2 skills (2 call types-regions).");
         String skill1 = sim.getCallCenter().getContactTypeName(groupToTypeMap[i][0]);
         String skill2 = sim.getCallCenter().getContactTypeName(groupToTypeMap[i][1]);
         
         skill1 = skill1.split(";")[0].trim();
         skill2 = skill2.split(";")[0].trim();
         if  (skill1.equals("") || skill2.equals("")) {
            cost += staffing[i] * (1.0 + costPremium);
         } else if (skill1.equalsIgnoreCase(skill2)) {
            cost += staffing[i];
         } else {
            cost += staffing[i] * (1.0 + costPremium);
         }
      }
      
      return cost;
   }
   
   /**
    * Computes the staffing cost from the routing and staffing stored in the call center parameters.
    * @param ccParams
    * @param costPremium
    * @return The total cost.
    */
   public static double getStaffingCost(CallCenterParams ccParams, double costPremium) {
      // Uses the same cost rule, but reads the map and staffing from the parameters. Staffing is
      // each group's first-period value, and names come from the inbound type list. The total
      // agent count and each same-skill group are printed along the way.
      int[][] groupToTypeMap = ArrayConverter.unmarshalArray(ccParams.getRouter().getGroupToTypeMap());
      int[] staffing = new int[ccParams.getAgentGroups().size()];
      int sum = 0;
      for (int i=0; i < staffing.length; i++) {
         staffing[i] = ccParams.getAgentGroups().get(i).getStaffing()[0];
         sum += staffing[i];
      }
      System.out.println("Total number of agents : " +sum);
      double cost = 0.0;
      if  (groupToTypeMap.length != staffing.length) {
         throw new IllegalArgumentException("GroupToTypeMap and staffing vector lengths do not match");
      }
         
      for (int i = 0; i < staffing.length; i++) {
         if (groupToTypeMap[i].length > 2)
            throw new IllegalArgumentException("Routing error : Agents must have exactly 2 skills (2 call types-regions).");
         String skill1 = ccParams.getInboundTypes().get(groupToTypeMap[i][0]).getName();
         String skill2= ccParams.getInboundTypes().get(groupToTypeMap[i][1]).getName();
         
         skill1 = skill1.split(";")[0].trim();
         skill2 = skill2.split(";")[0].trim();
         if  (skill1.equals("") || skill2.equals("")) {
            cost += staffing[i] * (1.0 + costPremium);
         } else if (skill1.equalsIgnoreCase(skill2)) {
            cost += staffing[i];
            System.out.println("group[" + i + "] has same skills, number of agents : " + ccParams.getAgentGroups().get(i).getStaffing()[0] );
         } else {
            cost += staffing[i] * (1.0 + costPremium);
         }
      }
      
      return cost;
   }
   
   
   @Override
   public void optimize(int maxSwaps) {
      // The region-based map and its single-agent groups must exist before the inherited
      // feasibility search and the improvement step, which receives maxSwaps. Naming runs after
      // cleanup so that names match the final rows.
      constructInitialRoutingMatrixRegionBased();
      findInitialFeasibleSolution();
      improveSolution(maxSwaps);
      cleanGroupToTypeMap();
      setGroupName();
   }
   

   public static void main(String[] args) throws Exception {
      // Expects three or four arguments; the optional fourth sets max swaps, which defaults to 20.
      if (args.length < 3 || args.length > 4) {
         System.err.println("Arguments: <call center parameters> " + "<simulation parameters> <output file> [<max swaps>]");
         System.exit(1);
      }

      String ccParamsFn = args[0];
      String simParamsFn = args[1];
      String outputFn = args[2];
      int maxSwaps = 20;
      if (args.length > 3) {
         maxSwaps = Integer.parseInt(args[3]);
      }
      
            
      // Load call center parameters
      CallCenterParamsConverter ccpc = new CallCenterParamsConverter();
      CallCenterParams ccParams = ccpc.unmarshalOrExit(new File(ccParamsFn));

      // Load simulation parameters
      SimParamsConverter spc = new SimParamsConverter();
      BatchSimParams simParams = spc.unmarshalOrExit(new File(simParamsFn));
      // Run Whitt-Wallace algorithm
      WhittWallaceRoutingStaffingLS algo = new WhittWallaceRoutingStaffingLS(ccParams, simParams);
      
      // The two-argument optimize is inherited and also receives the output file name; printResult
      // then re-simulates and prints the final solution.
      algo.optimize(maxSwaps, outputFn);
      // Print result mapping
      algo.printResult();
   }

}
