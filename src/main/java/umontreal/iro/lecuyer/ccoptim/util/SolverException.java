package umontreal.iro.lecuyer.ccoptim.util;

/**
 * Exception class used for exception raised by the Solver interface
 * 
 */
public class SolverException extends RuntimeException {

    /**
     * Unchecked, so callers of Solver methods are not forced to catch it.
     */
    public SolverException(String error) {
        super(error);
    }

}
