/*
 * Names the four main tabs; declaration order fixes their ordinal values.
 */
package com.torvolin.app.ui.component

enum class MainTab{SEARCH,LIST,DOWNLOADS,SETTINGS}
