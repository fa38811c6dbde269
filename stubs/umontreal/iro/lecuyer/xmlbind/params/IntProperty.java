// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A property whose value is an integer, given in the attribute <tt>value</tt>.
 * Its value in the property maps is a <tt>Integer</tt>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "intProperty")
public class IntProperty extends AbstractProperty {
    @XmlAttribute(name = "value", required = true)
    protected Integer value;

    public IntProperty() {}

    @Override
    public Object getObjectValue() {
        return value;
    }
}
