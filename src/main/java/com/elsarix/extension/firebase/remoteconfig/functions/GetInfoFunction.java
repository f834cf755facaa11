/*
 * Reads the controller's FirebaseRemoteConfigInfo and returns it as a plain ActionScript Object
 * with fetchTimestamp and lastFetchStatus at the top level plus a nested settings Object holding
 * fetchTimeoutInSeconds and minimumFetchInterval. Any exception is passed to
 * Errors.handleException and null is returned.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.remoteconfig.RemoteConfigContext;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;

public class GetInfoFunction
        implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            RemoteConfigContext _context = ((RemoteConfigContext) context);
            FirebaseRemoteConfigInfo info = _context.controller().getInfo();

            FREObject fetchTimeoutInSeconds = FREObject.newObject( info.getConfigSettings().getFetchTimeoutInSeconds() );
            // The ActionScript property name drops the InSeconds suffix, but the value stored is
            // still in seconds.
            FREObject minimumFetchInterval = FREObject.newObject( info.getConfigSettings().getMinimumFetchIntervalInSeconds() );

            // newObject with a class name and a null argument list builds an empty Object to
            // receive the properties.
            FREObject settings = FREObject.newObject( "Object", null );
            settings.setProperty( "fetchTimeoutInSeconds", fetchTimeoutInSeconds );
            settings.setProperty( "minimumFetchInterval", minimumFetchInterval );

            result = FREObject.newObject( "Object", null );
            // The millisecond timestamp is a long, and FREObject has no long overload, so it is
            // widened to a double on the way out.
            result.setProperty( "fetchTimestamp", FREObject.newObject( info.getFetchTimeMillis() ) );
            result.setProperty( "lastFetchStatus", FREObject.newObject( info.getLastFetchStatus() ) );
            result.setProperty( "settings", settings );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }


}
