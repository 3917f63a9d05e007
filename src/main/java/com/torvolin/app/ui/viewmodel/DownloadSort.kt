/*
 * Four sort choices, each paired with the text label shown for it.
 */
package com.torvolin.app.ui.viewmodel

enum class DownloadSort(val label: String) {
    TIME_DESC("按下载时间"),
    NAME_ASC("歌名 A-Z"),
    NAME_DESC("歌名 Z-A"),
    ARTIST_ASC("按歌手");
}
