/*
 * Answers location requests from the runtime. call casts the context, reads a command string from
 * the first argument and sends it either to a provider check or to a settings launch.
 * isLocationEnabled gets the system LocationManager through the activity's application context.
 * Both helpers use the static context that call stores, so call must set it before either helper
 * runs.
 */
package de.cybetia.ane.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class LocationFunctions implements FREFunction{
	private static final String TAG = "LocationFunctions";
	private static LocationManager locationManager;
	public static ExtensionContext locationContext;
	public static Context	 LocationActivityContext;
	public boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	public static Context ActivityContext;
		
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		locationContext = (ExtensionContext) context;
		FREObject object = null;
			try {
				// Unknown keys match neither branch and yield null, and the settings command also
				// returns null.
				String key = args[0].getAsString();
				if(key.equals("isLocationEnabled")) {
					Boolean result = isLocationEnabled();
					object = FREObject.newObject(result);
				}
				if(key.equals("LaunchSafetyCareSettings")) {
					LaunchSafetyCareSettings();
				}
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}
		return object;
	}
	
	private Boolean isLocationEnabled() {
		
		LocationActivityContext = locationContext.getActivity().getApplicationContext();
		
		locationManager = (LocationManager) LocationActivityContext
                .getSystemService(Context.LOCATION_SERVICE);
	
		// getting GPS status
        isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
 
        // getting network status
        isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		// Location counts as enabled if either provider is on; for example, GPS off with network
		// on gives true.
		if (!isGPSEnabled && !isNetworkEnabled) 
	           return false;
	       else 
	    	   return true;

	}
	 private void LaunchSafetyCareSettings() {
		 // Opens the system screen where the user switches location sources.
		 Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		 locationContext.getActivity().startActivity(intent);
	
	
	}
}
