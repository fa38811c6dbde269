// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.functions;

/**
 * A real function of one real variable.
 */
public interface MathFunction {

    double evaluate(double x);
}
