package com.torvolin.app.data.download

import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.Song

/** 下载请求参数 */
data class DownloadTicket(
    val song: Song,
    val quality: Quality,
    val meta: MetaSong? = null,
    val basePath: String = "/sdcard/fan-music",
    val naming: Int = 0,
    val overwrite: Boolean = false,
)
