/*
 * A no-argument callback that passes its stored Context to openBatteryOptimizationSettings when
 * invoked.
 */
package com.example.panicbutton

import android.content.Context

class OpenBatteryOptimizationAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openBatteryOptimizationSettings(context)
    }
}
