/*
 * The launcher opens MainActivity on Create's link step, with the top bar and the bottom pill; the
 * start command's screenshot shows it.
 */
package com.mivivel.clipping

import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startShowsTheLinkStep() {
        val png = File(System.getProperty("buildDir", "target"), "start-test.png")
        openMain(rule).first.use {
            screenshot(it, png)
            rule.onNodeWithText("Load stream →").assertIsDisplayed()
            rule.onNodeWithContentDescription("Settings").assertIsDisplayed()
            rule.onNodeWithText("Create").assertIsSelected()
            rule.onNodeWithText("Library").assertIsDisplayed()
            rule.onNodeWithText("Discover").assertIsDisplayed()
        }
        // The screen was drawn: mostly the dark theme's near-black surfaces, with light text on them.
        val bmp = BitmapFactory.decodeFile(png.path)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        assertTrue(px.count { (it and 0xC0C0C0) == 0 } > px.size * 3 / 4)
        assertTrue(px.any { (it and 0xFF) > 0xC0 })
    }
}
