/*
 * Affine function f(w) = constant + coef*w with parameters in the order [constant, coef], so
 * setParams({1, 3}) then eval(2) gives 1 + 3*2 = 7.
 */
package umontreal.iro.lecuyer.ccoptim.routing.gencmu;

import umontreal.iro.lecuyer.ccoptim.util.NumFunctionArgs;

/**
 * Function implementation in the form of :
 * 
 * f(x) = cst + c*x
 *
 */
public class LinearFunc implements NumFunctionArgs
{
   private double coef = 0;
   private double constant = 0;
   
   public LinearFunc()
   {      
   }
   
   /**
    * Sets only the slope and leaves constant at 0, so new LinearFunc(2).eval(5) returns 10.
    */
   public LinearFunc(double c)
   {
      coef = c;
   }
   
   @Override
   public void setParams(double[] p)
   {
      // Accepts only an array of length exactly 2.
      if(p.length!=2)
         throw new IllegalArgumentException("The number of parameter must be 2! The first parameter is the constant and the second parameter is the coefficient.");
      
      constant = p[0];
      coef = p[1];
   }
   
   @Override
   public double[] getParams()
   {
      // Same order that setParams reads.
      return new double[]{constant, coef};
   }

   @Override
   public double eval(double w)
   {
      return constant + coef*w;
   }
}
