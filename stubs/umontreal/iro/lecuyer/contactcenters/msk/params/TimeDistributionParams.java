// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.Duration;

/**
 * The distribution of a service or patience time: its kind and its <tt>mean</tt> in each main
 * period (a list of durations, or one duration for all periods). For a service time,
 * <tt>group</tt> restricts it to the agent group of that index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "timeDistribution")
public class TimeDistributionParams {
    @XmlAttribute(name = "distribution")
    @XmlJavaTypeAdapter(DistributionAdapter.class)
    protected TimeDistributionType distribution;

    @XmlAttribute(name = "mean", required = true)
    @XmlList
    protected List<Duration> mean;

    @XmlAttribute(name = "group")
    protected Integer group;

    public TimeDistributionParams() {}

    /**
     * Returns the kind of distribution, exponential by default.
     */
    public TimeDistributionType getDistribution() {
        return distribution == null ? TimeDistributionType.EXPONENTIAL : distribution;
    }

    /**
     * Returns the live list of means.
     */
    public List<Duration> getMean() {
        if (mean == null) {
            mean = new ArrayList<Duration>();
        }
        return mean;
    }

    /**
     * Returns the agent group this service time applies to, or <tt>null</tt> for the default.
     */
    public Integer getGroup() {
        return group;
    }

    /**
     * Reads a kind of distribution by its name; an unknown name is an invalid value, not a missing one.
     */
    static class DistributionAdapter extends XmlAdapter<String, TimeDistributionType> {
        public TimeDistributionType unmarshal(String name) {
            return TimeDistributionType.valueOf(name.trim());
        }

        public String marshal(TimeDistributionType type) {
            return type == null ? null : type.name();
        }
    }
}
