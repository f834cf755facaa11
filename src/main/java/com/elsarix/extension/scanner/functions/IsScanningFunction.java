/*
 * Answers whether the shared controller is currently scanning, as an ActionScript Boolean; an
 * exception produces null rather than false.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.utils.Errors;

public class IsScanningFunction
        implements FREFunction
{

    public FREObject call( FREContext context, FREObject[] args)
    {
        try {
            ScannerContext ctx = (ScannerContext) context;
            // Querying before any scan has started still constructs the controller through
            // controller().
            return FREObject.newObject( ctx.controller().isScanning() ); }
        catch (Exception e) {
            Errors.handleException( e );
            return null;
        }
    }

}
