/*
 * Writes the given theme integer into the mutable preferences, replacing any stored one.
 */
package com.torvolin.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

class SetThemeEdit(private val value: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepo.Keys.THEME] = value
    }
}
