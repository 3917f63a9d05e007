/*
 * Holds one immutable snapshot of a download's state; done and failed derive from status, so a
 * copy with a new status updates both.
 */
package com.torvolin.app.data.download

/** 下载进度快照 */
data class DownloadProgress(
    val key: String = "",
    val songId: String = "",
    val songName: String = "",
    val qualityLabel: String = "",
    val status: DownloadStatus = DownloadStatus.DOWNLOADING,
    val percent: Int = 0,
    val downloaded: Long = 0L,
    val total: Long = 0L,
    val filePath: String = "",
    val error: String = "",
) {
    val done: Boolean get() = status == DownloadStatus.DONE
    val failed: Boolean get() = status == DownloadStatus.FAILED
}
