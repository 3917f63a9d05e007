/*
 * Boolean toggle handler that ignores the checked value.
 */
package com.torvolin.app.ui.component

/** 添加标签开关 */
internal class AddMetaToggle(private val onToggleAddMeta: () -> Unit) : (Boolean) -> Unit {
    /**
     * Every call fires onToggleAddMeta, whatever checked is.
     */
    override operator fun invoke(checked: Boolean) { onToggleAddMeta() }
}
