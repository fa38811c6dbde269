// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.hups;

import java.util.NoSuchElementException;

import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * A finite set of points in the unit hypercube.
 */
public abstract class PointSet {

    public abstract int getNumPoints();

    /**
     * Returns coordinate j of point i.
     */
    public abstract double getCoordinate(int i, int j);

    /**
     * Randomises the points with random numbers from s.
     */
    public abstract void addRandomShift(RandomStream s);

    /**
     * Returns an iterator starting at the first point.
     */
    public PointSetIterator iterator() {
        // This iterator only gives whole points and is not a RandomStream, unlike the SSJ
        // PointSetIterator.
        return new PointSetIterator() {
            private int cur = 0;

            public int nextPoint(double[] p, int d) {
                if (cur >= getNumPoints())
                    throw new NoSuchElementException("No more points");
                for (int j = 0; j < d; j++)
                    p[j] = getCoordinate(cur, j);
                return cur++;
            }
        };
    }
}
