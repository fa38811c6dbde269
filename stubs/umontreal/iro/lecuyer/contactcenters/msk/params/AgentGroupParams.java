// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * An agent group, all given in attributes, e.g.
 * <tt>&lt;agentGroup name="G1" staffing="10 12" busyCost="1.0"/&gt;</tt>.
 * The name, staffing, agents multiplier, detailed flag and busy cost affect the model; the other
 * values are kept for the callers that copy them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "agentGroup")
public class AgentGroupParams {
    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "staffing")
    @XmlList
    protected int[] staffing;

    @XmlAttribute(name = "skillCount")
    protected Integer skillCount;

    @XmlAttribute(name = "detailed")
    protected Boolean detailed;

    @XmlAttribute(name = "busyCost")
    protected Double busyCost;

    @XmlAttribute(name = "idleCost")
    protected Double idleCost;

    @XmlAttribute(name = "perUseCost")
    protected Double perUseCost;

    @XmlAttribute(name = "weight")
    protected Double weight;

    @XmlAttribute(name = "agentsMult")
    protected Double agentsMult;

    @XmlAttribute(name = "serviceTimesMult")
    protected Double serviceTimesMult;

    @XmlAttribute(name = "efficiency")
    protected Double efficiency;

    @XmlAttribute(name = "probDisconnect")
    protected Double probDisconnect;

    @XmlAttribute(name = "disconnectTime")
    protected Duration disconnectTime;

    @XmlAttribute(name = "minAgents")
    @XmlList
    protected int[] minAgents;

    @XmlAttribute(name = "maxAgents")
    @XmlList
    protected int[] maxAgents;

    @XmlAttribute(name = "probAgents")
    @XmlList
    protected double[] probAgents;

    public AgentGroupParams() {}

    /**
     * Returns the name of the group.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSetName() {
        return name != null;
    }

    /**
     * Returns the number of agents in each main period (or one number for all periods).
     */
    public int[] getStaffing() {
        return staffing;
    }

    public void setStaffing(int[] staffing) {
        this.staffing = staffing;
    }

    public boolean isSetStaffing() {
        return staffing != null;
    }

    /**
     * Returns the number of call types the group serves.
     */
    public int getSkillCount() {
        return skillCount == null ? 0 : skillCount;
    }

    public void setSkillCount(int skillCount) {
        this.skillCount = skillCount;
    }

    public boolean isSetSkillCount() {
        return skillCount != null;
    }

    /**
     * Returns whether the agents are simulated individually.
     */
    public boolean isDetailed() {
        return detailed == null ? false : detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    public boolean isSetDetailed() {
        return detailed != null;
    }

    /**
     * Returns the cost of one agent (0 when not given).
     */
    public double getBusyCost() {
        return busyCost == null ? 0.0 : busyCost;
    }

    public void setBusyCost(double busyCost) {
        this.busyCost = busyCost;
    }

    public boolean isSetBusyCost() {
        return busyCost != null;
    }

    /**
     * Returns the cost of an idle agent.
     */
    public double getIdleCost() {
        return idleCost == null ? 0.0 : idleCost;
    }

    public void setIdleCost(double idleCost) {
        this.idleCost = idleCost;
    }

    public boolean isSetIdleCost() {
        return idleCost != null;
    }

    /**
     * Returns the cost of each service.
     */
    public double getPerUseCost() {
        return perUseCost == null ? 0.0 : perUseCost;
    }

    public void setPerUseCost(double perUseCost) {
        this.perUseCost = perUseCost;
    }

    public boolean isSetPerUseCost() {
        return perUseCost != null;
    }

    /**
     * Returns the weight of the group.
     */
    public double getWeight() {
        return weight == null ? 1.0 : weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isSetWeight() {
        return weight != null;
    }

    /**
     * Returns the multiplier of the staffing.
     */
    public double getAgentsMult() {
        return agentsMult == null ? 1.0 : agentsMult;
    }

    public void setAgentsMult(double agentsMult) {
        this.agentsMult = agentsMult;
    }

    public boolean isSetAgentsMult() {
        return agentsMult != null;
    }

    /**
     * Returns the multiplier of the service times.
     */
    public double getServiceTimesMult() {
        return serviceTimesMult == null ? 1.0 : serviceTimesMult;
    }

    public void setServiceTimesMult(double serviceTimesMult) {
        this.serviceTimesMult = serviceTimesMult;
    }

    public boolean isSetServiceTimesMult() {
        return serviceTimesMult != null;
    }

    /**
     * Returns the efficiency of the agents.
     */
    public double getEfficiency() {
        return efficiency == null ? 1.0 : efficiency;
    }

    public void setEfficiency(double efficiency) {
        this.efficiency = efficiency;
    }

    public boolean isSetEfficiency() {
        return efficiency != null;
    }

    /**
     * Returns the probability that an agent disconnects after a service.
     */
    public double getProbDisconnect() {
        return probDisconnect == null ? 0.0 : probDisconnect;
    }

    public void setProbDisconnect(double probDisconnect) {
        this.probDisconnect = probDisconnect;
    }

    public boolean isSetProbDisconnect() {
        return probDisconnect != null;
    }

    /**
     * Returns the duration of a disconnection.
     */
    public Duration getDisconnectTime() {
        return disconnectTime;
    }

    public void setDisconnectTime(Duration disconnectTime) {
        this.disconnectTime = disconnectTime;
    }

    public boolean isSetDisconnectTime() {
        return disconnectTime != null;
    }

    /**
     * Returns the minimal number of agents in each main period.
     */
    public int[] getMinAgents() {
        return minAgents;
    }

    public void setMinAgents(int[] minAgents) {
        this.minAgents = minAgents;
    }

    public boolean isSetMinAgents() {
        return minAgents != null;
    }

    /**
     * Returns the maximal number of agents in each main period.
     */
    public int[] getMaxAgents() {
        return maxAgents;
    }

    public void setMaxAgents(int[] maxAgents) {
        this.maxAgents = maxAgents;
    }

    public boolean isSetMaxAgents() {
        return maxAgents != null;
    }

    /**
     * Returns the probability that each agent is present in each main period.
     */
    public double[] getProbAgents() {
        return probAgents;
    }

    public void setProbAgents(double[] probAgents) {
        this.probAgents = probAgents;
    }

    public boolean isSetProbAgents() {
        return probAgents != null;
    }
}
