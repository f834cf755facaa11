package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.air.HostActivity;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The AIR runtime's part, under Robolectric: the application's activity, contexts made through
 * an extension's initializer, calls with ActionScript values, and the status events heard.
 */
public class AirHost
{
	public final ActivityController<HostActivity> activityController = Robolectric.buildActivity( HostActivity.class ).setup();
	public final HostActivity activity = activityController.get();
	public final List<String> events = new ArrayList<String>();
	private final Map<FREContext, Map<String, FREFunction>> functions = new HashMap<FREContext, Map<String, FREFunction>>();

	public AirHost()
	{
		FREContext.setStatusEventListener( ( context, code, level ) -> events.add( code + " " + level ) );
	}

	public static FREContext context( String initializer ) throws Exception
	{
		FREExtension extension = (FREExtension) Class.forName( initializer ).getDeclaredConstructor().newInstance();
		extension.initialize();
		return extension.createContext( "" );
	}

	/** Calls a function by its name; the arguments are turned as toFREObject turns them. */
	public FREObject call( FREContext context, String function, Object... args ) throws Exception
	{
		FREObject[] freArgs = new FREObject[ args.length ];
		for (int i = 0; i < args.length; i++) freArgs[i] = toFREObject( args[i] );
		// The runtime asks a context for its functions once.
		if (!functions.containsKey( context )) functions.put( context, context.getFunctions() );
		FREObject result = functions.get( context ).get( function ).call( context, freArgs );
		idle();
		return result;
	}

	public static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** The levels of the events heard with that code, in order. */
	public List<String> events( String code )
	{
		List<String> levels = new ArrayList<String>();
		for (String event : events)
		{
			if (event.startsWith( code + " " )) levels.add( event.substring( code.length() + 1 ) );
		}
		return levels;
	}

	/**
	 * A JSON value as ActionScript passes it: a whole number as an int, an array as an Array,
	 * {"bitmap": "file.png"} as that image's BitmapData and any other object as an Object.
	 */
	public static FREObject toFREObject( Object value ) throws Exception
	{
		if (value == null || value == JSONObject.NULL) return null;
		if (value instanceof FREObject) return (FREObject) value;
		if (value instanceof Boolean) return FREObject.newObject( (Boolean) value );
		if (value instanceof String) return FREObject.newObject( (String) value );
		if (value instanceof Number)
		{
			double d = ((Number) value).doubleValue();
			return d == (int) d ? FREObject.newObject( (int) d ) : FREObject.newObject( d );
		}
		if (value instanceof JSONArray)
		{
			JSONArray json = (JSONArray) value;
			FREArray array = FREArray.newArray( json.length() );
			for (int i = 0; i < json.length(); i++) array.setObjectAt( i, toFREObject( json.get( i ) ) );
			return array;
		}
		JSONObject json = (JSONObject) value;
		if (json.length() == 1 && json.has( "bitmap" )) return bitmapData( ImageIO.read( new File( json.getString( "bitmap" ) ) ) );
		FREObject object = FREObject.newObject( "Object", null );
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			object.setProperty( key, toFREObject( json.get( key ) ) );
		}
		return object;
	}

	public static FREBitmapData bitmapData( BufferedImage image ) throws Exception
	{
		FREBitmapData bitmapData = FREBitmapData.newBitmapData( image.getWidth(), image.getHeight(), true, new Byte[] { 0, 0, 0, 0 } );
		bitmapData.acquire();
		bitmapData.getBits().asIntBuffer().put( image.getRGB( 0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth() ) );
		bitmapData.release();
		return bitmapData;
	}
}
