/*
 * Holds the clipping app's screen state as Compose snapshot state and drives the whole flow: a
 * pasted or shared link, fetching video info, picking clip moments, styling, rendering and listing
 * saved clips. Moments can come from the trim panel, the Most-replayed heatmap, automatic scoring,
 * or live DVR segments. Long work runs in viewModelScope coroutines that write their results back
 * into the same state fields, and most entry points first check info, busy, rendering or
 * autoRunning. fetchInfo resets the per-video caches (wordsCache, scoreDist, loud,
 * frameFile/frameAt) whenever a new video loads. Each moment gets an id from nextId, and
 * coroutines find it again by id because the list can change while they suspend. Player position
 * and seeking come in through posProvider and seekTo, which are set from outside.
 */
package com.mivivel.clipping

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AndroidViewModel gives access to the Application, so engine, prefs and file calls never hold an
 * Activity and the state survives configuration changes.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Returns the Application on every access; this is the context passed to Engine, ModelStore,
     * RenderService and SharedPreferences.
     */
    internal val ctx get() = getApplication<Application>()

    var tab by mutableStateOf(Tab.CREATE)

    /**
     * Moves forward LINK → MOMENTS, then STYLE or RENDER; back() only steps backward from STYLE
     * and MOMENTS.
     */
    var screen by mutableStateOf(Screen.LINK)
    var url by mutableStateOf("")
    /**
     * Blocks overlapping fetchInfo and updateYtDlp calls, and makes the startup yt-dlp refresh
     * skip its turn.
     */
    var busy by mutableStateOf(false)
    var status by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null)

    var info by mutableStateOf<VideoInfo?>(null)
    val moments = mutableStateListOf<Moment>()
    var style by mutableStateOf(StyleOpts())

    var searchQuery by mutableStateOf("")
    /**
     * Holds the pairs returned by Captions.search for the current query; cleared whenever a new
     * video loads.
     */
    var searchResults by mutableStateOf<List<Pair<Double, String>>>(emptyList())
    var searchMsg by mutableStateOf("")
    var finding by mutableStateOf(false)

    // Camera box setup (frame + boxes + face-find)
    var camFrame by mutableStateOf<ImageBitmap?>(null)
    var camMsg by mutableStateOf("")
    private var frameFile: File? = null
    /**
     * Second at which frameFile was grabbed; -1 means no frame yet and can never equal a real
     * position, which is always 0 or more.
     */
    private var frameAt = -1

    /**
     * Frame position is 0 for live streams, otherwise the first moment's start plus 2 s (a moment
     * at 120 s gives 122). Without force, a frame already shown for that same position is kept and
     * no grab happens.
     */
    fun loadFrame(force: Boolean = false) {
        val i = info ?: return
        val pos = if (i.isLive) 0 else (moments.firstOrNull()?.startSec ?: 0) + 2
        if (!force && camFrame != null && frameAt == pos) return
        camMsg = "Grabbing a frame from the stream…"
        viewModelScope.launch {
            val f = Engine.grabFrame(ctx, i, pos)
            if (f == null) { camMsg = "Couldn't grab a frame — you can still place the boxes"; return@launch }
            frameFile = f; frameAt = pos
            // Bitmap decoding runs on the IO dispatcher so the main thread isn't blocked; camFrame
            // is assigned back on the launching context.
            camFrame = withContext(Dispatchers.IO) { decodeFrame(f) }
            camMsg = ""
        }
    }
    fun setCamBox(r: CamRect) { style = style.copy(camRect = r) }
    fun setGameBox(r: CamRect) { style = style.copy(gameRect = r) }
    fun resetBoxes() { style = style.copy(camRect = null, gameRect = null) }
    /**
     * Uses the same frame position rule as loadFrame. It reuses the cached frame file only if it
     * still exists and was taken at that position, and otherwise grabs a new one. On a hit it sets
     * camSize to 0.3 with the detected rect as camRect; on a miss it clears camRect so no stale box
     * stays.
     */
    fun detectFacecam() {
        val i = info ?: return
        val pos = if (i.isLive) 0 else (moments.firstOrNull()?.startSec ?: 0) + 2
        camMsg = "Looking for the facecam…"                       // frame reuse jab pos match — warna fresh frame
        viewModelScope.launch {
            val cached = frameFile?.takeIf { it.exists() && frameAt == pos }
            val f = cached ?: Engine.grabFrame(ctx, i, pos)
            if (f == null) { camMsg = "Couldn't grab a frame. Drag the box yourself."; return@launch }
            frameFile = f; frameAt = pos
            // A fresh grab replaces the shown frame, so the boxes sit on the frame they are found in.
            if (camFrame == null || cached == null) camFrame = withContext(Dispatchers.IO) { decodeFrame(f) }
            val found = withContext(Dispatchers.Default) { findFacecam(f) }
            if (found != null) { camMsg = "✓ Facecam found! Drag the yellow CAM box to fine-tune."; style = style.copy(camSize = 0.3f, camRect = found) }
            else { camMsg = "No face found 🤔 Drag the CAM box over the facecam."; style = style.copy(camRect = null) }
        }
    }
    // ── Background music — pick ki hui file ki local copy style me jaati hai ──
    fun setMusic(uri: Uri?, name: String) {
        // A null uri clears both the music path and its display name at once.
        if (uri == null) { style = style.copy(musicPath = null, musicName = ""); return }
        viewModelScope.launch {
            val f = withContext(Dispatchers.IO) { copyMusic(uri) }
            // A missing or zero-length copy counts as a failure, and the style keeps its previous
            // music.
            if (f != null && f.length() > 0) style = style.copy(musicPath = f.absolutePath, musicName = name)
            else toast = "Couldn't open that music file"
        }
    }

    var editingId by mutableStateOf<Long?>(null)       // null = add mode, set = edit this clip
    internal var scoreDist: List<Int> = emptyList()     // whole-video score distribution (percentile ke liye)
    var autoRunning by mutableStateOf(false)
    var autoMsg by mutableStateOf("")
    var autoProgress by mutableStateOf(0f)
    /**
     * Default clip count and per-clip length for autoClip; applyNiche sets autoLen to 30 for
     * gaming and 45 otherwise.
     */
    var autoCount by mutableStateOf(5)
    var autoLen by mutableStateOf(30)

    // ── Pro tools ──
    var niche by mutableStateOf(Niche.GAMING)
    var discover by mutableStateOf("Gaming")                     // "Gaming" | "Podcasts"
    var podCat by mutableStateOf("Top picks")                    // podcast category
    var podQuery by mutableStateOf("")                           // podcast name search (khali = category)
    /**
     * Multiplied by 60 before going to Engine.liveScan, so 30 asks for 1800 seconds.
     */
    var liveWindowMin by mutableStateOf(30)              // live clip window (kitne min peeche)
    val trending = mutableStateListOf<LiveItem>()
    var trendLoading by mutableStateOf(false)
    var trendPlatform by mutableStateOf("All")
    var trendLang by mutableStateOf("Any")
    var trendGame by mutableStateOf("All games")         // game/category folder select
    var trendUpdated by mutableStateOf(0L)               // 0 = abhi tak fetch nahi
    var trendError by mutableStateOf<String?>(null)

    internal val trendCache = HashMap<String, Pair<Long, List<LiveItem>>>()  // key → (fetch time, items)

    var chatOn by mutableStateOf(false)
    /**
     * Written by the onRate callback of ChatWatcher.watch while the chat watcher runs.
     */
    var chatRate by mutableStateOf(0)
    val spikes = mutableStateListOf<ChatSpike>()

    ///  AI MODELS - download progress map + files refresh trigger
    val modelProgress = mutableStateMapOf<AiModel, Float>()
    var modelsVersion by mutableStateOf(0)   // downloaded files check ko refresh

    /**
     * One RenderJob per moment; startRender rebuilds this list, and each job's progress, output
     * path or error is replaced in place.
     */
    val jobs = mutableStateListOf<RenderJob>()
    var rendering by mutableStateOf(false)

    val clips = mutableStateListOf<SavedClip>()               // app ne banaye clips

    /**
     * Reset to null for every new video and passed as the loudness input of Smart.Signals wherever
     * scores are computed.
     */
    internal var loud: FloatArray? = null             // audio loudness signal

    // Player hooks: current position (sec) + seek
    var posProvider: (() -> Int)? = null
    /**
     * Both hooks are invoked null-safely, so every seek and position read here becomes a no-op or
     * a "Play the video first" toast when no player is attached.
     */
    var seekTo: ((Int) -> Unit)? = null

    /**
     * Errors from this first Engine.init are swallowed; fetchInfo calls Engine.init again and
     * reports its failures. The throttle is 3 × 86,400,000 ms, which is three days. The timestamp
     * is stored only when the result starts with "yt-dlp update", so a failed attempt is tried
     * again on the next launch.
     */
    init {
        viewModelScope.launch {
            try { Engine.init(ctx) } catch (e: Exception) {}
            // Auto-refresh yt-dlp — 3 din me ek baar, quiet; kaam chal raha ho to is baar skip.
            val last = prefs.getLong("ytdlp_auto", 0L)
            if (System.currentTimeMillis() - last <= 3 * 86_400_000L) return@launch
            delay(15_000)                                         // app boot ka kaam nikal jane do
            if (busy || rendering || autoRunning) return@launch   // busy ho to is baar skip
            val res = try { Engine.updateYtDlp(ctx) } catch (e: Exception) { "" }
            if (res.startsWith("yt-dlp update")) prefs.edit().putLong("ytdlp_auto", System.currentTimeMillis()).apply()
        }
    }
    /**
     * Keyed by caption language code. Null results are stored too, so a language with no captions
     * is not fetched again for the same video.
     */
    private val wordsCache = HashMap<String, List<CapWord>?>()
    /**
     * Starts at 1 and increments for every moment created, so ids stay unique for the life of this
     * ViewModel even after moments are removed.
     */
    internal var nextId = 1L
    private var fetchJob: Job? = null
    private var trendJob: Job? = null
    private var chatJob: Job? = null

    // Recent links (max 6), stored line-delimited as "url\ttitle".
    private val prefs: SharedPreferences get() = ctx.getSharedPreferences("ryu", Context.MODE_PRIVATE)
    /**
     * Loaded once when the ViewModel is built; saveRecent and clearRecents keep the property and
     * the stored string in step.
     */
    var recents by mutableStateOf(loadRecents())

    /**
     * Any line without exactly one tab, or with a blank url, is dropped. An empty stored string
     * splits into [""], which is dropped, so the result is an empty list.
     */
    private fun loadRecents(): List<Pair<String, String>> =
        (prefs.getString("recents", "") ?: "").split("\n").mapNotNull {
            val parts = it.split("\t")
            if (parts.size == 2 && parts[0].isNotBlank()) parts[0] to parts[1] else null  // url, title
        }

    private fun saveRecent(url: String, title: String) {
        // Tabs and newlines in the title become spaces so they can't break the line/tab format.
        // The newest entry goes first, any older copy of the same url is removed, and the list is
        // capped at 6.
        recents = (listOf(url to title.replace("\t", " ").replace("\n", " ")) + recents.filter { it.first != url }).take(6)
        prefs.edit().putString("recents", recents.joinToString("\n") { "${it.first}\t${it.second}" }).apply()
    }

    fun clearRecents() { recents = emptyList(); prefs.edit().remove("recents").apply() }

    // Loading-progress steps while fetching info:
    //   0 pending · 1 active · 2 done · 3 failed.
    var loadSteps by mutableStateOf<List<LoadStep>>(emptyList())
    /**
     * Builds a new list instead of mutating, so Compose sees the new value.
     */
    private fun setStep(i: Int, state: Int) { loadSteps = loadSteps.mapIndexed { idx, s -> if (idx == i) s.copy(state = state) else s } }

    // Fetch ka instant Cancel: coroutine cancel + engine cancel + UI instant wapas.
    // fetchInfo ka CancellationException neeche chupchap pakda jata hai (error nahi dikhta).
    fun cancelFetch() {
        // The cancelled flag is cleared straight after Engine.cancel, the same way autoClip and
        // startRender clear it before starting work.
        fetchJob?.cancel()
        Engine.cancel(); Engine.cancelled = false
        busy = false; status = ""; loadSteps = emptyList()
    }

    // Auto-detect a URL from shared text.
    fun sharedText(t: String) {
        // When no URL is found the raw text goes into url, so fetchInfo then shows its
        // invalid-link error.
        val u = extractUrl(t)
        url = u ?: t
        tab = Tab.CREATE
        // While a render is running only the url and tab change; no fetch starts and the render
        // screen is kept.
        if (!rendering) { screen = Screen.LINK; fetchInfo() }
    }

    /**
     * The link is validated before the busy check, so a bad link always shows an error even during
     * another fetch. Step 0 starts active and the other two start pending.
     */
    fun fetchInfo() {
        val u = extractUrl(url.trim())
        if (u == null) { error = "Enter a valid link (https://…)"; return }
        if (busy) return
        busy = true; error = null
        loadSteps = listOf(
            LoadStep("Checking the link…", "Engine ready + link verify", 1),
            LoadStep("Reading the stream's details", "Title, length, live status", 0),
            LoadStep("Preparing preview & smart tools", "Player, Most-replayed, captions", 0),
        )
        fetchJob = viewModelScope.launch {
            try {
                status = "Starting engine… (first time takes 30-60 sec)"
                Engine.init(ctx)
                setStep(0, 2); setStep(1, 1)
                status = "Fetching video info…"
                val vi = Engine.fetchInfo(ctx, u)
                setStep(1, 2); setStep(2, 1)
                // The watcher is stopped before the new info is set, so spikes from the old stream
                // can't arrive after spikes is cleared below.
                stopChat()                                  // naya video = purana chat watcher band
                // These resets run with no suspension between them, so the UI never sees the new
                // info together with the previous video's caches, search or frame.
                info = vi; wordsCache.clear(); scoreDist = emptyList(); loud = null; searchResults = emptyList(); searchQuery = ""; searchMsg = ""; camFrame = null; camMsg = ""
                frameFile = null; frameAt = -1; style = style.copy(camRect = null, gameRect = null)   // naye video pe cam/game boxes reset
                spikes.clear()                              // purane video ka spike list naye pe galat
                moments.clear(); editingId = null
                // Stores the webpageUrl reported for the video rather than the typed text, so the
                // same video entered different ways is saved once.
                saveRecent(vi.webpageUrl, vi.title)
                // Niche: pending (trending se) ya title/channel/length/live se detect
                applyNiche(pendingNiche ?: Niche.detect(vi.title, vi.channel, vi.durationSec, vi.isLive))
                // pendingNiche applies to one fetch only; a later fetch goes back to detection.
                pendingNiche = null
                if (vi.isLive) { toast = "🔴 LIVE: tap Auto Clip to find the best moments, or clip the last few seconds" }
                else initWindow(0)                          // window video ke shuru me
                setStep(2, 2)
                screen = Screen.MOMENTS
                // Heatmap pehle paas lao — smart tools isi ko score karte hai
                if (vi.heatmap.isEmpty() && !vi.isTwitch() && !vi.isLive) {
                    val hm = Heat.fetch(vi.webpageUrl)
                    // Heat.fetch suspends, so the heatmap is attached only if info still holds
                    // this same video.
                    if (hm.isNotEmpty() && info?.webpageUrl == vi.webpageUrl) info = vi.copy(heatmap = hm)
                }
                // Heatmap ya captions ho to scoring chalao
                if (info?.heatmap?.isNotEmpty() == true || vi.captionTracks.isNotEmpty()) rescoreAll()
            } catch (e: CancellationException) { }   // user cancel — error nahi; the newer load owns the state
            catch (e: Exception) {
                if (!isActive) return@launch                // cancelled: yt-dlp was stopped, not failed
                // Only the step that was active when the exception happened is marked failed (3);
                // finished steps stay done.
                loadSteps = loadSteps.map { if (it.state == 1) it.copy(state = 3) else it }  // jo chal raha tha vo fail
                error = "Couldn't load this link: ${Engine.cleanError(e.message ?: "")}\n\nTip: open Settings → Update yt-dlp, then try again."
            }
            finally { if (isActive) { busy = false; status = "" } }   // a cancelled load leaves a newer one alone
        }
    }

    // Manual escape hatch when the extractor breaks.
    fun updateYtDlp() {
        // Shares the busy flag with fetchInfo, so an update and a fetch never overlap.
        if (busy) return
        busy = true; status = "Updating yt-dlp…"
        viewModelScope.launch {
            val msg = Engine.updateYtDlp(ctx)
            busy = false; status = ""; error = null; toast = msg
        }
    }

    /**
     * LINK and RENDER map to themselves, so back does nothing on those screens.
     */
    fun back() { screen = when (screen) { Screen.STYLE -> Screen.MOMENTS; Screen.MOMENTS -> Screen.LINK; else -> screen } }

    /**
     * Latest start at which a clip of dur seconds still fits: with a 600 s video and dur 30 it is
     * 570, and a video shorter than dur gives 0. With an unknown duration it is Int.MAX_VALUE, so
     * the start has no upper bound.
     */
    private fun maxStart(dur: Int): Int = info?.durationSec?.let { max(0, it - dur) } ?: Int.MAX_VALUE
    /**
     * Reads only the cache: it prefers the original language (or "en") and then any non-null
     * entry. Scores computed before a transcript loads leave words out.
     */
    private fun cachedWords(inf: VideoInfo) = wordsCache[inf.origLang ?: "en"] ?: wordsCache.values.firstOrNull { it != null }

    // Smart score ko scoreDist ke percentile me badlo
    internal fun scoreOf(start: Int, dur: Int): Int? = info?.let {
        // The raw Smart.score is turned into a percentile against scoreDist, the whole-video
        // distribution that rescoreAll fills.
        Smart.percentile(Smart.score(start, dur, Smart.Signals(it.heatmap, cachedWords(it), loud)), scoreDist)
    }
    /**
     * 0 when the duration is unknown, which makes initWindow and shiftWindow return without
     * changes.
     */
    private val totalDur get() = info?.durationSec ?: 0

    // Center ke aas-paas WIN_LEN ki preview window; selection center se len tak.
    fun initWindow(center: Int, len: Int = 30) {
        val tot = totalDur; if (tot <= 0) return
        // Example with tot 1000 and center 100: winStart = −50 clamped to 0..700, which is 0, and
        // winEnd is 300. With tot 120 the range is 0..0, so the window covers the whole video.
        winStart = (center - WIN_LEN / 2).coerceIn(0, max(0, tot - WIN_LEN))
        winEnd = min(tot, winStart + WIN_LEN)
        // The upper bound winEnd − 5 leaves at least 5 s of selection room. coerceAtLeast stops
        // that bound from dropping below winStart on very short videos, where coerceIn would throw
        // on an empty range. With center 100 the selection becomes 100..130.
        selStart = center.toFloat().coerceIn(winStart.toFloat(), (winEnd - 5).toFloat().coerceAtLeast(winStart.toFloat()))
        selEnd = min(winEnd.toFloat(), selStart + len)
    }
    // Preview ko agge/peeche sarkao (window, selection saath chalti hai)
    fun shiftWindow(by: Int) {
        val tot = totalDur; if (tot <= 0) return
        // Example: winStart 0, by 300, tot 1000 gives ns 300. The window becomes 300..600 and the
        // selection moves by the same d, keeping its length. Near the end the clamp makes d
        // smaller than by.
        val ns = (winStart + by).coerceIn(0, max(0, tot - WIN_LEN))
        val d = ns - winStart; winStart = ns; winEnd = min(tot, winStart + WIN_LEN)
        val l = selEnd - selStart
        // Keeps the selection length l inside the new window; if l is longer than the window, the
        // start pins to winStart.
        selStart = (selStart + d).coerceIn(winStart.toFloat(), (winEnd - l).coerceAtLeast(winStart.toFloat()))
        selEnd = selStart + l
        seekTo?.invoke(selStart.toInt())        // preview video bhi naye window pe
    }
    // Player-style trim: 3s se 3 min, window ke andar clamp.
    fun setSel(a: Float, b: Float) {
        var lo = a; var hi = b
        // When the span exceeds MAX_DUR, the handle that did not move is kept: if lo still equals
        // selStart, the end is pulled back. Example: selStart 10 with the end dragged to 250 gives
        // hi = 190.
        if (hi - lo > MAX_DUR) { if (lo == selStart) hi = lo + MAX_DUR else lo = hi - MAX_DUR }
        // Too-short spans grow the end to reach 3 s; the window clamps below are applied last.
        if (hi - lo < 3f) hi = lo + 3f
        selStart = lo.coerceAtLeast(winStart.toFloat())
        selEnd = hi.coerceAtMost(winEnd.toFloat())
    }
    fun previewSel() { seekTo?.invoke(selStart.toInt()) }
    // Player ka current frame = naya clip start (length purani rehti hai)
    fun selFromPlayer() {
        val p = posProvider?.invoke() ?: run { toast = "Play the video first"; return }
        // Keeps the current length, but never below 5 s.
        val len = (selEnd - selStart).coerceAtLeast(5f)
        // If a clip from p with this length fits inside the window, only the selection moves;
        // otherwise initWindow re-centres the window on p.
        if (p >= winStart && p + len <= winEnd) { selStart = p.toFloat(); selEnd = min(winEnd.toFloat(), p + len); return }
        initWindow(p, len.toInt())              // window se bahar → waha center kar do
    }
    fun commitSel() {
        // Length is clamped to 3..180 s and seconds are truncated from the float handles.
        val s = selStart.toInt(); val d = (selEnd - selStart).toInt().coerceIn(3, MAX_DUR)
        editingId?.let { eid ->
            val i = moments.indexOfFirst { it.id == eid }
            // In edit mode the moment is replaced by id and rescored. If the id is gone nothing
            // changes, but edit mode still ends.
            if (i >= 0) moments[i] = moments[i].copy(startSec = s, durSec = d, score = scoreOf(s, d))
            editingId = null; toast = "Clip updated ✓"; return
        }
        // Drops the untouched placeholder (one non-live moment at 0 s, 30 s long, with no score)
        // so the first real commit replaces it instead of sitting beside it.
        if (moments.size == 1 && moments[0].liveBack == null && moments[0].startSec == 0 && moments[0].durSec == 30 && moments[0].score == null && !userTouched) moments.clear()
        // Max 100 clips per batch
        if (moments.size >= MAX_CLIPS) { toast = "Max 100 clips at a time"; return }
        moments.add(Moment(id = nextId++, startSec = s, durSec = d, score = scoreOf(s, d)))
        userTouched = true
        toast = "Clip ${moments.size} added ✓"
    }
    /**
     * Becomes true after a commit or a live auto clip; it is only read by the placeholder check in
     * commitSel.
     */
    internal var userTouched = false
    /**
     * Before any initWindow the window is 0..300 s and the selection 60..90 s.
     */
    var winStart by mutableStateOf(0)
    var winEnd by mutableStateOf(WIN_LEN)
    var selStart by mutableStateOf(60f)
    var selEnd by mutableStateOf(90f)

    // Tap an existing clip to load it into the trim panel for fine-tuning (Edit mode).
    fun editMoment(m: Moment) {
        // Live clips have no fixed start on the timeline, so they can't be opened in the trim
        // panel.
        if (m.liveBack != null) return
        editingId = m.id
        initWindow(m.startSec, m.durSec)
        // The selection is set again after initWindow so it begins exactly at the clip's start;
        // initWindow's own clamp keeps it 5 s before the window end.
        selStart = m.startSec.toFloat().coerceAtLeast(winStart.toFloat())
        selEnd = min(winEnd.toFloat(), selStart + m.durSec)
        seekTo?.invoke(m.startSec)
    }
    fun cancelEdit() { editingId = null }

    // Manual clip (5s – 3 min, video ke andar)
    fun addMoment(start: Int = 0, dur: Int = 30) {
        if (moments.size >= MAX_CLIPS) { toast = "Max 100 clips at a time"; return }
        // Length is clamped to 5..180 s, then the start to 0..maxStart(d), so the clip always fits
        // inside a known duration.
        val d = dur.coerceIn(5, MAX_DUR); val s = start.coerceIn(0, maxStart(d))
        moments.add(Moment(id = nextId++, startSec = s, durSec = d, score = scoreOf(s, d)))
    }

    // 🔴 LIVE MODE: "abhi tak" se piche ka clip. Start tabhi known hoga jab stream ka
    // DVR-anchor resolve hoga (async).
    fun addLive(back: Int) {
        if (moments.size >= MAX_CLIPS) { toast = "Max 100 clips at a time"; return }
        val inf = info ?: return
        val id = nextId++
        val d = back.coerceIn(5, MAX_DUR)
        // startSec stays 0 as a marker until the anchor resolves; the DVR fields are filled in
        // later by id.
        moments.add(Moment(id = id, startSec = 0, durSec = d, liveBack = back))
        toast = "Live clip added: last ${back}s"
        viewModelScope.launch {
            val live = try { Engine.liveAnchor(ctx, inf) } catch (e: Exception) { null } ?: return@launch
            val (seq, segDur) = live
            // Example: back 30 with segDur 4 gives segs = ceil(7.5) = 8, so startSq = seq − 8 and
            // skipSec = 32 − 30 = 2 s. A length changed meanwhile counts from its own liveBack.
            val segs = ceil(back / segDur).toLong()        // segments jo piche pakdne hai
            // Looked up again by id because the moment may have been removed or moved while
            // liveAnchor suspended.
            val i = moments.indexOfFirst { it.id == id }; if (i < 0) return@launch
            val m = moments[i]
            // Poore segments lene par start thoda aur peeche jata hai — utna skip karna hai
            moments[i] = m.copy(liveSq = seq - segs, liveOff = segs * segDur - (m.liveBack ?: back), liveSeg = segDur)
        }
    }

    // 📡 LIVE AUTO CLIP — stream ke pichhle liveWindowMin minutes ki loudness se hype moments
    private fun liveAutoClip(count: Int, dur: Int) {
        val inf = info ?: return
        if (inf.isTwitch()) { toast = "Live Auto Clip works on YouTube live. For Twitch, use the chat watcher below."; return }
        autoRunning = true; autoProgress = 0f; autoMsg = "Connecting to the live stream…"
        viewModelScope.launch {
            try {
                val want = liveWindowMin * 60
                // Each progress callback is relaunched on viewModelScope to write the progress
                // state.
                val scan = Engine.liveScan(ctx, inf, want) { f, msg ->
                    viewModelScope.launch { emitScanProgress(msg, f) }
                }
                if (scan != null) {
                    val total = scan.loud.size
                    // Heatmap and captions are empty for a live scan, so only loudness drives both
                    // the percentile curve and the picks.
                    val curve = Smart.distribution(total, dur, Smart.Signals(emptyList(), null, scan.loud))
                    val picks = Smart.autoFind(total, dur, Smart.Signals(emptyList(), null, scan.loud), count).sortedBy { it.first }
                    // Pichli baar ke auto-found moments hatao (naya scan purana relevant nahi)
                    moments.removeAll { it.liveBack != null && it.score != null }
                    var taken = 0
                    for ((off, s) in picks) {
                        if (moments.size >= MAX_CLIPS) break
                        // Offsets count from the start of the scanned window. Example: total 1800,
                        // off 1500, dur 30 gives a 30 s clip with liveBack 300. At off 1790 the
                        // length shrinks to 10 s, and it is never less than 5 s.
                        val d2 = min(dur, total - off).coerceAtLeast(5)
                        moments.add(Moment(id = nextId++, startSec = off, durSec = d2, liveBack = total - off, score = Smart.percentile(s, curve), liveSq = scan.startSq, liveOff = off.toDouble(), liveSeg = scan.segDur))
                        taken++
                    }
                    userTouched = true
                    autoProgress = 1f
                    // total is treated as seconds, so 1800 reads as 30 min.
                    autoMsg = "Found $taken hype moments in the last ${total / 60} min of the stream"
                    toast = "✨ $taken clips ready — tap Next: Layout"
                } else autoMsg = "This stream can't be rewound (the streamer may have turned DVR off). Use the Last 30s – 3 min buttons."
            } catch (e: Exception) { autoMsg = "Live Auto Clip failed: ${Engine.cleanError(e.message ?: "")}" }
            finally { autoRunning = false }
        }
    }
    fun removeMoment(id: Long) { moments.removeAll { it.id == id } }

    // Patch only the fields passed in (null = keep).
    fun updateMoment(id: Long, start: Int? = null, dur: Int? = null) {
        val i = moments.indexOfFirst { it.id == id }; if (i < 0) return
        val old = moments[i]
        // Length is clamped to 5..180 s whether or not it changed.
        val d = (dur ?: old.durSec).coerceIn(5, MAX_DUR)
        if (old.liveBack != null) {             // live clip: start nahi, sirf length
            // Example: liveBack 30 with a new length of 60 becomes liveBack 60, and an anchored
            // clip's start moves 30 s earlier, so the clip never reaches past the present.
            val n = max(d, old.liveBack)                          // back kabhi length se kam nahi
            moments[i] = old.copy(durSec = d, liveBack = n, liveOff = if (old.liveSq == null) old.liveOff else old.liveOff - (n - old.liveBack))
            return
        }
        // The start is clamped against the new length, so lengthening a clip near the end pulls
        // its start earlier.
        val s = (start ?: old.startSec).coerceIn(0, maxStart(d))
        moments[i] = old.copy(startSec = s, durSec = d, score = scoreOf(s, d))   // custom Start = naya score
    }

    // Player ki current position se 30s clip.
    fun clipFromPlayer() { val pos = posProvider?.invoke() ?: run { toast = "Play the video first"; return }; toast = "Clip added at ${fmtTime(pos)}"; addMoment(pos, 30) }

    // Nudge start by ±sec. Clamped by clip length + video end.
    fun nudge(id: Long, by: Int) {
        val m = moments.firstOrNull { it.id == id } ?: return
        // Going through updateMoment applies the same clamps, so nudging below 0 stops at 0.
        updateMoment(id, start = m.startSec + by)
    }
    fun startFromPlayer(id: Long) {
        val pos = posProvider?.invoke() ?: run { toast = "Play the video first"; return }
        updateMoment(id, start = pos)
    }
    /**
     * seekTo returns Unit or null, so the elvis only fires when no player hook is attached.
     */
    fun previewMoment(m: Moment) { seekTo?.invoke(m.startSec) ?: (run { toast = "Preview not available" }) }

    // Abhi sirf pehle wala default slot khali hai to usko hatao (toggle/finder use karne se pehle)
    internal fun clearDefault() { if (moments.size == 1 && moments[0].startSec == 0 && moments[0].liveBack == null) moments.clear() }

    companion object {
        // Preview window width (sec)
        const val WIN_LEN = 300
        const val MAX_DUR = 180                  // 3 min = max clip length
    }

    // "Most replayed" heatmap ke top 3 points (aapas me 60s se zyada door) se clips;
    // heatmap na ho to pehle fetch.
    fun addHotMoments() {
        // If the heatmap is empty it is fetched first, and the function runs again once with the
        // updated info; if the fetch still comes back empty it stops with a toast.
        val inf = info ?: return
        if (inf.heatmap.isEmpty()) {
            viewModelScope.launch {
                autoMsg = "Fetching Most replayed…"
                val hm = Heat.fetch(inf.webpageUrl)
                if (hm.isEmpty()) { toast = "This video has no 'Most replayed' data yet"; autoMsg = ""; return@launch }
                info = inf.copy(heatmap = hm)
                autoMsg = ""
                addHotMoments()
            }
            return
        }
        // Greedy pick: sort by value descending, then keep up to 3 points whose starts are more
        // than 60 s from every point already kept. Peaks at 100 s and 130 s keep only the higher
        // one.
        val picked = inf.heatmap.sortedByDescending { it.value }
            .fold(mutableListOf<HeatPoint>()) { acc, h -> if (acc.size >= 3 || acc.any { kotlin.math.abs(it.start - h.start) <= 60.0 }) acc else acc.apply { add(h) } }
        clearDefault()
        // Each clip is 30 s long and starts 10 s before its peak, floored at 0, with addMoment
        // clamping further.
        picked.sortedBy { it.start }.forEach { addMoment(((it.start - 10).toInt()).coerceAtLeast(0), 30) }
        toast = "${picked.size} Most-replayed moments added 🔥"
    }

    internal suspend fun getWords(inf: VideoInfo, lang: String): List<CapWord>? {
        // containsKey lets a cached null count as a known "no captions" answer.
        if (wordsCache.containsKey(lang)) return wordsCache[lang]
        val w = Engine.fetchWords(inf, lang)
        wordsCache[lang] = w
        return w
    }
    internal suspend fun transcript(inf: VideoInfo): List<CapWord>? {
        // Pehle original language ke captions, na mile to Hindi
        return getWords(inf, inf.origLang ?: "en") ?: getWords(inf, "hi")
    }

    // Captions + heatmap se score distribution aur clips ke score dubara
    private fun rescoreAll() {
        val inf = info ?: return
        viewModelScope.launch { rescoreMoments(inf) }
    }

    fun autoClip(count: Int = autoCount, dur: Int = autoLen) {
        val inf = info ?: return
        if (autoRunning) return
        // The cancelled flag is cleared before work starts, so an earlier cancel does not stop
        // this run.
        Engine.cancelled = false
        if (inf.isLive) { liveAutoClip(count, dur); return }
        // A video with unknown length can't be scanned, so the user is told to use the trimmer
        // instead.
        val tot = inf.durationSec ?: run { toast = "Couldn't read this video's length. Pick moments with the trimmer."; return }
        autoRunning = true; autoProgress = 0f
        viewModelScope.launch { runAutoClip(inf, tot, dur, count) }
    }

    /**
     * Uses the current autoCount with the given length, defaulting to 30 s.
     */
    fun autoFind(dur: Int = 30) = autoClip(autoCount, dur)

    fun search() {
        val inf = info ?: return
        // A blank query does nothing and the previous results stay.
        val q = searchQuery.trim(); if (q.isEmpty()) return
        searchMsg = "Searching captions…"
        viewModelScope.launch {
            val w = transcript(inf)
            if (w == null) { searchResults = emptyList(); searchMsg = "No captions found for this video"; return@launch }
            val r = Captions.search(w, q)
            searchResults = r; searchMsg = if (r.isEmpty()) "No matches" else "${r.size} matches — tap one to jump there"
        }
    }

    // Niche ke hisaab se layout/captions/auto length; trending se aaya link pendingNiche deta hai
    private var pendingNiche: Niche? = null
    fun applyNiche(n: Niche) {
        niche = n
        // Gaming uses the 40% split layout; every other niche uses the framed layout with karaoke
        // captions. Captions are switched on in both cases (Hinglish when they were off).
        val captions = if (style.capLang == CapLang.OFF) CapLang.HINGLISH else style.capLang
        style = if (n == Niche.GAMING) style.copy(layout = Layout.SPLIT_40, capLang = captions)
        else style.copy(layout = Layout.FRAME, capStyle = CapStyle.KARAOKE, capLang = captions)
        autoLen = if (n == Niche.GAMING) 30 else 45
    }

    // 🎯 Chat watcher sirf Twitch ke liye
    fun toggleChat() {
        // Acts as a toggle: a second call stops the watcher.
        if (chatOn) { stopChat(); return }
        val ch = info?.twitchChannel
        if (ch == null) { toast = "Chat watcher works only on Twitch live channels"; return }
        // Earlier spikes are cleared so only ones from this session are listed.
        chatOn = true; spikes.clear()
        chatJob = viewModelScope.launch { watchChat(ch) }
    }

    fun stopChat() { chatJob?.cancel(); chatJob = null; chatOn = false }

    // Spike ke waqt se ab tak + 25s peeche ka live clip (20s – 3 min)
    fun clipSpike(s: ChatSpike) { addLive((((System.currentTimeMillis() - s.atMillis) / 1000).toInt() + 25).coerceIn(20, MAX_DUR)) }

    fun loadTrending(force: Boolean = false) {
        // Returns early when a list is already shown and it is less than 5 min (300,000 ms) old,
        // unless forced.
        if (!force && trending.isNotEmpty() && System.currentTimeMillis() - trendUpdated < 300_000L) return
        val pod = discover == "Podcasts"
        val key = if (pod) "pod|$podCat|${podQuery.trim()}" else "$trendPlatform|$trendGame|$trendLang"
        // Cached items for this filter key are shown at once. They are returned as-is when under 3
        // min (180,000 ms) old, and otherwise stay on screen while a fresh fetch runs.
        trendCache[key]?.let { (at, items) ->
            trending.clear(); trending.addAll(items); trendUpdated = at
            if (System.currentTimeMillis() - at < 180_000L) { trendJob?.cancel(); trendLoading = false; trendError = null; return }   // cache abhi taza
        }
        // Cancels the previous fetch so only the latest request writes results.
        trendJob?.cancel()
        trendLoading = true; trendError = null
        trendJob = viewModelScope.launch { fetchTrending(pod, key) }
    }

    fun clipLive(item: LiveItem) {
        // Non-live items are treated as podcasts; for live items the niche is detected from the
        // fetched info.
        pendingNiche = if (item.isLive) null else Niche.PODCAST
        url = item.url
        tab = Tab.CREATE
        screen = Screen.LINK
        fetchInfo()
    }

    fun downloadModel(m: AiModel) {
        // An entry in modelProgress marks a download in progress, so a second request for the same
        // model is ignored.
        if (modelProgress.containsKey(m)) return
        modelProgress[m] = 0f
        viewModelScope.launch {
            try {
                ModelStore.download(ctx, m) { f -> viewModelScope.launch { reportModelProgress(m, f) } }
                toast = "${m.label} ready ✓ — ab AI captions chalenge"
            } catch (e: Exception) { toast = "Download fail: ${e.message}" }
            finally { modelProgress.remove(m); modelsVersion++ }
        }
    }

    fun deleteModel(m: AiModel) {
        ModelStore.delete(ctx, m)
        // The delete runs on the calling thread; the version bump makes the UI check the files
        // again.
        modelsVersion++
    }

    /**
     * Does nothing while a render is already running or when there are no moments.
     */
    fun startRender() {
        val inf = info ?: return
        if (rendering || moments.isEmpty()) return
        jobs.clear()
        val hinglish = style.capLang == CapLang.HINGLISH || style.capLang == CapLang.HINDI
        moments.forEachIndexed { i, m ->
            val meta = MetaGen.generate(inf.title, inf.channel, null, m.score, hinglish, i + 1, niche)
            jobs.add(RenderJob(moment = m, index = i + 1, meta = meta))
        }
        rendering = true; screen = Screen.RENDER; Engine.cancelled = false
        // The style is captured here, so changes made during the render don't reach clips that
        // haven't started yet.
        val st = style
        // Render ke dauran foreground service
        RenderService.start(ctx, "Making ${jobs.size} clips…")
        viewModelScope.launch { MainViewModelStartRenderBlock(st, this@MainViewModel, inf).run() }
    }
    /**
     * Only signals the engine; the render coroutine's finally still resets rendering and stops the
     * service.
     */
    fun cancelRender() { Engine.cancel() }

    // Clean caption headline: remove #shorts, emojis/symbols + extra whitespace
    internal fun headline(t: String): String =
        t.replace("#shorts", "")
         .replace(Regex("[\\p{So}\\p{Sk}\\p{Cs}\\uFE0F\\u200D]"), "")
         .replace(Regex("\\s+"), " ")
         .trim()

    /**
     * Leaves the cancelled flag set for 800 ms before clearing it, so work still running in that
     * time sees the cancel.
     */
    fun cancelAuto() { Engine.cancel(); autoMsg = "Cancelled"; viewModelScope.launch { cancelAutoDelay() } }

    fun newClip() {
        // Stops the chat watcher and clears the link, info, jobs, moments, load steps and frame so
        // the next link starts from the LINK screen.
        stopChat()
        loadSteps = emptyList(); camFrame = null                  // naye link pe purane load step/frame yaad na rahein
        screen = Screen.LINK; url = ""; info = null; jobs.clear(); moments.clear()
    }

    // Share ke liye caption: title + hashtags + app link
    fun shareCaption(): String {
        // Falls back to "Clip" when no video is loaded; the hashtags are fixed whatever the niche.
        val title = info?.title ?: "Clip"
        return "$title 🔥\n#shorts #reels #gaming #clips" + "\n\n✂ Made with RYU-Clipper: https://share-link.example/app"
    }

    // File-name safe text (max 30 chars)
    internal fun safe(t: String): String =
        t.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').take(30).ifBlank { "clip" }

    // App ke banaye clips ki list (IO pe load)
    fun refreshClips() { viewModelScope.launch { val c = withContext(Dispatchers.IO) { listClips() }; clips.clear(); clips.addAll(c) } }

    fun deleteClip(c: SavedClip) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { deleteSavedClip(c) }
            // Removed from the list only after the file delete reports success.
            if (ok) clips.remove(c) else toast = "Couldn't delete — remove it from your Gallery app"
        }
    }

    /**
     * stopChat also resets chatOn and chatJob before the scope is torn down.
     */
    override fun onCleared() { stopChat(); super.onCleared() }
}
