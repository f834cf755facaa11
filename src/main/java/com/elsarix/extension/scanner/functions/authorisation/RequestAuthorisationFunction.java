/*
 * Native function that asks the scanner controller to request authorisation and returns the
 * controller's boolean result. When the context's v flag is false it returns false without calling
 * the controller.
 */
package com.elsarix.extension.scanner.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.utils.Errors;

public class RequestAuthorisationFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            ScannerContext ctx = (ScannerContext) context;
            return FREObject.newObject( ctx.v ? ctx.controller().requestAuthorisation() : false );
        }
        catch ( Exception e )
        {
            // An exception from the cast, the controller call or newObject ends up here, so the
            // caller receives null rather than a boolean.
            Errors.handleException( e );
        }
        return null;
    }
}
