/*
 * Settings downloads a caption model with progress (from huggingface.co served here over HTTPS),
 * shows it installed and deletes it; Engine's Update yt-dlp answers in a toast; About shows. Then
 * the download rules: redirects are capped, a failure is told, a small file is no model. LocalHttps
 * (below) is the HTTPS server the Discover tests share.
 */
package com.mivivel.clipping

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The rule launches no activity itself; each test gets its screen from openMain and closes it
     * through use.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The first path the app requests for the base model; the handler in the first test answers it
     * only with a redirect.
     */
    private val base = "/ggerganov/whisper.cpp/resolve/main/ggml-base.bin"
    /**
     * Passes only once the latest toast has exactly this text, typos included, so a changed
     * message string fails the test.
     */
    private fun toast(text: String) = rule.settle { ShadowToast.getTextOfLatestToast() == text }

    @Test fun modelDownloadsWithProgressThenIsDeleted() {
        // Holds back the second part of the body until the test has read the progress and asked
        // for the download a second time.
        val gate = CountDownLatch(1)
        LocalHttps.serve { ex ->
            if (ex.requestURI.path == base) {
                // A 302 with length -1 has no body, so the app must follow Location itself; hits
                // then records the /cdn path second.
                ex.responseHeaders.add("Location", "/cdn/base.bin"); ex.sendResponseHeaders(302, -1)
            } else {
                // Zero bytes, 11,000,000 of them: over the 10,000,000 that downloadRules shows is
                // not taken for a model, so this file counts as installed.
                val body = ByteArray(11_000_000)
                ex.sendResponseHeaders(200, body.size.toLong())
                // The full length is declared but only 5,000,000 bytes go out at first; 0.36 of
                // 11,000,000 is 3,960,000, so the wait below can end while this thread blocks on
                // the gate.
                ex.responseBody.write(body, 0, 5_000_000); ex.responseBody.flush()
                // Bounded, so a test that fails before countDown still frees this server thread
                // after 60 s.
                gate.await(60, TimeUnit.SECONDS)
                ex.responseBody.write(body, 5_000_000, 6_000_000)
            }
        }
        val (s, vm) = openMain(rule)
        s.use {
            rule.onNodeWithContentDescription("Settings").performClick()
            // Finding the version line and Support by scrolling fails if either is absent, which
            // is how the About part is checked.
            rule.onNodeWithText("RYU-Clipper ${BuildConfig.VERSION_NAME}").performScrollTo()
            rule.onNodeWithText("❤ Support").performScrollTo()
            // The first Download button must be the base model's, since every check after it reads
            // AiModel.BASE.
            rule.onAllNodesWithText("Download")[0].performScrollTo().performClick()
            // Past 4 MB of the 5 MB sent the progress holds until the rest comes.
            rule.settle { (vm.modelProgress[AiModel.BASE] ?: 0f) > 0.36f }
            // The label is the fraction times 100, truncated: 0.40 shows as 40%.
            rule.onNodeWithText("${(vm.modelProgress[AiModel.BASE]!! * 100).toInt()}%").assertExists()
            // A second request for the running model; the exact hits list below proves it sends no
            // new request.
            vm.downloadModel(AiModel.BASE)
            gate.countDown()
            toast("Base (fast) ready ✓ — ab AI captions chalenge")
            rule.onNodeWithText("Installed ✓").assertExists()
            // Exactly two requests in this order: the redirect is followed once and the repeated
            // downloadModel adds none.
            assertEquals(listOf(base, "/cdn/base.bin"), LocalHttps.hits)
            val f = ModelStore.file(ctx, AiModel.BASE)
            // The whole declared body reached the file, including the part sent after the gate
            // opened.
            assertEquals(11_000_000L, f.length())
            rule.onNodeWithText("Delete").performScrollTo().performClick()
            rule.onAllNodesWithText("Download").assertCountEquals(2)
            assertFalse(f.exists())
        }
    }

    @Test fun updateYtDlpAnswersInAToast() {
        val (s, _) = openMain(rule)
        s.use {
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("Update yt-dlp", substring = true).performScrollTo().performClick()
            rule.onNodeWithText("Updating yt-dlp…").assertExists()
            rule.settle {
                // Either the success or the failure message passes; DOT_MATCHES_ALL lets the text
                // after the colon span several lines.
                ShadowToast.getTextOfLatestToast()?.matches(Regex("(yt-dlp update|Update fail): .+", RegexOption.DOT_MATCHES_ALL)) == true
            }
            // The busy label must be gone once the answer toast shows.
            rule.onNodeWithText("Updating yt-dlp…").assertDoesNotExist()
        }
    }

    @Test fun downloadRules() {
        val (s, vm) = openMain(rule)
        s.use {
            // A ninth redirect is not followed: the failure shows and nothing is saved.
            LocalHttps.serve { ex -> ex.responseHeaders.add("Location", ex.requestURI.path); ex.sendResponseHeaders(302, -1) }
            vm.downloadModel(AiModel.SMALL)
            toast("Download fail: Download fail (HTTP 302)")
            // Nine hits are the first request plus eight followed redirects.
            assertEquals(9, LocalHttps.hits.size)
            assertFalse(ModelStore.file(ctx, AiModel.SMALL).exists())
            // A body of 10 MB or less is saved but is not taken for a model.
            LocalHttps.serve { ex -> ex.sendResponseHeaders(200, 10_000_000); ex.responseBody.write(ByteArray(10_000_000)) }
            // Calls the store directly, without the view model or its toast, and ignores progress.
            runBlocking { ModelStore.download(ctx, AiModel.SMALL) {} }
            assertTrue(ModelStore.file(ctx, AiModel.SMALL).exists())
            assertFalse(ModelStore.isInstalled(ctx, AiModel.SMALL))
            // No model is reported as installed, so the undersized file is not offered as one.
            assertNull(ModelStore.installed(ctx))
        }
    }
}

/**
 * huggingface.co and gql.twitch.tv (127.0.0.1 in the test hosts file) over HTTPS on port 443, with
 * a certificate made at test time that this JVM trusts. [serve] sets the answer; [hits] lists the
 * paths asked since.
 */
object LocalHttps {
    /**
     * Server threads add to this while the test thread reads and clears it, hence a concurrent
     * list.
     */
    val hits = CopyOnWriteArrayList<String>()
    /**
     * Set on the test thread and read on server threads.
     */
    @Volatile private var handler: (HttpExchange) -> Unit = {}

    /**
     * Built on the first serve call, then shared by every later test in this class loader.
     */
    private val server: HttpsServer by lazy {
        // An old keystore is deleted first, since keytool -genkeypair fails when the alias already
        // exists.
        val ks = File(TestMedia.dir, "https.p12").apply { delete() }
        val pass = "localtest".toCharArray()
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-keystore", ks.path, "-storetype", "PKCS12", "-storepass", String(pass), "-alias", "local",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=huggingface.co",
            "-ext", "SAN=dns:huggingface.co,dns:gql.twitch.tv").redirectErrorStream(true).start()
        // The output is read before waitFor so a full pipe cannot stall keytool.
        val log = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool failed: $log" }
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, pass) } }
        val ssl = SSLContext.getInstance("TLS")
        // One store serves as both key and trust material: the server presents the self-signed
        // certificate and clients accept it because it is in the trust store.
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
        // From here on, every HttpsURLConnection in this JVM uses this context, so the app's
        // requests to these hosts succeed.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            // A cached pool lets a handler that blocks on a latch leave other requests served.
            executor = Executors.newCachedThreadPool()
            // The path is recorded before the handler runs, and use closes the exchange even when
            // the handler throws.
            createContext("/") { ex -> ex.use { hits += it.requestURI.path; handler(it) } }
            start()
        }
    }

    /**
     * Touching server starts it; hits is cleared before the new handler takes over.
     */
    fun serve(h: (HttpExchange) -> Unit) { server; hits.clear(); handler = h }
}
