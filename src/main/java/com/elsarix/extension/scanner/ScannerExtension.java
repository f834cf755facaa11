package com.elsarix.extension.scanner;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer the AIR runtime loads; every context it asks for is a ScannerContext.
 */
public class ScannerExtension implements FREExtension
{
	private ScannerContext _context;

	@Override
	public void initialize()
	{
	}

	@Override
	public FREContext createContext( String contextType )
	{
		return _context = new ScannerContext();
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
