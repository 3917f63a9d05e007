package com.torvolin.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.torvolin.app.data.remote.Network
import com.torvolin.app.util.LogStore

/**
 * Holds the shared dependencies; readable everywhere but assigned only in onCreate.
 */
class App : Application(), ImageLoaderFactory {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Runs before AppContainer is built, so its construction can already log.
        LogStore.init(this)
        container = AppContainer(this)
    }

    /** Covers load through Network's client too, so they follow its origin setting. */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this).okHttpClient(Network.client).build()
}
