/*
 * Parses the ActionScript options object in args[0] into ScannerOptions and passes it to the
 * shared controller's setScanBitmapOptions.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.ScannerOptions;
import com.elsarix.extension.scanner.utils.Errors;
import com.elsarix.extension.scanner.utils.ScannerFREUtils;

public class SetScanBitmapOptionsFunction
        implements FREFunction
{

    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            ScannerContext ctx = (ScannerContext) context;

            ScannerOptions so = ScannerFREUtils.scannerOptionsFromObject( args[0] );
            ctx.controller().setScanBitmapOptions( so );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        // The function returns null both when the options were applied and when an exception was
        // handled, so ActionScript cannot tell the two apart from the return value.
        return null;
    }

}
