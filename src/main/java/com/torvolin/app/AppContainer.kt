/*
 * Builds the app's shared objects: the database and its download DAO, settings, five music source
 * clients, a portal over all five, and the download and player managers. Each client is created
 * once here and the same instance is passed to the portal and to the managers that need it.
 * Property initializers run top to bottom, so every dependency must be declared above the first
 * object that takes it. The create functions pass this container to the view model initializers.
 */
package com.torvolin.app

import android.content.Context
import androidx.lifecycle.viewmodel.CreationExtras
import com.torvolin.app.data.download.DownloadManager
import com.torvolin.app.data.local.AppDatabase
import com.torvolin.app.data.local.SettingsRepo
import com.torvolin.app.data.player.PlayerManager
import com.torvolin.app.data.remote.KugouApi
import com.torvolin.app.data.remote.KuwoApi
import com.torvolin.app.data.remote.MiguApi
import com.torvolin.app.data.remote.MusicPortal
import com.torvolin.app.data.remote.NeteaseApi
import com.torvolin.app.data.remote.QQApi
import com.torvolin.app.ui.viewmodel.DownloadsViewModel
import com.torvolin.app.ui.viewmodel.MainViewModel
import com.torvolin.app.ui.viewmodel.PlayerViewModel

class AppContainer(context: Context) {
    val db = AppDatabase.get(context)
    val downloadDao = db.downloadDao()
    val settingsRepo = SettingsRepo(context)

    val kuwoApi = KuwoApi()
    val neteaseApi = NeteaseApi()
    val qqApi = QQApi()
    val kugouApi = KugouApi()
    val miguApi = MiguApi()
    val portal = MusicPortal(kuwoApi, neteaseApi, qqApi, kugouApi, miguApi)

    val downloadManager = DownloadManager(
        context,
        portal,
        kuwoApi,
        neteaseApi,
        qqApi,
        downloadDao,
        settingsRepo
    )

    /**
     * Gets the application context rather than the context passed in, so it does not keep a
     * shorter-lived context alive.
     */
    val playerManager = PlayerManager(
        context.applicationContext,
        kuwoApi,
        neteaseApi,
        qqApi
    )

    /** The view models' factories call these; the initializers ignore the extras. */
    fun createMainViewModel(): MainViewModel = MainViewModelInitializer(this)(CreationExtras.Empty)
    fun createDownloadsViewModel(): DownloadsViewModel = DownloadsViewModelInitializer(this)(CreationExtras.Empty)
    fun createPlayerViewModel(): PlayerViewModel = PlayerViewModelInitializer(this)(CreationExtras.Empty)
}
