/*
 * Asks the controller whether the app can write, returning the answer as a boolean object.
 */
package com.elsarix.extension.permissions.functions.settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class CanWriteFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext iFRContext, FREObject[] iFRObjects )
    {
        boolean ret = false;
        try
        {
            PermissionsContext ctx = (PermissionsContext) iFRContext;
            // False is returned without a controller call when ctx.v is false.
            if (ctx.v)
            {
                ret = ctx.controller().canWrite();
            }
            return FREObject.newObject( ret );
        }
        catch (Exception e)
        {
            // Exceptions, including a context that is not a PermissionsContext, result in null.
            Errors.handleException( e );
        }		
        return null;
    }

}
