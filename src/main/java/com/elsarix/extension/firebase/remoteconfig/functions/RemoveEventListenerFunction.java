/*
 * Lets ActionScript stop listening for a Remote Config event type by passing the type string to
 * the controller of the calling context.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.remoteconfig.RemoteConfigContext;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;

/**
 * Hands the event type in args[0] to the controller; always returns null.
 */
public class RemoveEventListenerFunction
        implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            RemoteConfigContext _context = ((RemoteConfigContext) context);
            String type = args[0].getAsString();
            _context.controller().removeEventListener( type );
        }
        catch (Exception e)
        {
            // Every failure, whether from the cast, the argument or the controller, is logged here
            // and is not rethrown to ActionScript.
            Errors.handleException( context, e );
        }

        return null;
    }


}
