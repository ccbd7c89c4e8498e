/*
 * Tests the birth-date helpers: masking typed text to dd/MM/yyyy, accepting only real dates not
 * after today, and converting between that form and the API's yyyy-MM-dd.
 */
package org.meldaren.emassa.utils

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BirthDateTest {
    @Test
    fun typedTextKeepsEightDigitsWithSlashes() {
        assertEquals("01/0", formatBirthDateInput("010"))
        // Non-digits are dropped and digits past eight are cut: 01a02/19901 keeps 01021990, shown
        // as 01/02/1990.
        assertEquals("01/02/1990", formatBirthDateInput("01a02/19901"))
    }

    @Test
    fun onlyRealDatesUpToTodayAreValid() {
        // 2000 was a leap year and 2001 was not.
        assertTrue(isValidUiBirthDate("29/02/2000"))
        assertFalse(isValidUiBirthDate("29/02/2001"))
        assertFalse(isValidUiBirthDate("1/2/1990"))
        assertFalse(isValidUiBirthDate(LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))))
    }

    @Test
    fun convertsBetweenUiAndApiForms() {
        assertEquals("1990-11-05", toApiBirthDate("05/11/1990"))
        assertNull(toApiBirthDate("31/04/1990"))
        assertNull(toApiBirthDate(null))
        // Only the date part of an API timestamp is kept.
        assertEquals("05/11/1990", toUiBirthDate("1990-11-05T00:00:00.000Z"))
    }
}
