/*
 * Maps a Preferences flow to the auto-fill meta Boolean by wrapping each downstream collector.
 */
package com.torvolin.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AutoFillMetaFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call runs its own collection of the source.
        source.collect(AutoFillMetaCollector(collector))
    }
}
