/*
 * A no-argument callback that passes its stored Context to openAutostartOrBackgroundSettings.
 */
package com.example.panicbutton

import android.content.Context

class OpenAutostartAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openAutostartOrBackgroundSettings(context)
    }
}
