// Stand-in for Firebase Crashlytics, which no registry serves. An uncaught exception leaves a
// marker file in the application's files; the next run of the application finds it, removes it
// and reports that it crashed.
package com.google.firebase.crashlytics;

import android.app.Application;

import java.io.File;
import java.io.IOException;

public class FirebaseCrashlytics
{
	private static final String MARKER = "crashlytics_crash_marker";

	private static FirebaseCrashlytics instance;
	private static boolean handlerInstalled;

	private final Application application;
	private final boolean crashedOnPreviousExecution;

	private FirebaseCrashlytics( Application application )
	{
		this.application = application;
		File marker = new File( application.getFilesDir(), MARKER );
		crashedOnPreviousExecution = marker.delete();
	}

	public static synchronized FirebaseCrashlytics getInstance()
	{
		Application application = currentApplication();
		if (instance == null || instance.application != application)
		{
			instance = new FirebaseCrashlytics( application );
		}
		if (!handlerInstalled)
		{
			Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler( ( thread, error ) -> {
				try
				{
					// Only an empty marker is written and the exception itself is dropped, unlike
					// Crashlytics, which saves a crash report with its stack trace for upload.
					new File( currentApplication().getFilesDir(), MARKER ).createNewFile();
				}
				catch (IOException | RuntimeException ignored) {}
				if (previous != null) previous.uncaughtException( thread, error );
			} );
			handlerInstalled = true;
		}
		return instance;
	}

	public boolean didCrashOnPreviousExecution()
	{
		return crashedOnPreviousExecution;
	}

	private static Application currentApplication()
	{
		try
		{
			return (Application) Class.forName( "android.app.ActivityThread" ).getMethod( "currentApplication" ).invoke( null );
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException( "no application", e );
		}
	}
}
