// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.rng;

/**
 * The combined multiple recursive generator MRG32k3a of L'Ecuyer (1999). Its sequence is cut into streams of
 * 2^127 steps, each cut into substreams of 2^76 steps. Each new object is the next stream after the package
 * seed (default 12345 six times, see {@link #setPackageSeed(long[])}). The jump matrices are computed at class
 * initialisation by repeated squaring of the one-step matrices, in exact modular arithmetic.
 */
public class MRG32k3a implements RandomStream {
    static final long M1 = 4294967087L;
    static final long M2 = 4294944443L;
    private static final long A12 = 1403580L;
    private static final long A13N = 810728L;
    private static final long A21 = 527612L;
    private static final long A23N = 1370589L;
    private static final double NORM = 1.0 / (M1 + 1);

    /** One-step matrices of the two components, acting on the state (x[n-3], x[n-2], x[n-1]). */
    static final long[][] A1 = { { 0, 1, 0 }, { 0, 0, 1 }, { M1 - A13N, A12, 0 } };
    static final long[][] A2 = { { 0, 1, 0 }, { 0, 0, 1 }, { M2 - A23N, 0, A21 } };

    private static final long[][] A1P76 = powerOfTwo(A1, 76, M1);
    private static final long[][] A2P76 = powerOfTwo(A2, 76, M2);
    private static final long[][] A1P127 = powerOfTwo(A1, 127, M1);
    private static final long[][] A2P127 = powerOfTwo(A2, 127, M2);

    private static final long[] nextSeed = { 12345, 12345, 12345, 12345, 12345, 12345 };

    private final long[] streamStart = new long[6];
    private final long[] substreamStart = new long[6];
    private final long[] state = new long[6];

    /**
     * Creates a new stream, starting where the previous one created ends its 2^127 steps.
     */
    public MRG32k3a() {
        synchronized (MRG32k3a.class) {
            System.arraycopy(nextSeed, 0, streamStart, 0, 6);
            jump(nextSeed, A1P127, A2P127);
        }
        resetStartStream();
    }

    /**
     * Sets the seed of the next stream created. The first three values must be in [0, 4294967087), the last
     * three in [0, 4294944443), and neither triple may be all zeros.
     *
     * @param seed the six seeds
     */
    public static synchronized void setPackageSeed(long[] seed) {
        if (seed == null || seed.length < 6)
            throw new IllegalArgumentException("MRG32k3a needs a seed of 6 values");
        for (int i = 0; i < 6; i++)
            if (seed[i] < 0 || seed[i] >= (i < 3 ? M1 : M2))
                throw new IllegalArgumentException("MRG32k3a seed " + i + " out of range: " + seed[i]);
        if (seed[0] == 0 && seed[1] == 0 && seed[2] == 0 || seed[3] == 0 && seed[4] == 0 && seed[5] == 0)
            throw new IllegalArgumentException("MRG32k3a seeds 0-2 and 3-5 must not all be 0");
        System.arraycopy(seed, 0, nextSeed, 0, 6);
    }

    public void resetStartStream() {
        System.arraycopy(streamStart, 0, substreamStart, 0, 6);
        resetStartSubstream();
    }

    public void resetStartSubstream() {
        System.arraycopy(substreamStart, 0, state, 0, 6);
    }

    public void resetNextSubstream() {
        jump(substreamStart, A1P76, A2P76);
        resetStartSubstream();
    }

    public double nextDouble() {
        long p1 = (A12 * state[1] - A13N * state[0]) % M1;
        if (p1 < 0)
            p1 += M1;
        state[0] = state[1];
        state[1] = state[2];
        state[2] = p1;
        long p2 = (A21 * state[5] - A23N * state[3]) % M2;
        if (p2 < 0)
            p2 += M2;
        state[3] = state[4];
        state[4] = state[5];
        state[5] = p2;
        return p1 > p2 ? (p1 - p2) * NORM : (p1 - p2 + M1) * NORM;
    }

    public int nextInt(int i, int j) {
        return i + (int) (nextDouble() * (j - i + 1.0));
    }

    private static void jump(long[] s, long[][] a1, long[][] a2) {
        multiply(a1, s, 0, M1);
        multiply(a2, s, 3, M2);
    }

    /** Returns a*b mod m for 0 <= a, b < m < 2^32, exactly. */
    static long multiplyMod(long a, long b, long m) {
        return ((a >>> 16) * b % m * 65536 + (a & 0xFFFF) * b) % m;
    }

    /** Replaces s[off..off+2] by a*s[off..off+2] mod m. */
    static void multiply(long[][] a, long[] s, int off, long m) {
        long[] r = new long[3];
        for (int i = 0; i < 3; i++)
            for (int k = 0; k < 3; k++)
                r[i] = (r[i] + multiplyMod(a[i][k], s[off + k], m)) % m;
        System.arraycopy(r, 0, s, off, 3);
    }

    /** Returns a^(2^e) mod m, by squaring e times. */
    static long[][] powerOfTwo(long[][] a, int e, long m) {
        long[][] p = a;
        for (int t = 0; t < e; t++) {
            long[][] q = new long[3][3];
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++)
                    for (int k = 0; k < 3; k++)
                        q[i][j] = (q[i][j] + multiplyMod(p[i][k], p[k][j], m)) % m;
            p = q;
        }
        return p;
    }
}
