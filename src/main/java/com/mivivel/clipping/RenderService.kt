/*
 * Keeps rendering alive by running a foreground service with an ongoing low-importance
 * notification, and posts a separate tappable notice when work ends. Callers use start before
 * rendering, then stop and notifyDone afterwards. Every platform call is wrapped so that failures
 * are silently ignored.
 */
package com.mivivel.clipping

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

// ---------- Foreground "render alive" service ----------
class RenderService : Service() {
    override fun onBind(i: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does no harm, so this runs on every start
        // command.
        nm.createNotificationChannel(NotificationChannel(CH, "Rendering", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CH)
            .setContentTitle("RYU-Clipper")
            .setContentText(intent?.getStringExtra("text") ?: "Making your clips…")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true).build()
        try {
            // The ongoing notification uses id 1 and the completion notice uses id 2, so the two
            // never replace each other.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (_: Exception) {}
        // The system will not restart this service after killing it; start must be called again.
        return START_NOT_STICKY
    }
    companion object {
        private const val CH = "render"
        fun start(ctx: Context, text: String) {
            try { ctx.startForegroundService(Intent(ctx, RenderService::class.java).putExtra("text", text)) }
            catch (_: Exception) {}
        }
        fun stop(ctx: Context) { try { ctx.stopService(Intent(ctx, RenderService::class.java)) } catch (_: Exception) {} }
        fun notifyDone(ctx: Context, ok: Int, total: Int) { try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel("done", "Clips ready", NotificationManager.IMPORTANCE_DEFAULT))
            // SINGLE_TOP reuses the main activity when it is already on top instead of stacking a
            // new copy.
            val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
            val note = Notification.Builder(ctx, "done")
                .setContentTitle(if (ok > 0) "🎉 $ok clip ready!" else "Clips failed")
                .setContentText(if (ok > 0) "Saved to Gallery → Movies/RYU-Clipper. Tap to open." else "Open the app and try again")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(open).setAutoCancel(true).build()
            nm.notify(2, note)
        } catch (_: Exception) {} }
    }
}
