package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.adobe.fre.FREContext;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the AIR runtime for the extensions, on an Android device that Robolectric stands in for:
 * each line "initializer function [JSON array of arguments]" of the file that -Dcalls names
 * calls that function of the extension's context (created once through the initializer), then
 * prints the result and the status events; a line "wait ms" lets that time pass on the main
 * thread. It is left out of the test run.
 */
@RunWith( RobolectricTestRunner.class )
public class ExampleHost
{
	@Test
	public void run() throws Exception
	{
		// the device: a camera at the back, Bluetooth LE
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf( packageManager ).setSystemFeature( PackageManager.FEATURE_CAMERA_ANY, true );
		shadowOf( packageManager ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, true );
		Camera.CameraInfo rear = new Camera.CameraInfo();
		rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo( 0, rear );

		AirHost host = new AirHost();
		Map<String, FREContext> contexts = new HashMap<String, FREContext>();
		for (String line : Files.readAllLines( Paths.get( System.getProperty( "calls" ) ) ))
		{
			String[] parts = line.trim().split( "\\s+", 3 );
			if (parts[0].isEmpty() || parts[0].startsWith( "#" )) continue;
			if (parts[0].equals( "wait" ))
			{
				shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( Long.parseLong( parts[1] ) ) );
			}
			else
			{
				if (!contexts.containsKey( parts[0] )) contexts.put( parts[0], AirHost.context( parts[0] ) );
				JSONArray args = new JSONArray( parts.length > 2 ? parts[2] : "[]" );
				Object[] values = new Object[ args.length() ];
				for (int i = 0; i < values.length; i++) values[i] = args.get( i );
				System.out.println( parts[1] + " -> " + host.call( contexts.get( parts[0] ), parts[1], values ) );
			}
			host.events.forEach( event -> System.out.println( "event " + event ) );
			host.events.clear();
		}
	}
}
