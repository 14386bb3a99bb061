/*
 * A CopyOnWriteArrayList that raises an atomic dirty flag when an add, remove or clear changes its
 * contents. Callers read the flag with isDirty and clear it with resetDirtyFlag, or set it
 * directly. Constructors can copy contents and flag from another instance, or start empty with a
 * chosen flag. set, retainAll and removeIf are inherited unchanged and leave the flag alone.
 */
package utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChangeTrackableArrayList<E> extends CopyOnWriteArrayList<E> {

  public final AtomicBoolean m_dirtyFlag = new AtomicBoolean();

  public ChangeTrackableArrayList() {
  }

  /**
   * Starts clean even when c has elements.
   */
  public ChangeTrackableArrayList(Collection c) {
    super(c);
  }

  /**
   * Copies the flag's value at the moment of copying; after that, the two flags change
   * independently.
   */
  public ChangeTrackableArrayList(ChangeTrackableArrayList list) {
    super(list);
    m_dirtyFlag.set(list.m_dirtyFlag.get());
  }

  public ChangeTrackableArrayList(boolean dirty) {
    m_dirtyFlag.set(dirty);
  }

  public boolean isDirty() {
    return m_dirtyFlag.get();
  }

  public void resetDirtyFlag() {
    m_dirtyFlag.set(false);
  }

  public void setDirty(boolean dirty) {
    m_dirtyFlag.set(dirty);
  }

  public final void setDirty() {
    m_dirtyFlag.set(true);
  }



  @Override
  public boolean add(E e) {
    boolean result = super.add(e);
    setDirty();
    return result;
  }

  @Override
  public void add(int index, E element) {
    super.add(index, element);
    setDirty();
  }

  @Override
  public boolean addAll(Collection c) {
    boolean result = super.addAll(c);
    if (result) {
      setDirty();
    }
    return result;
  }

  @Override
  public boolean addAll(int index, Collection c) {
    boolean result = super.addAll(index, c);
    if (result) {
      setDirty();
    }
    return result;
  }

  @Override
  public boolean addIfAbsent(E e) {
    boolean result = super.addIfAbsent(e);
    if (result) {
      setDirty();
    }
    return result;
  }

  /**
   * Sets the flag even when the returned count is 0 and nothing was added.
   */
  @Override
  public int addAllAbsent(Collection c) {
    int result = super.addAllAbsent(c);
    setDirty();
    return result;
  }

  @Override
  public E remove(int index) {
    // Removing a stored null element does not set the flag; an invalid index throws before the
    // flag is touched.
    E removed = super.remove(index);
    if (removed != null) {
      setDirty();
    }
    return removed;
  }

  @Override
  public boolean remove(Object o) {
    boolean removed = super.remove(o);
    if (removed) {
      setDirty();
    }
    return removed;
  }

  @Override
  public boolean removeAll(Collection c) {
    boolean removed = super.removeAll(c);
    if (removed) {
      setDirty();
    }
    return removed;
  }

  @Override
  public void clear() {
    // The flag changes only if the list held elements, so clearing an empty list leaves it as it
    // was.
    boolean isEmpty = isEmpty();
    super.clear();
    if (isEmpty != isEmpty()) {
      setDirty();
    }
  }

  /**
   * Linear scan that passes each element as the comparator's first argument and returns the first
   * index that compares equal, or -1 if none does.
   */
  public int indexOf(Object e, Comparator comparator) {
    for (int i = 0; i < size(); ++i) {
      if (comparator.compare(get(i), e) == 0) {
        return i;
      }
    }
    return -1;
  }


}
