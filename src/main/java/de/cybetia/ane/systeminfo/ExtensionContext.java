package de.cybetia.ane.systeminfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext {

	/**
	 * The one function of this extension; ActionScript passes the command as its first argument.
	 */
	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("SystemInfoFunctions", new SystemInfoFunctions());
		return functionMap;
	}

	@Override
	public void dispose() {
	}
}
