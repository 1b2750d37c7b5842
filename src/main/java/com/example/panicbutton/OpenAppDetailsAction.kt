/*
 * A no-argument callback that passes its stored Context to openAppDetailsSettings.
 */
package com.example.panicbutton

import android.content.Context

class OpenAppDetailsAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openAppDetailsSettings(context)
    }
}
