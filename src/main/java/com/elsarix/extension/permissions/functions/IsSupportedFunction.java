/*
 * Answers every support query with a constant true boolean object, whatever the context or
 * arguments.
 */
package com.elsarix.extension.permissions.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.permissions.util.Errors;

public class IsSupportedFunction
		    implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject ret = null;
		try
		{
			ret = FREObject.newObject( true );
		}
		catch (FREWrongThreadException e)
		{
			Errors.handleException( context, e );
		}
		
		// Null only when newObject threw; that exception has already been handed to
		// Errors.handleException with the context.
		return ret;
	}

}
