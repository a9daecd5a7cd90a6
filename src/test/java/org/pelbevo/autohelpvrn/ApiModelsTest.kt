package org.pelbevo.autohelpvrn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiModelsTest {
    @Test
    fun phoneFormsAreValidatedAndNormalised() {
        // Eleven digits with a leading 8 or +7 pass, as do ten digits starting 9. A leading 5
        // fails, and so do ten digits starting 8 or 1.
        assertTrue(isValidRussianPhone("+7 (913) 123-45-67"))
        assertTrue(isValidRussianPhone("89131234567"))
        assertTrue(isValidRussianPhone("9131234567"))
        assertFalse(isValidRussianPhone("59131234567"))
        assertFalse(isValidRussianPhone("8913123456"))
        assertFalse(isValidRussianPhone("1131234567"))

        assertEquals("89131234567", normalizePhoneNumber("+7 (913) 123-45-67"))
        assertEquals("89131234567", normalizePhoneNumber("9131234567"))
        assertEquals("89131234567", normalizePhoneNumber("89131234567"))
    }

    @Test
    fun regionBoxIsInclusive() {
        // The edges belong to the box: 49.5 and 43.0 pass, while 43.01, just past the edge, fails.
        assertTrue(isInVoronezhRegion(51.66, 39.2))
        assertTrue(isInVoronezhRegion(49.5, 43.0))
        assertFalse(isInVoronezhRegion(55.75, 37.6))
        assertFalse(isInVoronezhRegion(51.66, 43.01))
    }
}
