package com.torvolin.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * The launcher activity: its whole content is [MainActivityContent] over the app's container.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainActivityContent((application as App).container, this) }
    }

    /**
     * Called before the player opens from a swipe on the bottom bar. The selected tab is
     * MainTabsContent's own state and nothing asks this activity for another one, so there is no
     * pending request to apply and the call leaves the tab as it is.
     */
    fun applyRequestedTabIfPossible() = Unit
}
