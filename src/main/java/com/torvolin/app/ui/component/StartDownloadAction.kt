/*
 * Start-button action that requires a non-empty quality selection.
 */
package com.torvolin.app.ui.component

import androidx.compose.runtime.MutableState
import com.torvolin.app.ui.viewmodel.DownloadUiState

/** 开始下载：未选音质时提示，否则触发下载 */
internal class StartDownloadAction(private val ui: DownloadUiState,
                                   private val onStart: () -> Unit,
                                   private val hintState: MutableState<String?>) : () -> Unit {
    /**
     * ui is captured at construction, so the check sees the state passed in then; an empty
     * selection only sets the hint and never calls onStart.
     */
    override operator fun invoke() { if (ui.selected.isEmpty()) hintState.value = "请先勾选要下载的音质" else onStart() }
}
