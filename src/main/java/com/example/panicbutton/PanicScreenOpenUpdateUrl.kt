/*
 * Closes the update dialog, then asks the system to view the stored update URL; any failure to
 * start an activity is logged rather than thrown.
 */
package com.example.panicbutton

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState

internal class PanicScreenOpenUpdateUrl(
    private val context: Context,
    private val showUpdateDialogState: MutableState<Boolean>,
    private val updateDialogUrlState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // The dialog is hidden before the launch, so it closes even when the launch fails.
        showUpdateDialogState.value = false
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateDialogUrlState.value)))
        } catch (e: Exception) {
            Log.e("PanicButton", "Open update url failed", e)
        }
    }
}
