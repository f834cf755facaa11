/*
 * Asks the controller to request authorisation and hands back its boolean result.
 */
package com.elsarix.extension.permissions.functions.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class RequestAuthorisationFunction
		    implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		boolean ret = false;
		try
		{
			PermissionsContext ctx = (PermissionsContext) context;
			// The request is made only when ctx.v is true; otherwise false is returned.
			if (ctx.v)
			{
				ret = ctx.controller().requestAuthorisation();
			}
			return FREObject.newObject( ret );
		}
		catch (Exception e)
		{
            // On an exception null is returned instead.
            Errors.handleException( e );
		}		
		return null;
	}

}
