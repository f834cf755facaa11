package com.elsarix.extension.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer the AIR runtime loads; every context it asks for is a PermissionsContext.
 */
public class PermissionsExtension implements FREExtension
{
	private PermissionsContext _context;

	@Override
	public void initialize()
	{
	}

	@Override
	public FREContext createContext( String contextType )
	{
		return _context = new PermissionsContext();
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
