/*
 * Returns the fixed version string "1.0" to the caller and ignores the arguments.
 */
package com.elsarix.extension.permissions.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.permissions.util.Errors;

public class VersionFunction
		    implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject ret = null;
		try
		{
			ret = FREObject.newObject( "1.0" );
		}
		catch (FREWrongThreadException e)
		{
			Errors.handleException( context, e );
		}
		
		// Null if creating the string object threw FREWrongThreadException, which goes to
		// Errors.handleException together with the context.
		return ret;
	}

}
