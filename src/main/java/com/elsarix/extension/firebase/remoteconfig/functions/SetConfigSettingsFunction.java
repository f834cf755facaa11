/*
 * Parses a JSON string given from ActionScript and passes the resulting object to the controller's
 * setConfigSettings, returning the controller's boolean reply. Any exception is passed to
 * Errors.handleException and null is returned.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.remoteconfig.RemoteConfigContext;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;

import org.json.JSONObject;

public class SetConfigSettingsFunction
        implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            RemoteConfigContext _context = ((RemoteConfigContext) context);
            String dataStr = args[0].getAsString();
            // Malformed JSON makes org.json throw a JSONException here, so the controller is never
            // called and null is returned.
            JSONObject data = new JSONObject( dataStr );
            boolean resp = _context.controller().setConfigSettings( data );
            result = FREObject.newObject( resp );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
