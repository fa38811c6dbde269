package umontreal.iro.lecuyer.ccoptim.ww;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter;

public class GenerateWWExampleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * For 2 call types the program writes a model with 4 groups of one agent: one per ordered pair of types
     * (a single skill when both are the same), and routing tables that read back consistently.
     */
    @Test
    public void writesAModelThatReadsBack() throws Exception {
        File out = new File(tmp.getRoot(), "ww.xml");
        // main is called directly and writes into the temporary folder.
        GenerateWWExample.main(new String[] { "examples/cc-2types.xml", out.getPath() });

        CallCenter cc = new CallCenter(new CallCenterParamsConverter().unmarshal(out));
        cc.create();
        // 2 types give 2 × 2 = 4 ordered pairs, one group each.
        assertEquals(4, cc.getNumAgentGroups());
        assertEquals(1, cc.getAgentGroupManager(3).getStaffing(0));
        RouterManager rm = cc.getRouterManager();
        // Group 2 serves type 1 first, then type 0.
        assertArrayEquals(new int[] { 1, 0 }, rm.getGroupToTypeMap()[2]);
        assertArrayEquals(new int[] { 3, 2, 1 }, rm.getTypeToGroupMap()[1]);
        assertEquals(2, rm.getSkillCount(1));
        assertEquals(1, rm.getSkillCount(3));
        // Ranks of type 0 in groups 0..3; group 3 has the single skill, type 1, and never serves
        // type 0, so its rank is infinite.
        assertArrayEquals(new double[] { 1, 2, 3, Double.POSITIVE_INFINITY }, rm.getRanksTG()[0], 0);
        assertEquals(AgentsPrefRouter.class, cc.getRouter().getClass());
    }
}
