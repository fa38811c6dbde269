// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind.params;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A property whose value is a matrix of booleans, given as <tt>&lt;row&gt;</tt> elements.
 * Its value in the property maps is the {@link BooleanArray} itself.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "booleanArrayProperty")
public class BooleanArrayProperty extends AbstractProperty {
    @XmlElement(name = "row")
    List<BooleanArray.Row> rows;

    public BooleanArrayProperty() {}

    /**
     * Returns the value; the array shares its rows with this property.
     */
    public BooleanArray getValue() {
        if (rows == null) {
            rows = new ArrayList<BooleanArray.Row>();
        }
        BooleanArray a = new BooleanArray();
        a.rows = rows;
        return a;
    }

    @Override
    public Object getObjectValue() {
        return getValue();
    }
}
