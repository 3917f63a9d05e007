/*
 * Writes the given transition style integer into the mutable preferences, replacing any previous
 * value.
 */
package com.torvolin.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

class SetTransitionStyleEdit(private val value: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepo.Keys.TRANSITION_STYLE] = value
    }
}
