// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.xmlbind.params.PropertiesParams;

/**
 * An inbound call type: its arrival process, its service times (one default <tt>serviceTime</tt>
 * and optional ones for given agent groups), its patience time (none means no abandonment),
 * an optional region, the class of its rank function for the overflow-and-priority router,
 * and its properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "inboundType", propOrder = { "arrivalProcess", "serviceTime", "patienceTime", "xmlProperties" })
public class InboundTypeParams {
    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "region")
    protected String region;

    @XmlAttribute(name = "rankFunction")
    protected String rankFunction;

    @XmlElement(name = "arrivalProcess", required = true)
    protected ArrivalProcessParams arrivalProcess;

    @XmlElement(name = "serviceTime", required = true)
    protected List<TimeDistributionParams> serviceTime;

    @XmlElement(name = "patienceTime")
    protected TimeDistributionParams patienceTime;

    @XmlTransient
    protected PropertiesParams properties;

    public InboundTypeParams() {}

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public String getRankFunction() {
        return rankFunction;
    }

    public ArrivalProcessParams getArrivalProcess() {
        return arrivalProcess;
    }

    /**
     * Returns the live list of service-time distributions.
     */
    public List<TimeDistributionParams> getServiceTime() {
        if (serviceTime == null) {
            serviceTime = new ArrayList<TimeDistributionParams>();
        }
        return serviceTime;
    }

    /**
     * Returns the patience-time distribution, or <tt>null</tt> if calls never abandon.
     */
    public TimeDistributionParams getPatienceTime() {
        return patienceTime;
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
