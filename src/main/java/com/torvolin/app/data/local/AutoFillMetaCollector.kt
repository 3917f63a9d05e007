package com.torvolin.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AutoFillMetaCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {

        // A missing key reads as 1 (on), as in SettingsRepo; only a stored 1 gives true.
        collector.emit((value[SettingsRepo.Keys.AUTO_FILL_META] ?: 1) == 1)
    }
}
