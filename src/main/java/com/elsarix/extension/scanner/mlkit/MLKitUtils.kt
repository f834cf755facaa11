package com.elsarix.extension.scanner.mlkit

import com.elsarix.extension.scanner.ScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import org.json.JSONObject

/**
 * Symbologies are numbered as ZBar numbers its symbol types, e.g. 13 EAN-13, 64 QR Code,
 * 128 Code 128.
 */
object MLKitUtils
{
	// The first symbology of a format is the one reported for it.
	private val SYMBOLOGIES = arrayOf(
		intArrayOf( 8, Barcode.FORMAT_EAN_8 ),
		intArrayOf( 9, Barcode.FORMAT_UPC_E ),
		intArrayOf( 12, Barcode.FORMAT_UPC_A ),
		intArrayOf( 13, Barcode.FORMAT_EAN_13 ),
		intArrayOf( 10, Barcode.FORMAT_EAN_13 ),	// ISBN-10 is read as EAN-13
		intArrayOf( 14, Barcode.FORMAT_EAN_13 ),	// ISBN-13 is read as EAN-13
		intArrayOf( 25, Barcode.FORMAT_ITF ),
		intArrayOf( 38, Barcode.FORMAT_CODABAR ),
		intArrayOf( 39, Barcode.FORMAT_CODE_39 ),
		intArrayOf( 57, Barcode.FORMAT_PDF417 ),
		intArrayOf( 64, Barcode.FORMAT_QR_CODE ),
		intArrayOf( 93, Barcode.FORMAT_CODE_93 ),
		intArrayOf( 128, Barcode.FORMAT_CODE_128 )
	)


	/**
	 * The ML Kit format of a symbology, or -1 for one ML Kit does not read.
	 */
	@JvmStatic
	fun symbologyToBarcodeFormat( symbology :Int ) :Int
	{
		return SYMBOLOGIES.firstOrNull { it[0] == symbology }?.get( 1 ) ?: -1
	}


	/**
	 * The formats of the options' symbologies, as scanBitmapAsync builds them: every format when
	 * there are no options or none of their symbologies maps.
	 */
	@JvmStatic
	fun barcodeScannerOptions( scannerOptions :ScannerOptions? ) :BarcodeScannerOptions
	{
		val formats = scannerOptions?.symbologies?.map { symbologyToBarcodeFormat( it ) }?.filter { it != -1 } ?: emptyList()
		return BarcodeScannerOptions.Builder()
			.setBarcodeFormats( 0, *formats.toIntArray() )
			.build()
	}


	/**
	 * { "data": the code's text, "symbology": its ZBar number, 0 when it has none }
	 */
	@JvmStatic
	fun barcodeToJSON( barcode :Barcode ) :JSONObject
	{
		val code = JSONObject()
		code.put( "data", barcode.rawValue )
		code.put( "symbology", SYMBOLOGIES.firstOrNull { it[1] == barcode.format }?.get( 0 ) ?: 0 )
		return code
	}
}
