package com.torvolin.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writing false keeps the key present with 0 rather than removing it.
 */
class SetLyricLrcSidecarEdit(private val on: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // The flag is persisted as an int (1 = on, 0 = off).
        p[SettingsRepo.Keys.LYRIC_LRC_SIDECAR] = if (on) 1 else 0
    }
}
