/*
 * Carries the scan activity's look and single-result flag across an Intent: the caller fills the
 * public fields and calls applyToIntent, and the started activity rebuilds them with fromIntent.
 * Both methods use the same key constants, and every field except the overlay makes the round
 * trip; fromIntent leaves the overlay null.
 */
package com.elsarix.extension.scanner;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * How the scan activity looks and whether it ends after the first code. The overlay is handed
 * to the activity apart from the intent.
 */
public class ActivityOptions
{
	public static final String EXTRA_SINGLE_RESULT = "com.elsarix.extension.scanner.singleResult";
	public static final String EXTRA_HEADING = "com.elsarix.extension.scanner.heading";
	public static final String EXTRA_MESSAGE = "com.elsarix.extension.scanner.message";
	public static final String EXTRA_CANCEL_LABEL = "com.elsarix.extension.scanner.cancelLabel";
	public static final String EXTRA_TEXT_COLOUR = "com.elsarix.extension.scanner.textColour";
	public static final String EXTRA_COLOUR = "com.elsarix.extension.scanner.colour";

	public boolean singleResult = false;
	public String heading = "";
	public String message = "";
	public String cancelLabel = "Cancel";
	/**
	 * Packed ARGB ints: 0xffffffff is opaque white, and 0xff000000 is opaque black.
	 */
	public int textColour = 0xffffffff;
	public int colour = 0xff000000;
	public Bitmap overlay = null;


	public void applyToIntent( Intent intent )
	{
		intent.putExtra( EXTRA_SINGLE_RESULT, singleResult );
		intent.putExtra( EXTRA_HEADING, heading );
		intent.putExtra( EXTRA_MESSAGE, message );
		intent.putExtra( EXTRA_CANCEL_LABEL, cancelLabel );
		intent.putExtra( EXTRA_TEXT_COLOUR, textColour );
		intent.putExtra( EXTRA_COLOUR, colour );
	}


	public static ActivityOptions fromIntent( Intent intent )
	{
		ActivityOptions options = new ActivityOptions();
		options.singleResult = intent.getBooleanExtra( EXTRA_SINGLE_RESULT, options.singleResult );
		// Strings are read only when present, so a missing key keeps the default, while a key
		// stored with a null value still sets null.
		if (intent.hasExtra( EXTRA_HEADING )) options.heading = intent.getStringExtra( EXTRA_HEADING );
		if (intent.hasExtra( EXTRA_MESSAGE )) options.message = intent.getStringExtra( EXTRA_MESSAGE );
		if (intent.hasExtra( EXTRA_CANCEL_LABEL )) options.cancelLabel = intent.getStringExtra( EXTRA_CANCEL_LABEL );
		// getIntExtra falls back to the current default when the key is missing.
		options.textColour = intent.getIntExtra( EXTRA_TEXT_COLOUR, options.textColour );
		options.colour = intent.getIntExtra( EXTRA_COLOUR, options.colour );
		return options;
	}
}
