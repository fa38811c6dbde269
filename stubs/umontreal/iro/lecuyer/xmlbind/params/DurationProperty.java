// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * A property whose value is a duration (xs:duration), given in the attribute <tt>value</tt>.
 * Its value in the property maps is a <tt>javax.xml.datatype.Duration</tt>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "durationProperty")
public class DurationProperty extends AbstractProperty {
    @XmlAttribute(name = "value", required = true)
    protected Duration value;

    public DurationProperty() {}

    @Override
    public Object getObjectValue() {
        return value;
    }
}
