package de.cybetia.ane.toastdialog;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {
	public static FREContext extensionContext;
    protected ExtensionContext ToastExtensioncontext;
    
    /**
     * Ignores extName; each call returns a fresh context, and dispose releases nothing.
     */
    public FREContext createContext(String extName) {
      return this.ToastExtensioncontext = new ExtensionContext();
    }
    
    public void dispose() {}

    public void initialize() {}
    
}
