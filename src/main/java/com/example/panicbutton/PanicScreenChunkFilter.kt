/*
 * Keeps only the digit characters of each input text in the shared chunk state.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class PanicScreenChunkFilter(
    private val chunkState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        // For example "a1 2" stores "12", and input with no digits stores an empty string.
        chunkState.value = text.filter { c -> c.isDigit() }
    }
}
