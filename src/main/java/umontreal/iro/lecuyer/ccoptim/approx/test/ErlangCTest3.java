/*
 * Fixes D at 200, with 4 agents and service rate 1, and varies the load instead of D. The arrival
 * rate for each load is load times the number of agents. For each load, test() fills one row of a
 * reference matrix from ErlangC.getServiceLevel over a shared grid of acceptable waiting times. It
 * then builds ErlangCWaitApprox and ErlangCWaitApprox4 with a gamma derived from that arrival
 * rate. Each approximation row is followed by (grid point, approximation minus reference) pairs,
 * which rely on the matrices sharing row and column order.
 */
package umontreal.iro.lecuyer.ccoptim.approx.test;

import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangC;

/**
 * Test for Erlang C dynamic approximation
 */

public class ErlangCTest3 {

	private double time;
	private double intervalTime;
	/**
	 * Number of grid points, fixed in the constructor and used as the column count of every
	 * matrix.
	 */
	private int numInterval;

	// parameters
	private int D;
	private double serviceRate;
	private int numAgents;

	public ErlangCTest3(double time, double intervalTime) {
		this.time = 0;
		this.intervalTime = 0;
		numInterval = 0;

		// parameters
		D = 200;
		serviceRate = 1.0;
		this.numAgents = 4;

		this.time = time;
		this.intervalTime = intervalTime;

		// A step no longer than the horizon guarantees at least two grid points for any positive
		// step.
		if (intervalTime > time) {
			throw new IllegalArgumentException(
					"interval time cannot be greater than the total time length !");
		}
		// Worked value: main passes 10.0 and 0.1, giving 100 + 1 = 101 points, from 0.0 to 10.0.
		numInterval = (int) Math.floor(time / intervalTime) + 1;
	}

	public void test() {
		System.out.println("[ Test 3 : Figure 4a ]");
		System.out.println("Service rate : " + serviceRate);
		System.out.println("Number of agents : " + numAgents);
		System.out.println("D : " + D);

		System.out.println("\nTime : " + time);
		System.out.println("Interval time : " + intervalTime);
		System.out.println("Number of intervals : " + numInterval);

		// AWT
		double awt[] = new double[numInterval];
		// Points come from the index times the step, so rounding does not build up across 101
		// entries.
		for (int i = 0; i < numInterval; i++)
			awt[i] = i * intervalTime;

		System.out.print("\nAWT-axis : \n[");
		for (int i = 0; i < numInterval; i++)
			System.out.printf("%.1f%s", awt[i],
					(i < numInterval - 1) ? ", " : "]\n");

		// Load
		double load[] = { 0.25, 0.5, 0.75, 0.875 };

		// Arrival rate
		// arrivalRate = load * numAgents
		double arrivalRate[] = new double[load.length];
		for (int i = 0; i < load.length; i++) {
			// With 4 agents the loads 0.25, 0.5, 0.75 and 0.875 give arrival rates 1, 2, 3 and
			// 3.5, all below the 4 agents times service rate 1.
			arrivalRate[i] = load[i] * numAgents;
		}

		System.out.print("\nLoad : \n[");
		for (int i = 0; i < load.length; i++)
			System.out.printf("%.3f%s", load[i], (i < load.length - 1) ? ", "
					: "]\n");
		System.out.print("\nArrival rate : \n[");
		for (int i = 0; i < load.length; i++)
			System.out.printf("%.1f%s", arrivalRate[i],
					(i < load.length - 1) ? ", " : "]\n");

		// Erlang C service levels for each arrivalRate with each AWT
		double erlangC[][] = new double[load.length][numInterval];
		// Row i of the matrix holds the reference curve for load i, printed as soon as it is
		// filled.
		for (int i = 0; i < load.length; i++) {
			for (int j = 0; j < numInterval; j++) {
				erlangC[i][j] = ErlangC.getServiceLevel(arrivalRate[i],
						serviceRate, numAgents, awt[j]);
			}

			System.out.print("\nErlangC SL, load = " + load[i] + " : \n[");
			for (int j = 0; j < numInterval; j++) {
				System.out.printf("%.6f%s", erlangC[i][j],
						(j < numInterval - 1) ? ", " : "]\n");
			}
		}

		// gamma = 2u / (3 * arrivalRate) * (D * numAgents)^(3/4)
		double gamma[] = new double[load.length];
		for (int i = 0; i < gamma.length; i++) {
			// D * numAgents is 800, and 800^0.75 is about 150.4. Gamma is therefore about 100.3
			// for arrival rate 1, falling to about 28.65 for arrival rate 3.5.
			gamma[i] = (2 * serviceRate) / (3 * arrivalRate[i])
					* Math.pow(D * numAgents, 0.75);
		}

		System.out.println("\nGenerating results from paper : ");

		ErlangCWaitApprox origApprox = null;
		double origApproxSL[][] = new double[load.length][numInterval];
		for (int i = 0; i < load.length; i++) {
			// A new object is built per load, with its two fields set before any service level is
			// requested.
			origApprox = new ErlangCWaitApprox(arrivalRate[i], serviceRate,
					numAgents, D, gamma[i]);
			origApprox.verbose = false;
			origApprox.cplexSolve = true;

			for (int j = 0; j < numInterval; j++) {
				origApproxSL[i][j] = origApprox.computeServiceLevel(awt[j]);
			}

			System.out.print("\nload = " + load[i] + ", gamma = " + gamma[i]
					+ " : \n[");
			for (int j = 0; j < numInterval; j++) {
				System.out.printf("%.6f%s", origApproxSL[i][j],
						(j < numInterval - 1) ? ", " : "]\n");
			}

			System.out.print("Abs. error (approx - erlangC) : \n[");
			for (int j = 0; j < numInterval; j++) {
				// Each pair prints the grid point and the signed difference approximation minus
				// reference, so a negative value means the approximation lies below ErlangC.
				System.out.printf("( %.3f , %.6f ) \n", awt[j],
						(origApproxSL[i][j] - erlangC[i][j]));
			}
		}

		System.out.println("\n\nGenerating my approximation 2 results : ");

		ErlangCWaitApprox newApprox2 = null;
		double newApproxSL2[][] = new double[load.length][numInterval];
		for (int i = 0; i < load.length; i++) {
			// ErlangCWaitApprox4 is held in an ErlangCWaitApprox variable, so it is a subtype and
			// the same setup and call apply. Only these two classes are compared in this file.
			newApprox2 = new ErlangCWaitApprox4(arrivalRate[i], serviceRate,
					numAgents, D, gamma[i]);
			newApprox2.verbose = false;
			newApprox2.cplexSolve = true;

			for (int j = 0; j < numInterval; j++) {
				newApproxSL2[i][j] = newApprox2.computeServiceLevel(awt[j]);
			}

			System.out.print("\nload = " + load[i] + ", gamma = " + gamma[i]
					+ " : \n[");
			for (int j = 0; j < numInterval; j++) {
				System.out.printf("%.6f%s", newApproxSL2[i][j],
						(j < numInterval - 1) ? ", " : "]\n");
			}

			System.out.print("Abs. error (approx2 - erlangC) : \n[");
			for (int j = 0; j < numInterval; j++) {
				System.out.printf("( %.3f , %.6f ) \n", awt[j],
						(newApproxSL2[i][j] - erlangC[i][j]));
			}
		}
	}

	public static void main(String[] args) {
		// Runs a horizon of 10.0 in steps of 0.1.
		new ErlangCTest3(10.0, 0.1).test();
	}
}
