// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Report settings: the level of the confidence intervals (a fraction, 0.95 by default).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reportParams")
public class ReportParams {
    @XmlAttribute(name = "confidenceLevel")
    protected double confidenceLevel = 0.95;

    public ReportParams() {}

    public double getConfidenceLevel() {
        return confidenceLevel;
    }
}
