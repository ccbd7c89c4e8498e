package org.meldaren.emassa.utils

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

// The UI shows birth dates as DD/MM/AAAA; the API takes yyyy-MM-dd.
private val uiFormat = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)
private val apiFormat = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)

/**
 * Keeps up to 8 digits and puts the slashes back: "0102199" becomes "01/02/199".
 */
fun formatBirthDateInput(input: String): String {
    val digits = input.filter { it.isDigit() }.take(8)
    return buildString {
        digits.forEachIndexed { i, c ->
            if (i == 2 || i == 4) append('/')
            append(c)
        }
    }
}

/**
 * A real calendar date in DD/MM/AAAA that is not in the future.
 */
fun isValidUiBirthDate(text: String): Boolean {
    val date = runCatching { LocalDate.parse(text, uiFormat) }.getOrNull() ?: return false
    return !date.isAfter(LocalDate.now())
}

/**
 * DD/MM/AAAA to yyyy-MM-dd; null when blank or not a valid date.
 */
fun toApiBirthDate(uiDate: String?): String? {
    if (uiDate.isNullOrBlank()) return null
    return runCatching { LocalDate.parse(uiDate, uiFormat).format(apiFormat) }.getOrNull()
}

/**
 * yyyy-MM-dd (a trailing time part is ignored) to DD/MM/AAAA; other text is returned unchanged.
 */
fun toUiBirthDate(apiDate: String): String =
    runCatching { LocalDate.parse(apiDate.take(10), apiFormat).format(uiFormat) }.getOrNull() ?: apiDate
