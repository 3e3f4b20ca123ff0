/*
 * Caption language options, with HINGLISH and HINDI both using code hi.
 */
package com.mivivel.clipping

enum class CapLang(val label: String, val code: String) {
    OFF("Off", ""),
    EN("English", "en"),
    HINGLISH("Hinglish", "hi"),
    HINDI("हिंदी", "hi"),
    AUTO("Auto", "auto")
}
