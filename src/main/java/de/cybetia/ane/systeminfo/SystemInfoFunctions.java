/*
 * Returns device and OS details to the runtime. call reads a key string from the first argument
 * and wraps either the matching android.os.Build value or the fixed OS name in an FREObject. Each
 * key is checked on its own, so a key that matches none leaves the result null.
 */
package de.cybetia.ane.systeminfo;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class SystemInfoFunctions implements FREFunction{
	private static final String TAG = "SystemInfoFunctions";
	public static ExtensionContext SystemInfoContext;
		
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		SystemInfoContext = (ExtensionContext) context;
		FREObject object = null;
			try {
				String key = args[0].getAsString();
				
				// Logs every requested key at info level before matching.
				Log.i(TAG, key);
				
				if(key.equals("OS_NAME")) {
					object = FREObject.newObject("Android");					
				}
				if(key.equals("OS_VERSION")) {
					Log.d(TAG,"OS_VERSION");
					// RELEASE is the user-visible version string, for example "13", not the API
					// level.
					object = FREObject.newObject(android.os.Build.VERSION.RELEASE);	
					Log.d(TAG,"OS_VERSION - " + android.os.Build.VERSION.RELEASE);
				}
				if(key.equals("OS_BUILD")) {					
					object = FREObject.newObject(android.os.Build.ID);					
				}
				if(key.equals("PRODUCT_MODEL")) {					
					object = FREObject.newObject(android.os.Build.MODEL);					
				}
				if(key.equals("PRODUCT_BRAND")) {					
					object = FREObject.newObject(android.os.Build.BRAND);					
				}
				if(key.equals("PRODUCT_NAME")) {					
					object = FREObject.newObject(android.os.Build.PRODUCT);					
				}
				if(key.equals("PRODUCT_BOARD")) {					
					object = FREObject.newObject(android.os.Build.BOARD);					
				}
				if(key.equals("PRODUCT_MANUFACTURER")) {					
					object = FREObject.newObject(android.os.Build.MANUFACTURER);					
				}
			} catch (FRETypeMismatchException e) {
				// On any of these failures the exception is printed and null is returned, because
				// no assignment completed.
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}
		return object;
	}
	
	
}
