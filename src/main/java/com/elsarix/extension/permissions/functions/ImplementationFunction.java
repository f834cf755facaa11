/*
 * Returns the fixed platform name "Android" to the calling code as a string object, whatever the
 * arguments.
 */
package com.elsarix.extension.permissions.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.permissions.util.Errors;

public class ImplementationFunction
		    implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject ret = null;
		try
		{
			ret = FREObject.newObject( "Android" );
		}
		catch (FREWrongThreadException e)
		{
			// The context goes to Errors.handleException with the wrong-thread error, and the
			// method then returns null.
			Errors.handleException( context, e );
		}
		
		return ret;
	}

}
