package umontreal.iro.lecuyer.ccoptim.cp;

/**
 * Exception raised by a staffing optimizer when the optimization cannot be
 * carried out (solver not found, problem that cannot be solved, no cut can be
 * added, ...).
 */
public class OptimizerException extends RuntimeException {

	public OptimizerException(String error) {
		super(error);
	}

}
