/*
 * Starts scanning inside a viewport using viewport, scanner and camera options from ActionScript,
 * and returns the controller's result or null on failure.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.CameraOptions;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.ScannerOptions;
import com.elsarix.extension.scanner.ViewportOptions;
import com.elsarix.extension.scanner.utils.Errors;
import com.elsarix.extension.scanner.utils.ScannerFREUtils;

public class StartScanInViewportFunction
        implements FREFunction
{

    public FREObject call( FREContext context, FREObject[] args)
    {
        try {
            ScannerContext ctx = (ScannerContext) context;

            // args[0] holds the viewport options, args[1] the scanner options and args[2] the
            // camera options; fewer than three arguments throws and the function returns null.
            ViewportOptions viewportOptions = ScannerFREUtils.viewportOptionsFromObject( args[0] );
            ScannerOptions scannerOptions = ScannerFREUtils.scannerOptionsFromObject( args[1] );
            CameraOptions cameraOptions = ScannerFREUtils.cameraOptionsFromObject( args[2] );

            // As with the activity variant, the controller expects scanner options first, ahead of
            // the viewport options.
            return FREObject.newObject( ctx.controller().startScanInViewport( scannerOptions, viewportOptions, cameraOptions ) ); }
        catch (Exception e) {
            Errors.handleException( e );
            return null;
        }
    }

}
