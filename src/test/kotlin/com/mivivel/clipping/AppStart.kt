/*
 * The start command (README): MainActivity launched under Robolectric, handed a link as a share
 * intent when -Dlink is given, left to settle, and its screen written to a PNG (-Dpng, default
 * <build dir>/start.png).
 */
package com.mivivel.clipping

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val png = File(System.getProperty("png") ?: File(System.getProperty("buildDir", "target"), "start.png").path)
        launch(rule, System.getProperty("link"), png).close()
        println("Screen written to ${png.absolutePath}")
    }

    companion object {
        fun launch(rule: ComposeTestRule, link: String?, png: File): ActivityScenario<MainActivity> {
            TestMedia.setUp()
            val app = ApplicationProvider.getApplicationContext<Application>()
            val intent = Intent(app, MainActivity::class.java)
            if (link == null) intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
            val scenario = ActivityScenario.launch<MainActivity>(intent)
            lateinit var vm: MainViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
            // Settled: a shared link has loaded (or failed), and the frames after it are drawn.
            rule.waitUntil(120_000) { !vm.busy }
            rule.waitForIdle()
            scenario.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                png.absoluteFile.parentFile.mkdirs()
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            return scenario
        }
    }
}
