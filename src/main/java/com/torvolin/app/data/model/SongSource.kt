/*
 * Lists the five song source keys with their Chinese labels; labelOf searches all, so a new source
 * needs both a constant and an Info entry.
 */
package com.torvolin.app.data.model

/**
 * 音源来源常量。
 */
object SongSource {
    const val KUWO = "kuwo"
    const val NETEASE = "netease"
    const val QQ = "qq"
    const val KUGOU = "kugou"
    const val MIGU = "migu"

    /** 所有音源 */
    val all: List<Info> = listOf(
        Info(KUWO, "酷我"),
        Info(NETEASE, "网易云"),
        Info(QQ, "QQ音乐"),
        Info(KUGOU, "酷狗"),
        Info(MIGU, "咪咕"),
    )

    /** 音源中文标签，未知音源返回"未知" */
    fun labelOf(source: String): String =
        all.firstOrNull { it.key == source }?.label ?: "未知"

    /**
     * Pairs a source key with its display label.
     */
    data class Info(val key: String, val label: String)
}
