// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind.params;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A matrix of integers, one <tt>&lt;row&gt;</tt> element per row holding space-separated values;
 * rows may have different lengths.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "intArray")
public class IntArray {
    @XmlElement(name = "row")
    List<Row> rows;

    /**
     * Returns the live list of rows.
     */
    public List<Row> getRows() {
        if (rows == null) {
            rows = new ArrayList<Row>();
        }
        return rows;
    }

    /**
     * A row of the matrix.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "intArrayRow")
    public static class Row {
        @XmlValue
        @XmlList
        List<Integer> value;

        /**
         * Returns the live list of values of this row.
         */
        public List<Integer> getValue() {
            if (value == null) {
                value = new ArrayList<Integer>();
            }
            return value;
        }
    }
}
