/*
 * Hides the update dialog by setting its shared visibility state to false when invoked.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class PanicScreenDismissUpdateDialog(
    private val showUpdateDialogState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showUpdateDialogState.value = false
    }
}
