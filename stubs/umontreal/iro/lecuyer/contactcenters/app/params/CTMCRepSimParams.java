// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * Simulation of the continuous-time Markov chain of one period by independent replications of
 * length <tt>timeHorizon</tt>.
 */
@XmlRootElement(name = "ctmcRepSimParams")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ctmcRepSimParams")
public class CTMCRepSimParams extends SimParams {
    @XmlAttribute(name = "minReplications", required = true)
    protected int minReplications = 1;

    @XmlAttribute(name = "timeHorizon", required = true)
    protected Duration timeHorizon;

    public CTMCRepSimParams() {}

    public int getMinReplications() {
        return minReplications;
    }

    public void setMinReplications(int minReplications) {
        this.minReplications = minReplications;
    }

    /**
     * Returns the length of each replication.
     */
    public Duration getTimeHorizon() {
        return timeHorizon;
    }
}
