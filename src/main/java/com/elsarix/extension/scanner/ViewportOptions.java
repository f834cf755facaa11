package com.elsarix.extension.scanner;

import android.graphics.Rect;

/**
 * Where the preview of a viewport scan stands over the application, in pixels.
 */
public class ViewportOptions
{
	public Rect frame = new Rect();
}
