/*
 * Immutable state holder: a song with its available qualities, selected and already-downloaded
 * entries as string sets, metadata lookup results with loading and failure flags, and an optional
 * error; the defaults describe an empty state.
 */
package com.torvolin.app.ui.viewmodel

import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.Song

data class DownloadUiState(
    val song: Song? = null,
    val qualities: List<Quality> = emptyList(),
    val selected: Set<String> = emptySet(),
    val showAll: Boolean = false,
    val addMeta: Boolean = false,
    val metaResults: List<MetaSong> = emptyList(),
    val metaLoading: Boolean = false,
    val metaFailed: Boolean = false,
    val selectedMeta: MetaSong? = null,
    val metaExpanded: Boolean = false,
    val downloadedLabels: Set<String> = emptySet(),
    val error: String? = null,
)
