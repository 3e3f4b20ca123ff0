/*
 * Runs yt-dlp in flat-playlist mode, capped at n entries, and parses its single-JSON stdout into a
 * JSONObject.
 */
package com.mivivel.clipping

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import org.json.JSONObject

/** yt-dlp flat-playlist metadata for the first [n] entries, as a single JSON object. */
suspend fun flatJsonWorker(ctx: Context, url: String, n: Int): JSONObject {
    Engine.init(ctx)
    val req = YoutubeDLRequest(url).apply {
        addOption("--flat-playlist")
        addOption("--dump-single-json")
        addOption("--no-warnings")
        addOption("--playlist-end", n.toString())
    }
    val s = YoutubeDL.getInstance().execute(req, "ryu-trend").out
    // Parsing starts at the first '{', so any text printed before the JSON is ignored.
    return JSONObject(s.substring(s.indexOf('{')))
}
