/*
 * A test on one value, the unit that PredicateAnd and PredicateOr combine.
 */
package eu.velvevo.commons.util.collections;

public interface IPredicate<T> {
  boolean match(T pValue);
}
