/*
 * The launcher screen: shows the Compose app over MainViewModel and hands text shared to the app
 * (ACTION_SEND) to the view model, both when it starts and when it is already on top.
 */
package com.mivivel.clipping

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.mivivel.clipping.ui.RyuApp
import com.mivivel.clipping.ui.RyuTheme

class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RyuTheme { RyuApp(vm) } }
        // A restored activity has already handled its launch intent.
        if (savedInstanceState == null) handleShare(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleShare(intent)
    }

    private fun handleShare(i: Intent?) {
        if (i?.action != Intent.ACTION_SEND) return
        i.getStringExtra(Intent.EXTRA_TEXT)?.let { vm.sharedText(it) }
    }
}
