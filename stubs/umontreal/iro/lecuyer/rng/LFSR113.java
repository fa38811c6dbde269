// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.rng;

/**
 * The combined Tausworthe generator LFSR113 of L'Ecuyer (1999), with four components. The starting points of
 * its stream and substreams are drawn from an {@link MRG32k3a} stream of its own, so each new object is a new
 * stream.
 */
public class LFSR113 implements RandomStream {
    private static final long[] MIN_SEED = { 2, 8, 16, 128 };
    private final RandomStream seeder = new MRG32k3a();
    private final int[] substreamStart = new int[4];
    private final int[] z = new int[4];

    /**
     * Creates a new stream.
     */
    public LFSR113() {
        resetStartStream();
    }

    public void resetStartStream() {
        seeder.resetStartStream();
        resetNextSubstream();
    }

    public void resetStartSubstream() {
        System.arraycopy(substreamStart, 0, z, 0, 4);
    }

    public void resetNextSubstream() {
        for (int i = 0; i < 4; i++) {
            long s = (long) (seeder.nextDouble() * 4294967296.0);
            substreamStart[i] = (int) (s < MIN_SEED[i] ? s + MIN_SEED[i] : s);
        }
        resetStartSubstream();
    }

    public double nextDouble() {
        int b = ((z[0] << 6) ^ z[0]) >>> 13;
        z[0] = ((z[0] & 0xFFFFFFFE) << 18) ^ b;
        b = ((z[1] << 2) ^ z[1]) >>> 27;
        z[1] = ((z[1] & 0xFFFFFFF8) << 2) ^ b;
        b = ((z[2] << 13) ^ z[2]) >>> 21;
        z[2] = ((z[2] & 0xFFFFFFF0) << 7) ^ b;
        b = ((z[3] << 3) ^ z[3]) >>> 12;
        z[3] = ((z[3] & 0xFFFFFF80) << 13) ^ b;
        // the 32 output bits plus half a step, strictly inside (0,1)
        return ((z[0] ^ z[1] ^ z[2] ^ z[3]) & 0xFFFFFFFFL) * 2.3283064365386963e-10 + 1.1641532182693481e-10;
    }

    public int nextInt(int i, int j) {
        return i + (int) (nextDouble() * (j - i + 1.0));
    }
}
