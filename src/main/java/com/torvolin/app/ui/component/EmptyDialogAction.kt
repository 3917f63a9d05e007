package com.torvolin.app.ui.component

/** 无操作对话框操作 */
internal class EmptyDialogAction : () -> Unit { override operator fun invoke() {} }
