/*
 * Formats byte counts compactly: 1536 yields 1.5K, negatives yield 0B, and Locale.US keeps a dot
 * as the decimal mark.
 */
package com.torvolin.app.util

import java.util.Locale

fun humanSize(bytes: Long): String {
    if (bytes < 0) return "0B"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    return when {
        gb >= 1 -> "%.1fG".format(Locale.US, gb)
        mb >= 1 -> "%.1fM".format(Locale.US, mb)
        kb >= 1 -> "%.1fK".format(Locale.US, kb)
        else    -> "$bytes B"
    }
}
