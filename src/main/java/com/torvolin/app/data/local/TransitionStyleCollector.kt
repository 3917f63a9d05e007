/*
 * Forwards the stored transition style code from each Preferences snapshot unchanged.
 */
package com.torvolin.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class TransitionStyleCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {

        // A missing key falls back to SLIDE_LR (4); any stored Int passes through as is.
        collector.emit(value[SettingsRepo.Keys.TRANSITION_STYLE] ?: TransitionStyle.SLIDE_LR)
    }
}
