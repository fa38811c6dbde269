// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.rng;

/**
 * A stream of uniform random numbers, split into substreams.
 */
public interface RandomStream {

    /**
     * Returns a uniform random number strictly inside (0,1) and advances the stream by one step.
     */
    double nextDouble();

    /**
     * Returns a random integer uniformly distributed over {i, ..., j}, both ends included.
     */
    int nextInt(int i, int j);

    /**
     * Goes back to the start of the stream (and of its first substream).
     */
    void resetStartStream();

    /**
     * Goes back to the start of the current substream.
     */
    void resetStartSubstream();

    /**
     * Goes to the start of the next substream.
     */
    void resetNextSubstream();
}
