/*
 * Builds the trending, library and settings screens from the state held in MainViewModel. In the
 * trending screen, each filter control writes its new value into the view model and then calls
 * loadTrending(true). The resulting vm.trending list is drawn as cards, and a tap hands the item to
 * clipLive. The library screen lays vm.clips out in a two-column
 * grid and keeps the clip being viewed in local state, and that state drives a dialog with a
 * player, a share row and metadata. Each grid tile reads its thumbnail frame on the IO dispatcher,
 * and settings simply stacks three content cards.
 */
package com.mivivel.clipping.ui

import android.media.MediaMetadataRetriever
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.mivivel.clipping.LiveItem
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.MetaGen
import com.mivivel.clipping.MetaStore
import com.mivivel.clipping.SavedClip
import com.mivivel.clipping.Trending
import com.mivivel.clipping.fmtTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

// ── Trending Screen ─────────────────────────────────────────────────────────

@Composable
fun TrendingScreen(vm: MainViewModel) {
    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition. It is the only loadTrending call here without the true argument; every
    // user-driven reload below passes true.
    LaunchedEffect(Unit) { vm.loadTrending() }
    // This one string comparison picks the whole filter set. Any value other than exactly
    // "Podcasts" shows the gaming filters.
    val pod = vm.discover == "Podcasts"
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                Text(if (pod) "Podcasts to clip" else "Live now", style = MaterialTheme.typography.headlineSmall)
                // A zero timestamp counts as never updated and yields null. Integer division
                // floors the minutes, so 150,000 ms ago shows "Updated 2 min ago", and anything
                // under a minute shows 0.
                val updated = if (vm.trendUpdated == 0L) null
                else ((System.currentTimeMillis() - vm.trendUpdated) / 60_000)
                Text(
                    when { vm.trendLoading -> "Updating…"; updated != null -> "Updated ${updated} min ago"; else -> "" },
                    color = Muted, fontSize = 12.sp,
                )
            }
            IconButton(onClick = { vm.loadTrending(true) }) { Icon(Icons.Filled.Refresh, "Refresh", tint = Teal) }
        }
        Spacer(Modifier.height(8.dp))
        // The new segment is assigned before the reload call, so the reload happens with the new
        // discover value already set.
        Segmented(listOf("Gaming", "Podcasts"), vm.discover) { vm.discover = it; vm.loadTrending(true) }
        Spacer(Modifier.height(10.dp))

        if (pod) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = vm.podQuery, onValueChange = { vm.podQuery = it.take(60) },
                    modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp), colors = fieldColors(),
                    placeholder = { Text("Search podcasts", color = Muted) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { vm.loadTrending(true) }), singleLine = true,
                )
                Spacer(Modifier.width(8.dp))
                GhostButton("Search", color = Teal, onClick = { vm.loadTrending(true) })
            }
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Categories and shows are plain labels; a tap selects it as vm.podCat and clears the
                // search (Trending.podcasts turns a show into "<show> podcast").
                val pill = TrendingCategoryPillItem(Trending.podCats, vm)
                items(Trending.podCats.size, key = TrendingEmojiKeyLookup({ it }, Trending.podCats),
                    contentType = TrendingEmojiContentTypeLookup(TrendingEmojiNullContentType, Trending.podCats)) { pill(this, it) }
            }
            Spacer(Modifier.height(6.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val pill = TrendingEmojiPillItem(Trending.podShows, vm)
                items(Trending.podShows.size, key = TrendingEmojiKeyLookup({ it }, Trending.podShows),
                    contentType = TrendingEmojiContentTypeLookup(TrendingEmojiNullContentType, Trending.podShows)) { pill(this, it) }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Segmented(listOf("All", "YouTube", "Twitch"), vm.trendPlatform) {
                    vm.trendPlatform = it; vm.loadTrending(true) }
                Spacer(Modifier.weight(1f))
                // The pill counts as active whenever a language other than "Any" is selected.
                Pill("🌐 ${vm.trendLang}", active = vm.trendLang != "Any") {
                    // Each tap advances one step through langs and wraps around. With four
                    // entries, index 3 goes to (3+1)%4 = 0, and a language missing from the list
                    // gives indexOf -1, which lands on index 0.
                    vm.trendLang = Trending.langs[(Trending.langs.indexOf(vm.trendLang) + 1) % Trending.langs.size]
                    vm.loadTrending(true)
                }
            }
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only one game pill is highlighted, the one equal to vm.trendGame, and a tap both
                // selects it and reloads.
                val pill = TrendingGamePillItem(Trending.games, vm)
                items(Trending.games.size, key = TrendingGameKeyLookup({ it }, Trending.games),
                    contentType = TrendingGameContentTypeLookup(TrendingGameNullContentType, Trending.games)) { pill(this, it) }
            }
        }

        Spacer(Modifier.height(12.dp))

        // The loader with placeholder boxes appears only on a load with nothing to show yet. If
        // results already exist, the list stays visible and only the thin bar further down marks
        // the reload.
        if (vm.trendLoading && vm.trending.isEmpty()) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)),
                color = Teal, trackColor = S3,
            )
            Spacer(Modifier.height(12.dp))
            // The two grey boxes use a 1.6:1.1 aspect ratio as placeholders while the first
            // results arrive.
            repeat(2) {
                Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio(1.6f / 1.1f).clip(cardShape).background(S2),
                )
                Spacer(Modifier.height(12.dp))
            }
            // Returning from the Column lambda stops the rest of the screen from being emitted, so
            // the empty-state and list branches are skipped.
            return@Column
        }

        // Reached only when not in first-load and the list is empty. trendError is shown when it
        // is non-null, otherwise a generic hint.
        if (vm.trending.isEmpty()) {
            GlassCard {
                Text(if (pod) "Nothing found" else "No live streams match these filters", fontWeight = FontWeight.Bold)
                Text(vm.trendError ?: "Try another filter.", color = Muted, fontSize = 13.sp)
            }
            return@Column
        }

        if (vm.trendLoading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)),
                color = Teal, trackColor = S3,
            )
        }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Keys pair the position with the url, so a url listed twice cannot clash. An ad slot
            // follows every sixth card.
            val card = TrendingLiveCardItem(vm.trending, vm)
            items(vm.trending.size, key = TrendingLiveKeyLookup({ i, it -> "$i|${it.url}" }, vm.trending),
                contentType = TrendingLiveNullContentType(vm.trending)) { card(this, it) }
        }
    }
}

/**
 * The card body and the "Clip it" pill share one onClick, so both tap targets do exactly the same
 * thing.
 */
@Composable
internal fun LiveCard(item: LiveItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(CardGradient)
            .border(1.dp, Line, cardShape)
            .clickable(onClick = onClick),
    ) {
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(S3)) {
            // Without a thumbnail the S3 background of the 16:9 box shows through.
            if (item.thumb != null) {
                AsyncImage(model = item.thumb, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // A live item gets the LIVE badge top-left. Otherwise a duration badge goes
            // bottom-right, but only when durationSec is non-null, so a non-live item without a
            // duration has no badge there.
            if (item.isLive)
                Badge("● LIVE", Danger, modifier = Modifier.align(Alignment.TopStart).padding(10.dp))
            else item.durationSec?.let {
                Badge(fmtTime(it), Color.Black.copy(alpha = 0.75f),
                    modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp))
            }
            // The platform badge is always drawn top-right: "Twitch" gets one fixed color and
            // every other platform string gets the other.
            Badge(item.platform,
                if (item.platform == "Twitch") Color(0xFF9146FF) else Color(0xFFFF0033),
                modifier = Modifier.align(Alignment.TopEnd).padding(10.dp))
        }
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining so no stray separators appear. For example,
            // channel "A", game "" and lang "en" give "A · en".
            val sub = listOf(item.channel, item.game, item.lang).filter { it.isNotBlank() }.joinToString(" · ")
            Text(sub, color = Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                val v = fmtViewers(item.viewers)
                Text(
                    when { item.isLive -> if (v.isEmpty()) "Live" else "$v watching"
                        else -> if (v.isEmpty()) "Podcast" else "$v views" },
                    color = Muted, fontSize = 12.sp, modifier = Modifier.weight(1f),
                )
                Box(
                    modifier = Modifier
                        .clip(pillShape)
                        .background(BrandGradient)
                        .clickable(onClick = onClick)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) { Text("Clip it →", color = OnTeal, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold) }
            }
        }
    }
}

/**
 * Null or non-positive counts give an empty string, which callers test with isEmpty(). Locale.US
 * keeps a dot as the decimal mark, so 2,400,000 gives "2.4M", 1,500 gives "1.5K" and 42 stays
 * "42".
 */
private fun fmtViewers(v: Long?): String = when {
    v == null || v <= 0 -> ""
    v >= 1_000_000 -> String.format(Locale.US, "%.1fM", v / 1_000_000.0)
    v >= 1_000 -> String.format(Locale.US, "%.1fK", v / 1_000.0)
    else -> v.toString()
}

// ── Library Screen ──────────────────────────────────────────────────────────

@Composable
fun LibraryScreen(vm: MainViewModel) {
    // Holds the clip whose dialog is open, with null meaning closed. Plain remember keeps it only
    // while this composable stays in composition.
    var open by remember { mutableStateOf<SavedClip?>(null) }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Your clips", style = MaterialTheme.typography.headlineSmall)
                Text("${vm.clips.size} clips · Gallery → Movies/RYU-Clipper",
                    color = Muted, fontSize = 12.sp)
            }
            IconButton(onClick = { vm.refreshClips() }) { Icon(Icons.Filled.Refresh, "Refresh", tint = Teal) }
        }

        SponsorCard(modifier = Modifier.padding(bottom = 12.dp))

        // This return leaves only the Column lambda. The open?.let block after the Column still
        // runs, so a dialog can still show.
        if (vm.clips.isEmpty()) {
            GlassCard {
                Text("Nothing saved yet", fontWeight = FontWeight.Bold)
                Text("Clips you make and download land here.",
                    color = Muted, fontSize = 13.sp)
            }
            return@Column
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Tiles are keyed by the uri string. The badge number is the 1-based position found
            // with indexOf, which means a linear search for each tile.
            items(vm.clips, key = { it.uri.toString() }) { c ->
                ClipTile(c, vm.clips.indexOf(c) + 1) { open = c }
            }
        }
    }

    // The dialog lives as long as open is non-null. Dismissing it or deleting the clip sets open
    // back to null.
    open?.let { c ->
        Dialog(
            onDismissRequest = { open = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            val ctx = LocalContext.current
            val meta = remember(c.uri) {
                MetaStore.load(ctx, c.uri.toString())
                    ?: MetaGen.generate(prettyName(c), "", null, null, false, 1)
            }
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(S1)
                    .border(1.dp, Line, cardShape)
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The player box is fixed at 380dp tall with a 9:16 ratio and centred inside
                    // the full-width box.
                    LocalVideoPlayer(c.uri, modifier = Modifier.height(380.dp).aspectRatio(9f / 16f)
                        .clip(RoundedCornerShape(14.dp)))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(prettyName(c), fontWeight = FontWeight.Bold, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        Text(meta(c), color = Muted, fontSize = 12.sp)
                    }
                    // The clip is deleted first and then the dialog state is cleared, so the
                    // dialog closes along with it.
                    IconButton(onClick = { vm.deleteClip(c); open = null }) {
                        Icon(Icons.Filled.Delete, "Delete", tint = Danger)
                    }
                }
                ShareRow(c.uri, meta.shareText)
                MetaCard(meta, compact = true)
            }
        }
    }
}

/**
 * Strips a leading "RYU_", drops the last underscore and everything after it, then turns the
 * remaining underscores into spaces. "RYU_Big_Play_123.mp4" becomes "Big Play". A name with no
 * underscore is kept whole, and a blank result becomes "Clip".
 */
private fun prettyName(c: SavedClip): String =
    c.name.removePrefix("RYU_").substringBeforeLast('_').replace('_', ' ').trim().ifBlank { "Clip" }

/**
 * A duration of zero or less leaves out the time part entirely. The size is divided by 1,048,576,
 * so 5,242,880 bytes prints as "5.0 MB".
 */
private fun meta(c: SavedClip): String {
    val dur = if (c.durationMs > 0) "${fmtTime((c.durationMs / 1000).toInt())} · " else ""
    return dur + String.format(Locale.US, "%.1f MB", c.size / 1_048_576.0)
}

@Composable
internal fun ClipTile(clip: SavedClip, index: Int, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // Starts out null, and the producer restarts whenever the clip uri changes.
    val thumb = produceState<ImageBitmap?>(null, clip.uri) {
        // First frame of the clip as its thumbnail
        value = withContext(Dispatchers.IO) {
            // runCatching turns any failure, such as a bad uri, into null, so the tile just shows
            // its S2 background. The finally block frees the retriever even when a read throws.
            runCatching {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(ctx, clip.uri)
                    retriever.frameAtTime?.asImageBitmap()
                } finally {
                    retriever.release()
                }
            }.getOrNull()
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(9f / 16f)
            .clip(RoundedCornerShape(18.dp))
            .background(S2)
            .border(1.dp, Line, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick),
    ) {
        thumb.value?.let {
            Image(it, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The dark gradient covers the bottom 90dp so the white title and muted meta text stay
        // readable over bright frames.
        Box(modifier = Modifier.fillMaxWidth().height(90.dp).align(Alignment.BottomCenter)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6050608)))))
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(10.dp)) {
            Text(prettyName(clip), fontWeight = FontWeight.Bold, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(meta(clip), color = Muted, fontSize = 11.sp)
        }
        // The position badge is pinned top-left over both the thumbnail and the scrim.
        Badge("#$index", Teal, OnTeal, modifier = Modifier.align(Alignment.TopStart).padding(8.dp))
    }
}

// ── Settings Screen (Engine + AI captions Whisper model) ───────────────────

@Composable
fun SettingsScreen(vm: MainViewModel) {
    val ctx = LocalContext.current
    ScreenColumn {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)
        // Each card gets only what its content needs: the AI captions block takes the context and
        // the view model, Engine takes just the view model, and About takes just the context.
        GlassCard(title = "🤖 AI captions · on-device Whisper") {
            aiCaptionsContent(ctx, vm)
        }
        GlassCard(title = "Engine") {
            engineContent(vm)
        }
        GlassCard(title = "About") {
            aboutContent(ctx)
        }
    }
}
