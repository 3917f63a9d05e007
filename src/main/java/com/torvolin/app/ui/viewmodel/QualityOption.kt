/*
 * Pairs a quality with whether it is downloaded and its optional local path.
 */
package com.torvolin.app.ui.viewmodel

import com.torvolin.app.data.model.Quality

data class QualityOption(
    val quality: Quality,
    val downloaded: Boolean,
    val localPath: String? = null,
)
