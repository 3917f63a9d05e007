/*
 * Turns each upstream Preferences snapshot into the stored default search source, emitting "kuwo"
 * when that key is unset.
 */
package com.torvolin.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DefaultSearchSourceFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { collector.emit(it[SettingsRepo.Keys.DEFAULT_SEARCH_SOURCE] ?: "kuwo") }
    }
}
