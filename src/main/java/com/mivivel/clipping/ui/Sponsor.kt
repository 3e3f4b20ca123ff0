/*
 * Opens an external sponsor link and limits how often a prompt for it appears. It does this with
 * two timestamps in private shared preferences. open stores "last" and markAsked stores "asked",
 * and shouldAsk is true only when both are more than 20 minutes old.
 */
package com.mivivel.clipping.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

/** 후원 링크 — 쿨다운(ASK_GAP_MS)으로 요청 빈도 제한. */
object Sponsor {
    const val URL = "https://uplcm.com/4/YOUR_ZONE_ID"
    private const val PREF = "ryu_sponsor"
    /**
     * 20 × 60 × 1000 = 1,200,000 ms.
     */
    private const val ASK_GAP_MS = 20 * 60 * 1000L   // 부를 때 최소 간격(20분)

    /** 링크 열기 + 마지막 누름 시각 기록. */
    fun open(ctx: Context) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Recorded only when startActivity did not throw.
            prefs(ctx).edit().putLong("last", System.currentTimeMillis()).apply()
        } catch (_: Exception) {}
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** 다이얼로그 띄울지 — 마지막 '누름/닫음' 후 충분히 지났을 때만. */
    fun shouldAsk(ctx: Context): Boolean {
        // Missing keys read as 0, so the first call returns true.
        val now = System.currentTimeMillis()
        // 누름(last)/취소(asked) 직전 ASK_GAP_MS 이내면 안 띄움
        return now - prefs(ctx).getLong("last", 0) > ASK_GAP_MS && now - prefs(ctx).getLong("asked", 0) > ASK_GAP_MS
    }
    /** 다이얼로그 닫음/취소 = 누름과 동일하게 쿨다운 시작 */
    fun markAsked(ctx: Context) = prefs(ctx).edit().putLong("asked", System.currentTimeMillis()).apply()
}
