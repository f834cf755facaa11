/*
 * Passes a directory path from the first argument to the controller to open it, returning the
 * controller's boolean result.
 */
package com.elsarix.extension.permissions.functions.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class OpenDirectoryFunction implements FREFunction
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
                // Read only once ctx.v is true; a null first argument makes getAsString throw,
                // which ends in the catch block.
                String directoryPath = args[0].getAsString();
                ret = ctx.controller().openDirectory( directoryPath );
            }
            return FREObject.newObject( ret );
        }
        catch (Exception e)
        {
            // Null is returned on failure, while a false ctx.v yields false.
            Errors.handleException( e );
        }
        return null;
    }
}
