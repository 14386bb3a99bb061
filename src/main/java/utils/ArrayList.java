/*
 * A Vector subclass whose list-style add, get and remove forward to Vector's element methods, with
 * extra constructors and a criteria search through ArrayUtils. toArray and toString are rebuilt on
 * copyInto and elementAt.
 */
package utils;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Simple class for basic manipulations
 */
public class ArrayList<E> extends Vector<E>
{
	public ArrayList()
	{
		super();
	}

	public ArrayList( int size )
	{
		super( size );
	}
	
	public ArrayList( ArrayList<? extends E> arr )
	{
		super( arr.size() );
		// This resolves to the addAll(ArrayList) overload below, which copies by index in source
		// order.
		addAll( arr );
	}
	
	public ArrayList( E[] arr )
	{
		super( arr.length );
		for ( E obj : arr )
		addElement( obj );
	}

	public void addAll( final ArrayList<? extends E> arr )
	{
		int size = arr.size();
		for ( int idx = 0; idx < size; idx++ )
		{
			addElement( arr.elementAt( idx ) );
		}
	}

	@Override
	public boolean add( E obj )
	{
		addElement( obj );
		return true;
	}

	@Override
	public void add( int idx, E obj )
	{
		insertElementAt( obj, idx );
	}

	@Override
	public E get( int idx )
	{
		return elementAt( idx );
	}

	@Override
	public boolean remove( Object obj )
	{
		return removeElement( obj );
	}

	/**
	 * Delegates to ArrayUtils.indexOf()
	 * @return -1 if criteria didn't accept any object, else position of first
	 * criteria accepted object
	 */
	public int indexOf( ICriteria criteria )
	{
		return ArrayUtils.indexOf( this, criteria );
	}

	public Object[] toArray() 
	{
		Object[] array = new Object[ size() ]; 
		copyInto( array );
		return array;
	}

	/**
	 * If a is long enough it is filled in place and returned, and slots past size() keep their old
	 * contents; a shorter a is replaced by a new array of the same component type.
	 */
	public Object[] toArray( Object[] a ) 
	{
		if ( a.length < size() )
			a = (Object[]) Array.newInstance( a.getClass().getComponentType(), size() );
		copyInto( a );
		return a;
	}

	/**
	 * Each element is followed by a bar, e.g. elements a and b give "a|b|", and an empty list
	 * gives "".
	 */
	public synchronized String toString()
	{
		int size = size();
		if ( size == 0 )
			return "";
		StringBuffer buf = new StringBuffer();
		for ( int i = 0; i < size(); ++i )
		{
			buf.append( (elementAt( i ) ) ).append( "|" );
		}
		return buf.toString();
	}
}
