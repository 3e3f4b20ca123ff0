/*
 * Plays remote and local video in Compose through ExoPlayer wrapped in a PlayerView. PreviewPlayer
 * keeps one player for its lifetime and gives the view model callbacks to read the position and to
 * seek. Each new source list is rebuilt through buildSource and swapped in. buildSource turns a
 * URL and header map into an HLS or progressive source that sends those headers. Both composables
 * release their player when it leaves composition.
 */
package com.mivivel.clipping.ui

import android.net.Uri
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.mivivel.clipping.Engine
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.StreamSrc

@Composable
fun PreviewPlayer(
    srcs: List<StreamSrc>,
    vm: MainViewModel,
) {
    val context = LocalContext.current
    val player = remember { ExoPlayer.Builder(context).build() }

    // 현재 재생 위치(초) 제공 + 지정 위치로 이동 등록
    DisposableEffect(player) {
        // Whole seconds by integer division, so 12,999 ms reports 12.
        vm.posProvider = { (player.currentPosition / 1000).toInt() }
        // Converts seconds back to milliseconds and resumes playback even if paused.
        vm.seekTo = { sec -> player.seekTo(sec * 1000L); player.play() }
        // Callbacks are cleared before release so the view model cannot reach a released player.
        onDispose { vm.posProvider = null; vm.seekTo = null; player.release() }
    }

    LaunchedEffect(srcs) {
        // An empty list leaves whatever media was loaded before in place.
        if (srcs.isEmpty()) return@LaunchedEffect
        // Any failure while building or preparing is swallowed, so the player shows nothing new.
        try {
            val sources = srcs.map { buildSource(it) }
            // Several sources are merged to play side by side, such as separate video and audio
            // tracks, while a single source is used directly.
            val merged = if (sources.size > 1) MergingMediaSource(*sources.toTypedArray())
                         else sources[0]
            player.setMediaSource(merged)
            player.prepare()
        } catch (_: Exception) { /* 재생 불가 — 무시 */ }
    }

    AndroidView(
        factory = { ctx -> PlayerView(ctx).apply { this.player = player; useController = true } },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(10.dp)),
    )
}

/** StreamSrc(URL+헤더) → 헤더 살린 미디어 소스. User-Agent는 DataSource의 UA로, 나머지는 요청 헤더로. */
private fun buildSource(s: StreamSrc): MediaSource {
    // Matches the header name case-insensitively and otherwise falls back to a fixed mobile
    // browser user-agent.
    val ua = s.headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
        ?: Engine.UA
    val http = DefaultHttpDataSource.Factory().setUserAgent(ua).setAllowCrossProtocolRedirects(true)
    // User-Agent is dropped here so it is sent only through setUserAgent, with all other headers
    // kept.
    val reqHeaders = s.headers.filterKeys { !it.equals("User-Agent", true) }
    http.setDefaultRequestProperties(reqHeaders)
    val item = MediaItem.fromUri(s.url)
    // Any URL containing "m3u8" anywhere, query string included, is treated as HLS, and everything
    // else as progressive.
    return if (s.url.contains("m3u8")) HlsMediaSource.Factory(http).createMediaSource(item)
           else ProgressiveMediaSource.Factory(http).createMediaSource(item)
}

/** 로컬 영상 재생 — 반복 재생, 자동 시작. */
@Composable
fun LocalVideoPlayer(uri: Uri, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on uri, so a new uri builds a new player and the effect below releases the old one.
    val player = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            repeatMode = Player.REPEAT_MODE_ONE
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        factory = { ctx -> PlayerView(ctx).apply { this.player = player; useController = true } },
        // A new uri's player is handed to the view that is already shown.
        update = { it.player = player },
        modifier = modifier,
    )
}
