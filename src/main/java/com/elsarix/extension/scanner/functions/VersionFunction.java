/*
 * Returns the extension's fixed version string to ActionScript without creating the scanner
 * controller.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.scanner.utils.Errors;

public class VersionFunction
        implements FREFunction
{

    public FREObject call( FREContext context, FREObject[] args)
    {
        // The value is a constant, so only a wrong-thread call can make this return null.
        try { return FREObject.newObject( "2.0" ); }
        catch (FREWrongThreadException e) {
            Errors.handleException( e );
            return null;
        }
    }

}
