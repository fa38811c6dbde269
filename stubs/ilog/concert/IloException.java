// Replaces the CPLEX API (ilog.concert), written from the project's callers; the solving is handed to Google OR-Tools.
package ilog.concert;

/**
 * Error raised by the modeling and solving methods.
 */
public class IloException extends Exception {

    public IloException(String message) {
        super(message);
    }
}
