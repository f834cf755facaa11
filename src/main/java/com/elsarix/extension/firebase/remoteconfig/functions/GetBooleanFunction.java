/*
 * Looks up a boolean config value for a key given from ActionScript and returns it as an
 * ActionScript Boolean. Any exception is passed to Errors.handleException and null is returned.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.remoteconfig.RemoteConfigContext;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;

public class GetBooleanFunction
        implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            RemoteConfigContext _context = ((RemoteConfigContext) context);
            // args[0] must hold the key; an empty args array throws here and ends on the null
            // path.
            String key = args[0].getAsString();
            boolean resp = _context.controller().getBoolean( key );
            result = FREObject.newObject( resp );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
