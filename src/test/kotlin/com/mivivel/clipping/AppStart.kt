/*
 * The start command (README): MainActivity launched under Robolectric, handed a link as a share
 * intent when -Dlink is given, left to settle, and its screen written to a PNG (-Dpng, default
 * <build dir>/start.png). The tests start the app the same way (openMain and the helpers below).
 */
package com.mivivel.clipping

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val png = File(System.getProperty("png") ?: File(System.getProperty("buildDir", "target"), "start.png").path)
        openMain(rule, System.getProperty("link")).first.use { screenshot(it, png) }
        println("Screen written to ${png.absolutePath}")
    }
}

/** MainActivity opened from the launcher, or with [link] shared to it; settled once a shared link has loaded. */
internal fun openMain(rule: ComposeTestRule, link: String? = null): Pair<ActivityScenario<MainActivity>, MainViewModel> {
    TestMedia.setUp()
    val i = Intent(ApplicationProvider.getApplicationContext<Application>(), MainActivity::class.java)
    if (link == null) i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else i.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
    val sc = ActivityScenario.launch<MainActivity>(i)
    lateinit var vm: MainViewModel
    sc.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
    rule.settle { !vm.busy }
    return sc to vm
}

/** Runs the main looper (the view model's coroutines) and Compose's frames until [cond] holds. */
internal fun ComposeTestRule.settle(cond: () -> Boolean) = TestMedia.waitFor { waitForIdle(); cond() }
internal fun ComposeTestRule.lastToast(): String { settle { ShadowToast.getTextOfLatestToast() != null }; return ShadowToast.getTextOfLatestToast() }
internal fun ComposeTestRule.tapText(text: String, sub: Boolean = false) = onNodeWithText(text, substring = sub).performScrollTo().performClick()

internal fun screenshot(sc: ActivityScenario<MainActivity>, png: File) = sc.onActivity { a ->
    val v = a.window.decorView
    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(bmp))
    png.absoluteFile.parentFile.mkdirs()
    png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
