/*
 * Asks the Firebase Crashlytics singleton whether the app's previous run ended in a crash.
 */
package com.elsarix.extension.firebase.crashlytics.controller;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsController
{
	public boolean didCrashOnPreviousExecution()
	{
		return FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
	}
}
