package com.torvolin.app

import android.app.Application
import com.torvolin.app.util.LogStore

/**
 * Holds the shared dependencies; readable everywhere but assigned only in onCreate.
 */
class App : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Runs before AppContainer is built, so its construction can already log.
        LogStore.init(this)
        container = AppContainer(this)
    }
}
