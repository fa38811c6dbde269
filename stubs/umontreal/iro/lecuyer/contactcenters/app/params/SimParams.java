// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * Parameters common to every kind of simulation: the seed of the random streams, the report
 * settings and an optional CPU time limit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "simParams", propOrder = { "randomStreams", "report" })
public abstract class SimParams {
    @XmlElement(name = "randomStreams")
    protected RandomStreamsParams randomStreams;

    @XmlElement(name = "report")
    protected ReportParams report;

    @XmlAttribute(name = "cpuTimeLimit")
    protected Duration cpuTimeLimit;

    /**
     * Returns the random-stream parameters, never <tt>null</tt> (an empty element keeps the default seed).
     */
    public RandomStreamsParams getRandomStreams() {
        if (randomStreams == null) {
            randomStreams = new RandomStreamsParams();
        }
        return randomStreams;
    }

    /**
     * Returns the report parameters, never <tt>null</tt>.
     */
    public ReportParams getReport() {
        if (report == null) {
            report = new ReportParams();
        }
        return report;
    }

    /**
     * Returns the CPU time limit, or <tt>null</tt> if there is none.
     */
    public Duration getCpuTimeLimit() {
        return cpuTimeLimit;
    }
}
