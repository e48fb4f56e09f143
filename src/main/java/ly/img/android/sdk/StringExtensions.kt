/*
 * Title-cases only the first character with Locale.US, so "debug" becomes "Debug".
 */
package ly.img.android.sdk

import java.util.Locale

fun String.capitalizeIt(): String = replaceFirstChar { it.titlecase(Locale.US) }
