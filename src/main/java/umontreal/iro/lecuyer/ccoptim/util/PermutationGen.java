package umontreal.iro.lecuyer.ccoptim.util;

import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * Generate a vector permutation of a given vector of distinct integers or
 * reals.
 * 
 * 
 * 
 */
public class PermutationGen {

	private RandomStream stream;

	/**
	 * Constructor. Creates a new generator using a MRG32k3a stream.
	 */
	public PermutationGen() {
		this.stream = new MRG32k3a();
	}

	/**
	 * Constructor. Creates a new generator using the given stream.
	 */
	public PermutationGen(RandomStream s) {
		if (s == null) {
			throw new NullPointerException("No random stream has been given to " + "the permutation object!");
		}
		this.stream = s;
	}

	/**
	 * Takes a vector of distinct reals t[0 .. t.length - 1] and returns a
	 * permutation of these.
	 * 
	 * @param t
	 *           input vector
	 * @return vector <code>t</code> after permutation
	 */
	public double[] permute(double[] t) {
		// An empty array gives j = -1 and is rejected by the j < i check.
		return permute(t, 0, t.length - 1);
	}

	/**
	 * Takes an extended vector of distinct doubles t[0 .. t.length - 1], and
	 * returns the same vector with a permutation of t[i .. j] and leaves
	 * values from t[0 .. i-1] and t[j+1 .. t.length -1] intact.
	 * 
	 * @param t
	 *           input vector
	 * @param i
	 *           first element
	 * @param j
	 *           last element
	 * @return permutation
	 */
	public double[] permute(double[] t, int i, int j) {
		if (i < 0)
			throw new IllegalArgumentException("i must be greater or equal than 0");
		if (j < i)
			throw new IllegalArgumentException("j must be greater or equal than i");
		double[] permu = new double[t.length];
		// The input is copied. The returned array is new and t is left unchanged.
		System.arraycopy(t, 0, permu, 0, t.length);
		for (int k = i; k <= j; k++) {
			// nextInt(k, j) includes both ends, so element k may stay in place. Each position of
			// t[i..j] swaps with a uniform later position.
			int ind = this.stream.nextInt(k, j);
			double temp = permu[ind];
			permu[ind] = permu[k];
			permu[k] = temp;
		}
		return permu;
	}

	/**
	 * Takes an vector of distinct integers t[0 .. t.length - 1], and returns a
	 * permutation of these.
	 *
	 * @param t input vector
	 * @return vector <code>t</code> after permutation
	 */
	public int[] permute(int[] t) {
		return permute(t, 0, t.length - 1);
	}

	/**
	 * Takes an extended vector of distinct integers t[0 .. t.length - 1], and
	 * returns the same vector with a permutation of t[i .. j] and leaves
	 * values from t[0 .. i-1] and t[j+1 .. t.length -1] intact.
	 * 
	 * @param t input vector
	 * @param i first element
	 * @param j last element
	 * @return t permutation
	 */
	public int[] permute(int[] t, int i, int j) {
		if (i < 0)
			throw new IllegalArgumentException("i must be greater or equal than 0");
		if (j < i)
			throw new IllegalArgumentException("j must be greater or equal than i");
		int[] permu = new int[t.length];
		for (int k = 0; k < t.length; k++) {
			permu[k] = t[k];
		}
		for (int k = i; k <= j; k++) {
			// Indices above t.length - 1 throw ArrayIndexOutOfBoundsException. Only t[i..j] are
			// shuffled.
			int ind = this.stream.nextInt(k, j);
			int temp = permu[ind];
			permu[ind] = permu[k];
			permu[k] = temp;
		}
		return permu;
	}
}
