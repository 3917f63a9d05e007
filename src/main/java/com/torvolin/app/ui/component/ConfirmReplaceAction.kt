/*
 * Chains the confirm callback and the close callback.
 */
package com.torvolin.app.ui.component

/** 确认替换后关闭对话框 */
internal class ConfirmReplaceAction(private val onConfirmReplace: () -> Unit,
                                    private val onClose: () -> Unit) : () -> Unit {
    /**
     * onClose runs only after onConfirmReplace returns normally; if it throws, the dialog is not
     * closed.
     */
    override operator fun invoke() { onConfirmReplace(); onClose() }
}
