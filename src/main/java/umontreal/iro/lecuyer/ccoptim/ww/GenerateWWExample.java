/*
 * Builds a call center model in which every ordered pair of contact types gets its own agent
 * group, then writes it as XML. main reads a base parameter file and passes it to
 * createNewXMLParameters. That method calls makeNewModel to rewrite the agent groups and router
 * tables of the same object, then marshals it to the output file. A CallCenter must be created
 * first, since the type and period counts come from it.
 */
package umontreal.iro.lecuyer.ccoptim.ww;

import java.io.File;
import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.RouterPolicyType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.router.RoutingTableUtils;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

/**
 * Small utility program to generate a new call center model.
 */
public class GenerateWWExample {
    
   private GenerateWWExample() {}
   

   /**
    * Mutates ccp: replaces its agent groups with numTypes squared groups, each staffed with one
    * agent in every main period, and fills the router with matching maps and ranks.
    */
   public static void makeNewModel(CallCenterParams ccp) throws Exception {

      CallCenter cc = new CallCenter(ccp);
      cc.create(); // Required to get the number of types and periods in the parameters

      int numTypes = cc.getNumContactTypes();
      int P = cc.getNumMainPeriods();  
      int numGroups = numTypes*numTypes;
      
      // Tables de routage initiales
      int [][] groupToTypeMap = new int [numGroups][];
      // Each type row holds 2*numTypes-1 slots: slot 0 for its single-type group, slots
      // 1..numTypes-1 where it is the first type, and slots numTypes..2*numTypes-2 where it is the
      // second; the formulas below fill each slot once.
      int [][] typeToGroupMap = new int [numTypes][numTypes*2-1];

      // Cleared so each new group's list position equals the index g used in the maps.
      ccp.getAgentGroups().clear();
      
      // For each group, 1 agent per period
      
      int g = 0;  // Group index
      for (int i = 0; i < numTypes; ++i)   // First contact type
         for (int j = 0; j < numTypes; ++j) {   // Second contact type
            g = i*numTypes+j;
            if (i == j) {
               // only one type
               groupToTypeMap[g] = new int [] {i};
               typeToGroupMap[i][0] = g;
            } else {
               // two types 
               groupToTypeMap[g] = new int [] {i,j};
               // With numTypes=3, i=0, j=2 gives g=2, stored in row 0 at slot (2+3)%3=2 and in row
               // 2 at slot 2+(0+3-2)%3=3.
               typeToGroupMap[i][(j+(numTypes-i)) % numTypes] = g;
               typeToGroupMap[j][numTypes-1+(i+numTypes-j) % numTypes] = g;
            }
            
            AgentGroupParams gpar = new AgentGroupParams();
            int[] staffing = new int[P];
            Arrays.fill(staffing, 1);  // 1 agent all the time for each group
            gpar.setStaffing(staffing);
            // The skill count is 1 for groups with i equal to j and 2 for all others.
            gpar.setSkillCount(groupToTypeMap[g].length);
            ccp.getAgentGroups().add(gpar);
         }

      RouterParams rpar = ccp.getRouter();
      rpar.setRouterPolicy(RouterPolicyType.AGENTSPREF.name());

      // Ranks are derived from the finished maps, so these calls must follow the loop.
      rpar.setRanksTG(ArrayConverter.marshalArray(RoutingTableUtils.getRanksFromTG(numGroups, typeToGroupMap)));
      rpar.setRanksGT(ArrayConverter.marshalArray(RoutingTableUtils.getRanksFromGT(numTypes, groupToTypeMap)));
      rpar.setTypeToGroupMap(ArrayConverter.marshalArray(typeToGroupMap));
      rpar.setGroupToTypeMap(ArrayConverter.marshalArray(groupToTypeMap));
      rpar.setWeightsGT(null);
      rpar.setWeightsTG(null);
   }

   public static void createNewXMLParameters (CallCenterParams ccp, String filename) throws Exception {
      makeNewModel(ccp);

      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      cnvCC.marshalOrExit(ccp, new File(filename));
   }

   
   public static void main (String[] args) throws Exception {

      if (args.length != 2)  {
         System.err.println("Must enter parameter : <call center model> <output file>");
         System.exit(1);
      }

      String ccParamsFn = args[0];
      String outputFn = args[1];


      // Read the base model
      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter(); // XML reader for call center parameters
      // This object is modified in place and then written to the output file.
      CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit (new File(ccParamsFn));
      
      createNewXMLParameters(ccParams, outputFn);
   }
   
}
