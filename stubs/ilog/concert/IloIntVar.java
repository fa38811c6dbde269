// Replaces the CPLEX API (ilog.concert), written from the project's callers; the solving is handed to Google OR-Tools.
package ilog.concert;

/**
 * Integer modeling variable.
 */
public interface IloIntVar extends IloNumVar, IloIntExpr {
}
