// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.randvar;

import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Generates integers uniformly distributed over {i, ..., j}.
 */
public class UniformIntGen {
    private final RandomStream stream;
    private final int i;
    private final int j;

    public UniformIntGen(RandomStream s, int i, int j) {
        this.stream = s;
        this.i = i;
        this.j = j;
    }

    public int nextInt() {
        return stream.nextInt(i, j);
    }
}
