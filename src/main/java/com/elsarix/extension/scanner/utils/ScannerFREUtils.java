/*
 * Converts ActionScript option objects into the scanner's Java option types, reading each property
 * by name. Every builder except rectFromObject creates a fresh options object first and catches
 * any failure. Fields read before the failing property stay set, later ones keep their defaults,
 * and the object is still returned. rectFromObject throws instead, so viewportOptionsFromObject's
 * catch handles a bad frame.
 */
package com.elsarix.extension.scanner.utils;

import android.graphics.Rect;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREImageUtils;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.scanner.ActivityOptions;
import com.elsarix.extension.scanner.CameraOptions;
import com.elsarix.extension.scanner.ScannerOptions;
import com.elsarix.extension.scanner.ViewportOptions;

public class ScannerFREUtils
{

	public static ScannerOptions scannerOptionsFromObject( FREObject o )
	{
		ScannerOptions options = new ScannerOptions();
		try
		{
			// The symbologies property must be an FREArray, or the cast throws and no density
			// fields are read.
			options.symbologies = FREUtils.GetObjectAsArrayOfNumbers( (FREArray) o.getProperty( "symbologies" ) );
			options.x_density = o.getProperty( "x_density" ).getAsInt();
			options.y_density = o.getProperty( "y_density" ).getAsInt();
		}
		catch ( Exception e )
		{
            Errors.handleException( e );
		}
		return options;
	}


	public static ViewportOptions viewportOptionsFromObject (FREObject o)
	{
		ViewportOptions options = new ViewportOptions();
		try
        {
            options.frame = rectFromObject( o.getProperty( "frame" ) );
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }
        return options;
	}


	public static ActivityOptions activityOptionsFromObject( FREObject o )
	{
		ActivityOptions options = new ActivityOptions();
		try
		{ 
			options.singleResult = o.getProperty( "singleResult" ).getAsBool();
			options.heading = o.getProperty( "heading" ).getAsString();
			options.message = o.getProperty( "message" ).getAsString();
			options.cancelLabel = o.getProperty( "cancelLabel" ).getAsString();

			// Colours arrive as plain RGB integers and are forced fully opaque by setting the
			// alpha byte, for example 0x336699 becomes 0xff336699.
			int textColour = o.getProperty( "textColour" ).getAsInt();
			int colour = o.getProperty( "colour" ).getAsInt();
			options.textColour = 0xff000000 | textColour;
			options.colour = 0xff000000 | colour;

            // The overlay is reset to null first so that an absent overlay property leaves no
            // bitmap behind.
            options.overlay = null;
            if (o.getProperty("overlay") != null) {
                options.overlay = FREImageUtils.getFREObjectAsBitmap((FREBitmapData) o.getProperty("overlay"));
            }
		}
		catch ( Exception e )
        {
            Errors.handleException( e );
        }
        return options;
	}


	public static CameraOptions cameraOptionsFromObject( FREObject o)
	{
		CameraOptions options = new CameraOptions();
		try
		{
			options.camera = o.getProperty( "camera" ).getAsString();
			options.torchMode = o.getProperty( "torchMode" ).getAsString();
            options.refocusInterval = o.getProperty("refocusInterval").getAsDouble();
		}
		catch ( Exception e )
		{
            Errors.handleException( e );
		}
		return options;
	}

	
	/**
	 * Turns an {x, y, width, height} object into an Android Rect with absolute edges, for example
	 * x=10, width=100 gives left=10 and right=110. A missing property throws to the caller.
	 */
	public static Rect rectFromObject( FREObject o ) throws Exception
	{
		Rect rect = new Rect();
		rect.left   = o.getProperty( "x" ).getAsInt();
		rect.top    = o.getProperty( "y" ).getAsInt();
		rect.right  = rect.left + o.getProperty( "width" ).getAsInt();
		rect.bottom = rect.top  + o.getProperty( "height" ).getAsInt();
		return rect;
	}
	
	
}
