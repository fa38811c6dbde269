// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simulation by independent replications over the whole finite horizon (all main periods).
 */
@XmlRootElement(name = "repSimParams")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "repSimParams")
public class RepSimParams extends SimParams {
    @XmlAttribute(name = "minReplications", required = true)
    protected int minReplications = 1;

    public RepSimParams() {}

    /**
     * Returns the number of replications.
     */
    public int getMinReplications() {
        return minReplications;
    }

    public void setMinReplications(int minReplications) {
        this.minReplications = minReplications;
    }
}
