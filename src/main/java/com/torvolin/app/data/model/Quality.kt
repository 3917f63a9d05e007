/*
 * Describes one download quality option and builds its display text.
 */
package com.torvolin.app.data.model

/**
 * 下载音质选项
 */
data class Quality(
    val label: String,
    val br: Int,
    val format: String,
    val ext: String,
    val size: String,
    val bitrate: String
) {
    /**
     * Example: label 高清, bitrate 128kbps and an empty size give "高清 128kbps · ".
     */
    val displayText: String
        get() = "$label $bitrate · $size"
}
