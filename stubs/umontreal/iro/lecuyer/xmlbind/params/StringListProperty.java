// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

/**
 * A property whose value is a list of space-separated strings, given in the attribute <tt>value</tt>.
 * Its value in the property maps is a <tt>String[]</tt>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringListProperty")
public class StringListProperty extends AbstractProperty {
    @XmlAttribute(name = "value", required = true)
    @XmlList
    protected String[] value;

    public StringListProperty() {}

    @Override
    public Object getObjectValue() {
        return value;
    }
}
