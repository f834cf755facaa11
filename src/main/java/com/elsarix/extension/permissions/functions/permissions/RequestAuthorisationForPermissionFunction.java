/*
 * Asks the controller to request authorisation for a single permission, named by the first
 * argument, and returns the controller's boolean result.
 */
package com.elsarix.extension.permissions.functions.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class RequestAuthorisationForPermissionFunction
		    implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		boolean ret = false;
		try
		{
			PermissionsContext ctx = (PermissionsContext) context;
			// With ctx.v false, the argument is not read and no request is made; false is
			// returned.
			if (ctx.v)
			{
                String permission = args[0].getAsString();
				ret = ctx.controller().requestAuthorisationForPermission( permission );
			}
			return FREObject.newObject( ret );
		}
		catch (Exception e)
		{
            // Errors from reading the argument or from the request give a null result.
            Errors.handleException( e );
		}		
		return null;
	}

}
