package umontreal.iro.lecuyer.ccoptim.util;

/**
 * The {@link Cplex12Solver} under the name used by
 * <code>fluid.StochFluidStaffing</code>.
 * 
 */
public class Cplex9Solver extends Cplex12Solver {
}
