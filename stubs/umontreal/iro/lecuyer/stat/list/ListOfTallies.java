// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.stat.list;

import java.util.ArrayList;

import umontreal.iro.lecuyer.stat.Tally;
import umontreal.iro.lecuyer.stat.TallyStore;

/**
 * A list of tallies that collect vectors of observations, one coordinate per tally.
 */
public class ListOfTallies<E extends Tally> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    /**
     * Returns a list of size tallies that keep their observations.
     */
    public static ListOfTallies<TallyStore> createWithTallyStore(int size) {
        ListOfTallies<TallyStore> list = new ListOfTallies<>();
        for (int i = 0; i < size; i++)
            list.add(new TallyStore());
        return list;
    }

    /**
     * Adds x[i] to tally i, for each i.
     */
    public void add(double[] x) {
        // SSJ rejects arrays whose length differs from size(); here extra values are ignored.
        for (int i = 0; i < size(); i++)
            get(i).add(x[i]);
    }

    /**
     * Puts the average of tally i in r[i], for each i.
     */
    public void average(double[] r) {
        for (int i = 0; i < size(); i++)
            r[i] = get(i).average();
    }

    /**
     * Returns the sample covariance of the observations of tallies i and j, which must be {@link TallyStore}s.
     */
    public double covariance(int i, int j) {
        return ((TallyStore) get(i)).covariance((TallyStore) get(j));
    }
}
