package de.cybetia.bluetoothLE;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {

    public static FREContext extensionContext;

    protected ExtensionContext BLeEC;

    @Override
    public FREContext createContext(String contextType) {
        // contextType is ignored, and each call replaces the previous context.
        return this.BLeEC = new ExtensionContext();

    }

    @Override
    public void dispose() {
        // Requires createContext to have run first, otherwise BLeEC is null.
        BLeEC.dispose();
        BLeEC = null;
    }

    @Override
    public void initialize() {
    }
}
