package umontreal.iro.lecuyer.ccoptim.approx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;

/**
 * Orders the agent groups of an overflow network for evaluation. A call type that
 * finds no free agent in a group overflows to the next staffed group of its routing
 * list (the type-to-group map), so a group must be evaluated after the groups that
 * overflow into it. Groups that overflow into each other (a cycle) form a set that
 * must be evaluated together, by iteration.
 */
public class AgentGroupsOrdering {

    private AgentGroupsOrdering() {}

    /**
     * Returns the staffed groups as an ordered list of sets: the strongly connected
     * components of the overflow graph (an edge from group g to group h when some call
     * type visits h right after g, skipping groups without agents), in topological
     * order. A set of one group can be evaluated alone; a larger set is a cycle of
     * overflows.
     *
     * @param cc the call center model
     * @param numAgents the number of agents in each group
     * @return the ordered list of sets of groups
     */
    public static List<Set<Integer>> getOrder(CallCenter cc, int[] numAgents) {
        RouterManager rm = cc.getRouterManager();
        if (rm.getTypeToGroupMap() == null) {
            rm.initTypeToGroupMap(cc.getCallCenterParams().getRouter());
        }
        int[][] route = rm.getTypeToGroupMap();
        int numGroups = cc.getNumAgentGroups();

        boolean[][] edge = new boolean[numGroups][numGroups];
        for (int k = 0; k < route.length; k++) {
            int prev = -1;
            for (int j = 0; j < route[k].length && route[k][j] >= 0; j++) {
                int g = route[k][j];
                if (numAgents[g] > 0) {
                    if (prev >= 0 && prev != g) {
                        edge[prev][g] = true;
                    }
                    prev = g;
                }
            }
        }
        return new Tarjan(edge, numAgents).order();
    }

    // Tarjan's strongly connected components: they come out in reverse topological order
    private static final class Tarjan {
        private final boolean[][] edge;
        private final int[] numAgents;
        private final int[] index;
        private final int[] low;
        private final boolean[] onStack;
        private final List<Integer> stack = new ArrayList<Integer>();
        private final List<Set<Integer>> components = new ArrayList<Set<Integer>>();
        private int counter = 0;

        private Tarjan(boolean[][] edge, int[] numAgents) {
            this.edge = edge;
            this.numAgents = numAgents;
            index = new int[edge.length];
            low = new int[edge.length];
            onStack = new boolean[edge.length];
            java.util.Arrays.fill(index, -1);
        }

        private List<Set<Integer>> order() {
            for (int g = 0; g < edge.length; g++) {
                if (numAgents[g] > 0 && index[g] < 0) {
                    visit(g);
                }
            }
            Collections.reverse(components);
            return components;
        }

        private void visit(int g) {
            index[g] = low[g] = counter++;
            stack.add(g);
            onStack[g] = true;
            for (int h = 0; h < edge.length; h++) {
                if (!edge[g][h]) {
                    continue;
                }
                if (index[h] < 0) {
                    visit(h);
                    low[g] = Math.min(low[g], low[h]);
                }
                else if (onStack[h]) {
                    low[g] = Math.min(low[g], index[h]);
                }
            }
            if (low[g] == index[g]) {
                Set<Integer> comp = new TreeSet<Integer>();
                int h;
                do {
                    h = stack.remove(stack.size() - 1);
                    onStack[h] = false;
                    comp.add(h);
                } while (h != g);
                components.add(comp);
            }
        }
    }
}
