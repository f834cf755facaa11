/*
 * Serves as the native extension entry point for system info: createContext builds and keeps one
 * ExtensionContext, which dispose then releases and clears.
 */
package de.cybetia.ane.systeminfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {
	public static FREContext extensionContext;
    protected ExtensionContext SystemInfoExtensionContext;

    public FREContext createContext(String extName) {
        return this.SystemInfoExtensionContext = new ExtensionContext();
    }
    
    public void dispose() {
            // Assumes createContext ran first.
            this.SystemInfoExtensionContext.dispose();
            this.SystemInfoExtensionContext = null;
    }

    public void initialize() {}
    
}
