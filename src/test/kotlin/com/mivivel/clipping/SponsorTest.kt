/*
 * The Support pill opens the sponsor link and records the time; the export prompt asks at most
 * every 20 minutes after a Support tap or a dismissal, and a link no app opens records nothing.
 */
package com.mivivel.clipping

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.mivivel.clipping.ui.Sponsor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SponsorTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Backdates a stored time by minAgo minutes; commit writes synchronously, so the next
     * shouldAsk sees it.
     */
    private fun stamp(key: String, minAgo: Int) = ctx.getSharedPreferences("ryu_sponsor", Context.MODE_PRIVATE).edit()
        .putLong(key, System.currentTimeMillis() - minAgo * 60_000L).commit()

    @Test fun supportOpensTheLinkAndRecordsIt() {
        val (s, _) = openMain(rule)
        s.use {
            // A fresh app with nothing stored asks.
            assertTrue(Sponsor.shouldAsk(ctx))
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("❤ Support").performScrollTo().performClick()
            // The tap's intent, taken from the activities Robolectric recorded as started.
            val sent = shadowOf(ctx).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to Uri.parse(Sponsor.URL), sent.action to sent.data)
            // The tap stored a time, so asking is held back.
            assertFalse(Sponsor.shouldAsk(ctx))
        }
    }

    @Test fun promptAsksAtMostEveryTwentyMinutes() {
        Sponsor.markAsked(ctx)
        assertFalse(Sponsor.shouldAsk(ctx))
        stamp("asked", 19)
        assertFalse(Sponsor.shouldAsk(ctx))
        stamp("asked", 21)
        assertTrue(Sponsor.shouldAsk(ctx))
        // "last" alone can block: 19 minutes since it stops the prompt even though "asked" is 21
        // minutes old.
        stamp("last", 19)
        assertFalse(Sponsor.shouldAsk(ctx))
        stamp("last", 21)
        assertTrue(Sponsor.shouldAsk(ctx))
    }

    @Test fun linkNoAppOpensIsNotRecorded() {
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent; open returns normally, so it handles that.
        shadowOf(ctx).checkActivities(true)
        Sponsor.open(ctx)
        assertNull(shadowOf(ctx).nextStartedActivity)
        // Nothing was recorded, so the prompt can still ask.
        assertTrue(Sponsor.shouldAsk(ctx))
    }
}
