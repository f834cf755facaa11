/*
 * Serves as the native extension entry point: createContext builds and keeps one ExtensionContext,
 * which dispose then releases and clears.
 */
package de.cybetia.ane.location;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {
	public static FREContext extensionContext;
    protected ExtensionContext LocationExtensionContext;

    public FREContext createContext(String extName) {
        return this.LocationExtensionContext = new ExtensionContext();
    }
    
    public void dispose() {
            // Assumes createContext ran first, so the field holds a context.
            this.LocationExtensionContext.dispose();
            this.LocationExtensionContext = null;
    }

    public void initialize() {}
    
}
