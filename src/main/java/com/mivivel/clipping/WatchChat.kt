/*
 * Watches a channel's chat until it ends or fails, pushing rate and spike callbacks onto the view
 * model's scope, then clearing chatOn.
 */
package com.mivivel.clipping

import androidx.lifecycle.viewModelScope
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

internal suspend fun MainViewModel.watchChat(ch: String) {
    try {
        ChatWatcher.watch(ch,
            { rate -> viewModelScope.launch { chatRate = rate } },
            { sp ->
                viewModelScope.launch {
                    // Newest spike goes at index 0.
                    spikes.add(0, sp)
                    toast = "📈 Chat spike! Something big just happened"
                }
            })
    } catch (e: CancellationException) {
        // stopChat cancels the watcher: no error to show.
    } catch (e: Exception) {
        toast = "Couldn't connect to chat: ${e.message}"
    } finally {
        chatOn = false
    }
}
