// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;
import umontreal.iro.lecuyer.xmlbind.params.DurationArray;
import umontreal.iro.lecuyer.xmlbind.params.IntArray;
import umontreal.iro.lecuyer.xmlbind.params.PropertiesParams;

/**
 * The router: its policy name and its routing tables. <tt>ranksTG</tt> (types x groups) and
 * <tt>ranksGT</tt> (groups x types) hold priorities (smaller is preferred, <tt>INF</tt> means
 * never); <tt>weightsTG</tt>/<tt>weightsGT</tt> break ties; <tt>delaysGT</tt> holds the minimal
 * waiting times before a group takes a queued call of a type; <tt>typeToGroupMap</tt> and
 * <tt>groupToTypeMap</tt> list groups (types) in order of preference. Missing tables are derived
 * from the others (see {@link RoutingTableSources}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "router", propOrder = { "ranksTG", "ranksGT", "weightsTG", "weightsGT", "delaysGT",
        "typeToGroupMap", "groupToTypeMap", "xmlRoutingTableSources", "xmlProperties" })
public class RouterParams {
    @XmlAttribute(name = "routerPolicy", required = true)
    protected String routerPolicy;

    @XmlAttribute(name = "localSpecOverflowDelay")
    protected Duration localSpecOverflowDelay;

    @XmlElement(name = "ranksTG")
    protected DoubleArray ranksTG;

    @XmlElement(name = "ranksGT")
    protected DoubleArray ranksGT;

    @XmlElement(name = "weightsTG")
    protected DoubleArray weightsTG;

    @XmlElement(name = "weightsGT")
    protected DoubleArray weightsGT;

    @XmlElement(name = "delaysGT")
    protected DurationArray delaysGT;

    @XmlElement(name = "typeToGroupMap")
    protected IntArray typeToGroupMap;

    @XmlElement(name = "groupToTypeMap")
    protected IntArray groupToTypeMap;

    @XmlTransient
    protected RoutingTableSources routingTableSources;

    @XmlTransient
    protected PropertiesParams properties;

    public RouterParams() {}

    public String getRouterPolicy() {
        return routerPolicy;
    }

    public void setRouterPolicy(String routerPolicy) {
        this.routerPolicy = routerPolicy;
    }

    /**
     * Returns the overflow delay between regions, or <tt>null</tt>.
     */
    public Duration getLocalSpecOverflowDelay() {
        return localSpecOverflowDelay;
    }

    public DoubleArray getRanksTG() {
        return ranksTG;
    }

    public void setRanksTG(DoubleArray ranksTG) {
        this.ranksTG = ranksTG;
    }

    public DoubleArray getRanksGT() {
        return ranksGT;
    }

    public void setRanksGT(DoubleArray ranksGT) {
        this.ranksGT = ranksGT;
    }

    public DoubleArray getWeightsTG() {
        return weightsTG;
    }

    public void setWeightsTG(DoubleArray weightsTG) {
        this.weightsTG = weightsTG;
    }

    public DoubleArray getWeightsGT() {
        return weightsGT;
    }

    public void setWeightsGT(DoubleArray weightsGT) {
        this.weightsGT = weightsGT;
    }

    public DurationArray getDelaysGT() {
        return delaysGT;
    }

    public void setDelaysGT(DurationArray delaysGT) {
        this.delaysGT = delaysGT;
    }

    public IntArray getTypeToGroupMap() {
        return typeToGroupMap;
    }

    public void setTypeToGroupMap(IntArray typeToGroupMap) {
        this.typeToGroupMap = typeToGroupMap;
    }

    public IntArray getGroupToTypeMap() {
        return groupToTypeMap;
    }

    public void setGroupToTypeMap(IntArray groupToTypeMap) {
        this.groupToTypeMap = groupToTypeMap;
    }

    /**
     * Returns the sources of the derived tables, never <tt>null</tt>.
     */
    public RoutingTableSources getRoutingTableSources() {
        if (routingTableSources == null) {
            routingTableSources = new RoutingTableSources();
        }
        return routingTableSources;
    }

    public void setRoutingTableSources(RoutingTableSources routingTableSources) {
        this.routingTableSources = routingTableSources;
    }

    /**
     * Returns the properties, never <tt>null</tt>.
     */
    public PropertiesParams getProperties() {
        if (properties == null) {
            properties = new PropertiesParams();
        }
        return properties;
    }

    public void setProperties(PropertiesParams properties) {
        this.properties = properties;
    }

    /**
     * The routing-table sources as written to XML: left out when none is set.
     */
    @XmlElement(name = "routingTableSources")
    private RoutingTableSources getXmlRoutingTableSources() {
        if (routingTableSources == null
                || routingTableSources.getRanksTG() == null && routingTableSources.getTypeToGroupMap() == null) {
            return null;
        }
        return routingTableSources;
    }

    @SuppressWarnings("unused")
    private void setXmlRoutingTableSources(RoutingTableSources v) {
        routingTableSources = v;
    }

    /**
     * The properties as written to XML: left out when empty.
     */
    @XmlElement(name = "properties")
    private PropertiesParams getXmlProperties() {
        return properties == null || !properties.isSetPropertyList() ? null : properties;
    }

    @SuppressWarnings("unused")
    private void setXmlProperties(PropertiesParams v) {
        properties = v;
    }
}
