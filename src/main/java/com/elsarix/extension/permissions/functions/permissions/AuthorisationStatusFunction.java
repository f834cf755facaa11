/*
 * Fetches the overall authorisation status string from the controller, logs it and returns it;
 * when ctx.v is false it returns "unknown" without calling the controller.
 */
package com.elsarix.extension.permissions.functions.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;
import com.elsarix.extension.permissions.util.Logger;

public class AuthorisationStatusFunction
		    implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
        String status = "unknown";
        try
		{
            PermissionsContext ctx = (PermissionsContext) context;
            if (ctx.v)
            {
                status = ctx.controller().authorisationStatus();
                // Logged only when the controller was actually queried.
                Logger.d( "AuthorisationStatusFunction", "status=%s", status );
            }
            return FREObject.newObject( status );
        }
		catch (Exception e)
		{
            // Exceptions from the cast, the controller or object creation are passed on and null
            // is returned, which differs from the "unknown" default.
            Errors.handleException( e );
		}		
		return null;
	}

}
