/*
 * Hosts the app's top-level Compose shell. RyuApp reads MainViewModel state to choose what fills a
 * Scaffold, which has a settings toggle in the top bar and a three-item bottom pill. Side effects
 * link view-model fields to the platform: a pending toast is shown once and then cleared, the
 * rendering flag keeps the screen awake, and clips are refreshed on first composition. User taps
 * write tab values back into the view model, and recomposition swaps the content. ScreenColumn
 * supplies a scrolling, padded column for screen content.
 */
package com.mivivel.clipping.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.Screen
import com.mivivel.clipping.Tab

@Composable
fun RyuApp(vm: MainViewModel) {
    val ctx = LocalContext.current
    // Keyed on vm.toast, so each new message restarts the effect. Resetting it to null afterwards
    // means the same text set again later still counts as a change and shows again.
    LaunchedEffect(vm.toast) {
        vm.toast?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
            vm.toast = null
        }
    }
    // Keep the screen on while rendering.
    val view = LocalView.current
    // Re-runs whenever rendering flips. The old effect's onDispose clears the flag before the new
    // value is applied, so leaving composition never leaves the screen held on.
    DisposableEffect(vm.rendering) {
        view.keepScreenOn = vm.rendering
        onDispose { view.keepScreenOn = false }
    }
    // The Unit key runs this once each time RyuApp enters composition, loading clips at startup.
    LaunchedEffect(Unit) { vm.refreshClips() }

    // Back steps through the wizard on the moments and style screens;
    // on any other tab it returns to Create.
    val onCreateWizard = vm.tab == Tab.CREATE && (vm.screen == Screen.MOMENTS || vm.screen == Screen.STYLE)
    // The wizard handler is enabled only under Create, and the tab handler only off Create, so at
    // most one is active. On LINK or RENDER under Create neither is enabled, and back passes to
    // the next handler.
    BackHandler(enabled = onCreateWizard) { vm.back() }
    BackHandler(enabled = vm.tab != Tab.CREATE) { vm.tab = Tab.CREATE }

    Scaffold(
        containerColor = Bg,
        topBar = {
            Row(
                Modifier.fillMaxWidth().background(Bg)
                    .statusBarsPadding()
                    .padding(start = 18.dp, end = 8.dp, top = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BrandTitle()
                Spacer(Modifier.weight(1f))
                if (vm.rendering) {
                    Badge("RENDERING", Teal.copy(.18f), Teal)
                    Spacer(Modifier.width(6.dp))
                }
                // Toggles between Settings and Create; the tint marks Settings as active.
                IconButton(onClick = { vm.tab = if (vm.tab == Tab.SETTINGS) Tab.CREATE else Tab.SETTINGS }) {
                    Icon(Icons.Filled.Settings, "Settings",
                        tint = if (vm.tab == Tab.SETTINGS) Teal else Muted)
                }
            }
        },
        bottomBar = {
            Box(Modifier.navigationBarsPadding()) {
                // List position is the index given to the callback: 0 is Create, 1 is Library,
                // anything else is Trending. Reordering these triples means changing the when
                // below to match.
                BottomPill(
                    listOf(
                        Triple("Create", Icons.Filled.Add, vm.tab == Tab.CREATE),
                        Triple("Library", Icons.Filled.List, vm.tab == Tab.LIBRARY),
                        Triple("Discover", Icons.Filled.Star, vm.tab == Tab.TRENDING),
                    )
                ) { i ->
                    vm.tab = when (i) { 0 -> Tab.CREATE; 1 -> Tab.LIBRARY; else -> Tab.TRENDING }
                    // Library reloads clips each time its item is tapped, even when it is already
                    // the current tab.
                    if (i == 1) vm.refreshClips()
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize().imePadding()) {
            when (vm.tab) {
                // screen is read only under Create. Other tabs leave it untouched, so returning to
                // Create resumes at the same wizard step.
                Tab.CREATE -> when (vm.screen) {
                    Screen.LINK -> StreamStep(vm)
                    Screen.MOMENTS -> ClipsStep(vm)
                    Screen.STYLE -> LayoutStep(vm)
                    Screen.RENDER -> RenderStep(vm)
                }
                Tab.LIBRARY -> LibraryScreen(vm)
                Tab.TRENDING -> TrendingScreen(vm)
                Tab.SETTINGS -> SettingsScreen(vm)
            }
        }
    }
}

@Composable
fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding scrolls with the content rather than
    // framing it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
        // An empty Spacer with bottom padding is 24dp tall. It adds room after the last item, on
        // top of the 14dp gap spacedBy places before it.
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}
