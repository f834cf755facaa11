/*
 * Bridges the AIR native extension to the scanner. It gives ActionScript a fixed table of named
 * functions, and all of them share one MLKit-backed controller that controller() builds on first
 * use. It also relays Android activity results, lifecycle states and configuration changes to
 * registered listeners. The controller adds itself to those listeners when it is created, which is
 * how it receives lifecycle and result events. The constructor's wrapper registrations are undone
 * in dispose, and dispatchEvent sends events back to ActionScript.
 */
package com.elsarix.extension.scanner;

import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.scanner.functions.GetScannerAlgorithmFunction;
import com.elsarix.extension.scanner.functions.GetScannerVersionFunction;
import com.elsarix.extension.scanner.functions.ImplementationFunction;
import com.elsarix.extension.scanner.functions.IsScanningFunction;
import com.elsarix.extension.scanner.functions.IsSupportedFunction;
import com.elsarix.extension.scanner.functions.ScanBitmapAsyncFunction;
import com.elsarix.extension.scanner.functions.ScanBitmapFunction;
import com.elsarix.extension.scanner.functions.SetScanBitmapOptionsFunction;
import com.elsarix.extension.scanner.functions.SetScanViewportFunction;
import com.elsarix.extension.scanner.functions.StartScanActivityFunction;
import com.elsarix.extension.scanner.functions.StartScanInViewportFunction;
import com.elsarix.extension.scanner.functions.StopScanFunction;
import com.elsarix.extension.scanner.functions.VersionFunction;
import com.elsarix.extension.scanner.functions.authorisation.AuthorisationStatusFunction;
import com.elsarix.extension.scanner.functions.authorisation.HasAuthorisationFunction;
import com.elsarix.extension.scanner.functions.authorisation.RequestAuthorisationFunction;
import com.elsarix.extension.scanner.mlkit.MLKitScannerController;
import com.elsarix.extension.scanner.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScannerContext
		extends FREContext
        implements IActivityResultExtensionContext,   ActivityResultCallback, StateChangeCallback
{
    public static String TAG = "ScannerContext";


    /**
     * Registers this context with the process-wide activity wrapper for both activity results and
     * state changes; dispose removes both registrations.
     */
    public ScannerContext()
    {
        _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
        _aaw.addActivityResultListener( this );
        _aaw.addActivityStateChangeListner( this );

        _listeners = new ArrayList<ActivityStateListener>();
    }

    @Override
    public void dispose()
    {
        // Listeners are dropped before the controller is released, so the disposed controller no
        // longer sits in the list.
        _listeners.clear();

        // A second dispose finds _aaw null and skips the unregistration.
        if (_aaw != null)
        {
            _aaw.removeActivityResultListener( this );
            _aaw.removeActivityStateChangeListner( this );
            _aaw = null;
        }

        // After this, a later controller() call would build and register a fresh controller.
        if (_controller != null)
        {
            _controller.dispose();
            _controller = null;
        }
    }


    @Override
    public Map<String, FREFunction> getFunctions()
	{
        // Each key is the name ActionScript uses to invoke the function; every call builds a new
        // map and new function objects.
        Map<String, FREFunction> map = new HashMap<String, FREFunction>();
        map.put( "isSupported",                 new IsSupportedFunction() );
        map.put( "version",                     new VersionFunction() );
        map.put( "implementation",              new ImplementationFunction() );
        map.put( "authorisationStatus",         new AuthorisationStatusFunction() );
        map.put( "hasAuthorisation",            new HasAuthorisationFunction() );
        map.put( "requestAuthorisation",        new RequestAuthorisationFunction() );

        map.put( "isScanning",                  new IsScanningFunction() );
        map.put( "startScanActivity",           new StartScanActivityFunction() );
        map.put( "startScanInViewport",         new StartScanInViewportFunction() );
        map.put( "setScanViewport",             new SetScanViewportFunction() );
        map.put( "stopScan",                    new StopScanFunction() );
        map.put( "getScannerAlgorithm",         new GetScannerAlgorithmFunction() );
        map.put( "getScannerVersion",           new GetScannerVersionFunction() );
        map.put( "setScanBitmapOptions",        new SetScanBitmapOptionsFunction() );
        map.put( "scanBitmap",                  new ScanBitmapFunction() );
        map.put( "scanBitmapAsync",             new ScanBitmapAsyncFunction() );

        return map;
    }



    /**
     * Forwards code and info to ActionScript as an asynchronous status event on this context.
     */
    @Override
    public void dispatchEvent( String code, String info )
    {
        dispatchStatusEventAsync( code, info );
    }



    /**
     * Lazily creates the one controller used by every function of this context and registers it
     * for lifecycle callbacks; the cast requires the controller to implement
     * ActivityStateListener, otherwise a ClassCastException is thrown on first access.
     */
    public ScannerController controller()
    {
        if (_controller == null)
        {
            _controller = new MLKitScannerController( this );
            registerActivityStateListener( (ActivityStateListener) _controller );
        }

        return _controller;
    }


    //
    //  Activity Handling
    //

    /**
     * Start an activity for a result from an intent. Use the registerListener methods
     * to handle the callback.
     *
     * @param intent
     * @param requestCode
     */
    @Override
    public void startActivityForResult( Intent intent, int requestCode )
    {
        // intent.getAction() is evaluated outside the try, so a null intent throws from here
        // rather than being caught below.
        Logger.d( TAG, "startActivityForResult( %s, %d )", intent.getAction(), requestCode );
        try {
            // The outcome arrives later through onActivityResult, which hands it to every
            // registered listener with this requestCode.
            getActivity().startActivityForResult( intent, requestCode );
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void registerActivityStateListener( ActivityStateListener listener )
    {
        try {
            // The contains check keeps each listener in the list at most once, so registering
            // twice still means one notification per event.
            if (!_listeners.contains( listener )) {
                _listeners.add( listener );
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterActivityStateListener( ActivityStateListener listener )
    {
        try {
            if (_listeners.contains( listener ))
            {
                _listeners.remove( listener );
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Every listener receives every result, so each must filter on requestCode itself.
        for (ActivityStateListener listener : _listeners)
        {
            listener.onActivityResult( requestCode, resultCode, data );
        }
    }


    @Override
    public void onActivityStateChanged( AndroidActivityWrapper.ActivityState activityState )
    {
        // One try surrounds the whole loop, so an exception from any listener ends dispatch for
        // that state change and later listeners are not told.
        try {
            for (ActivityStateListener listener : _listeners)
            {
                // Each ActivityState value is mapped to the listener callback of the matching
                // name.
                switch (activityState) {
                    case STARTED:
                        listener.onStart();
                        break;
                    case STOPPED:
                        listener.onStop();
                        break;
                    case PAUSED:
                        listener.onPause();
                        break;
                    case RESTARTED:
                        listener.onRestart();
                        break;
                    case DESTROYED:
                        listener.onDestroy();
                        break;
                    case RESUMED:
                        listener.onResume();
                        break;
                }
            }
        } catch (Exception e) {}
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        // This loop has no try, so an exception from a listener propagates to the caller.
        for (ActivityStateListener listener : _listeners)
        {
            listener.onConfigurationChanged( newConfig );
        }
    }






    public        boolean                       v                       = true;


    /**
     * Created on first use by controller() and cleared by dispose.
     */
    private ScannerController _controller = null;


    /**
     * Receivers of results, state changes and configuration changes, filled through
     * registerActivityStateListener, including the controller itself.
     */
    private ArrayList<ActivityStateListener>    _listeners;
    private AndroidActivityWrapper              _aaw;


}
