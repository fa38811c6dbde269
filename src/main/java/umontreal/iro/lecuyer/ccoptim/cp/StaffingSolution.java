package umontreal.iro.lecuyer.ccoptim.cp;

import java.util.Arrays;

/**
 * A staffing vector, one number of agents for each agent group, with its
 * cost. The staffing vector is copied, so the solution does not change when
 * the array given to the constructor does.
 */
public class StaffingSolution {
	private final int[] staffing;
	private final double cost;

	public StaffingSolution(int[] staffing, double cost) {
		this.staffing = staffing.clone();
		this.cost = cost;
	}

	/**
	 * Returns the staffing vector.
	 */
	public int[] getSolution() {
		return staffing.clone();
	}

	/**
	 * Same as {@link #getSolution()}.
	 */
	public int[] getStaffing() {
		return getSolution();
	}

	/**
	 * Returns the cost of the staffing vector.
	 */
	public double getCost() {
		return cost;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(40 + staffing.length * 5);
		sb.append("Solution:\n");
		sb.append("Staffing: ").append(Arrays.toString(staffing)).append("\n");
		sb.append("Cost: ").append(cost);
		return sb.toString();
	}
}
