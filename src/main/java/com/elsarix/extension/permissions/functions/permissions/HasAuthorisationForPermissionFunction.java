/*
 * Checks through the controller whether one permission, named by the first argument, is granted,
 * and returns the boolean result.
 */
package com.elsarix.extension.permissions.functions.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class HasAuthorisationForPermissionFunction
		    implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		boolean ret = false;
        try
		{
            // There is no ctx.v check here: the argument is read and the controller queried on
            // every call.
            String permission = args[0].getAsString();
            PermissionsContext ctx = (PermissionsContext) context;
            ret = ctx.controller().hasAuthorisationForPermission( permission );
            return FREObject.newObject( ret );
        }
		catch (Exception e)
		{
            // A missing or null first argument raises an exception that is caught here, so null is
            // returned.
            Errors.handleException( e );
		}		
		return null;
	}

}
