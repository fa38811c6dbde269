package umontreal.iro.lecuyer.ccoptim.cp;

/**
 * A linear constraint (cut) of the form <tt>coef . x (sense) rhs</tt>, where
 * <tt>x</tt> is the vector of the variables of the cutting-plane problem.
 */
public class LinearConstraint {

	/** Sense of a constraint: greater or equal, less or equal, equal. */
	public enum EnumSense { GE, LE, EQ }

	private final double[] coef;
	private final EnumSense sense;
	private double rhs;

	public LinearConstraint(double[] coef, EnumSense sense, double rhs) {
		this.coef = coef.clone();
		this.sense = sense;
		this.rhs = rhs;
	}

	/** Returns the coefficients of the variables. */
	public double[] getCoef() {
		return coef;
	}

	public EnumSense getSense() {
		return sense;
	}

	public double getRhs() {
		return rhs;
	}

	public void setRhs(double rhs) {
		this.rhs = rhs;
	}
}
