/*
 * Asks the controller to show the manage-all-file-access permission screen and returns the boolean
 * it gives back.
 */
package com.elsarix.extension.permissions.functions.settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class ShowManageAllFileAccessPermissionFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        boolean ret = false;
        try
        {
            PermissionsContext ctx = (PermissionsContext) context;
            // Called on every invocation, since no ctx.v check comes before it.
            ret = ctx.controller().showManageAllFileAccessPermission();
            return FREObject.newObject( ret );
        }
        catch (Exception e)
        {
            // Null is returned if the cast or the call throws.
            Errors.handleException( e );
        }
        return null;
    }
}
