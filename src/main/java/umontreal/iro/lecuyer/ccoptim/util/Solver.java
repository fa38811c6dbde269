package umontreal.iro.lecuyer.ccoptim.util;

import java.io.IOException;

/**
 * Abstract interface to be implemented by classes that wrap an
 * optimization library
 * 
 */
public interface Solver {
    /** Solve the model */
    public double solve() throws SolverException;

    /**
     * Frees user-controlled memory
     */
    public boolean free();

    /**
     * Check wether the solver is a solver that is able to solve IP
     */
    public boolean canSolveIP();

    /**
     * Initialize the real-valued variables : min <= x <= max
     */
    public void initVar(double[] min, double[] max)
            throws IllegalArgumentException, SolverException;

    /**
     * Initialize the real-valued variables and define the variable names
     */
    public void initVar(double[] min, double[] max, String[] names)
            throws IllegalArgumentException, SolverException;

    /**
     * Initialize the integer-valued variables : min <= x <= max
     */
    public void initIntVar(int[] min, int[] max)
            throws IllegalArgumentException, SolverException;

    /**
     * Initialize the integer-valued variables and define the variable names
     */
    public void initIntVar(int[] min, int[] max, String[] names)
            throws IllegalArgumentException, SolverException;

    /**
     * Add a minimization of an expression : z = c.x (without constant)
     */
    public void addMinimize(double[] coef) throws IllegalArgumentException,
            SolverException;

    /**
     * Add a minimization of an expression : z = c.x + objConst
     */
    public void addMinimize(double[] coef, double objConst)
            throws IllegalArgumentException, SolverException;

    /** Add a maximization of an expression : z = c.x (without constant) */
    public void addMaximize(double[] coef) throws IllegalArgumentException,
            SolverException;

    /** Add a maximization of an expression : z = c.x + objConst */
    public void addMaximize(double[] coef, double objConst)
            throws IllegalArgumentException, SolverException;

    /** Get the current object value */
    public double getObjValue() throws NullPointerException;

    /** Get the solution to the problem */
    public double[] getSolution() throws NullPointerException;

    /** Add a constraint of the type : coefs.x >= rhs */
    public int addGe(double[] coefs, double rhs)
            throws IllegalArgumentException, SolverException;

    /** Add a constraint of the type : coefs.x == rhs */
    public int addEq(double[] coefs, double rhs)
            throws IllegalArgumentException, SolverException;

    /** Add a constraint of the type : coefs.x <= rhs */
    public int addLe(double[] coefs, double rhs)
            throws IllegalArgumentException, SolverException;

    /** Change a constraint */
    public void changeConstraint(int consIndex, double[] coef, double rhs,
            char conType) throws SolverException;

    /** Get the slack of a constraint */
    public double getSlack(int consIndex) throws SolverException;

    /**
     * Get the objective function mode (MAX or MIN)
     */
    public String getObjSense() throws SolverException;

    /**
     * Get the coefficients of the objective function
     */
    public double[] getObjCoefficients() throws SolverException;

    /**
     * Get the contant value of the objective function
     */
    public double getObjConstant() throws SolverException;

    /** Read the LP model from a LP-format file */
    public void readLP(String file) throws IOException;

    /** Write the LP model in a LP-format file */
    public void writeLP(String file) throws IOException;
}
