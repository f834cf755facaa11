/*
 * Serves one AIR extension context for Crashlytics: getFunctions hands the runtime the single
 * ActionScript-callable name, and controller() gives functions a CrashlyticsController made on
 * first use and kept until dispose drops it.
 */
package com.elsarix.extension.firebase.crashlytics;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.extension.firebase.crashlytics.controller.CrashlyticsController;
import com.elsarix.extension.firebase.crashlytics.functions.DidCrashOnPreviousExecutionFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Lives for one extension context and owns the controller that does the Crashlytics work.
 */
public class CrashlyticsContext
		extends FREContext
{
	public static final String TAG = "CrashlyticsContext";
	private CrashlyticsController _controller = null;


	@Override
	public void dispose()
	{
		_controller = null;
	}


	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put( "didCrashOnPreviousExecution", new DidCrashOnPreviousExecutionFunction() );
		return functionMap;
	}


	public CrashlyticsController controller()
	{
		// After dispose, the next call builds a fresh controller instead of failing.
		if (_controller == null)
		{
			_controller = new CrashlyticsController();
		}
		return _controller;
	}
}
