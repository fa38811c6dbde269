// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.model;

import umontreal.iro.lecuyer.contactcenters.server.AgentGroup;

/**
 * An agent group of the model: its staffing in each main period, its cost, and the live group.
 */
public class AgentGroupManager {
    private final int[] staffing;
    private final double agentsMult;
    private final double busyCost;
    private AgentGroup agentGroup;

    /**
     * Builds the manager of a group with <tt>staffing[mp]</tt> agents in main period mp.
     */
    public AgentGroupManager(int[] staffing, double agentsMult, double busyCost) {
        this.staffing = staffing;
        this.agentsMult = agentsMult;
        this.busyCost = busyCost;
    }

    /**
     * Returns the number of agents in each main period.
     */
    public int[] getStaffing() {
        return staffing;
    }

    public int getStaffing(int mp) {
        return staffing[mp];
    }

    /**
     * Returns the number of agents in main period <tt>mp</tt> times the agents multiplier, rounded.
     */
    public int getEffectiveStaffing(int mp) {
        return (int) Math.round(staffing[mp] * agentsMult);
    }

    /**
     * Returns the cost of one agent.
     */
    public double getBusyCost() {
        return busyCost;
    }

    public double getBusyCost(int mp) {
        return busyCost;
    }

    public AgentGroup getAgentGroup() {
        return agentGroup;
    }

    void setAgentGroup(AgentGroup agentGroup) {
        this.agentGroup = agentGroup;
    }
}
