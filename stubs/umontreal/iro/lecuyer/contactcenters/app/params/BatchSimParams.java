// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * Simulation of one main period in steady state by batch means: <tt>warmupBatches</tt> batches
 * are discarded, then <tt>minBatches</tt> batches of length <tt>batchSize</tt> are collected.
 */
@XmlRootElement(name = "batchSimParams")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "batchSimParams")
public class BatchSimParams extends SimParams {
    @XmlAttribute(name = "batchSize", required = true)
    protected Duration batchSize;

    @XmlAttribute(name = "minBatches", required = true)
    protected int minBatches = 1;

    @XmlAttribute(name = "warmupBatches")
    protected int warmupBatches = 0;

    @XmlAttribute(name = "currentPeriod")
    protected int currentPeriod = 0;

    public BatchSimParams() {}

    public Duration getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(Duration batchSize) {
        this.batchSize = batchSize;
    }

    public int getMinBatches() {
        return minBatches;
    }

    public int getWarmupBatches() {
        return warmupBatches;
    }

    /**
     * Returns the main period (0-based) whose parameters are simulated.
     */
    public int getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(int currentPeriod) {
        this.currentPeriod = currentPeriod;
    }
}
