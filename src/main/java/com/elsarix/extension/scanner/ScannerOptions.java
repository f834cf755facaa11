/*
 * Carries the symbology filter and the two densities through an Intent and back, keeping the field
 * defaults when an extra is missing.
 */
package com.elsarix.extension.scanner;

import android.content.Intent;

/**
 * Symbologies use ZBar's numbering of symbol types (see MLKitUtils); none set means every format.
 */
public class ScannerOptions
{
	public static final String EXTRA_SYMBOLOGIES = "com.elsarix.extension.scanner.symbologies";
	public static final String EXTRA_X_DENSITY = "com.elsarix.extension.scanner.x_density";
	public static final String EXTRA_Y_DENSITY = "com.elsarix.extension.scanner.y_density";

	public int[] symbologies = new int[0];
	/**
	 * Both densities default to 1 and are passed on without checks.
	 */
	public int x_density = 1;
	public int y_density = 1;


	public void applyToIntent( Intent intent )
	{
		intent.putExtra( EXTRA_SYMBOLOGIES, symbologies );
		intent.putExtra( EXTRA_X_DENSITY, x_density );
		intent.putExtra( EXTRA_Y_DENSITY, y_density );
	}


	public static ScannerOptions fromIntent( Intent intent )
	{
		ScannerOptions options = new ScannerOptions();
		int[] symbologies = intent.getIntArrayExtra( EXTRA_SYMBOLOGIES );
		// getIntArrayExtra gives null for a missing key, so this keeps the empty default instead
		// of storing null.
		if (symbologies != null) options.symbologies = symbologies;
		options.x_density = intent.getIntExtra( EXTRA_X_DENSITY, options.x_density );
		options.y_density = intent.getIntExtra( EXTRA_Y_DENSITY, options.y_density );
		return options;
	}
}
