/*
 * Chooses font file paths from the system font directory: text with any character in the
 * Devanagari block gets a Devanagari font when one is installed, else a Latin font, and family
 * gives the matching family name.
 */
package com.mivivel.clipping

import java.io.File

object Fonts {
    const val DIR = "/system/fonts"
    private val dir = File(DIR)

    fun latin(): String {
        val want = listOf(
            "Roboto-Black.ttf", "Roboto-Bold.ttf", "Roboto-Regular.ttf",
            "RobotoStatic-Regular.ttf", "NotoSans-Bold.ttf",
            "NotoSans-Regular.ttf", "DroidSans-Bold.ttf", "DroidSans.ttf"
        ).map { File(dir, it) }.firstOrNull { it.exists() }
        if (want != null) return want.absolutePath
        // Otherwise takes any .ttf in the directory, and the fixed path at the end is returned
        // without checking that it exists.
        return dir.listFiles()?.firstOrNull { it.name.endsWith(".ttf") }?.absolutePath
            ?: "$DIR/Roboto-Regular.ttf"
    }

    fun devanagari(): String? {
        val cands = dir.listFiles()?.filter {
            it.name.startsWith("NotoSansDevanagari") || it.name.startsWith("NotoSerifDevanagari")
        }?.sortedByDescending { it.name.contains("Bold") }
        return cands?.firstOrNull()?.absolutePath
    }

    fun hasDeva(s: String) = s.any { it.code in 0x0900..0x097F }

    fun forText(s: String): String =
        if (hasDeva(s)) devanagari() ?: latin() else latin()

    fun family(s: String) = if (hasDeva(s)) "Noto Sans Devanagari" else "Roboto"
}
