/*
 * Compares service levels for a larger queue, with arrival rate 37, service rate 1 and 40 agents,
 * over a shared grid of acceptable waiting times. ErlangC.getServiceLevel gives the reference row.
 * Three approximation classes are then each built for D in {50, 200, 1000}, evaluated at every
 * grid point, and printed as comma-separated rows. After each approximation row comes a row of
 * pointwise differences against the reference. Those differences rely on the reference array and
 * the approximation arrays being indexed by the same grid.
 */
package umontreal.iro.lecuyer.ccoptim.approx.test;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangC;

/**
 * Test for Erlang C dynamic approximation
 */

public class ErlangCTest2 {

	private double time;
	private double intervalTime;
	/**
	 * Number of grid points, derived once in the constructor and used to size every array in
	 * test().
	 */
	private int numInterval;

	// parameters
	private double arrivalRate;
	private double serviceRate;
	private int numAgents;

	public ErlangCTest2(double time, double intervalTime) {
		this.time = 0;
		this.intervalTime = 0;
		numInterval = 0;

		// parameters
		arrivalRate = 37.0;
		serviceRate = 1.0;
		this.numAgents = 40;

		this.time = time;
		this.intervalTime = intervalTime;

		// A step no longer than the horizon guarantees at least two grid points when the step is
		// positive.
		if (intervalTime > time) {
			throw new IllegalArgumentException(
					"interval time cannot be greater than the total time length !");
		}
		// Worked value: main passes 3.0 and 0.1, giving 30 + 1 = 31 points, from 0.0 to 3.0.
		numInterval = (int) Math.floor(time / intervalTime) + 1;
	}

	public void test() {
		System.out.println("[ Test 2 : Figure 3b ]");
		System.out.println("Arrival rate : " + arrivalRate);
		System.out.println("Service rate : " + serviceRate);
		System.out.println("Number of agents : " + numAgents);

		System.out.println("\nTime : " + time);
		System.out.println("Interval time : " + intervalTime);
		System.out.println("Number of intervals : " + numInterval);

		// AWT
		double awt[] = new double[numInterval];
		// The grid is built from the index, so its last value is (numInterval - 1) * intervalTime,
		// which does not exceed time.
		for (int i = 0; i < numInterval; i++)
			awt[i] = i * intervalTime;

		System.out.print("\nAWT-axis : \n[");
		for (int i = 0; i < numInterval; i++)
			System.out.printf("%.1f%s", awt[i],
					(i < numInterval - 1) ? ", " : "]\n");

		// Erlang C service levels for each AWT
		double erlangC[] = new double[numInterval];
		// The reference values are kept in an array so that each approximation can later be
		// subtracted from them point by point.
		for (int i = 0; i < numInterval; i++) {
			erlangC[i] = ErlangC.getServiceLevel(arrivalRate, serviceRate,
					numAgents, awt[i]);
		}

		System.out.print("\nErlangC SL : \n[");
		for (int i = 0; i < numInterval; i++) {
			// The ternary picks a comma after every value except the last, which closes the
			// bracket and ends the line.
			System.out.printf("%.6f%s", erlangC[i],
					(i < numInterval - 1) ? ", " : "]\n");
		}

		int D1[] = { 50, 200, 1000 };

		// gamma = 3u*N / (4*arrivalRate) * D^(9/10)
		double gamma[] = new double[D1.length];
		for (int i = 0; i < gamma.length; i++) {
			// The factor is 3 * 1 * 40 / (4 * 37) = 120/148, about 0.811, so D = 50, 200 and 1000
			// give gamma of about 27.4, 95.5 and 406.4.
			gamma[i] = (3 * serviceRate * numAgents) / (4 * arrivalRate)
					* Math.pow(D1[i], 0.9);
		}

		System.out.println("\nGenerating results from paper : ");

		ErlangCWaitApprox origApprox = null;
		double origApproxSL[][] = new double[D1.length][numInterval];
		// One approximation object is built per (D, gamma) pair, with its two fields set before it
		// is queried.
		for (int i = 0; i < D1.length; i++) {
			origApprox = new ErlangCWaitApprox(arrivalRate, serviceRate,
					numAgents, D1[i], gamma[i]);
			origApprox.verbose = false;
			origApprox.cplexSolve = true;

			for (int j = 0; j < numInterval; j++) {
				origApproxSL[i][j] = origApprox.computeServiceLevel(awt[j]);
			}

			System.out.print("\nD = " + D1[i] + ", gamma = " + gamma[i]
					+ " : \n[");
			for (int j = 0; j < numInterval; j++) {
				System.out.printf("%.6f%s", origApproxSL[i][j],
						(j < numInterval - 1) ? ", " : "]\n");
			}

			// The printed value is approximation minus reference, so its sign shows whether the
			// approximation lies above or below ErlangC at that point.
			System.out.print("Abs. error (approx - erlangC) : " +
					"\n[");
			for (int j = 0; j < numInterval; j++) {
				System.out.printf("%.6f%s", origApproxSL[i][j] - erlangC[j],
						(j < numInterval - 1) ? ", " : "]\n");
			}
		}

		System.out.println("\n\nGenerating my approximation results : ");

		ErlangCWaitApprox newApprox = null;
		double newApproxSL[][] = new double[D1.length][numInterval];
		for (int i = 0; i < D1.length; i++) {
			// ErlangCWaitApprox2 is stored in an ErlangCWaitApprox variable, so it is a subtype
			// sharing the same fields and computeServiceLevel call.
			newApprox = new ErlangCWaitApprox2(arrivalRate, serviceRate,
					numAgents, D1[i], gamma[i]);
			newApprox.verbose = false;
			newApprox.cplexSolve = true;

			for (int j = 0; j < numInterval; j++) {
				newApproxSL[i][j] = newApprox.computeServiceLevel(awt[j]);
			}

			System.out.print("\nD = " + D1[i] + ", gamma = " + gamma[i]
					+ " : \n[");
			for (int j = 0; j < numInterval; j++) {
				System.out.printf("%.6f%s", newApproxSL[i][j],
						(j < numInterval - 1) ? ", " : "]\n");
			}

			System.out.print("Abs. error (approx - erlangC) : \n[");
			for (int j = 0; j < numInterval; j++) {
				System.out.printf("%.6f%s", newApproxSL[i][j] - erlangC[j],
						(j < numInterval - 1) ? ", " : "]\n");
			}
		}

		System.out
				.println("\n\nGenerating my approximation 2 results : ");

		ErlangCWaitApprox newApprox2 = null;
		double newApproxSL2[][] = new double[D1.length][numInterval];
		for (int i = 0; i < D1.length; i++) {
			// Third pass with the ErlangCWaitApprox4 subtype, using the same D values and gammas,
			// followed by its own difference row.
			newApprox2 = new ErlangCWaitApprox4(arrivalRate, serviceRate,
					numAgents, D1[i], gamma[i]);
			newApprox2.verbose = false;
			newApprox2.cplexSolve = true;

			for (int j = 0; j < numInterval; j++) {
				newApproxSL2[i][j] = newApprox2.computeServiceLevel(awt[j]);
			}

			System.out.print("\nD = " + D1[i] + ", gamma = " + gamma[i]
					+ " : \n[");
			for (int j = 0; j < numInterval; j++) {
				System.out.printf("%.6f%s", newApproxSL2[i][j],
						(j < numInterval - 1) ? ", " : "]\n");
			}

			System.out.print("Abs. error (approx - erlangC) : \n[");
			for (int j = 0; j < numInterval; j++) {
				System.out.printf("%.6f%s", newApproxSL2[i][j] - erlangC[j],
						(j < numInterval - 1) ? ", " : "]\n");
			}
		}
	}

	public static void main(String[] args) {
		// Runs a horizon of 3.0 in steps of 0.1.
		new ErlangCTest2(3.0, 0.1).test();
	}
}
