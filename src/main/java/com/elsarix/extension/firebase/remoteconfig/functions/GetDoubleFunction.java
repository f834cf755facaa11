/*
 * Looks up a double config value for a key given from ActionScript and returns it as an
 * ActionScript Number. Any exception is passed to Errors.handleException and null is returned.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.remoteconfig.RemoteConfigContext;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;

public class GetDoubleFunction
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
            double resp = _context.controller().getDouble( key );
            result = FREObject.newObject( resp );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
