/*
 * Exercises the scanner extension end to end under Robolectric. It covers info and camera
 * permission, synchronous and asynchronous bitmap scans, the viewport scan in the host activity,
 * and the ScannerActivity screen. setUp turns the camera feature on and registers a single rear
 * camera at id 0. QR and EAN-13 images are drawn with ZXing, and for the camera paths they are
 * painted into NV21 frames and fed through the shadow camera's preview callback. Events are read
 * only after AirHost.idle, since ML Kit reports asynchronously. Reflection reaches the preview's
 * private camera field.
 */
package com.elsarix.extension.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.elsarix.extension.scanner.mlkit.ScannerActivity;
import com.elsarix.extension.scanner.view.ScannerCameraPreview;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import example.AirHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith( RobolectricTestRunner.class )
public class ScannerExtensionTest
{
	private static final String QR_TEXT = "https://example.com/elsarix";
	/**
	 * The scanner:code:found payload for the QR image: formatForEvent wraps barcodeToJSON, and QR
	 * maps to symbology 64. org.json writes "/" as "\/", hence the replace.
	 */
	private static final String CODE_FOUND = "{\"code\":{\"data\":\"" + QR_TEXT.replace( "/", "\\/" ) + "\",\"symbology\":64}}";

	private AirHost host;
	private FREContext scanner;
	private Intent scanIntent;

	@Before
	public void setUp() throws Exception
	{
		shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_CAMERA_ANY, true );
		Camera.CameraInfo rear = new Camera.CameraInfo();
		rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.clearCameraInfo();
		// Camera id 0 faces back, so a "rear" request opens it and a "front" request finds
		// nothing.
		ShadowCamera.addCameraInfo( 0, rear );
		host = new AirHost();
		scanner = AirHost.context( "com.elsarix.extension.scanner.ScannerExtension" );
	}

	private Object call( String function, Object... args ) throws Exception
	{
		return host.call( scanner, function, args );
	}

	private boolean callBool( String function, Object... args ) throws Exception
	{
		return host.call( scanner, function, args ).getAsBool();
	}

	private static BufferedImage code( BarcodeFormat format, String text, int width, int height ) throws Exception
	{
		// The BitMatrix is rendered pixel for pixel: set modules become opaque black, the rest
		// opaque white.
		BitMatrix matrix = new MultiFormatWriter().encode( text, format, width, height );
		BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB( x, y, matrix.get( x, y ) ? 0xff000000 : 0xffffffff );
		return image;
	}

	@Test
	public void info() throws Exception
	{
		assertTrue( callBool( "isSupported" ) );
		assertEquals( "2.0", host.call( scanner, "version" ).getAsString() );
		assertEquals( "Android", host.call( scanner, "implementation" ).getAsString() );
		assertEquals( "mlkit", host.call( scanner, "getScannerAlgorithm" ).getAsString() );
		assertEquals( "17.3.0", host.call( scanner, "getScannerVersion" ).getAsString() );
		// With the camera feature turned off, isSupported is false and the scan screen refuses to
		// start.
		shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_CAMERA_ANY, false );
		assertFalse( callBool( "isSupported" ) );
		assertFalse( callBool( "startScanActivity", new JSONObject(), new JSONObject(), new JSONObject() ) );
	}

	@Test
	public void cameraAuthorisation() throws Exception
	{
		assertEquals( "not_determined", host.call( scanner, "authorisationStatus" ).getAsString() );
		assertFalse( callBool( "hasAuthorisation" ) );
		// The request asks for the camera permission alone. Robolectric does not grant it, so the
		// status moves to denied.
		assertTrue( callBool( "requestAuthorisation" ) );
		assertEquals( Arrays.asList( Manifest.permission.CAMERA ),
				Arrays.asList( shadowOf( host.activity ).getLastRequestedPermission().requestedPermissions ) );
		assertEquals( "denied", host.call( scanner, "authorisationStatus" ).getAsString() );
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
		assertEquals( "authorised", host.call( scanner, "authorisationStatus" ).getAsString() );
		assertTrue( callBool( "hasAuthorisation" ) );
	}

	@Test
	public void scanBitmapGivesTheCodesAtOnce() throws Exception
	{
		JSONArray codes = new JSONArray( host.call( scanner, "scanBitmap", AirHost.bitmapData( code( BarcodeFormat.QR_CODE, QR_TEXT, 200, 200 ) ) ).getAsString() );
		assertEquals( 1, codes.length() );
		assertEquals( QR_TEXT, codes.getJSONObject( 0 ).getString( "data" ) );
		assertEquals( 64, codes.getJSONObject( 0 ).getInt( "symbology" ) );

		codes = new JSONArray( host.call( scanner, "scanBitmap", AirHost.bitmapData( code( BarcodeFormat.EAN_13, "5901234123457", 300, 120 ) ) ).getAsString() );
		assertEquals( "5901234123457", codes.getJSONObject( 0 ).getString( "data" ) );
		// EAN-13 reports 13, because 13 is the first row for FORMAT_EAN_13 in the symbology table,
		// ahead of 10 and 14.
		assertEquals( 13, codes.getJSONObject( 0 ).getInt( "symbology" ) );

		// A blank image gives an empty array, and a string instead of bitmap data gives null.
		assertEquals( "[]", host.call( scanner, "scanBitmap", AirHost.bitmapData( new BufferedImage( 50, 50, BufferedImage.TYPE_INT_ARGB ) ) ).getAsString() );
		assertNull( call( "scanBitmap", "not a bitmap" ) );
	}

	@Test
	public void scanBitmapAsyncLooksForTheSetSymbologies() throws Exception
	{
		String first = host.call( scanner, "scanBitmapAsync", AirHost.bitmapData( code( BarcodeFormat.QR_CODE, QR_TEXT, 200, 200 ) ) ).getAsString();
		// 9999 maps to -1 and is filtered out, leaving EAN-13 alone. The QR code in the second
		// scan is therefore not looked for.
		assertNull( call( "setScanBitmapOptions", new JSONObject( "{\"symbologies\": [13, 9999], \"x_density\": 1, \"y_density\": 1}" ) ) );
		String second = host.call( scanner, "scanBitmapAsync", AirHost.bitmapData( code( BarcodeFormat.QR_CODE, QR_TEXT, 200, 200 ) ) ).getAsString();

		// The completion events arrive in call order, and each is matched to its call by the
		// identifier that scanBitmapAsync returned.
		JSONObject firstEvent = new JSONObject( host.events( "scanner:scanBitmapComplete" ).get( 0 ) );
		assertEquals( first, firstEvent.getString( "identifier" ) );
		assertEquals( QR_TEXT, firstEvent.getJSONArray( "codes" ).getJSONObject( 0 ).getString( "data" ) );
		JSONObject secondEvent = new JSONObject( host.events( "scanner:scanBitmapComplete" ).get( 1 ) );
		assertEquals( second, secondEvent.getString( "identifier" ) );
		assertEquals( 0, secondEvent.getJSONArray( "codes" ).length() );
	}

	/** A camera frame, NV21, showing the image in the middle of a white frame of the preview's size. */
	private static byte[] frame( Camera camera, BufferedImage image )
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane.
		// For example, a 640 by 480 preview needs 640*480*3/2 = 460800 bytes.
		byte[] nv21 = new byte[ size.width * size.height * 3 / 2 ];
		Arrays.fill( nv21, (byte) 0xff );
		// White luminance with chroma at 128 gives a neutral white frame.
		Arrays.fill( nv21, size.width * size.height, nv21.length, (byte) 128 );
		// This centres the image. For example, a 200 by 200 code on a 640 by 480 preview gives
		// left = 220 and top = 140.
		int left = (size.width - image.getWidth()) / 2, top = (size.height - image.getHeight()) / 2;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				nv21[ (top + y) * size.width + left + x ] = (byte) (image.getRGB( x, y ) & 0xff);
		return nv21;
	}

	private static ScannerCameraPreview preview( Activity activity )
	{
		// The viewport scan adds its preview straight under the content view. null here means no
		// preview is shown.
		ViewGroup content = activity.findViewById( android.R.id.content );
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt( i ) instanceof ScannerCameraPreview) return (ScannerCameraPreview) content.getChildAt( i );
		return null;
	}

	private static Camera camera( ScannerCameraPreview preview ) throws Exception
	{
		// The preview keeps its camera privately, so reflection is the way to reach its shadow.
		Field camera = ScannerCameraPreview.class.getDeclaredField( "mCamera" );
		camera.setAccessible( true );
		return (Camera) camera.get( preview );
	}

	@Test
	public void viewportScanFindsCodesInCameraFrames() throws Exception
	{
		JSONObject viewport = new JSONObject( "{\"frame\": {\"x\": 10, \"y\": 20, \"width\": 300, \"height\": 200}}" );
		JSONObject options = new JSONObject( "{\"symbologies\": [64], \"x_density\": 1, \"y_density\": 1}" );
		JSONObject camera = new JSONObject( "{\"camera\": \"rear\", \"torchMode\": \"off\", \"refocusInterval\": 1}" );
		assertTrue( callBool( "startScanInViewport", viewport, options, camera ) );
		assertTrue( callBool( "isScanning" ) );
		// A second start is refused while scanning, and only one scanner:start event is sent.
		assertFalse( callBool( "startScanInViewport", viewport, options, camera ) );
		assertEquals( Arrays.asList( "{}" ), host.events( "scanner:start" ) );

		ScannerCameraPreview preview = preview( host.activity );
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) preview.getLayoutParams();
		// The viewport frame is applied as layout margins and size.
		assertEquals( Arrays.asList( 10, 20, 300, 200 ), Arrays.asList( params.leftMargin, params.topMargin, params.width, params.height ) );
		assertTrue( callBool( "setScanViewport", new JSONObject( "{\"x\": 0, \"y\": 0, \"width\": 640, \"height\": 480}" ) ) );
		assertEquals( 640, preview.getLayoutParams().width );

		// Robolectric's surface holder has no Surface, so surfaceChanged stops early; a device's
		// surface, once laid out, goes on to size and start the preview.
		preview.applyPreviewSize();
		Camera opened = camera( preview );
		// The frame goes through the callback the preview set on the camera, as a device would
		// deliver it.
		shadowOf( opened ).invokePreviewCallback( frame( opened, code( BarcodeFormat.QR_CODE, QR_TEXT, 200, 200 ) ) );
		AirHost.idle();
		assertEquals( Arrays.asList( CODE_FOUND ), host.events( "scanner:code:found" ) );

		// The camera is let go while the application is in the background, and taken again after.
		host.activityController.pause();
		assertTrue( shadowOf( opened ).isReleased() );
		host.activityController.resume();
		assertTrue( callBool( "isScanning" ) );
		// The camera is read again: the one above was released, and this check shows the preview
		// now holds a live one.
		opened = camera( preview );
		assertFalse( shadowOf( opened ).isReleased() );

		assertTrue( callBool( "stopScan" ) );
		assertFalse( callBool( "isScanning" ) );
		// stopScan removes the preview, releases the camera and sends one stopped event. A second
		// stopScan returns false.
		assertNull( preview( host.activity ) );
		assertTrue( shadowOf( opened ).isReleased() );
		assertEquals( Arrays.asList( "{}" ), host.events( "scanner:stopped" ) );
		assertFalse( callBool( "stopScan" ) );
	}

	/** A camera that another application holds. */
	@Implements( Camera.class )
	public static class ShadowCameraInUse extends ShadowCamera
	{
		@Implementation
		protected static Camera open( int cameraId )
		{
			// Open fails as it would with a camera held elsewhere.
			throw new RuntimeException( "Fail to connect to camera service" );
		}
	}

	@Test
	@Config( shadows = ShadowCameraInUse.class )
	public void viewportScanFailsWithoutACamera() throws Exception
	{
		JSONObject viewport = new JSONObject( "{\"frame\": {\"x\": 0, \"y\": 0, \"width\": 300, \"height\": 200}}" );
		JSONObject options = new JSONObject( "{\"symbologies\": [64], \"x_density\": 1, \"y_density\": 1}" );
		// The rear camera cannot be opened, and there is no front camera.
		assertFalse( callBool( "startScanInViewport", viewport, options, new JSONObject( "{\"camera\": \"rear\", \"torchMode\": \"off\"}" ) ) );
		assertFalse( callBool( "isScanning" ) );
		// The second attempt runs through a fresh context.
		scanner = AirHost.context( "com.elsarix.extension.scanner.ScannerExtension" );
		assertFalse( callBool( "startScanInViewport", viewport, options, new JSONObject( "{\"camera\": \"front\", \"torchMode\": \"off\"}" ) ) );
		assertFalse( callBool( "isScanning" ) );
		// Neither failure leaves a preview or sends a start event.
		assertNull( preview( host.activity ) );
		assertTrue( host.events( "scanner:start" ).isEmpty() );
	}

	private JSONObject activityOptions( boolean singleResult ) throws Exception
	{
		return new JSONObject().put( "singleResult", singleResult ).put( "heading", "Scan" ).put( "message", "Hold still" )
				.put( "cancelLabel", "Stop" ).put( "textColour", 0xffffff ).put( "colour", 0x336699 )
				.put( "overlay", new JSONObject().put( "bitmap", "example/qrcode.png" ) );
	}

	/** Starts the scan screen as the extension asks; Robolectric runs the activity it started. */
	private ActivityController<ScannerActivity> startScanActivity( boolean singleResult ) throws Exception
	{
		assertTrue( callBool( "startScanActivity", activityOptions( singleResult ),
				new JSONObject( "{\"symbologies\": [64], \"x_density\": 1, \"y_density\": 1}" ),
				new JSONObject( "{\"camera\": \"rear\", \"torchMode\": \"auto\", \"refocusInterval\": 1}" ) ) );
		// The extension starts ScannerActivity through the host activity, and the started intent
		// is read back to build the screen.
		scanIntent = shadowOf( host.activity ).getNextStartedActivity();
		assertEquals( ScannerActivity.class.getName(), scanIntent.getComponent().getClassName() );
		// setup drives create, start and resume, so onResume has opened the camera and added its
		// preview.
		return Robolectric.buildActivity( ScannerActivity.class, scanIntent ).setup();
	}

	/** The finished scan screen's result goes back to the application's activity. */
	private void finishScanActivity( ActivityController<ScannerActivity> scan )
	{
		assertTrue( scan.get().isFinishing() );
		// The screen's result code is handed back to the host activity. After that the scan is
		// expected to have ended.
		shadowOf( host.activity ).receiveResult( scanIntent, shadowOf( scan.get() ).getResultCode(), null );
		AirHost.idle();
	}

	@Test
	public void scanActivityShowsTheOptionsAndSendsCodes() throws Exception
	{
		ActivityController<ScannerActivity> scan = startScanActivity( false );
		ScannerActivity activity = scan.get();
		TextView heading = activity.findViewById( R.id.headingText );
		assertEquals( "Scan", heading.getText().toString() );
		// textColour given as 0xffffff is expected back as opaque 0xffffffff.
		assertEquals( 0xffffffff, heading.getCurrentTextColor() );
		assertEquals( "Hold still", ((TextView) activity.findViewById( R.id.messageText )).getText().toString() );
		assertEquals( "Stop", ((TextView) activity.findViewById( R.id.cancelText )).getText().toString() );
		BitmapDrawable overlay = (BitmapDrawable) activity.findViewById( R.id.overlayLayout ).getBackground();
		assertEquals( 200, overlay.getBitmap().getWidth() );
		assertTrue( callBool( "isScanning" ) );
		// A second scan screen is refused while one is open.
		assertFalse( callBool( "startScanActivity", activityOptions( false ), new JSONObject(), new JSONObject() ) );

		ViewGroup cameraPreview = activity.findViewById( R.id.cameraPreview );
		// onResume adds the preview as the only child of the cameraPreview container.
		Camera camera = camera( (ScannerCameraPreview) cameraPreview.getChildAt( 0 ) );
		byte[] frame = frame( camera, code( BarcodeFormat.QR_CODE, QR_TEXT, 200, 200 ) );
		shadowOf( camera ).invokePreviewCallback( frame );
		shadowOf( camera ).invokePreviewCallback( frame );
		AirHost.idle();
		// Without singleResult, each frame sends its code and the screen stays open.
		assertEquals( Arrays.asList( CODE_FOUND, CODE_FOUND ), host.events( "scanner:code:found" ) );
		assertFalse( activity.isFinishing() );

		assertTrue( callBool( "stopScan" ) );
		// The screen is finishing straight after stopScan, but the camera is only released once
		// the controller drives onPause.
		assertTrue( activity.isFinishing() );
		assertFalse( callBool( "isScanning" ) );
		assertEquals( Arrays.asList( "{}" ), host.events( "scanner:stopped" ) );
		scan.pause().stop().destroy();
		assertTrue( shadowOf( camera ).isReleased() );
	}

	@Test
	public void scanActivityEndsAfterOneCodeWhenSingleResult() throws Exception
	{
		ActivityController<ScannerActivity> scan = startScanActivity( true );
		Camera camera = camera( (ScannerCameraPreview) ((ViewGroup) scan.get().findViewById( R.id.cameraPreview )).getChildAt( 0 ) );
		shadowOf( camera ).invokePreviewCallback( frame( camera, code( BarcodeFormat.QR_CODE, QR_TEXT, 200, 200 ) ) );
		AirHost.idle();
		assertEquals( Arrays.asList( CODE_FOUND ), host.events( "scanner:code:found" ) );
		// singleResult ends the screen with RESULT_OK after the first code.
		assertEquals( Activity.RESULT_OK, shadowOf( scan.get() ).getResultCode() );
		finishScanActivity( scan );
		assertFalse( callBool( "isScanning" ) );
		assertEquals( Arrays.asList( "{}" ), host.events( "scanner:stopped" ) );
	}

	@Test
	public void cancelEndsTheScanActivity() throws Exception
	{
		ActivityController<ScannerActivity> scan = startScanActivity( false );
		View cancel = scan.get().findViewById( R.id.cancelText );
		assertTrue( cancel.performClick() );
		// The cancel label ends the screen with RESULT_CANCELED.
		assertEquals( Activity.RESULT_CANCELED, shadowOf( scan.get() ).getResultCode() );
		finishScanActivity( scan );
		assertFalse( callBool( "isScanning" ) );
	}

	@Test
	public void resourceIdsAreTheOnesRHolds()
	{
		android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The ids compiled into R must match the ones the resources resolve by name, since
		// ScannerActivity finds its views through R.
		assertEquals( R.id.cameraPreview, resources.getIdentifier( "cameraPreview", "id", pkg ) );
		assertEquals( R.id.overlayLayout, resources.getIdentifier( "overlayLayout", "id", pkg ) );
		assertEquals( R.id.cancelText, resources.getIdentifier( "cancelText", "id", pkg ) );
		assertEquals( R.id.headingText, resources.getIdentifier( "headingText", "id", pkg ) );
		assertEquals( R.id.messageText, resources.getIdentifier( "messageText", "id", pkg ) );
		assertEquals( R.layout.scanner_view, resources.getIdentifier( "scanner_view", "layout", pkg ) );
		assertEquals( R.style.ScannerActivityTheme, resources.getIdentifier( "ScannerActivityTheme", "style", pkg ) );
		assertNotNull( resources.getLayout( R.layout.scanner_view ) );
	}
}
