/*
 * Boolean toggle handler that drops checked; onToggleShowAll fires on each call.
 */
package com.torvolin.app.ui.component

/** 切换是否显示全部音质 */
internal class ShowAllToggle(private val onToggleShowAll: () -> Unit) : (Boolean) -> Unit {
    override operator fun invoke(checked: Boolean) { onToggleShowAll() }
}
