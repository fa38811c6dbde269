/*
 * Constant function f(w) = c whose single parameter travels through setParams and getParams as a
 * one-element array; eval ignores its argument.
 */
package umontreal.iro.lecuyer.ccoptim.routing.gencmu;

import umontreal.iro.lecuyer.ccoptim.util.NumFunctionArgs;

/**
 * Function implementation in the form of :
 * 
 * f(x) = cst (constant value)
 *
 */
public class ConstantFunc implements NumFunctionArgs
{
   private double constant = 0;
   
   public ConstantFunc()
   {      
   }
   
   public ConstantFunc(double c)
   {
      constant = c;
   }
   
   @Override
   public void setParams(double[] p)
   {
      // Accepts only an array of length exactly 1; a null array fails with NullPointerException
      // here.
      if(p.length!=1)
         throw new IllegalArgumentException("The number of parameter must be 1!");
      
      constant = p[0];
   }

   
   @Override
   public double[] getParams()
   {
      // A fresh array each call, so editing the result leaves the constant unchanged.
      return new double[]{constant};
   }

   
   @Override
   public double eval(double w)
   {
      return constant;
   }
}
