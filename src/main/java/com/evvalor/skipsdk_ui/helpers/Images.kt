/*
 * Scales a bitmap down, keeping its aspect ratio, so its longer side is at most 1024 px, and
 * encodes it as quality-90 JPEG; the Base64 form has no line breaks.
 */
package com.evvalor.skipsdk_ui.helpers

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Longest side, in pixels, of an image sent to the server. */
private const val MAX_IMAGE_SIDE = 1024

/** The bitmap scaled down to MAX_IMAGE_SIDE at most, as JPEG bytes. */
fun getResizedBitmapAsByteArray(bitmap: Bitmap): ByteArray {
    // For example, 4000x3000 gives scale 0.256 and 1024x768; 800x600 keeps scale 1 and is
    // compressed without being copied.
    val scale = minOf(1f, MAX_IMAGE_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
    val resized = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    } else bitmap
    val stream = ByteArrayOutputStream()
    resized.compress(Bitmap.CompressFormat.JPEG, 90, stream)
    return stream.toByteArray()
}

fun convertBitmapToBase64String(bitmap: Bitmap): String =
    Base64.encodeToString(getResizedBitmapAsByteArray(bitmap), Base64.NO_WRAP)
