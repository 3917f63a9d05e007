/*
 * Result callback that shows a short toast, choosing the success or failure message from the
 * boolean.
 */
package com.torvolin.app.ui.screen

import android.content.Context
import android.widget.Toast

/** 补写标签结果提示：按成功与否显示 Toast。 */
internal class DownloadsRewriteTagsToast(
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        Toast.makeText(context, if (ok) "已补写歌词/封面" else "补写失败，见日志", Toast.LENGTH_SHORT).show()
    }
}
