// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.model;

import java.util.ArrayList;
import java.util.List;

import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * The random streams of a model: one per random element (arrivals, service and patience times of
 * each type, agent and contact selection by the router), each a new MRG32k3a stream.
 */
public class RandomStreams {
    private final List<RandomStream> streams = new ArrayList<RandomStream>();
    private final RandomStream streamAgentSelection;
    private final RandomStream streamContactSelection;

    public RandomStreams() {
        streamAgentSelection = newStream();
        streamContactSelection = newStream();
    }

    /**
     * Creates a new stream and adds it to the streams of the model.
     */
    public RandomStream newStream() {
        RandomStream s = new MRG32k3a();
        streams.add(s);
        return s;
    }

    /**
     * Returns the stream used by routers to choose among agents.
     */
    public RandomStream getStreamAgentSelection() {
        return streamAgentSelection;
    }

    /**
     * Returns the stream used by routers to choose among waiting contacts.
     */
    public RandomStream getStreamContactSelection() {
        return streamContactSelection;
    }

    /**
     * Moves every stream back to the start of its current substream.
     */
    public void resetStartSubstream() {
        for (RandomStream s : streams) {
            s.resetStartSubstream();
        }
    }

    /**
     * Moves every stream to the start of its next substream.
     */
    public void resetNextSubstream() {
        for (RandomStream s : streams) {
            s.resetNextSubstream();
        }
    }
}
