package umontreal.iro.lecuyer.rng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MRG32k3aTest {
    private static final long[] SEED = { 12345, 12345, 12345, 12345, 12345, 12345 };

    /**
     * First outputs with the seed 12345 (six times), from the published recurrence and its 2^76 and 2^127 step
     * jumps computed separately with exact integer matrix powers.
     */
    @Test
    public void recurrenceAndJumps() {
        MRG32k3a.setPackageSeed(SEED);
        MRG32k3a s1 = new MRG32k3a();
        MRG32k3a s2 = new MRG32k3a();
        assertEquals(0.12701112204657714, s1.nextDouble(), 1e-15);
        assertEquals(0.3185275653967945, s1.nextDouble(), 1e-15);
        s1.resetNextSubstream();
        assertEquals(0.07939898979733462, s1.nextDouble(), 1e-15);
        assertEquals(0.7595818622487195, s2.nextDouble(), 1e-15);
        s2.resetNextSubstream();
        assertEquals(0.9185463264718735, s2.nextDouble(), 1e-15);
    }

    /** Common random numbers: the same package seed gives the same streams, and resets replay them. */
    @Test
    public void streamsAreReproducible() {
        long[] seed = { 1, 2, 3, 4, 5, 6 };
        MRG32k3a.setPackageSeed(seed);
        RandomStream a = new MRG32k3a();
        RandomStream next = new MRG32k3a();
        MRG32k3a.setPackageSeed(seed);
        RandomStream b = new MRG32k3a();
        double[] first = new double[100];
        for (int i = 0; i < first.length; i++) {
            first[i] = a.nextDouble();
            assertEquals(first[i], b.nextDouble(), 0);
        }
        assertNotEquals(first[0], next.nextDouble(), 0);
        a.resetNextSubstream();
        b.resetNextSubstream();
        double u = a.nextDouble();
        assertEquals(u, b.nextDouble(), 0);
        a.resetStartSubstream();
        assertEquals(u, a.nextDouble(), 0);
        a.resetStartStream();
        for (int i = 0; i < first.length; i++)
            assertEquals(first[i], a.nextDouble(), 0);
    }

    /** nextInt(i, j) draws from {i, ..., j}, both ends included, as the shuffles and tie-breaks need. */
    @Test
    public void nextIntCoversInclusiveRange() {
        RandomStream s = new MRG32k3a();
        int[] count = new int[3];
        for (int n = 0; n < 3000; n++)
            count[s.nextInt(4, 6) - 4]++;
        for (int c : count)
            assertTrue(c > 800);
        assertEquals(7, s.nextInt(7, 7));
    }
}
