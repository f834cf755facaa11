/*
 * Converts an array of permission names from the first argument into a Java string array and hands
 * it to the controller, returning the controller's boolean result.
 */
package com.elsarix.extension.permissions.functions.permissions;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class SetPermissionsFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        boolean ret = false;
        try
        {
            PermissionsContext ctx = (PermissionsContext) context;
            if (ctx.v)
            {
                // The cast throws ClassCastException if the argument is not an FREArray, and the
                // catch block below handles it.
                FREArray permissions = (FREArray) args[0];
                String[]  permissionsA = FREUtils.GetObjectAsArrayOfStrings( permissions );
                ret = ctx.controller().setPermissions( permissionsA );
            }
            return FREObject.newObject( ret );
        }
        catch (Exception e)
        {
            // Any failure in the cast, the conversion or the controller call yields null; false
            // means either ctx.v was false or the controller returned false.
            Errors.handleException( e );
        }
        return null;
    }

}
