/*
 * Exercises the extension's CryptoFunctions entry through AirHost, which plays the AIR runtime.
 * Each test builds a fresh context from the extension's initializer and then calls CryptoFunctions
 * with a sub-command name first and its arguments after. The settings given to initAES stay in
 * that context, so the AES tests call initAES before encrypt or decrypt. Results come back as
 * FREObjects and are read as a String or a Boolean.
 */
package de.cybetia.cryptoane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;

import example.AirHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class CryptoFunctionsTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets its own host, with its own heard
	 * events and its own cache of function maps.
	 */
	private final AirHost host = new AirHost();

	/**
	 * Shorthand for sub-commands that answer with a String: getAsString throws
	 * FRETypeMismatchException on any other value, and a null result throws NullPointerException
	 * here.
	 */
	private String call( FREContext crypto, Object... args ) throws Exception
	{
		return host.call( crypto, "CryptoFunctions", args ).getAsString();
	}

	@Test
	public void aesRoundTrip() throws Exception
	{
		FREContext crypto = AirHost.context( "de.cybetia.cryptoane.Extension" );
		// initAES reports success as a Boolean and must come first, because encrypt without it
		// answers an empty string, as encryptWithoutInitGivesEmpty checks.
		assertTrue( host.call( crypto, "CryptoFunctions", "initAES", "AES/CBC/PKCS5Padding", "0123456789abcdef", "fedcba9876543210" ).getAsBool() );
		String encrypted = call( crypto, "encrypt", "secret message" );
		assertNotEquals( "", encrypted );
		assertNotEquals( "secret message", encrypted );
		assertEquals( "secret message", call( crypto, "decrypt", encrypted ) );
	}

	@Test
	public void decryptWithAnotherKeyOrBadTextGivesEmpty() throws Exception
	{
		FREContext crypto = AirHost.context( "de.cybetia.cryptoane.Extension" );
		host.call( crypto, "CryptoFunctions", "initAES", "AES/CBC/PKCS5Padding", "0123456789abcdef", "fedcba9876543210" );
		String encrypted = call( crypto, "encrypt", "secret message" );
		// Calling initAES again on the same context replaces its settings, and only the second
		// string differs, so decrypt now runs with other material than encrypt did. The assertion
		// only asks that the plaintext does not come back, since a wrong key may still yield
		// garbled text rather than an empty string.
		host.call( crypto, "CryptoFunctions", "initAES", "AES/CBC/PKCS5Padding", "abcdef0123456789", "fedcba9876543210" );
		assertNotEquals( "secret message", call( crypto, "decrypt", encrypted ) );
		// Input that is not Base64 makes decrypt fail, and it reports that as an empty string
		// rather than throwing.
		assertEquals( "", call( crypto, "decrypt", "not base64 !" ) );
	}

	@Test
	public void encryptWithoutInitGivesEmpty() throws Exception
	{
		FREContext crypto = AirHost.context( "de.cybetia.cryptoane.Extension" );
		assertEquals( "", call( crypto, "encrypt", "secret message" ) );
	}

	@Test
	public void md5InHexOrBase64() throws Exception
	{
		FREContext crypto = AirHost.context( "de.cybetia.cryptoane.Extension" );
		// The same 16-byte digest of "hello" is given as 32 lowercase hex digits and as 24 Base64
		// characters, two of them padding; a format name it does not know gives an empty string.
		assertEquals( "5d41402abc4b2a76b9719d911017c592", call( crypto, "md5", "hello", "HEX" ) );
		assertEquals( "XUFAKrxLKna5cZ2REBfFkg==", call( crypto, "md5", "hello", "base64" ) );
		assertEquals( "", call( crypto, "md5", "hello", "octal" ) );
	}

	@Test
	public void stringToXmlGivesAnXmlObjectOrNull() throws Exception
	{
		FREContext crypto = AirHost.context( "de.cybetia.cryptoane.Extension" );
		// The expected text follows the FREObject stub's toString: an object with constructor
		// arguments and no properties prints as class(args). So this checks that an XML object was
		// built from the very string passed in.
		assertEquals( "XML(\"<note><to>AIR</to></note>\")",
				host.call( crypto, "CryptoFunctions", "stringtoxmlobj", "<note><to>AIR</to></note>" ).toString() );
		// With mismatched tags, the function answers null instead of an XML object.
		assertNull( host.call( crypto, "CryptoFunctions", "stringtoxmlobj", "<note><to>AIR</note>" ) );
	}
}
