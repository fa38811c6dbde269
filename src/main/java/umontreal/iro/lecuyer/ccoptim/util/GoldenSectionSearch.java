package umontreal.iro.lecuyer.ccoptim.util;

/**
 * Class implementing a minimization algorithm for a single-variable numeric
 * function based on the golden section search, a technique which finds the
 * minimum by successively narrowing the range of values inside which the
 * minimum is known to exist.
 * <p>
 * 
 * 
 * @see NumFunction
 * 
 */

public class GoldenSectionSearch {

   /**
    * About 0.618, and its square is about 0.382. Their sum is 1, so the interior points are convex
    * combinations of the bounds.
    */
   private static final double GOLDRATIO = (Math.sqrt(5) - 1) / 2;
   private static final double GOLDRATIOC = GOLDRATIO * GOLDRATIO;

   /**
    * The minimization method for a continuous numeric function using golden
    * section. The search stops once the bracketing interval is not wider than
    * <code>tol</code>, or once it can no longer be narrowed.
    * 
    * @param a
    *           the left boundary
    * @param b
    *           the right boundary
    * @param f
    *           numeric function object to minimize
    * @param tol
    *           tolerance to stop the iterative process
    * 
    * @return The result based on solution minimum and function value of
    *         solution.
    */

   public static Result minimize(double a, double b, NumFunction f, double tol) {
      if (a >= b)
         throw new IllegalArgumentException("Error in GoldenSectionSearch : parameters must be a < b.");
      if (tol < 0.0)
         throw new IllegalArgumentException("Error in GoldenSectionSearch : tolerance parameter " + "cannot be negative.");
      double x0 = a, x3 = b;
      // For a 0 and b 10, x1 is about 3.82 and x2 is about 6.18.
      double x1 = GOLDRATIOC * b + GOLDRATIO * a;
      double x2 = GOLDRATIOC * a + GOLDRATIO * b;
      double f1 = f.eval(x1);
      double f2 = f.eval(x2);
      double width = Double.POSITIVE_INFINITY;
      // Stopping when the width no longer shrinks ends the loop even with tol 0, once floating
      // point precision prevents narrowing.
      while (Math.abs(x3 - x0) > tol && Math.abs(x3 - x0) < width) {
         width = Math.abs(x3 - x0);
         // Ties keep the right part [x1, x3]. The surviving interior point is reused, so each step
         // costs one evaluation.
         if (f2 <= f1) {
            x0 = x1;
            x1 = x2;
            x2 = GOLDRATIO * x1 + GOLDRATIOC * x3;
            double f0 = f1;
            f1 = f2;
            f2 = f.eval(x2);
         } else {
            x3 = x2;
            x2 = x1;
            x1 = GOLDRATIO * x2 + GOLDRATIOC * x0;
            double f3 = f2;
            f2 = f1;
            f1 = f.eval(x1);
         }
      }
      // Returns null only when f1 or f2 is NaN, since both comparisons are then false.
      if (f1 <= f2)
         return new Result(x1, f1);
      else if (f1 > f2)
         return new Result(x2, f2);
      return null;
   }

   /**
    * The minimization method for a discrete or rounded numeric function using
    * golden section.
    * 
    * @param a
    *           the left boundary
    * @param b
    *           the right boundary
    * @param f
    *           the numeric function object to minimize
    * @param tol
    *           tolerance parameter; values below 1 are raised to 1.
    * @return The result based on solution minimum and function value
    */

   public static Result minimizeInt(int a, int b, NumFunction f, double tol) {
      if (a >= b)
         throw new IllegalArgumentException("Error in GoldenSectionSearch : parameters must be a < b.");
      if (tol < 0.0)
         throw new IllegalArgumentException("Error in GoldenSectionSearch : tolerance parameter " + "cannot be negative.");
      // Raising tol to 1 makes the loop end once the endpoints are adjacent integers.
      if (tol < 1.0)
         tol = 1.0;
      double x0 = a, x3 = b;
      // For a 0 and b 10 these round to 4 and 6.
      double x1 = Math.round(GOLDRATIOC * b + GOLDRATIO * a);
      double x2 = Math.round(GOLDRATIOC * a + GOLDRATIO * b);
      double f1 = f.eval(x1);
      double f2 = f.eval(x2);
      while (Math.abs(x3 - x0) > tol) {
         if (f2 <= f1) {
            x0 = x1;
            x1 = x2;
            x2 = Math.round(GOLDRATIO * x1 + GOLDRATIOC * x3);
            double f0 = f1;
            f1 = f2;
            // Stops when rounding lands on an existing point. f2 still holds the value at x1, so
            // the result is x1 with f1.
            if ((x2 == x3) || (x2 == x1))
               break;
            else
               f2 = f.eval(x2);
         } else {
            x3 = x2;
            x2 = x1;
            x1 = Math.round(GOLDRATIO * x2 + GOLDRATIOC * x0);
            double f3 = f2;
            f2 = f1;
            if ((x1 == x0) || (x1 == x2)) {
               // f1 still holds the value at x2
               x1 = x2;
               break;
            } else
               f1 = f.eval(x1);
         }
      }
      if (f1 <= f2)
         return new Result(x1, f1);
      else if (f1 > f2)
         return new Result(x2, f2);
      return null;
   }

   /**
    * Class to store the solution of numeric function minimization.
    * 
    */

   public static class Result {
      private double x;
      private double f;

      /**
       * Constructor. Builds a new result.
       * 
       * @param x
       * @param f
       */
      public Result(double x,
            double f) {
         this.x = x;
         this.f = f;
      }

      /**
       * Gets the solution minimum of a minimized function.
       * 
       * @return the minimum
       */
      public double getX() {
         return this.x;
      }

      /**
       * Gets the function value at solution minimum.
       * 
       * @return the function value
       */
      public double getValue() {
         return this.f;
      }

   }
}
