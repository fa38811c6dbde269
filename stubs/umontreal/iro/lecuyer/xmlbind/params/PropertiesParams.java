// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind.params;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of named properties of several kinds, e.g.
 * <pre>
 * &lt;properties&gt;
 *   &lt;numberArray name="minIdleAgentsGT"&gt;&lt;row&gt;0 1&lt;/row&gt;&lt;row&gt;INF 0&lt;/row&gt;&lt;/numberArray&gt;
 *   &lt;intList name="shiftLengths" value="8 8 4"/&gt;
 *   &lt;duration name="checkedPeriodDuration" value="PT10M"/&gt;
 * &lt;/properties&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "properties")
public class PropertiesParams {
    @XmlElements({
        @XmlElement(name = "numberArray", type = NumberArrayProperty.class),
        @XmlElement(name = "booleanArray", type = BooleanArrayProperty.class),
        @XmlElement(name = "numberList", type = NumberListProperty.class),
        @XmlElement(name = "intList", type = IntListProperty.class),
        @XmlElement(name = "stringList", type = StringListProperty.class),
        @XmlElement(name = "int", type = IntProperty.class),
        @XmlElement(name = "double", type = DoubleProperty.class),
        @XmlElement(name = "boolean", type = BooleanProperty.class),
        @XmlElement(name = "duration", type = DurationProperty.class)
    })
    protected List<AbstractProperty> propertyList;

    public PropertiesParams() {}

    /**
     * Returns the live list of properties.
     */
    public List<AbstractProperty> getPropertyList() {
        if (propertyList == null) {
            propertyList = new ArrayList<AbstractProperty>();
        }
        return propertyList;
    }

    public boolean isSetPropertyList() {
        return propertyList != null && !propertyList.isEmpty();
    }

    /**
     * Returns a map from property names to their values (see {@link AbstractProperty#getObjectValue()}).
     */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (AbstractProperty p : getPropertyList()) {
            m.put(p.getName(), p.getObjectValue());
        }
        return m;
    }
}
