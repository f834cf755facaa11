/*
 * Asks the controller to open the device settings and returns the boolean it reports.
 */
package com.elsarix.extension.permissions.functions.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class OpenDeviceSettingsFunction
		    implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		boolean ret = false;
		try
		{
			PermissionsContext ctx = (PermissionsContext) context;
			// Skipped when ctx.v is false; in that case nothing is opened and false is returned.
			if (ctx.v)
			{
				ret = ctx.controller().openDeviceSettings();
			}
			return FREObject.newObject( ret );
		}
		catch (Exception e)
		{
            // Any exception is handed on, and null comes back instead of a boolean.
            Errors.handleException( e );
		}		
		return null;
	}

}
