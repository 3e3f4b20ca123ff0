/*
 * Sorts single words into hype or swear terms. Both checks normalize the word first, so case and
 * punctuation at either end do not change the result.
 */
package com.mivivel.clipping

/** Hindi/English/Hinglish hype + swear lexicon. */
object Words {
    private val HYPE = setOf(
        // Eng / Hinglish hype
        "clutch", "ace", "gg", "op", "insane", "wow", "omg", "bro", "bhai", "kya", "what",
        "kill", "kills", "headshot", "win", "won", "winner", "chicken", "dinner", "crazy",
        "mad", "pagal", "legend", "god", "epic", "boom", "run", "help", "noob", "pro", "rush",
        "squad", "booyah", "mvp", "lets", "go", "yes", "no", "nahi", "haan", "dekho", "bhago",
        "maaro", "maar", "gaya", "khatam", "jeet", "jeeta", "hard", "op"
    )
    private val SWEARS = setOf(
        "fuck", "fucking", "fucked", "shit", "bitch", "bastard", "asshole", "dick",
        "motherfucker", "chutiya", "chutiye", "madarchod", "behenchod", "bhenchod", "bc", "mc",
        "bsdk", "bhosdike", "gandu", "lauda", "lavda", "lodu", "randi", "harami", "kamina", "saala",
        "चूतिया", "मादरचोद", "बहनचोद", "भोसडीके", "गांडू", "लौडा", "रंडी", "हरामी"
    )

    /**
     * Only the ends are trimmed, so "GG!!" becomes "gg" while "g.g" stays as it is. Vowel signs
     * count as letters, so "हरामी" keeps its last sign.
     */
    private fun norm(w: String) = w.lowercase().trim { !Character.isAlphabetic(it.code) && !it.isDigit() }

    fun isHype(w: String) = norm(w) in HYPE
    fun isSwear(w: String): Boolean {
        val n = norm(w)
        // longer entries also match as substrings of a word
        return n in SWEARS || SWEARS.any { it.length >= 5 && n.contains(it) }
    }
}
