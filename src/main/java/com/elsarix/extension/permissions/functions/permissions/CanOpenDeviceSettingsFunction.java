/*
 * Asks the controller whether device settings can be opened and returns the answer as a boolean
 * object.
 */
package com.elsarix.extension.permissions.functions.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class CanOpenDeviceSettingsFunction
		    implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		boolean ret = false;
		try
		{
			PermissionsContext ctx = (PermissionsContext) context;
			// When ctx.v is false the controller is not consulted and false is returned.
			if (ctx.v)
			{
				ret = ctx.controller().canOpenDeviceSettings();
			}
            
			return FREObject.newObject( ret );
		}
		catch (Exception e)
		{
            // On any exception the caller gets null instead of a boolean.
            Errors.handleException( e );
		}		
		return null;
	}

}
