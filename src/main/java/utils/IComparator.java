/*
 * Untyped comparison of two objects returning an int, used by ICollectionSorter.
 */
package utils;

public interface IComparator {

  int compare(Object o1, Object o2);
}
