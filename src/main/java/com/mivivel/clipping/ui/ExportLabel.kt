/*
 * Draws the bold teal "Watch & export" link. A tap resets adClosedEarly and then passes the
 * context, notification-permission launcher, coroutine scope, view model and three shared state
 * holders to exportWithAd. The caller owns those MutableState values, so exportWithAd and this
 * label work on the same flags.
 */
package com.mivivel.clipping.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivivel.clipping.MainViewModel
import kotlinx.coroutines.CoroutineScope

/** The inline "Watch & export" link. */
@Composable
internal fun ExportLabel(
    context: Context,
    notifPerm: ManagedActivityResultLauncher<String, Boolean>,
    vm: MainViewModel,
    scope: CoroutineScope,
    adClosedEarly: MutableState<Boolean>,
    askSponsor: MutableState<Boolean>,
    adLoading: MutableState<Boolean>,
) {
    // The padding comes after clickable, so the 10.dp margin is part of the tap area.
    Text(
        "Watch & export",
        modifier = Modifier
            .clickable {
                // Cleared before exportWithAd starts, so a value left from an earlier attempt does
                // not carry into this one.
                adClosedEarly.value = false
                exportWithAd(context, scope, notifPerm, vm, askSponsor, adLoading, adClosedEarly)
            }
            .padding(10.dp),
        color = Teal,
        fontWeight = FontWeight.Bold,
    )
}
