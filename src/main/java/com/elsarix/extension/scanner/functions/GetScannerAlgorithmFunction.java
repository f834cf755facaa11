/*
 * Returns the shared controller's algorithm to ActionScript, or null after handing the exception
 * to Errors.handleException when lookup or conversion throws.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.utils.Errors;

public class GetScannerAlgorithmFunction
        implements FREFunction
{

    public FREObject call( FREContext context, FREObject[] args)
    {
        try {
            ScannerContext ctx = (ScannerContext) context;
            // If no other function has created the controller yet, controller() builds it here.
            return FREObject.newObject( ctx.controller().getAlgorithm() ); }
        catch (Exception e) {
            Errors.handleException( e );
            return null;
        }
    }

}
