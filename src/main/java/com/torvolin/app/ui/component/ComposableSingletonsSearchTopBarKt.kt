package com.torvolin.app.ui.component

import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable

internal val lambda1: @Composable () -> Unit = searchTopBarLambda1()

internal val lambda2: @Composable () -> Unit = searchTopBarLambda2()

/**
 * Built once when the file loads, so callers share one lambda; the tint still follows the current
 * theme's primary colour.
 */
internal val lambda3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "搜索",
            tint = MaterialTheme.colors.primary
        )
    }
