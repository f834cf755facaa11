/*
 * Reports the platform name: call always answers the string "Android" and never touches the
 * controller.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;

public class ImplementationFunction
        implements FREFunction
{
    public static String TAG     = "ImplementationFunction";


    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            result = FREObject.newObject( "Android" );
        }
        catch (FREWrongThreadException e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
