/*
 * Exposes the controller's fetchAndActivate to ActionScript: call casts the context to
 * RemoteConfigContext, runs the combined step through its controller, and wraps the boolean reply.
 * Any exception is passed to Errors.handleException and null is returned.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.remoteconfig.RemoteConfigContext;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;

public class FetchAndActivateFunction
        implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            // A context of any other type throws ClassCastException here, which lands on the null
            // path.
            RemoteConfigContext _context = ((RemoteConfigContext) context);
            boolean resp = _context.controller().fetchAndActivate();
            result = FREObject.newObject( resp );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }


}
