/*
 * Reports a fixed platform name to ActionScript without creating the controller.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.scanner.utils.Errors;

public class ImplementationFunction
        implements FREFunction
{

    public FREObject call( FREContext context, FREObject[] args)
    {
        // Only FREWrongThreadException is caught, the checked exception newObject declares, so a
        // call from the wrong thread yields null.
        try { return FREObject.newObject( "Android" ); }
        catch (FREWrongThreadException e) {
            Errors.handleException( e );
            return null;
        }
    }

}
