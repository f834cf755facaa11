/*
 * Asks the controller to show the manage-settings screen and returns its boolean result.
 */
package com.elsarix.extension.permissions.functions.settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class ShowManageSettingsScreenFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext iFRContext, FREObject[] iFRObjects )
    {
        boolean ret = false;
        try
        {
            PermissionsContext ctx = (PermissionsContext) iFRContext;
            // Guarded by ctx.v; when it is false the screen is not requested and false is
            // returned.
            if (ctx.v)
            {
                ret = ctx.controller().showManageSettingsScreen();
            }
            return FREObject.newObject( ret );
        }
        catch (Exception e)
        {
            // Errors give null, so callers can tell a failure apart from a plain false.
            Errors.handleException( e );
        }		
        return null;
    }

}
