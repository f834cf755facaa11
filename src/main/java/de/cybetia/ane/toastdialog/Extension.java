package de.cybetia.ane.toastdialog;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {
	public static FREContext extensionContext;
    protected ExtensionContext ToastExtensioncontext;
    
    /**
     * Ignores arg0; each call returns a fresh context, and dispose releases nothing.
     */
    public FREContext createContext(String arg0) {
      return this.ToastExtensioncontext = new ExtensionContext();
    }
    
    public void dispose() {}

    public void initialize() {}
    
}
