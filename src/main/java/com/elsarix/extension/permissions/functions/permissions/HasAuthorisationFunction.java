/*
 * Reports whether the controller considers the app authorised overall, as a boolean object.
 */
package com.elsarix.extension.permissions.functions.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class HasAuthorisationFunction
		    implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		boolean ret = false;
		try
		{
			PermissionsContext ctx = (PermissionsContext) context;
			// If ctx.v is false the answer is false without asking the controller.
			if (ctx.v)
			{
				ret = ctx.controller().hasAuthorisation();
			}
			return FREObject.newObject( ret );
		}
		catch (Exception e)
		{
            // Exceptions make the method return null rather than false.
            Errors.handleException( e );
		}		
		return null;
	}

}
