// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A named property of a property list (see {@link PropertiesParams}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractProperty")
public abstract class AbstractProperty {
    @XmlAttribute(name = "name", required = true)
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the value of this property as the model hands it out in its property maps.
     */
    public abstract Object getObjectValue();
}
