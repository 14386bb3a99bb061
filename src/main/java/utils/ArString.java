/*
 * Vector-backed list of strings with typed add and get, plus copying out to a String array.
 */
package utils;

/**
 * Simple class for string array manipulations
 */
public class ArString extends ArrayList
{
	public ArString()
	{
		super();
	}
	
	public ArString( int size )
	{
		super( size );
	}
	
	public ArString( String[] strings )
	{ 
		super( strings );
	}
	
	public void addString( String newElem )
	{
		addElement( newElem );
	}
	
	/**
	 * The cast means a non-String added through inherited raw methods throws ClassCastException
	 * here and in toStrArray.
	 */
	public String getString( int idx )
	{
		return (String)elementAt( idx );
	}

	/**
	 * Returns the new array of elements.
	 */
	public String[] toStrArray( )
	{
		int count = this.size();
		String[] array = new String[ count ];

		for ( int idx = 0; idx < count; idx++ )
		{
			array[ idx ] = getString( idx );
		}
		
		return array;
	}
}
