package de.cybetia.ane.systeminfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {
	public static FREContext extensionContext;
    protected ExtensionContext BLeEC;

    /**
     * Ignores extName; each call builds a new context and replaces the one dispose releases.
     */
    public FREContext createContext(String extName) {
        return this.BLeEC = new ExtensionContext();
    }
    
    public void dispose() {
            this.BLeEC.dispose();
            this.BLeEC = null;
    }

    public void initialize() {}
    
}
