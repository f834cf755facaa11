/*
 * Converts an ActionScript object of defaults into a Java Map through ObjectTypeUtils and hands it
 * to the controller's setDefaults. Any exception is passed to Errors.handleException and null is
 * returned.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.remoteconfig.RemoteConfigContext;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;
import com.elsarix.extension.firebase.remoteconfig.util.ObjectTypeUtils;

import java.util.Map;

public class SetDefaultsFunction
        implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            RemoteConfigContext _context = ((RemoteConfigContext) context);
            // The converted value must be a Map; any other type throws ClassCastException here and
            // ends on the null path before the controller is called.
            Map resp = (Map) ObjectTypeUtils.valueFromValueWithProperties( args[0] );

            boolean modified = _context.controller().setDefaults( resp );
            // The controller's boolean is passed back unchanged.
            result = FREObject.newObject( modified );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
