/*
 * Scans an ActionScript BitmapData synchronously and returns the result's toString text to
 * ActionScript.
 */
package com.elsarix.extension.scanner.functions;

import android.graphics.Bitmap;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREImageUtils;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.utils.Errors;

public class ScanBitmapFunction
        implements FREFunction
{

    public FREObject call( FREContext context, FREObject[] args)
    {
        try {
            ScannerContext ctx = (ScannerContext) context;

            Bitmap bitmap = FREImageUtils.getFREObjectAsBitmap( (FREBitmapData) args[0] );
            // A null scan result makes toString throw a NullPointerException, which is caught and
            // becomes a null return; a non-BitmapData argument fails the same way in the
            // conversion above.
            return FREObject.newObject( ctx.controller().scanBitmap( bitmap ).toString() ); }
        catch (Exception e) {
            Errors.handleException( e );
            return null;
        }
    }

}
