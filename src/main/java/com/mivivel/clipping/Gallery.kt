/*
 * Stores rendered clips in the shared Movies/RYU-Clipper collection through MediaStore and reads
 * them back for display. save inserts a pending row, copies the file bytes into it, then clears
 * the pending flag. list queries that folder and a second "Movies/RYU Clipping" folder, newest
 * first. delete and thumb wrap single resolver calls and turn any exception into false or null.
 */
package com.mivivel.clipping

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import java.io.File
import java.io.FileInputStream

object Gallery {
    private const val DIR = "Movies/RYU-Clipper"

    fun save(ctx: Context, file: File, name: String): Uri {
        val cr = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.RELATIVE_PATH, DIR)
            // IS_PENDING set to 1 hides the row from other apps until the copy below finishes and
            // the flag is reset.
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Could not save to Gallery")
        // A failed copy removes the half-written row before the error goes on.
        try {
            cr.openOutputStream(uri)?.use { out ->
                FileInputStream(file).use { it.copyTo(out) }
            }
        } catch (e: Exception) { cr.delete(uri, null, null); throw e }
        // Clearing first means the update carries only IS_PENDING, so the other columns are not
        // rewritten.
        values.clear()
        values.put(MediaStore.Video.Media.IS_PENDING, 0)
        cr.update(uri, values, null, null)
        return uri
    }

    fun list(ctx: Context): List<SavedClip> {
        val out = mutableListOf<SavedClip>()
        val proj = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DURATION
        )
        try {
            ctx.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                "${MediaStore.Video.Media.RELATIVE_PATH} LIKE ? OR ${MediaStore.Video.Media.RELATIVE_PATH} LIKE ?",
                arrayOf("$DIR%", "Movies/RYU Clipping%"),
                "${MediaStore.Video.Media.DATE_ADDED} DESC"
            )?.use { c ->
                while (c.moveToNext()) {
                    // Column indexes follow the order of proj.
                    val id = c.getLong(0)
                    out += SavedClip(
                        uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
                        name = c.getString(1) ?: "clip.mp4",
                        size = c.getLong(2),
                        date = c.getLong(3),
                        durationMs = c.getLong(4)
                    )
                }
            }
        } catch (_: Exception) {}
        return out
    }

    fun delete(ctx: Context, uri: Uri): Boolean =
        try {
            ctx.contentResolver.delete(uri, null, null) > 0
        } catch (_: Exception) {
            false
        }

    fun thumb(ctx: Context, uri: Uri): Bitmap? =
        try {
            ctx.contentResolver.loadThumbnail(uri, Size(270, 480), null)
        } catch (_: Exception) {
            null
        }
}
