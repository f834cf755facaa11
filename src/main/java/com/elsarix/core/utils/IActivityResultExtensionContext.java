package com.elsarix.core.utils;

import android.content.Intent;

import com.elsarix.core.ActivityStateListener;

/**
 * An extension context that starts activities and passes their results and the lifecycle of the
 * application activity to registered listeners.
 */
public interface IActivityResultExtensionContext extends IExtensionContext
{
	void startActivityForResult( Intent intent, int requestCode );

	void registerActivityStateListener( ActivityStateListener listener );

	void unregisterActivityStateListener( ActivityStateListener listener );
}
