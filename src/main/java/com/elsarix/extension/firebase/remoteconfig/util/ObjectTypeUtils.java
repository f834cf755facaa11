package com.elsarix.extension.firebase.remoteconfig.util;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns an ActionScript value into Java values. The AIR API cannot list an object's properties,
 * so an object names them in its "properties" Array: { properties: [ "a", "b" ], a: 1, b: "x" }.
 */
public class ObjectTypeUtils
{
	/**
	 * null, Boolean, Integer, Double or String for a plain value, a List for an Array and a Map of
	 * the named properties for an object; nested values are turned the same way.
	 */
	public static Object valueFromValueWithProperties( FREObject value ) throws Exception
	{
		if (value == null) return null;
		if (value instanceof FREArray)
		{
			FREArray array = (FREArray) value;
			List<Object> list = new ArrayList<Object>();
			for (long i = 0; i < array.getLength(); i++)
			{
				list.add( valueFromValueWithProperties( array.getObjectAt( i ) ) );
			}
			return list;
		}
		try { return value.getAsBool(); } catch (FRETypeMismatchException e) {}
		try { return value.getAsInt(); } catch (FRETypeMismatchException e) {}
		try { return value.getAsDouble(); } catch (FRETypeMismatchException e) {}
		try { return value.getAsString(); } catch (FRETypeMismatchException e) {}

		Map<String, Object> map = new HashMap<String, Object>();
		FREArray properties = (FREArray) value.getProperty( "properties" );
		for (long i = 0; i < properties.getLength(); i++)
		{
			String name = properties.getObjectAt( i ).getAsString();
			map.put( name, valueFromValueWithProperties( value.getProperty( name ) ) );
		}
		return map;
	}
}
