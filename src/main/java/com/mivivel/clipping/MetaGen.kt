/*
 * Builds upload metadata for one clip entirely offline, from the clip's spoken words, the video
 * title and the channel name. generate is the entry point and passes every non-gaming niche to
 * generateTalk; both paths join the word texts, romanise them when hinglish is set, rank keywords
 * with keywords, and pick a hook from a fixed pool by hashing title plus clip index. The result is
 * up to three distinct titles, a description, tags within a length budget and at most seven
 * hashtags, returned as a ClipMeta. No mutable state is shared: every call reads only the constant
 * tables below.
 */
package com.mivivel.clipping

import java.util.Locale

/**
 * Offline metadata generator. Detects the game and the dominating keywords
 * from the clip's own words + the video title, then builds titles, a
 * description, tags and up to 7 hashtags.
 */
object MetaGen {

    /**
     * Insertion order matters because detectGame returns the first entry with a matching alias. A
     * text naming both BGMI and PUBG therefore reports BGMI. Aliases are matched as lowercase
     * whole words, so "cod" is not found inside "code".
     */
    private val games = linkedMapOf(
        "GTA V" to listOf("gta", "gta 5", "gta v", "gtav", "gta5", "grand theft auto", "gta rp", "gta 6"),
        "BGMI" to listOf("bgmi", "battlegrounds mobile"),
        "PUBG" to listOf("pubg"),
        "Free Fire" to listOf("free fire", "freefire", "ff max"),
        "Valorant" to listOf("valorant", "valo"),
        "Minecraft" to listOf("minecraft"),
        "Counter-Strike 2" to listOf("cs2", "csgo", "cs:go", "counter-strike", "counter strike"),
        "Call of Duty" to listOf("call of duty", "cod", "warzone"),
        "Fortnite" to listOf("fortnite"),
        "Among Us" to listOf("among us"),
        "Fall Guys" to listOf("fall guys"),
    )

    /**
     * Words in this set are never counted as keywords. It mixes English fillers, romanised Hindi
     * fillers and generic stream words, and repeats are harmless because it is a set.
     */
    private val stop = setOf(
        "the", "a", "an", "and", "or", "is", "are", "was", "were", "to", "of", "in", "on", "for", "it",
        "this", "that", "i", "you", "he", "she", "we", "they", "me", "my", "your", "our", "be", "so",
        "just", "like", "with", "at", "what", "do", "dont", "don't", "im", "i'm", "its", "it's", "yeah",
        "okay", "ok", "oh", "uh", "um", "hai", "ho", "hain", "ka", "ki", "ke", "ko", "se", "me", "mein",
        "to", "toh", "bhi", "aur", "ye", "yeh", "wo", "woh", "kya", "na", "nahi", "haan", "tha", "thi",
        "the", "kar", "karo", "raha", "rahi", "rahe", "hoga", "gaya", "gayi", "ek", "do", "ab", "abhi",
        "par", "pe", "live", "stream", "streaming", "video", "part", "day", "episode", "full", "new",
        "hindi", "english", "music", "laughter", "applause",
    )

    /**
     * Used by the gaming path when there are at least two hype words or the score is 75 or more,
     * and no funny words were found.
     */
    private val hooksHype = listOf(
        "This clutch is INSANE 😱", "Wait for the ending 🤯", "No way this just happened 😳",
        "He did NOT just do that 💀", "Most insane moment of the stream 🔥", "Bro was NOT ready 😂",
        "This is why we watch live 🔥",
    )
    /**
     * Used by the gaming path whenever a funny word is found; this takes precedence over the hype
     * rule.
     */
    private val hooksFunny = listOf(
        "I can't stop laughing 😂", "Chat lost it here 💀", "The funniest moment of the stream 😂",
        "Bro really said that 💀",
    )
    /**
     * Fallback pool for gaming clips that are neither funny nor hype.
     */
    private val hooksCalm = listOf("You need to see this 👀", "Best moment of the stream 🔥", "This moment went crazy 🚀", "Watch till the end 👀")

    // Talk-niche (podcast/motivation) hooks — curiosity & insight, not shouting
    private val hooksTalk = listOf(
        "Nobody talks about this 🤯", "This changed my perspective 💡",
        "Every young person should hear this 🎯", "The harsh truth about success 💯",
        "He said what no one else will 👀", "Listen to this carefully 🎧",
        "This one line hit hard 💥", "Most underrated advice ever 🔑",
    )
    /**
     * Replaces hooksTalk in talk clips whose words contain a funny marker.
     */
    private val hooksTalkFunny = listOf(
        "This conversation got hilarious 😂", "He did NOT expect that question 😂",
        "The funniest part of the podcast 😂",
    )

    /** Detect the game from any of the given texts. Null when no known game matches. */
    fun detectGame(vararg texts: String): String? {
        // Lowercasing here and in every alias is what makes the match case-insensitive, so new
        // aliases must be written in lowercase.
        val blob = texts.joinToString(" ").lowercase()
        // Walks the map in order and returns at the first hit; with empty or unmatched texts the
        // loop ends and the method returns null.
        for ((game, words) in games) if (words.any { Regex("(?<![\\p{L}\\p{N}])${Regex.escape(it)}(?![\\p{L}\\p{N}])").containsMatchIn(blob) }) return game
        return null
    }

    /**
     * Only leading and trailing non-alphanumeric characters are trimmed, so "Don't!" becomes
     * "don't". Because the letter test is Unicode-aware and counts vowel signs as letters,
     * non-Latin words survive whole.
     */
    private fun clean(w: String): String = w.lowercase().trim { !Character.isAlphabetic(it.code) && !it.isDigit() }

    private fun keywords(text: String, n: Int): List<String> {
        val freq = HashMap<String, Int>()
        // Counts each cleaned word that is at least three characters long, is not a stop word and
        // is not purely digits.
        for (raw in text.split(Regex("\\s+"))) {
            val w = clean(raw)
            if (w.length < 3 || w in stop) continue
            if (w.all(Char::isDigit)) continue
            freq[w] = (freq[w] ?: 0) + 1
        }
        // Ranks by count*10 + length, so frequency dominates and length breaks ties. A word seen
        // twice with 6 letters scores 26, and one seen once with 8 letters scores 18. Among equal
        // scores the order is the HashMap's iteration order.
        return freq.entries.sortedByDescending { it.value * 10 + it.key.length }
            .take(n).map { it.key }
    }

    /**
     * Uppercases only the first character of each space-separated piece and leaves the rest
     * unchanged.
     */
    private fun cap(s: String) = s.split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
    /**
     * Its result is taken modulo the pool size to choose a hook, so the same title and index
     * always get the same hook.
     */
    private fun hash(s: String) = kotlin.math.abs(s.hashCode())

    /**
     * Talk-niche (podcast/motivation) metadata: curiosity hooks for titles,
     * niche tags, and a credit line for the creator and the app.
     */
    private fun generateTalk(
        videoTitle: String, channel: String, clipWords: List<CapWord>?,
        hinglish: Boolean, clipIndex: Int, niche: Niche,
    ): ClipMeta {
        // A null word list gives an empty string. Keywords then come only from the title, and the
        // quote is left out of the description.
        val rawWords = clipWords?.joinToString(" ") { it.text } ?: ""
        val words = if (hinglish) Translit.toRoman(rawWords) else rawWords
        // The clip words appear twice so that spoken words outweigh title words in the frequency
        // count. Pipes, hashes and brackets are blanked so they do not stick to title words.
        val blob = "$words $words ${videoTitle.replace(Regex("[|#\\[\\]()]"), " ")}"
        val kws = keywords(blob, 6)

        val funnyWords = Regex("(?i)\\b(haha|lol|lmao|😂|funny|joke|hasi)\\b").containsMatchIn(words)
        val pick = hash(videoTitle + clipIndex)
        val hookPool = if (funnyWords) hooksTalkFunny else hooksTalk
        val hook = hookPool[pick % hookPool.size]
        // A blank channel name falls back to "Podcast", which then appears in the titles, credit
        // line and tags.
        val creator = channel.trim().ifBlank { "Podcast" }

        // Uses the first segment split on a pipe, a fullwidth pipe or a colon whose length is
        // 8–70. For "Ep 4 | How to Save Money | Guest" this is "How to Save Money"; if no segment
        // fits, the first 60 characters are used.
        val headline = videoTitle.split(Regex("[|｜:]"))
            .map { it.trim() }.firstOrNull { it.length in 8..70 } ?: videoTitle.take(60)
        val subject = kws.take(2).joinToString(" ") { cap(it) }

        fun fit(s: String): String {
            // Text over 90 characters is cut to 87 characters, trimmed and given an ellipsis, so
            // at most 88 characters come before " #shorts".
            var t = s; if (t.length > 90) t = t.take(87).trimEnd() + "…"; return "$t #shorts"
        }
        val title1 = fit(hook)
        val title2 = fit(if (subject.isNotBlank()) "$subject: the truth nobody tells you" else "$headline 🎙")
        val title3 = fit("$headline | $creator")
        // Duplicate titles are removed, so the list holds one to three entries.
        val titles = listOf(title1, title2, title3).distinct()

        // Every talk niche other than PODCAST is labelled motivation.
        val nicheTag = if (niche == Niche.PODCAST) "podcast" else "motivation"
        // Keeps only ASCII letters and digits, so "Deep Talks!" becomes "deeptalks". A slug
        // shorter than three characters adds no hashtag.
        val creatorSlug = creator.replace(Regex("[^A-Za-z0-9]"), "").lowercase().take(25)
        // The linked set keeps insertion order and drops repeats. The length filter removes tags
        // such as "#" that are left when a non-ASCII keyword is stripped; the seven-tag cap is
        // applied last.
        val hashtags = linkedSetOf<String>().apply {
            add("#shorts"); add("#$nicheTag"); add(if (niche == Niche.PODCAST) "#podcastclips" else "#viral")
            if (creatorSlug.length >= 3) add("#$creatorSlug")
            add(if (hinglish) "#hindipodcast" else "#podcastshorts")
            for (k in kws.take(2)) add("#" + k.replace(Regex("[^A-Za-z0-9]"), ""))
        }.filter { it.length > 2 }.take(7)

        // The first 26 words are quoted only when the joined text exceeds 20 characters.
        val quote = words.split(Regex("\\s+")).take(26).joinToString(" ").trim()
        val desc = buildString {
            append(hook).append("\n\n")
            if (quote.length > 20) append("\"").append(quote).append("…\"\n\n")
            append("🎙 From: ").append(creator).append(" — ").append(videoTitle.take(90)).append("\n")
            append("🙌 All credit to the original creator. Watch the full episode on their channel.\n\n")
            append("👉 Follow for daily podcast clips!\n\n")
            append("✂ Made with RYU-Clipper (free app): https://app-link.example/clipper\n\n")
            append(hashtags.joinToString(" "))
        }

        // Generic tags come first, so they survive the budget loop ahead of creator and keyword
        // tags.
        val tagPool = linkedSetOf(
            "shorts", "podcast", "podcast clips", "podcast shorts", "best podcast moments",
            "motivation", "self improvement", "life advice", "business podcast",
        )
        if (creator.length >= 3) {
            tagPool.add(creator.lowercase()); tagPool.add("${creator.lowercase()} podcast")
            tagPool.add("${creator.lowercase()} clips")
        }
        if (hinglish) { tagPool.add("hindi podcast"); tagPool.add("podcast in hindi"); tagPool.add("indian podcast") }
        tagPool.addAll(kws)

        val tags = mutableListOf<String>()
        var total = 0
        for (t in tagPool) {
            // Each tag costs its length plus two for a separator. The loop stops at the first tag
            // that would pass 480, even if later, shorter tags would still fit. With total 470,
            // "podcast" brings it to 479 and is kept; a following 8-character tag would reach 489
            // and ends the loop.
            if (total + t.length + 2 > 480) break
            tags.add(t); total += t.length + 2
        }
        return ClipMeta(titles, desc, tags, hashtags)
    }

    /**
     * Build a [ClipMeta] for one clip.
     * GAMING → game-aware titles with emojis.  PODCAST / MOTIVATION → quote/
     * insight-based titles with a credit line.
     */
    fun generate(
        videoTitle: String,
        channel: String,
        clipWords: List<CapWord>?,
        score: Int?,
        hinglish: Boolean,
        clipIndex: Int,
        niche: Niche = Niche.GAMING,
    ): ClipMeta {
        // Talk niches have their own path
        if (niche != Niche.GAMING) return generateTalk(videoTitle, channel, clipWords, hinglish, clipIndex, niche)

        // Same input preparation as the talk path: a null list gives empty words, and the clip
        // words are weighted double in the blob.
        val rawWords = clipWords?.joinToString(" ") { it.text } ?: ""
        // Romanise Hinglish words so tags and hashtags stay ASCII.
        val words = if (hinglish) Translit.toRoman(rawWords) else rawWords
        val blob = "$words $words ${videoTitle.replace(Regex("[|#\\[\\]()]"), " ")}"

        // The channel name is searched as well as the title and words. "Gaming" is used in titles
        // and tags when no game matches.
        val game = detectGame(videoTitle, words, channel) ?: "Gaming"
        val kws = keywords(blob, 6)
        // Counts hype words with Words.isHype; a null word list counts as zero.
        val hype = clipWords?.count { Words.isHype(it.text) } ?: 0
        val funnyWords = Regex("(?i)\\b(haha|lol|lmao|hahaha|😂|funny|joke|hasi)\\b").containsMatchIn(words)

        val pick = hash(videoTitle + clipIndex)
        val hookPool = when {
            funnyWords -> hooksFunny
            // A null score is treated as 0, so only the hype-word count can select this pool.
            hype >= 2 || (score ?: 0) >= 75 -> hooksHype
            else -> hooksCalm
        }
        val hook = hookPool[pick % hookPool.size]

        val subject = kws.take(2).joinToString(" ") { cap(it) }
        val creator = channel.trim().ifBlank { "Live" }

        // Keep titles ≤ 90 chars + "#shorts"
        fun fit(s: String): String {
            var t = s
            if (t.length > 90) t = t.take(87).trimEnd() + "…"
            return "$t #shorts"
        }
        val title1 = fit("$hook | $game")
        val title2 = fit(if (subject.isNotBlank()) "$subject moment 😳 $creator" else "$creator's craziest $game moment 😳")
        // The trim removes the trailing space left when the Hindi suffix is empty.
        val title3 = fit("$game clip that broke the chat 🔥 ${if (hinglish) "| Hindi" else ""}".trim())
        val titles = listOf(title1, title2, title3).distinct()

        // hashtags
        val gameTag = "#" + game.replace(Regex("[^A-Za-z0-9]"), "").lowercase()
        val creatorSlug = creator.replace(Regex("[^A-Za-z0-9]"), "").lowercase().take(25)
        val hashtags = linkedSetOf<String>().apply {
            add("#shorts"); add(gameTag); add("#gaming")
            if (creatorSlug.length >= 3) add("#$creatorSlug")
            add(if (hinglish) "#gamingshorts" else "#highlights")
            for (k in kws.take(2)) add("#" + k.replace(Regex("[^A-Za-z0-9]"), ""))
        }.filter { it.length > 2 }.take(7)

        // description
        val quote = words.split(Regex("\\s+")).take(22).joinToString(" ").trim()
        val desc = buildString {
            // Strips a trailing " 🔥" from the hook for the description's first line; other hooks
            // are used unchanged.
            append(hook.removeSuffix(" 🔥")).append("\n\n")
            if (quote.length > 20) append("\"").append(quote).append("…\"\n\n")
            append("🎮 Game: ").append(game).append("\n")
            append("📺 From: ").append(creator).append(" — ").append(videoTitle.take(80)).append("\n")
            append("🙌 All credit to the original creator.\n\n")
            append("👉 Subscribe for daily ").append(game).append(" clips!\n\n")
            append("✂ Made with RYU-Clipper (free app): https://app-link.example/clipper\n\n")
            append(hashtags.joinToString(" "))
        }

        // tags (≤ 480 chars total)
        val tagPool = linkedSetOf(
            "shorts", (game + " shorts").lowercase(), game.lowercase(),
            (game + " clips").lowercase(), (game + " highlights").lowercase(),
            "gaming shorts", "live stream highlights", "funny gaming moments", "best moments",
        )
        // Creator tags are added only for names of three or more characters.
        if (creator.length >= 3) { tagPool.add(creator.lowercase()); tagPool.add("${creator.lowercase()} clips"); tagPool.add("${creator.lowercase()} live") }
        if (hinglish) { tagPool.add("hindi gaming"); tagPool.add("gaming in hindi"); tagPool.add((game + " hindi").lowercase()) }
        tagPool.addAll(kws)
        // Added after the keywords, so these tags are the first to be dropped when the
        // 480-character budget runs out.
        if (hype > 0) { tagPool.add("clutch"); tagPool.add("insane moment") }

        val tags = mutableListOf<String>()
        var total = 0
        for (t in tagPool) { if (total + t.length + 2 > 480) break; tags.add(t); total += t.length + 2 }

        return ClipMeta(titles, desc, tags, hashtags)
    }
}
