// Stand-in for the Adobe AIR runtime's FREObject, which no registry serves. A value is an int,
// a Number, a Boolean, a String, or an object of a named ActionScript class with dynamic
// properties; getters check the type as the runtime does.
package com.adobe.fre;

import java.util.LinkedHashMap;
import java.util.Map;

public class FREObject
{
	private final Object value;
	private final String className;
	private final FREObject[] constructorArgs;
	private final Map<String, FREObject> properties = new LinkedHashMap<String, FREObject>();

	protected FREObject( Object value, String className, FREObject[] constructorArgs )
	{
		this.value = value;
		this.className = className;
		this.constructorArgs = constructorArgs;
	}

	public static FREObject newObject( int value ) throws FREWrongThreadException
	{
		return new FREObject( value, null, null );
	}

	public static FREObject newObject( double value ) throws FREWrongThreadException
	{
		return new FREObject( value, null, null );
	}

	public static FREObject newObject( boolean value ) throws FREWrongThreadException
	{
		return new FREObject( value, null, null );
	}

	public static FREObject newObject( String value ) throws FREWrongThreadException
	{
		return new FREObject( value, null, null );
	}

	public static FREObject newObject( String className, FREObject[] constructorArgs )
			throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
			FRENoSuchNameException, FREWrongThreadException
	{
		if (className == null || className.isEmpty()) throw new FRENoSuchNameException( "no class name" );
		// Unlike the AIR runtime, which runs the ActionScript class's constructor and throws
		// FRENoSuchNameException for a class it cannot find, this stub only records the name and
		// the arguments, so it accepts any non-empty name.
		return new FREObject( null, className, constructorArgs == null ? new FREObject[0] : constructorArgs );
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		if (value instanceof Integer) return (Integer) value;
		throw new FRETypeMismatchException( "not an int: " + this );
	}

	public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		if (value instanceof Integer || value instanceof Double) return ((Number) value).doubleValue();
		throw new FRETypeMismatchException( "not a Number: " + this );
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		if (value instanceof Boolean) return (Boolean) value;
		throw new FRETypeMismatchException( "not a Boolean: " + this );
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		if (value instanceof String) return (String) value;
		throw new FRETypeMismatchException( "not a String: " + this );
	}

	/** A property never set reads as null, as an undefined one on a dynamic object. */
	public FREObject getProperty( String name )
			throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
			FRENoSuchNameException, FREWrongThreadException
	{
		if (className == null) throw new FRENoSuchNameException( name );
		return properties.get( name );
	}

	public void setProperty( String name, FREObject propertyValue )
			throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
			FRENoSuchNameException, FREWrongThreadException
	{
		if (className == null) throw new FRENoSuchNameException( name );
		properties.put( name, propertyValue );
	}

	@Override
	public String toString()
	{
		if (className == null) return value instanceof String ? quote( (String) value ) : String.valueOf( value );
		StringBuilder s = new StringBuilder( className );
		if (constructorArgs.length > 0) s.append( '(' ).append( join( constructorArgs ) ).append( ')' );
		if (!properties.isEmpty() || constructorArgs.length == 0)
		{
			StringBuilder p = new StringBuilder();
			for (Map.Entry<String, FREObject> e : properties.entrySet())
			{
				if (p.length() > 0) p.append( ", " );
				p.append( quote( e.getKey() ) ).append( ": " ).append( e.getValue() );
			}
			s.append( '{' ).append( p ).append( '}' );
		}
		return s.toString();
	}

	static String join( Iterable<FREObject> objects )
	{
		StringBuilder s = new StringBuilder();
		for (FREObject o : objects)
		{
			if (s.length() > 0) s.append( ", " );
			s.append( o );
		}
		return s.toString();
	}

	private static String join( FREObject[] objects )
	{
		return join( java.util.Arrays.asList( objects ) );
	}

	private static String quote( String s )
	{
		return '"' + s.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + '"';
	}
}
