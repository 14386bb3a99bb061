package utils;

import com.connection.util.BaseUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class ArrayUtils
{
	/**
	 * @return index of object or -1 if object is not found.
	 */
	public static int indexOf ( Object[] arr, Object obj )
	{
		if ( arr == null || arr.length == 0 ) return -1;
		for ( int i = 0; i < arr.length; i++ )
			if ( BaseUtils.equals( arr[i], obj ) ) return i;
		return -1;
	}

	@SuppressWarnings({"NullableProblems", "unchecked"})
	public static List copy(List source)
	{
		if (source == null) return null;
		List copy = new java.util.ArrayList(source.size());
		for (Object item : source)
		{
			IDeepCopy deepCopy = (IDeepCopy)item;
			copy.add(deepCopy.deepCopy());
		}
		return copy;
	}

	/**
	 * Generates list of integers from the array of integers.
	 */
	public static List toIntegerList( int[] integers )
	{
		List list = new java.util.ArrayList();
		if ( integers == null ) return list;
		if ( integers.length > 0 ) for ( int integer : integers )
			list.add( Integer.valueOf( integer ) );
		return list;
	}

	/**
	 * Converts list of Integer objects into array of int. If list is null, then null array is returned.
	 */
	@SuppressWarnings( { "NullableProblems" } )
	public static int[] toIntArray( List list )
	{
		if ( list == null ) return null;
		int[] array = new int[list.size()];
		for ( int i = 0; i < list.size(); i++ ) array[i] = (Integer)list.get( i );
		return array;
	}

	/**
	 * @param list - generic list
	 * @param criteria - specified filtering criteria
	 * @return index of the first object in list, accepted by specified criteria;
	 * or -1, if none objects are accepted by specified criteria
	 */
	public static int indexOf( List list, ICriteria criteria )
	{
		for ( int i = 0; i < list.size(); i++ )
			if ( criteria.accept( list.get( i ) ) ) return i;
		return -1;
	}

	/**
	 * @param source - generic list
	 * @param criteria - specified filtering criteria
	 * @return list of the objects in source list, accepted by specified criteria
	 */
	public static <T> List<T> filter( List<T> source, ICriteria<? super T> criteria )
	{
		List<T> acceptedList = new java.util.ArrayList<>();
		for ( int i = 0; i < source.size(); i++ )
		{
			T item = source.get( i );
			if ( criteria.accept( item ) ) acceptedList.add( item );
		}
		return acceptedList;
	}

	public static boolean equals( List l1, List l2, Comparator comparator )
	{
		if ( S.isNull( l1 ) && S.isNull( l2 ) ) return true;
		if ( null == l1 || null == l2 ) return false;
		if ( null == comparator )
			return l1.equals( l2 ) || l1.containsAll( l2 ) && l2.containsAll( l1 );
		if ( l1.size() != l2.size() ) return false;

		Iterator it1 = l1.iterator();
		Iterator it2 = l2.iterator();
		while ( it1.hasNext() )
		{
			if ( 0 != comparator.compare( it1.next(), it2.next() ) ) return false;
		}
		// all elements match under the comparator
		return true;
	}
}
