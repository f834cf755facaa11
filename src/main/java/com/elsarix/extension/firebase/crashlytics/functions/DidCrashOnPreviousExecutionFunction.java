/*
 * Asks the Crashlytics controller of the calling context whether the app crashed on its previous
 * run, and returns the answer as a boolean FREObject; any exception, including a failed cast of
 * the context, is reported and null is returned.
 */
package com.elsarix.extension.firebase.crashlytics.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.crashlytics.CrashlyticsContext;
import com.elsarix.extension.firebase.crashlytics.utils.Errors;

public class DidCrashOnPreviousExecutionFunction
		implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			boolean hasCrashedOnPreviousExecution = ((CrashlyticsContext) context).controller().didCrashOnPreviousExecution();
			return FREObject.newObject( hasCrashedOnPreviousExecution );
		}
		catch( Exception e )
		{
			Errors.handleException( e );
		}
		return null;
	}
}
