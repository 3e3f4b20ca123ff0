/*
 * Loads podcasts or live streams into the trending list, depending on pod, and caches the result
 * under key with the time it was fetched. An empty result or a failure sets trendError, and
 * trendLoading is cleared however the call ends.
 */
package com.mivivel.clipping

import java.util.concurrent.CancellationException

// ── Trending / podcasts ────────────────
suspend fun MainViewModel.fetchTrending(pod: Boolean, key: String) {
    try {
        val list = if (pod) {
            Trending.podcasts(ctx, podCat, podQuery.trim())
        } else {
        Trending.load(ctx, trendPlatform, trendGame, trendLang)
        }
        trending.clear(); trending.addAll(list)
        trendUpdated = System.currentTimeMillis()
        // The cache entry pairs the list with the same timestamp shown as trendUpdated.
        trendCache[key] = trendUpdated to list
        if (list.isEmpty()) {
            trendError = if (pod) "No podcasts found. Try another category or search."
                         else "No live streams right now. Try another game or filter."
        }
    } catch (e: CancellationException) {
        // cancelled — trendLoading is cleared in finally
    } catch (e: Exception) {
        trendError = "Couldn't load: ${e.message?.take(120)}"
    } finally {
        trendLoading = false
    }
}
