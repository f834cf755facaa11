/*
 * Checks, through a Robolectric-run AirHost, that the Crashlytics extension reports a crash only
 * on the run right after an uncaught exception, and not before or after it.
 */
package com.elsarix.extension.firebase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import example.AirHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith( RobolectricTestRunner.class )
public class CrashlyticsExtensionTest
{
	private final AirHost host = new AirHost();

	/** A new run of the application: Crashlytics starts again, the application's files stay. */
	private boolean didCrashOnPreviousExecution() throws Exception
	{
		Field instance = FirebaseCrashlytics.class.getDeclaredField( "instance" );
		instance.setAccessible( true );
		// Clearing the static instance makes the next call build Crashlytics afresh, as a new
		// application start would.
		instance.set( null, null );
		FREContext crashlytics = AirHost.context( "com.elsarix.extension.firebase.crashlytics.CrashlyticsExtension" );
		return host.call( crashlytics, "didCrashOnPreviousExecution" ).getAsBool();
	}

	@Test
	public void reportsACrashOnTheNextRunOnly() throws Exception
	{
		assertFalse( didCrashOnPreviousExecution() );
		assertFalse( didCrashOnPreviousExecution() );

		// The uncaught exception on another thread is the crash. join returns only after that
		// thread, and its uncaught-exception handling, has ended.
		Thread crashing = new Thread( () -> { throw new IllegalStateException( "crash" ); } );
		crashing.start();
		crashing.join();

		assertTrue( didCrashOnPreviousExecution() );
		assertFalse( didCrashOnPreviousExecution() );
	}
}
