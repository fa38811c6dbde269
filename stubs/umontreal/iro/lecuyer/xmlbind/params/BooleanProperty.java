// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A property whose value is a boolean, given in the attribute <tt>value</tt>.
 * Its value in the property maps is a <tt>Boolean</tt>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "booleanProperty")
public class BooleanProperty extends AbstractProperty {
    @XmlAttribute(name = "value", required = true)
    protected Boolean value;

    public BooleanProperty() {}

    @Override
    public Object getObjectValue() {
        return value;
    }
}
