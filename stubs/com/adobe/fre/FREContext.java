// Stand-in for the Adobe AIR runtime's FREContext, which no registry serves. Status events go to
// the host's listener on the main thread, as the runtime hands them to ActionScript later.
package com.adobe.fre;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext
{
	/** What the host hears of status events; in AIR it is the ActionScript ExtensionContext. */
	public interface StatusEventListener
	{
		void onStatusEvent( FREContext context, String code, String level );
	}

	private static volatile StatusEventListener statusEventListener;

	public static void setStatusEventListener( StatusEventListener listener )
	{
		statusEventListener = listener;
	}

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
	}

	public void dispatchStatusEventAsync( String code, String level )
	{
		if (code == null || level == null) throw new IllegalArgumentException( "code and level must not be null" );
		new Handler( Looper.getMainLooper() ).post( () -> {
			StatusEventListener listener = statusEventListener;
			if (listener != null) listener.onStatusEvent( this, code, level );
		} );
	}
}
