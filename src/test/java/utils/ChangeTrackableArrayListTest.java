/*
 * Each case builds a fresh three-element list through dirtiesABC, applies one call and reads the
 * flag, so no case sees another's changes. Further cases check that a copied list takes over the
 * source's flag and that indexOf matches by a comparator.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;

/** ChangeTrackableArrayList marks itself dirty on real changes only, until reset. */
public class ChangeTrackableArrayListTest {
    /**
     * The list must start clean. Otherwise a constructor that marked its initial elements as a
     * change would let every assertTrue case pass without testing the call.
     */
    private static boolean dirtiesABC(Consumer<ChangeTrackableArrayList<String>> change) {
        ChangeTrackableArrayList<String> list = new ChangeTrackableArrayList<>(Arrays.asList("a", "b", "c"));
        assertFalse(list.isDirty());
        change.accept(list);
        return list.isDirty();
    }

    @Test
    public void changesMarkTheListDirty() {
        assertTrue(dirtiesABC(l -> l.add("d")));
        assertTrue(dirtiesABC(l -> l.add(0, "d")));
        assertTrue(dirtiesABC(l -> l.addAll(Arrays.asList("d"))));
        assertTrue(dirtiesABC(l -> l.addIfAbsent("d")));
        assertTrue(dirtiesABC(l -> l.remove(0)));
        assertTrue(dirtiesABC(l -> l.remove("b")));
        assertTrue(dirtiesABC(l -> l.removeAll(Arrays.asList("c"))));
        assertTrue(dirtiesABC(ChangeTrackableArrayList::clear));
    }

    @Test
    public void noOpsLeaveItClean() {
        // Each call here leaves the contents as they were: an empty addAll, adding an element
        // already present, and removing elements that are absent.
        assertFalse(dirtiesABC(l -> l.addAll(Collections.emptyList())));
        assertFalse(dirtiesABC(l -> l.addIfAbsent("a")));
        assertFalse(dirtiesABC(l -> l.remove("x")));
        assertFalse(dirtiesABC(l -> l.removeAll(Arrays.asList("x"))));
        // Clearing a list that is already empty changes nothing, so it must stay clean as well.
        ChangeTrackableArrayList<String> empty = new ChangeTrackableArrayList<>();
        empty.clear();
        assertFalse(empty.isDirty());
    }

    @Test
    public void resetClearsTheFlagAndACopyKeepsIt() {
        ChangeTrackableArrayList<String> list = new ChangeTrackableArrayList<>();
        list.add("a");
        // The copy constructor carries over the source's flag: a copy of a dirty list is dirty,
        // and once the source is reset a copy is clean.
        assertTrue(new ChangeTrackableArrayList<String>(list).isDirty());
        list.resetDirtyFlag();
        assertFalse(list.isDirty());
        assertFalse(new ChangeTrackableArrayList<String>(list).isDirty());
    }

    @Test
    public void indexOfUsesTheComparator() {
        ChangeTrackableArrayList<String> list = new ChangeTrackableArrayList<>(Arrays.asList("a", "B", "c"));
        // "B" at index 1 matches "b" only under the case-insensitive comparator; a value that
        // matches nothing gives -1.
        assertEquals(1, list.indexOf("b", String.CASE_INSENSITIVE_ORDER));
        assertEquals(-1, list.indexOf("d", String.CASE_INSENSITIVE_ORDER));
    }
}
