package com.torvolin.app.ui.component

/** 无操作对话框回调 */
internal class EmptyDialogCallback : () -> Unit { override operator fun invoke() {} }
