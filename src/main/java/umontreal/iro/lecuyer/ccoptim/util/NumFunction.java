package umontreal.iro.lecuyer.ccoptim.util;

/**
 * Interface representing a function for which a real value is computed from a
 * single real parameter.
 * 
 */

public interface NumFunction {
   /**
    * Evaluate func at x.
    * 
    * @param x
    *           The point to evaluate the function at
    * @return func(x)
    */
   public double eval(double x);
}
