/*
 * Devanagari comes out as readable Latin letters; everything else is left as it is.
 */
package com.mivivel.clipping

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TranslitTest {
    @Test fun devanagariBecomesLatin() {
        assertEquals("bhai kya matlab", Translit.toRoman("भाई क्या मतलब"))
        assertEquals("namaste doston, kamra 12.", Translit.toRoman("नमस्ते दोस्तों, कमरा १२।"))
        assertTrue(Translit.toRoman("ज़िंदगी ऋषि ॐ लड़की दुःख").all { it.code < 128 })
    }

    @Test fun otherTextPassesThrough() {
        val s = "GG bro!! 🔥 clutch 100% — héllo"
        assertEquals(s, Translit.toRoman(s))
        assertEquals("GG bhai 🔥", Translit.toRoman("GG भाई 🔥"))
    }
}
