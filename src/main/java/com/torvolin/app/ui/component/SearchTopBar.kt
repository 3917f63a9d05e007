package com.torvolin.app.ui.component

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * The search field: reports its focus and its width in pixels (for the suggestion dropdown),
 * clears with the trailing ✕, and searches from the search icon or the keyboard's search key.
 */
@Composable
fun SearchTopBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
    fieldWidth: (Int) -> Unit,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .onSizeChanged { fieldWidth(it.width) }
            .onFocusChanged { onFocusChange(it.isFocused) },
        placeholder = searchPlaceholder,
        trailingIcon = {
            Row {
                if (query.isNotEmpty()) IconButton(onClick = { onQueryChange("") }, content = clearIcon)
                IconButton(onClick = onSearch, content = searchIcon)
            }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    )
}

/** The field's placeholder. */
internal fun searchPlaceholderContent(): @Composable () -> Unit = { Text("搜索歌名或歌手") }

/** The clear button's icon. */
internal fun clearIconContent(): @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Clear, contentDescription = "清除")
}
