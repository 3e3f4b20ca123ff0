/*
 * Stand-in for the device's media provider (authority "media") on this host, serving the video
 * collection behind MediaStore as Gallery uses it: rows in SQLite, files at RELATIVE_PATH/
 * DISPLAY_NAME under external storage. Pending rows stay hidden; publishing one (is_pending 0)
 * records its size and, through Debian's ffprobe, its duration; a thumbnail is a frame from ffmpeg.
 */
package device.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.roundToLong

/**
 * Stores video rows in SQLite, serves their files, and records size and duration when a row is
 * published.
 */
class MediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // An in-memory database, so rows vanish when the process ends, unlike the device's
        // provider, which keeps its database on disk.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
            "mime_type TEXT, relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, _data TEXT, " +
            "_size INTEGER, date_added INTEGER, duration INTEGER)")
        return true
    }

    @Suppress("DEPRECATION")
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values)
        val dir = File(Environment.getExternalStorageDirectory(), v.getAsString("relative_path"))
        v.put("_data", File(dir, v.getAsString("_display_name")).path)
        v.put("date_added", System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insertOrThrow("video", null, v))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = file(uri).apply { parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    /** A thumbnail (loadThumbnail) is the video's first frame as a JPEG, made with Debian's ffmpeg. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        if (!mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        val f = file(uri)
        val jpg = File(context!!.cacheDir, "thumb-${f.name}.jpg")
        // The size asked for in opts is ignored, so the frame keeps the video's own size, unlike
        // the device's provider, which scales thumbnails to it.
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", f.path, "-frames:v", "1", jpg.path).start().waitFor()
        return AssetFileDescriptor(ParcelFileDescriptor.open(jpg, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (w, a) = where(uri, selection, selectionArgs)
        val n = db.update("video", values, w, a)
        if (values?.getAsInteger("is_pending") == 0) {
            db.query("video", arrayOf("_id", "_data"), w, a, null, null, null).use {
                while (it.moveToNext()) {
                    val f = File(it.getString(1))
                    val scan = ContentValues().apply { put("_size", f.length()); put("duration", durationMs(f)) }
                    db.update("video", scan, "_id=?", arrayOf(it.getString(0)))
                }
            }
        }
        return n
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (w, a) = where(uri, selection, selectionArgs)
        return db.query("video", projection, "is_pending=0" + (w?.let { " AND ($it)" } ?: ""), a, null, null, sortOrder)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (w, a) = where(uri, selection, selectionArgs)
        db.query("video", arrayOf("_data"), w, a, null, null, null).use {
            while (it.moveToNext()) File(it.getString(0)).delete()
        }
        return db.delete("video", w, a)
    }

    /**
     * This stub never gives a MIME type, while the device's provider returns one for its uris.
     */
    override fun getType(uri: Uri): String? = null

    private fun file(uri: Uri): File {
        val (w, a) = where(uri, null, null)
        return db.query("video", arrayOf("_data"), w, a, null, null, null).use {
            if (it.moveToFirst()) File(it.getString(0)) else throw FileNotFoundException("$uri")
        }
    }

    /** An item uri (…/video/media/<id>) narrows the selection to its row. */
    private fun where(uri: Uri, sel: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return sel to args
        return (if (sel == null) "_id=?" else "_id=? AND ($sel)") to arrayOf("$id", *args.orEmpty())
    }

    private fun durationMs(f: File): Long? {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        return p.inputStream.bufferedReader().readText().trim().toDoubleOrNull()?.let { (it * 1000).roundToLong() }
    }
}
