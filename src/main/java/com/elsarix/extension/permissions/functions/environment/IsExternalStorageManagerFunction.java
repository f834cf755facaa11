/*
 * Converts an optional directory path argument to a string and asks the context's environment
 * helper whether isExternalStorageManager holds for it, returning the boolean answer.
 */
package com.elsarix.extension.permissions.functions.environment;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class IsExternalStorageManagerFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        boolean ret = false;
        try
        {
            FREObject fa = args[0];
            // A null first argument becomes a null path rather than an error; an empty args array
            // throws and ends in the catch block.
            String directoryPath = fa == null ? null : fa.getAsString();

            // No ctx.v check is made before the controller call.
            PermissionsContext ctx = (PermissionsContext) context;
            ret = ctx.controller().environment().isExternalStorageManager( directoryPath );
            return FREObject.newObject( ret );
        }
        catch (Exception e)
        {
            // Any failure, including a context that is not a PermissionsContext, leads here and
            // the method returns null.
            Errors.handleException( e );
        }
        return null;
    }
}
