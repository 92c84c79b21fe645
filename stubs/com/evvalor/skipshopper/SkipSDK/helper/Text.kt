// Stands in for the core shopping SDK (and its server), which no registry serves: text formatting helpers.
package com.evvalor.skipshopper.SkipSDK.helper

import java.util.Locale

/** A price string ("3.5", "$3.50") as dollars with two decimals ("$3.50"); text that is no number is returned as is. */
fun makeValidCurrency(value: String): String {
    val amount = value.trim().removePrefix("$").replace(",", "").toDoubleOrNull() ?: return value
    return String.format(Locale.US, "$%.2f", amount)
}

/** Each space-separated word with a capital first letter and the rest lower case: "CURBSIDE" -> "Curbside". */
fun String.capitalizeWords(): String =
    split(" ").joinToString(" ") { word -> word.lowercase(Locale.US).replaceFirstChar { it.titlecase(Locale.US) } }
