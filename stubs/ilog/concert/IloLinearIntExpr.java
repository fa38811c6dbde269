// Replaces the CPLEX API (ilog.concert), written from the project's callers; the solving is handed to Google OR-Tools.
package ilog.concert;

/**
 * Linear expression with integer coefficients on integer variables.
 */
public interface IloLinearIntExpr extends IloIntExpr {

    /** Adds the term coef * var to the expression. */
    public void addTerm(int coef, IloIntVar var) throws IloException;
}
