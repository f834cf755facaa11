// Stand-in for the Adobe AIR runtime's AndroidActivityWrapper, which no registry serves: it holds
// the application's activity and passes its results and lifecycle changes to the listeners the
// extensions register.
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndroidActivityWrapper
{
	public enum ActivityState { STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

	private static final AndroidActivityWrapper wrapper = new AndroidActivityWrapper();

	private Activity activity;
	private final List<ActivityResultCallback> resultListeners = new CopyOnWriteArrayList<ActivityResultCallback>();
	private final List<StateChangeCallback> stateListeners = new CopyOnWriteArrayList<StateChangeCallback>();

	public static AndroidActivityWrapper GetAndroidActivityWrapper()
	{
		return wrapper;
	}

	public Activity getActivity()
	{
		return activity;
	}

	void setActivity( Activity activity )
	{
		this.activity = activity;
	}

	public void addActivityResultListener( ActivityResultCallback listener )
	{
		if (!resultListeners.contains( listener )) resultListeners.add( listener );
	}

	public void removeActivityResultListener( ActivityResultCallback listener )
	{
		resultListeners.remove( listener );
	}

	public void addActivityStateChangeListner( StateChangeCallback listener )
	{
		if (!stateListeners.contains( listener )) stateListeners.add( listener );
	}

	public void removeActivityStateChangeListner( StateChangeCallback listener )
	{
		stateListeners.remove( listener );
	}

	void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		for (ActivityResultCallback listener : resultListeners) listener.onActivityResult( requestCode, resultCode, data );
	}

	void onActivityStateChanged( ActivityState state )
	{
		for (StateChangeCallback listener : stateListeners) listener.onActivityStateChanged( state );
	}

	void onConfigurationChanged( Configuration config )
	{
		for (StateChangeCallback listener : stateListeners) listener.onConfigurationChanged( config );
	}
}
