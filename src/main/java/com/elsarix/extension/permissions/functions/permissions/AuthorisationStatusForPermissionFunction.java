/*
 * Looks up the authorisation status of one named permission through the context's controller and
 * returns it as a string, falling back to "unknown" when ctx.v is false.
 */
package com.elsarix.extension.permissions.functions.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class AuthorisationStatusForPermissionFunction
            implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args )
    {
        // Returned unchanged when the ctx.v branch is skipped.
        String ret = "unknown";
        try
        {
            PermissionsContext ctx = (PermissionsContext) context;
            if (ctx.v)
            {
                // Read only inside the branch, so args[0] is not touched when ctx.v is false.
                String permission = args[0].getAsString();
                ret = ctx.controller().authorisationStatusForPermission( permission );
            }
            return FREObject.newObject( ret );
        }
        catch (Exception e)
        {
            // Failures, such as a missing first argument, yield null rather than "unknown".
            Errors.handleException( e );
        }
        return null;
    }
}
