/*
 * Keeps clip metadata as JSON in private preferences, one entry per key; load returns null for
 * unknown keys.
 */
package com.mivivel.clipping

import android.content.Context
import android.content.SharedPreferences

/** Stores each clip's metadata as JSON in private shared preferences. */
object MetaStore {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("ryu_meta", Context.MODE_PRIVATE)

    fun save(ctx: Context, key: String, m: ClipMeta) {
        // apply writes to disk in the background.
        prefs(ctx).edit().putString(key, m.toJson()).apply()
    }

    fun load(ctx: Context, key: String): ClipMeta? =
        prefs(ctx).getString(key, null)?.let { ClipMeta.fromJson(it) }
}
