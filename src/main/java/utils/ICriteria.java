/*
 * Predicate deciding whether an object of type T is accepted.
 */
package utils;

public interface ICriteria<T> {

  boolean accept(T o);

}
