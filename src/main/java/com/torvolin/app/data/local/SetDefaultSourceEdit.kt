/*
 * Writes the given source string under the default search source key, as a DataStore edit
 * transform.
 */
package com.torvolin.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

class SetDefaultSourceEdit(private val source: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepo.Keys.DEFAULT_SEARCH_SOURCE] = source
    }
}
