/*
 * Provides a single callback object that does nothing when invoked.
 */
package com.torvolin.app.ui.screen

private object HomeScreenNoOpAction : Function0<Unit> {
    override fun invoke() {}
}
