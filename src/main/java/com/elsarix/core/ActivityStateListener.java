package com.elsarix.core;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Receives the application activity's lifecycle changes and results. Every callback does nothing
 * unless a subclass overrides it.
 */
public abstract class ActivityStateListener
{
	public void onStart() {}

	public void onRestart() {}

	public void onResume() {}

	public void onPause() {}

	public void onStop() {}

	public void onDestroy() {}

	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {}

	public void onConfigurationChanged( Configuration newConfig ) {}
}
