/*
 * Returns the version string read from the context's controller on each call to ActionScript.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.firebase.remoteconfig.RemoteConfigContext;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;

public class VersionFunction
        implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            RemoteConfigContext _context = ((RemoteConfigContext) context);
            String version = _context.controller().version();

            result = FREObject.newObject( version );
        }
        catch (FREWrongThreadException e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
