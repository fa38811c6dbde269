// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

/**
 * The seed of the random streams of a simulation: six space-separated integers of the MRG32k3a
 * generator, e.g. <tt>&lt;randomStreams seed="12345 12345 12345 12345 12345 12345"/&gt;</tt>.
 * Without a seed, the generator's default seed is kept.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "randomStreams")
public class RandomStreamsParams {
    @XmlAttribute(name = "seed")
    @XmlList
    protected long[] seed;

    public RandomStreamsParams() {}

    /**
     * Returns the seed, or <tt>null</tt> if none is given.
     */
    public long[] getSeed() {
        return seed;
    }
}
