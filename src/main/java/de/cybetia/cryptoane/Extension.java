/*
 * Entry point for the AIR runtime: createContext builds a new ExtensionContext on each request and
 * keeps the latest one, which dispose releases and clears.
 */
package de.cybetia.cryptoane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {
public static FREContext extensionContext;


protected ExtensionContext CryptoExtensionContext;

	@Override
	public FREContext createContext(String contextType) {
		CryptoExtensionContext = new ExtensionContext();
		return CryptoExtensionContext;
	}

	@Override
	public void dispose() {
		CryptoExtensionContext.dispose();
		CryptoExtensionContext = null;
		
	}

	@Override
	public void initialize() {
	}

}
