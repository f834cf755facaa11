/*
 * Reports the controller's isSupported result to ActionScript as a Boolean, returning null if
 * building the controller or reading the value throws.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.utils.Errors;

public class IsSupportedFunction
        implements FREFunction
{

    public FREObject call( FREContext context, FREObject[] args)
    {
        try {
            // If no controller exists yet, this call constructs it and registers it for lifecycle
            // events.
            ScannerContext ctx = (ScannerContext) context;
            return FREObject.newObject( ctx.controller().isSupported() ); }
        catch (Exception e) {
            Errors.handleException( e );
            return null;
        }
    }

}
