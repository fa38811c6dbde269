// Replaces the CPLEX API (ilog.concert), written from the project's callers; the solving is handed to Google OR-Tools.
package ilog.concert;

/**
 * Range constraint lb <= expr <= ub of a model.
 */
public interface IloRange {

    /** Replaces the expression of the constraint. */
    public void setExpr(IloNumExpr expr) throws IloException;

    /** Replaces the bounds of the constraint. */
    public void setBounds(double lb, double ub) throws IloException;
}
