// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.hups;

/**
 * Walks through the points of a {@link PointSet}.
 */
public interface PointSetIterator {

    /**
     * Puts the first d coordinates of the current point in p, moves to the next point, and returns the index of
     * the point given.
     */
    int nextPoint(double[] p, int d);
}
