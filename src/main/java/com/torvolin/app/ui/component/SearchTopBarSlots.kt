/*
 * Supplies three top-level composable slot lambdas, created once when this file's class is
 * initialized, so every caller reuses the same instances.
 */
package com.torvolin.app.ui.component

import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable

internal val searchPlaceholder: @Composable () -> Unit = searchPlaceholderContent()

internal val clearIcon: @Composable () -> Unit = clearIconContent()

/**
 * The tint is read from MaterialTheme each time the lambda composes, so it follows the caller's
 * enclosing theme.
 */
internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "搜索",
            tint = MaterialTheme.colors.primary
        )
    }
