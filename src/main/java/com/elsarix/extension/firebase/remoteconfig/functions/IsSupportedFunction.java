/*
 * Reports support on this platform: call always answers true and never touches the controller.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;

public class IsSupportedFunction
        implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            result = FREObject.newObject( true );
        }
        catch (FREWrongThreadException e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }


}
