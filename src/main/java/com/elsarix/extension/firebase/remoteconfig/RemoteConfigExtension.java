package com.elsarix.extension.firebase.remoteconfig;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer the AIR runtime loads; every context it asks for is a RemoteConfigContext.
 */
public class RemoteConfigExtension implements FREExtension
{
	private RemoteConfigContext _context;

	@Override
	public void initialize()
	{
	}

	@Override
	public FREContext createContext( String contextType )
	{
		return _context = new RemoteConfigContext();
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
