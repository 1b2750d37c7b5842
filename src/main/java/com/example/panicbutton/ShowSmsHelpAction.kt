/*
 * A no-argument callback that sets the given SMS-help MutableState to true; nothing here sets it
 * back to false.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

class ShowSmsHelpAction(
    private val showSmsPermissionHelpState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSmsPermissionHelpState.value = true
    }
}
