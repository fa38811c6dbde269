/*
 * Declares an empty marker interface that EvaluatorType implements to tag evaluator types.
 */
package umontreal.iro.lecuyer.ccoptim.pbk;

public interface CCEvaluatorType {

}
