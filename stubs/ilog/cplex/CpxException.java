// Replaces the CPLEX API (ilog.cplex), written from the project's callers; the solving is handed to Google OR-Tools.
package ilog.cplex;

import ilog.concert.IloException;

/**
 * Error raised by the solver itself.
 */
public class CpxException extends IloException {

    public CpxException(String message) {
        super(message);
    }
}
