// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind.params;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A property whose value is a matrix of numbers, given as <tt>&lt;row&gt;</tt> elements.
 * Its value in the property maps is the {@link DoubleArray} itself.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "numberArrayProperty")
public class NumberArrayProperty extends AbstractProperty {
    @XmlElement(name = "row")
    List<DoubleArray.Row> rows;

    public NumberArrayProperty() {}

    /**
     * Returns the value; the array shares its rows with this property.
     */
    public DoubleArray getValue() {
        if (rows == null) {
            rows = new ArrayList<DoubleArray.Row>();
        }
        DoubleArray a = new DoubleArray();
        a.rows = rows;
        return a;
    }

    public void setValue(DoubleArray v) {
        rows = v == null ? null : v.getRows();
    }

    @Override
    public Object getObjectValue() {
        return getValue();
    }
}
