/*
 * Holds the status event code used to report an extension error.
 */
package com.elsarix.extension.scanner.events;

public class ExtensionEvent
{
	public static final String ERROR = "extension:error";
}
