/*
 * Serves as one native-extension function that chooses its work by the first string argument: AES
 * setup, encryption, decryption, MD5 hashing, or checking that a string parses as XML. initAES
 * stores the key, IV and cipher transformation in instance fields, and encrypt and decrypt read
 * them, so initAES must run first on the same instance; until then the cipher lookup fails and the
 * empty string is returned. Each helper catches its own exceptions and returns an empty string or
 * null, so call only reports success or failure through the value it returns.
 */
package de.cybetia.cryptoane;

import android.util.Base64;
import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class CryptoFunctions implements FREFunction {

	private String _key;

	private String _iv;

	private String _type;


	/**
	 * Static, so it is shared by every instance; it is overwritten on each call and read by
	 * eventdispatcher.
	 */
	public static ExtensionContext CryptoContext;

	static final String TAG = "CryptoFunctions";

	public CryptoFunctions() {
	}

	/**
	 * md5 matches its encoding argument against these names after upper-casing; any other name
	 * throws, which md5 catches and turns into an empty result.
	 */
	private enum String_Type {
		BASE64, HEX
	}

	/**
	 * Both stay null until initAES runs.
	 */
	private SecretKeySpec sks = null;
	private IvParameterSpec ivspec = null;

	private final String encryption_succeded = "ENCRYPTION_SUCCEDED";
	private final String decryption_succeded = "DECRYPTION_SUCCEDED";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		CryptoContext = (ExtensionContext) context;
		FREObject retObj = null;
		 try {
		 FREObject aXMLTree = FREObject.newObject("XML", null);
		 } catch (IllegalStateException e) {
		 e.printStackTrace();
		 } catch (FRETypeMismatchException e) {
		 e.printStackTrace();
		 } catch (FREInvalidObjectException e) {
		 e.printStackTrace();
		 } catch (FREASErrorException e) {
		 e.printStackTrace();
		 } catch (FRENoSuchNameException e) {
		 e.printStackTrace();
		 } catch (FREWrongThreadException e) {
		 e.printStackTrace();
		 }

		try {
			// The branches are separate ifs on exact names, so an unknown instruction leaves
			// retObj null.
			String instruction = args[0].getAsString();

			if (instruction.equals("initAES")) {
				// Argument order is transformation, key, IV; the first is passed unchanged to
				// Cipher.getInstance.
				boolean result = this.initAES(args[1].getAsString(), args[2].getAsString(), args[3]
						.getAsString());
				retObj = FREObject.newObject(result);
			}

			if (instruction.equals("encrypt")) {
				String result = this.encrypt(args[1].getAsString());
				retObj = FREObject.newObject(result);
			}

			if (instruction.equals("decrypt")) {
				String result = this.decrypt(args[1].getAsString());
				retObj = FREObject.newObject(result);
			}
			if (instruction.equals("md5")) {
				String result = this.md5(args[1].getAsString(), args[2].getAsString());
				retObj = FREObject.newObject(result);
			}
			if (instruction.equals("stringtoxmlobj")) {
				Log.d("CryptoFunctions XML", "stringtoxmlobj");
				Document result = this.stringtoxmlobj(args[1].getAsString());
				Log.d("CryptoFunctions XML", "stringtoxmlobj exit");
				// The string parsed, so ActionScript's XML constructor takes it as it is.
				if (result != null) {
					retObj = FREObject.newObject("XML", new FREObject[] { args[1] });
				}
			}

		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		} catch (FREASErrorException e) {
			e.printStackTrace();
		} catch (FRENoSuchNameException e) {
			e.printStackTrace();
		}

		// Null when no instruction matched or an FRE conversion threw.
		return retObj;
	}
	
	
	
	
	
	// Initialize AES Crypt
	private boolean initAES(String type, String key, String iv) {
		// Key and IV lengths are not checked here but only when encrypt or decrypt calls
		// cipher.init, so this returns true even for a bad key.
		sks = new SecretKeySpec(key.getBytes(), "AES");
		ivspec = new IvParameterSpec(iv.getBytes());
		_key = key;
		_iv = iv;
		_type = type;
		return true;

	}

	private String encrypt(String toEncrypt)  {
		String encryptedText = "";
		try {
		byte[] encrypted;
		
			
			// A fresh Cipher per call means no cipher state carries over between calls.
			Cipher cipher = Cipher.getInstance(_type);
			cipher.init(Cipher.ENCRYPT_MODE, sks, ivspec);
			encrypted = cipher.doFinal(toEncrypt.getBytes());
			// NO_WRAP gives a single line without line breaks, which decrypt expects when it
			// decodes with the same flag.
			encryptedText = Base64.encodeToString(encrypted, Base64.NO_WRAP);
	
			
			
		} catch (Exception e) {
			Log.e(TAG, "AES encryption error");
			encryptedText = "";
		}

		return encryptedText;
	}

	private String decrypt(String encryptedText) {

		byte[] decrypted;
		String decryptedText = "";
		try {
			Cipher cipher = Cipher.getInstance(_type);
			cipher.init(Cipher.DECRYPT_MODE, sks, ivspec);
			// Malformed Base64 throws here and ends up as an empty result.
			byte[] tmp = Base64.decode(encryptedText.getBytes(), Base64.NO_WRAP);

		decrypted = cipher.doFinal(tmp);
		// Uses the platform default charset, mirroring getBytes in encrypt.
		decryptedText = new String(decrypted);

		} catch (Exception e) {
			Log.e(TAG, "AES decryption error");
			decryptedText = "";
		}	

		
		return decryptedText;
	}

	private String md5(String strDecrypted, String encodingType) {
		String mdString ="";
		try {
			Log.d("CryptoFunctions", "Create MD5 Hash");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(strDecrypted.getBytes());
			byte[] digest = md.digest();
			// Upper-casing lets "hex" or "Base64" match; a null encoding type throws and yields
			// "".
			switch (String_Type.valueOf(encodingType.toUpperCase())) {
			case HEX:
				// Hex
				StringBuilder hexString = new StringBuilder();
				for (byte b : digest) {
					// Masking removes sign extension: byte -1 becomes 255 and "ff", while 0x0A
					// gives "a", padded below to "0a", so the 16-byte digest always becomes 32
					// characters.
					String tmp = Integer.toHexString(b & 0xFF);
					while (tmp.length() < 2) {
						tmp = "0" + tmp;
					}
					hexString.append(tmp);
				}
				mdString = hexString.toString();
				break;

			case BASE64:
				// Base64
				mdString = Base64.encodeToString(digest, Base64.NO_WRAP);
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("CryptoFunctions", "Fehler MD5:" + e);
			mdString ="";
			}
		
		return mdString;
	}
	

	
	
	

	private Document stringtoxmlobj(String xmlString) {
		Document doc = null;

		Log.d("CryptoFunctions XML", "stringtoxmlobj function");
		// These timestamps only feed the elapsed-time debug logs.
		long zeit = new Date().getTime();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Never resolve external entities
			db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			InputSource is = new InputSource(new StringReader(xmlString));
			Log.d("CryptoFunctions XML", "stringtoxmlobj inputsource " + (new Date().getTime() - zeit));
			
			long zeit2 = new Date().getTime();
			doc = db.parse(is);
			Log.d("CryptoFunctions XML", "stringtoxmlobj return " + (new Date().getTime() - zeit2));
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("CryptoFunctions XML", "stringtoxmlobj error " + e);
		}

		// Null on any parse or setup failure, which makes call return null.
		return doc;
	}
	

	/**
	 * Sends nothing until call has stored a context at least once.
	 */
	public void eventdispatcher(String code, String data) {
		if (CryptoContext != null) {
			CryptoContext.dispatchStatusEventAsync(code, data);
		}
	}

}
