// Replaces the CPLEX API (ilog.concert), written from the project's callers; the solving is handed to Google OR-Tools.
package ilog.concert;

/**
 * Modeling variable.
 */
public interface IloNumVar extends IloNumExpr {
}
