/*
 * Native function that reports whether the scanner controller already has authorisation, returning
 * false without asking the controller when the context's v flag is false. Exceptions are passed to
 * Errors.handleException, and null is returned.
 */
package com.elsarix.extension.scanner.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.utils.Errors;

public class HasAuthorisationFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			ScannerContext ctx = (ScannerContext) context;
			return FREObject.newObject( ctx.v ? ctx.controller().hasAuthorisation() : false );
		}
		catch ( Exception e )
		{
            Errors.handleException( e );
		}
		return null;
	}
}
