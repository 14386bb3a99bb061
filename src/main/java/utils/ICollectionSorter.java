/*
 * Sorts a collection given as a plain Object using an IComparator.
 */
package utils;

public interface ICollectionSorter {

  void sort(Object collection, IComparator comparator);
}
