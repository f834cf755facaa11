/*
 * Converts args[0] to an Android Rect, applies it as the controller's scan viewport and returns
 * the controller's result to ActionScript.
 */
package com.elsarix.extension.scanner.functions;

import android.graphics.Rect;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.utils.Errors;
import com.elsarix.extension.scanner.utils.ScannerFREUtils;

public class SetScanViewportFunction
        implements FREFunction
{

    public FREObject call( FREContext context, FREObject[] args)
    {
        try {
            ScannerContext ctx = (ScannerContext) context;

            // The Rect is parsed before controller() is called, so a malformed argument fails
            // without creating the controller.
            Rect rect = ScannerFREUtils.rectFromObject( args[0] );
            return FREObject.newObject( ctx.controller().setScanViewport( rect ) ); }
        catch (Exception e) {
            Errors.handleException( e );
            return null;
        }
    }

}
