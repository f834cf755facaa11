/*
 * Converts the ActionScript BitmapData in args[0] to an Android Bitmap and passes it to the
 * controller's asynchronous scan, returning the controller's immediate result.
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

public class ScanBitmapAsyncFunction
        implements FREFunction
{

    public FREObject call( FREContext context, FREObject[] args)
    {
        try {
            ScannerContext ctx = (ScannerContext) context;

            // The cast throws ClassCastException when args[0] is not BitmapData, and an empty args
            // throws ArrayIndexOutOfBoundsException; both are caught below and return null.
            Bitmap bitmap = FREImageUtils.getFREObjectAsBitmap( (FREBitmapData) args[0] );
            return FREObject.newObject( ctx.controller().scanBitmapAsync( bitmap ) ); }
        catch (Exception e) {
            Errors.handleException( e );
            return null;
        }
    }

}
