/*
 * Writes each checked value passed in to the shared prefer-external-mic state, replacing the
 * previous value.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class PanicScreenPreferExternalMicSetter(
    private val preferExternalMicState: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        preferExternalMicState.value = checked
    }
}
