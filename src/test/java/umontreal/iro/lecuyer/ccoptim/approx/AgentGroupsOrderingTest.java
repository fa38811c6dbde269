/*
 * Builds a call centre with four agent groups and three call types from XML text written to a
 * temporary file. It then checks how AgentGroupsOrdering.getOrder groups and orders the agent
 * groups under two staffing vectors.
 */
package umontreal.iro.lecuyer.ccoptim.approx;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

public class AgentGroupsOrderingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Four groups: type 0 goes 3 -> 0 -> 1, type 1 goes 1 -> 0 (a cycle of overflows between 0 and 1),
     * type 2 goes 1 -> 2. Group 3 comes first, then {0, 1} together, then 2; without agents in group 0,
     * type 0 goes 3 -> 1 and the cycle disappears.
     */
    @Test
    public void overflowCyclesAreGroupedAndOrdered() throws Exception {
        StringBuilder sb = new StringBuilder("<mskccParams defaultUnit=\"MINUTE\" periodDuration=\"PT1H\" numPeriods=\"1\">");
        for (int k = 0; k < 3; k++) {
            sb.append("<inboundType><arrivalProcess rates=\"1\"/><serviceTime mean=\"PT1M\"/></inboundType>");
        }
        for (int i = 0; i < 4; i++) {
            sb.append("<agentGroup staffing=\"1\"/>");
        }
        // Row k of typeToGroupMap is the sequence of groups that type k is routed through, in the
        // order the test's own description gives.
        sb.append("<router routerPolicy=\"AGENTSPREF\"><typeToGroupMap><row>3 0 1</row><row>1 0</row><row>1 2</row>")
                .append("</typeToGroupMap></router><serviceLevel><awt><row>PT20S</row></awt><target><row>0.8</row>")
                .append("</target></serviceLevel></mskccParams>");
        File f = tmp.newFile();
        Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
        // The converter reads from a file, so the text is written out first, and create() is
        // called before the model goes to getOrder.
        CallCenter cc = new CallCenter(new CallCenterParamsConverter().unmarshal(f));
        cc.create();

        // The result is compared with a List of TreeSets, so the order of the sets matters but the
        // order inside each set does not.
        List<Set<Integer>> order = AgentGroupsOrdering.getOrder(cc, new int[] { 2, 2, 2, 2 });
        assertEquals(Arrays.asList(set(3), set(0, 1), set(2)), order);
        // Group 0 is absent from the result altogether; it is not kept as an empty set.
        order = AgentGroupsOrdering.getOrder(cc, new int[] { 0, 2, 2, 2 });
        assertEquals(Arrays.asList(set(3), set(1), set(2)), order);
    }

    /**
     * Set.equals compares contents only, so any Set that getOrder returns matches these TreeSets.
     */
    private static Set<Integer> set(Integer... g) {
        return new TreeSet<Integer>(Arrays.asList(g));
    }
}
