// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A property whose value is a number, given in the attribute <tt>value</tt>.
 * Its value in the property maps is a <tt>Double</tt>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "doubleProperty")
public class DoubleProperty extends AbstractProperty {
    @XmlAttribute(name = "value", required = true)
    protected Double value;

    public DoubleProperty() {}

    @Override
    public Object getObjectValue() {
        return value;
    }
}
