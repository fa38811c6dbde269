// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.util.TimeUnit;
import umontreal.iro.lecuyer.xmlbind.params.BooleanArray;
import umontreal.iro.lecuyer.xmlbind.params.PropertiesParams;

/**
 * A multi-skill call centre (root element <tt>mskccParams</tt>): <tt>numPeriods</tt> main periods
 * of duration <tt>periodDuration</tt>, times in the unit
 * <tt>defaultUnit</tt>, the inbound call types, the agent groups, the router, the service-level
 * definitions, an optional shift matrix (shifts x main periods) and properties.
 */
@XmlRootElement(name = "mskccParams")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mskccParams", propOrder = { "xmlProperties", "inboundTypes", "agentGroups", "router",
        "serviceLevelParams", "shiftMatrix" })
public class CallCenterParams {
    @XmlAttribute(name = "defaultUnit", required = true)
    protected TimeUnit defaultUnit;

    @XmlAttribute(name = "periodDuration", required = true)
    protected Duration periodDuration;

    @XmlAttribute(name = "numPeriods", required = true)
    protected int numPeriods;

    @XmlTransient
    protected PropertiesParams properties;

    @XmlElement(name = "inboundType", required = true)
    protected List<InboundTypeParams> inboundTypes;

    @XmlElement(name = "agentGroup", required = true)
    protected List<AgentGroupParams> agentGroups;

    @XmlElement(name = "router", required = true)
    protected RouterParams router;

    @XmlElement(name = "serviceLevel", required = true)
    protected List<ServiceLevelParams> serviceLevelParams;

    @XmlElement(name = "shiftMatrix")
    protected BooleanArray shiftMatrix;

    public CallCenterParams() {}

    public TimeUnit getDefaultUnit() {
        return defaultUnit;
    }

    public Duration getPeriodDuration() {
        return periodDuration;
    }

    /**
     * Returns the number of main periods.
     */
    public int getNumPeriods() {
        return numPeriods;
    }

    /**
     * Returns the properties of the call centre, never <tt>null</tt>.
     */
    public PropertiesParams getProperties() {
        if (properties == null) {
            properties = new PropertiesParams();
        }
        return properties;
    }

    /**
     * Returns the live list of inbound call types.
     */
    public List<InboundTypeParams> getInboundTypes() {
        if (inboundTypes == null) {
            inboundTypes = new ArrayList<InboundTypeParams>();
        }
        return inboundTypes;
    }

    /**
     * Returns the live list of agent groups.
     */
    public List<AgentGroupParams> getAgentGroups() {
        if (agentGroups == null) {
            agentGroups = new ArrayList<AgentGroupParams>();
        }
        return agentGroups;
    }

    /**
     * Returns the router, never <tt>null</tt>.
     */
    public RouterParams getRouter() {
        if (router == null) {
            router = new RouterParams();
        }
        return router;
    }

    /**
     * Returns the live list of service-level definitions.
     */
    public List<ServiceLevelParams> getServiceLevelParams() {
        if (serviceLevelParams == null) {
            serviceLevelParams = new ArrayList<ServiceLevelParams>();
        }
        return serviceLevelParams;
    }

    /**
     * Returns the shift matrix, or <tt>null</tt> if none is given.
     */
    public BooleanArray getShiftMatrix() {
        return shiftMatrix;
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
