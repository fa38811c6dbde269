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
import javax.xml.datatype.Duration;

/**
 * A matrix of durations (xs:duration), one <tt>&lt;row&gt;</tt> element per row holding space-separated values;
 * rows may have different lengths.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "durationArray")
public class DurationArray {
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
    @XmlType(name = "durationArrayRow")
    public static class Row {
        @XmlValue
        @XmlList
        List<Duration> value;

        /**
         * Returns the live list of values of this row.
         */
        public List<Duration> getValue() {
            if (value == null) {
                value = new ArrayList<Duration>();
            }
            return value;
        }
    }
}
