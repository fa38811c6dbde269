// Replaces the CPLEX API (ilog.concert), written from the project's callers; the solving is handed to Google OR-Tools.
package ilog.concert;

/**
 * Linear expression sum of coef * var; terms on the same variable add up.
 */
public interface IloLinearNumExpr extends IloNumExpr {

    /** Adds the term coef * var to the expression. */
    public void addTerm(double coef, IloNumVar var) throws IloException;

    /** Returns an iterator over the variables of the terms, in the order they were added. */
    public IloLinearNumExprIterator linearIterator();
}
