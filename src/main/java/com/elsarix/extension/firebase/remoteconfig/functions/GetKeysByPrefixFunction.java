/*
 * Lists the config keys that start with a prefix given from ActionScript and returns them as an
 * ActionScript Array of strings. Any exception is passed to Errors.handleException and null is
 * returned.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.remoteconfig.RemoteConfigContext;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;

import java.util.Set;

public class GetKeysByPrefixFunction
        implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            RemoteConfigContext _context = ((RemoteConfigContext) context);
            String prefix = args[0].getAsString();
            Set<String> resp = _context.controller().getKeysByPrefix( prefix );
            // The array is sized to the set up front and filled by count in the set's iteration
            // order, so three keys fill indexes 0, 1 and 2; an empty set gives an empty array.
            FREArray array = FREArray.newArray( resp.size() );
            int count = 0;
            for (String s : resp)
            {
                array.setObjectAt( count++, FREObject.newObject( s ) );
            }
            result = array;
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }


}
