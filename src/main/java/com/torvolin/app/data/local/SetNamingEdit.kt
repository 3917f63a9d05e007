/*
 * Writes the given integer under the naming key, overwriting any earlier value.
 */
package com.torvolin.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

class SetNamingEdit(private val value: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepo.Keys.NAMING] = value
    }
}
