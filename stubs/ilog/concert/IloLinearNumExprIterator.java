// Replaces the CPLEX API (ilog.concert), written from the project's callers; the solving is handed to Google OR-Tools.
package ilog.concert;

import java.util.Iterator;

/**
 * Iterator over the variables of the terms of a linear expression.
 */
public interface IloLinearNumExprIterator extends Iterator<IloNumVar> {
}
