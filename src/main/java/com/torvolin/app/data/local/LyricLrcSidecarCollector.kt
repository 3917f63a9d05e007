/*
 * Forwards the LRC sidecar setting from each Preferences snapshot as a Boolean.
 */
package com.torvolin.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LyricLrcSidecarCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {

        // A missing key reads as 0 (off); only a stored 1 gives true, so a stored 2 is false.
        collector.emit((value[SettingsRepo.Keys.LYRIC_LRC_SIDECAR] ?: 0) == 1)
    }
}
