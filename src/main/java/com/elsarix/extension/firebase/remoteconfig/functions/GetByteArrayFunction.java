/*
 * Reads a byte array for a key from the controller and copies it into a new ActionScript
 * ByteArray. A null reply from the controller returns null with no error raised; any exception is
 * passed to Errors.handleException and also yields null.
 */
package com.elsarix.extension.firebase.remoteconfig.functions;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.remoteconfig.RemoteConfigContext;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;

public class GetByteArrayFunction
        implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        try
        {
            RemoteConfigContext _context = ((RemoteConfigContext) context);
            String key = args[0].getAsString();
            byte[] resp = _context.controller().getByteArray( key );
            if (resp != null)
            {
                FREByteArray freba = FREByteArray.newByteArray();
                // Length is set before acquire so the buffer from getBytes holds resp.length
                // bytes; for example a 3-byte reply gives a 3-byte buffer that put fills exactly.
                freba.setProperty( "length", FREObject.newObject( resp.length ) );
                freba.acquire();
                freba.getBytes().put( resp );
                freba.release();
                result = freba;
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }


}
