package umontreal.iro.lecuyer.ccoptim.cp;

/**
 * Result of a sub-gradient computation at a staffing vector: the service
 * levels at this staffing and the sub-gradient of each of them with respect
 * to the number of agents of each group (the staffing itself is not kept).
 * The service level vector has either one element (global service level) or
 * one element for each call type; the sub-gradient has one row for each
 * service level and one column for each agent group.
 */
public class SubgradientInfo {
	private final double[] serviceLevel;
	private final double[][] subgradient;

	public SubgradientInfo(int[] staffing, double[] serviceLevel,
			double[][] subgradient) {
		this.serviceLevel = serviceLevel.clone();
		this.subgradient = new double[subgradient.length][];
		for (int i = 0; i < subgradient.length; i++)
			this.subgradient[i] = subgradient[i].clone();
	}

	public double[] getServiceLevel() {
		return serviceLevel;
	}

	public double[][] getSubgradient() {
		return subgradient;
	}
}
