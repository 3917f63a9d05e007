package com.torvolin.app.ui.screen

/**
 * One choice of a settings dropdown: the label shown and the int that is stored.
 */
internal data class DropdownItem(val label: String, val value: Int)
