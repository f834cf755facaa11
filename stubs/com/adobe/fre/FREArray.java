// Stand-in for the Adobe AIR runtime's FREArray, which no registry serves: an ActionScript Array.
package com.adobe.fre;

import java.util.ArrayList;
import java.util.List;

public class FREArray extends FREObject
{
	private final List<FREObject> elements = new ArrayList<FREObject>();

	protected FREArray()
	{
		super( null, "Array", null );
	}

	public static FREArray newArray( int numElements ) throws FREASErrorException, FREWrongThreadException
	{
		FREArray array = new FREArray();
		for (int i = 0; i < numElements; i++) array.elements.add( null );
		return array;
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException
	{
		return elements.size();
	}

	public FREObject getObjectAt( long index ) throws FREInvalidObjectException, FREWrongThreadException
	{
		return index < elements.size() ? elements.get( (int) index ) : null;
	}

	/** Setting past the end grows the array, as in ActionScript. */
	public void setObjectAt( long index, FREObject value )
			throws FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException
	{
		while (elements.size() <= index) elements.add( null );
		elements.set( (int) index, value );
	}

	@Override
	public String toString()
	{
		return "[" + join( elements ) + "]";
	}
}
