/*
 * A single shared instance is exposed through INSTANCE for callers to reuse.
 */
package utils;

public class DefaultSorter implements ICollectionSorter {
    public static final DefaultSorter INSTANCE = new DefaultSorter();

    @Override
    public void sort(Object collection, IComparator comparator) {
    }
}
