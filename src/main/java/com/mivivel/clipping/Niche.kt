/*
 * Sorts a video into one of three niches using its title, channel name, length and live flag.
 * Fixed keyword lists are checked first, in a set order, and simpler fallbacks follow.
 */
package com.mivivel.clipping

enum class Niche(val label: String) {
    GAMING("🎮 Gaming"), PODCAST("🎙 Podcast"), OTHER("🎬 Talk / Other");

    companion object {
        private val pod = listOf("podcast","episode"," ep ","ep.","ep-","#ep","interview","conversation",
            "in conversation","ft.","feat."," ft ","talk show","the ranveer show","figuring out","dostcast","with guest","untold","journey")
        private val game = listOf("bgmi","free fire","freefire","gta","valorant","minecraft","pubg","cs2","fortnite","gameplay",
            "gaming","rank push","conqueror","clutch","warzone","call of duty","among us","roblox","bgmi live","scrims","1v4")

        fun detect(title: String, channel: String, durationSec: Int?, isLive: Boolean): Niche {
            // Padding with spaces lets entries such as " ep " match a word at the very start or
            // end of the text.
            val h = " ${(title + " " + channel).lowercase()} "
            // Gaming keywords are checked before podcast ones, so a title matching both becomes
            // GAMING; a null duration counts as zero below.
            if (game.any { h.contains(it) }) return GAMING
            if (pod.any { h.contains(it) }) return PODCAST
            if (isLive) return GAMING
            if ((durationSec ?: 0) >= 1500) return PODCAST   // 25+ min → long-form
            return OTHER
        }
    }
}
