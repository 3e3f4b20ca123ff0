/*
 * Devanagari to plain Latin letters the way Hinglish is typed: short vowels for long ones
 * ("भाई" → "bhai"), the inherent 'a' dropped at a word end and between syllables where speech
 * drops it ("मतलब" → "matlab"). Characters outside the Devanagari block pass through unchanged.
 */
package com.mivivel.clipping

object Translit {
    private val CONS = ("k kh g gh n ch chh j jh n t th d dh n t th d dh n n p ph b bh m y r r l l l v sh sh s h")
        .split(" ").mapIndexed { i, s -> (0x0915 + i).toChar() to s }.toMap() +
        "k kh g z d dh f y".split(" ").mapIndexed { i, s -> (0x0958 + i).toChar() to s }
    // A consonant followed by the nukta sign reads as its dotted form.
    private val NUKTA = mapOf('क' to "k", 'ख' to "kh", 'ग' to "g", 'ज' to "z", 'ड' to "d", 'ढ' to "dh", 'फ' to "f", 'य' to "y")
    private val VOWELS = mapOf(
        'अ' to "a", 'आ' to "a", 'इ' to "i", 'ई' to "i", 'उ' to "u", 'ऊ' to "u", 'ऋ' to "ri", 'ऍ' to "e", 'ऎ' to "e",
        'ए' to "e", 'ऐ' to "ai", 'ऑ' to "o", 'ऒ' to "o", 'ओ' to "o", 'औ' to "au", 'ॐ' to "om",
    )
    private val MATRAS = mapOf(
        'ा' to "a", 'ि' to "i", 'ी' to "i", 'ु' to "u", 'ू' to "u", 'ृ' to "ri", 'ॅ' to "e", 'ॆ' to "e",
        'े' to "e", 'ै' to "ai", 'ॉ' to "o", 'ॊ' to "o", 'ो' to "o", 'ौ' to "au",
    )
    private const val VIRAMA = '्'

    /** A consonant (vowel null = inherent 'a' not yet decided) or a vowel letter, plus signs after it. */
    private class Letter(var text: String, val cons: Boolean, var vowel: String?, var signs: String = "")

    fun toRoman(s: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c in '\u0900'..'\u0963' -> {
                    var j = i
                    while (j < s.length && s[j] in '\u0900'..'\u0963') j++
                    out.append(word(s.substring(i, j))); i = j; continue
                }
                c in '०'..'९' -> out.append('0' + (c - '०'))
                c == '।' || c == '॥' -> out.append('.')
                c in '\u0964'..'\u097F' -> {}
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    private fun word(w: String): String {
        val us = mutableListOf<Letter>()
        for ((n, c) in w.withIndex()) {
            val last = us.lastOrNull()
            when {
                c in CONS -> us += Letter(CONS.getValue(c), true, null)
                c in VOWELS -> us += Letter(VOWELS.getValue(c), false, "")
                c == '़' && last != null && last.cons -> last.text = NUKTA[w[n - 1]] ?: last.text
                c in MATRAS -> if (last != null && last.cons && last.vowel == null) last.vowel = MATRAS[c] else us += Letter(MATRAS.getValue(c), false, "")
                c == VIRAMA && last != null && last.cons -> last.vowel = ""
                c in "ंँः" && last != null -> last.signs += c
            }
        }
        // Right to left: an inherent 'a' goes at the word end, and between a vowel and a consonant
        // that carries one ("कमरा" → "kamra"); a lone consonant or one before a sign keeps it.
        for (k in us.indices.reversed()) {
            val u = us[k]
            if (!u.cons || u.vowel != null) continue
            val drop = k > 0 && u.signs.isEmpty() && (k == us.lastIndex ||
                (!us[k - 1].cons || us[k - 1].vowel != "") && us[k + 1].cons && us[k + 1].vowel != "")
            u.vowel = if (drop) "" else "a"
        }
        return us.withIndex().joinToString("") { (k, u) ->
            val labial = us.getOrNull(k + 1)?.text?.first() in listOf('p', 'b', 'm')
            u.text + (u.vowel ?: "a") + u.signs.map { if (it == 'ः') "h" else if (it == 'ं' && labial) "m" else "n" }.joinToString("")
        }
    }
}
