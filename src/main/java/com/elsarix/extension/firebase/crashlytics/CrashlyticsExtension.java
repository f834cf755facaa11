package com.elsarix.extension.firebase.crashlytics;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer the AIR runtime loads; every context it asks for is a CrashlyticsContext.
 */
public class CrashlyticsExtension implements FREExtension
{
	private CrashlyticsContext _context;

	@Override
	public void initialize()
	{
	}

	@Override
	public FREContext createContext( String contextType )
	{
		return _context = new CrashlyticsContext();
	}

	@Override
	public void dispose()
	{
		if (_context != null)
		{
			_context.dispose();
			_context = null;
		}
	}
}
