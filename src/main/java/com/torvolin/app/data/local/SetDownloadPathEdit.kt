/*
 * Stores the given path under the download path key when invoked on mutable preferences.
 */
package com.torvolin.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

class SetDownloadPathEdit(private val path: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepo.Keys.DOWNLOAD_PATH] = path
    }
}
