package com.torvolin.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Revoking writes 0 instead of removing the key, so it stays present.
 */
class SetStorageAuthorizedEdit(private val authorized: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // The flag is persisted as an int (1 = authorized, 0 = not).
        p[SettingsRepo.Keys.STORAGE_AUTHORIZED] = if (authorized) 1 else 0
    }
}
