// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;
import umontreal.iro.lecuyer.xmlbind.params.DurationArray;

/**
 * A service-level definition: the acceptable waiting times <tt>awt</tt> (durations) and the
 * targets <tt>target</tt> (fractions), one row per call type plus a last row for all types (when
 * there are several types), one column per main period plus a last column for the whole horizon
 * (when there are several periods). A matrix with a single row or column applies to all of them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serviceLevel", propOrder = { "awt", "target" })
public class ServiceLevelParams {
    @XmlAttribute(name = "name")
    protected String name;

    @XmlElement(name = "awt", required = true)
    protected DurationArray awt;

    @XmlElement(name = "target", required = true)
    protected DoubleArray target;

    public ServiceLevelParams() {}

    public DurationArray getAwt() {
        return awt;
    }

    public DoubleArray getTarget() {
        return target;
    }

    public void setTarget(DoubleArray target) {
        this.target = target;
    }
}
