/*
 * Native function that returns the scanner controller's authorisation status as a string, or
 * "unknown" when the context's v flag is false. Any exception goes to Errors.handleException, and
 * the function then returns null.
 */
package com.elsarix.extension.scanner.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.utils.Errors;

public class AuthorisationStatusFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			ScannerContext ctx = (ScannerContext) context;
			return FREObject.newObject( ctx.v ? ctx.controller().authorisationStatus() : "unknown" );
		}
		catch ( Exception e )
		{
            Errors.handleException( e );
		}
		return null;
	}
}
