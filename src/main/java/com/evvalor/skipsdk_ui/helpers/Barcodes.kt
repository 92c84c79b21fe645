/*
 * Only UPC-A, UPC-E and Code 128 map to a known type; every other ML Kit format, and any unknown
 * integer, yields UNKNOWN.
 */
package com.evvalor.skipsdk_ui.helpers

import com.google.mlkit.vision.barcode.Barcode
import model.BarcodeTypeSkip

/** ML Kit's barcode format to the core SDK's barcode type. */
fun convertToBarcodeTypeSkip(format: Int): BarcodeTypeSkip = when (format) {
    Barcode.FORMAT_UPC_A -> BarcodeTypeSkip.UPC_A
    Barcode.FORMAT_UPC_E -> BarcodeTypeSkip.UPC_E
    Barcode.FORMAT_CODE_128 -> BarcodeTypeSkip.CODE_128
    else -> BarcodeTypeSkip.UNKNOWN
}
