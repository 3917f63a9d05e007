/*
 * Exposes the transition style code as an Int flow, wrapping each collector in
 * TransitionStyleCollector.
 */
package com.torvolin.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class TransitionStyleFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(TransitionStyleCollector(collector))
    }
}
