/*
 * Stand-in for youtubedl-android's YoutubeDLRequest on this host: a URL and yt-dlp's command-line
 * options, in the order they are added.
 */
package com.yausername.youtubedl_android

class YoutubeDLRequest(internal val url: String) {
    internal val args = mutableListOf<String>()

    fun addOption(name: String) = apply { args += name }

    fun addOption(name: String, value: String) = apply { args += listOf(name, value) }
}
