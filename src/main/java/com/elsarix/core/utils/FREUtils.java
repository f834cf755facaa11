package com.elsarix.core.utils;

import com.adobe.fre.FREArray;

/**
 * Converts ActionScript arrays into Java arrays. An element of the wrong type throws.
 */
public class FREUtils
{
	public static String[] GetObjectAsArrayOfStrings( FREArray array ) throws Exception
	{
		String[] result = new String[ (int) array.getLength() ];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = array.getObjectAt( i ).getAsString();
		}
		return result;
	}


	public static int[] GetObjectAsArrayOfNumbers( FREArray array ) throws Exception
	{
		int[] result = new int[ (int) array.getLength() ];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = array.getObjectAt( i ).getAsInt();
		}
		return result;
	}
}
