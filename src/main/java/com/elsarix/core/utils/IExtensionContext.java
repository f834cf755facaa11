package com.elsarix.core.utils;

import android.app.Activity;

/**
 * An extension context that sends status events to the ActionScript side.
 */
public interface IExtensionContext
{
	Activity getActivity();

	void dispatchEvent( String code, String message );
}
