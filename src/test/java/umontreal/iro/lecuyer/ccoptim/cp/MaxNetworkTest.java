package umontreal.iro.lecuyer.ccoptim.cp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The max-flow network behind the max-flow cuts: nodes source, types, groups, sink.
 */
public class MaxNetworkTest {

    /**
     * Each Integer array lists the groups that serve one type. With arrival and service rates of
     * 1, each type's load is the value passed in loads.
     */
    private static MaxNetwork solve(int[] staffing, double[] loads, Integer[]... groupsOfType) {
        ArrayList<List<Integer>> callGroups = new ArrayList<List<Integer>>();
        for (Integer[] g : groupsOfType)
            callGroups.add(Arrays.asList(g));
        double[] ones = new double[loads.length];
        Arrays.fill(ones, 1.0);
        // load of type i = loadConstrRHS * arrival rate / service rate
        MaxNetwork n = new MaxNetwork(staffing, callGroups, loads, ones, ones);
        n.findMaxFlow(null);
        return n;
    }

    @Test
    public void cutFollowsFlowBackToOtherTypes() {
        // type 0 -> groups 0, 1; type 1 -> group 1; staffing 2 and 5; loads 4 and 4: the agents of
        // group 1 used by type 1 make both types short, so the cut is x0 + x1 >= 8
        MaxNetwork n = solve(new int[] { 2, 5 }, new double[] { 4, 4 }, new Integer[] { 0, 1 }, new Integer[] { 1 });
        // The max flow is 7, the total staffing 2 + 5, which is below the total load of 8.
        assertEquals(7, n.getObjValue(), 1e-9);
        // Nodes are source, types 0 and 1, groups 0 and 1, then sink. Only the sink is outside the
        // cut.
        assertArrayEquals(new boolean[] { true, true, true, true, true, false }, n.findFlowCut());
    }

    @Test
    public void noCutWhenTheLoadCanBeServed() {
        MaxNetwork n = solve(new int[] { 3, 6 }, new double[] { 4, 4 }, new Integer[] { 0, 1 }, new Integer[] { 1 });
        // The flow 8 equals the total load, so findFlowCut returns null.
        assertEquals(8, n.getObjValue(), 1e-9);
        assertNull(n.findFlowCut());
    }
}
