/*
 * Sets the shared SMS help flag to true, matching the setup screen's SMS button.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class ShowSmsPermissionHelp(
    private val showSmsPermissionHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSmsPermissionHelp.value = true
    }
}
