/*
 * A no-argument callback that passes its stored Context to openNotificationSettings.
 */
package com.example.panicbutton

import android.content.Context

class OpenNotificationAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openNotificationSettings(context)
    }
}
