/*
 * Keeps an ordered collection of Integer flags in a copy-on-write list, so iterating it sees a
 * fixed snapshot while other threads may add. Values that go through add or addAll are stored only
 * if absent, which keeps insertion order and one copy of each flag. The varargs and single-holder
 * constructors copy their input directly, so duplicates there are kept.
 */
package mktdata;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlagsHolder {

   public static final FlagsHolder EMPTY_HOLDER = new FlagsHolder();
   
   public final List<Integer> m_flags;

   public FlagsHolder() {
      m_flags = new CopyOnWriteArrayList<>();
   }

   public FlagsHolder( Integer...flags) {
      m_flags = flags != null? new CopyOnWriteArrayList<>( flags) : new CopyOnWriteArrayList<>();
   }

   public FlagsHolder( FlagsHolder mask) {
      m_flags = mask != null? new CopyOnWriteArrayList<>( mask.flags() ) : new CopyOnWriteArrayList<>();
   }

   public FlagsHolder( FlagsHolder...masks) {
      m_flags = new CopyOnWriteArrayList<>();
      if( masks != null)
         for( FlagsHolder it : masks)
            addAll( it);
   }

   /**
    * Copies orig first and then merges collection through add, so only values not already present
    * are appended.
    */
   public FlagsHolder( FlagsHolder orig, Collection collection) {
      this( orig);
      addAll( collection);
   }

   /**
    * The contains check and add happen as one atomic step, so two threads adding the same flag
    * store it only once.
    */
   public FlagsHolder add( Integer flag) {
      ((CopyOnWriteArrayList<Integer>) m_flags).addIfAbsent( flag);
      return this;
   }

   public FlagsHolder addAll( FlagsHolder mask) {
      return mask == null? this : addAll( mask.flags() );
   }

   public FlagsHolder addAll( Collection c) {
      if( c == null)
         return this;
      for( Iterator it = c.iterator(); it.hasNext();)
         add( (Integer) it.next() );
      return this;
   }

   public void clear() {
      m_flags.clear();
   }

   @Override public String toString() {
      // An empty holder prints just "[]", without the prefix; flags 3 and 5 print as "Int Flags
      // [3, 5]".
      if( m_flags.isEmpty())
         return "[]";
      StringBuilder sb = new StringBuilder( m_flags.size() * 16);
      sb.append( "Int Flags [");
      for( Iterator it = m_flags.iterator(); it.hasNext();) {
         sb.append( ((Integer) it.next() ).intValue() );
         if( it.hasNext() )
            sb.append( ", ");
      }
      sb.append( ']');
      return sb.toString();
   }

   /**
    * Returns the backing list itself, so changes made through it change this holder.
    */
   public Collection<Integer> flags() {
      return m_flags;
   }
}
