/*
 * When invoked, it launches a coroutine on the given scope that builds PanicSettings from the form
 * states, saves it through prefs, and then shows a long toast.
 */
package com.example.panicbutton

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaveSettingsAction(
    private val scope: CoroutineScope,
    private val prefs: AppPrefs,
    private val context: Context,
    private val phoneState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val folderUriState: MutableState<String>,
    private val chunkState: MutableState<String>,
    private val liveSettingsState: State<PanicSettings>,
    private val preferExternalMicState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A blank message, including one that is only whitespace, is replaced by the
            // message_hint string resource.
            val message = messageState.value.ifBlank {
                context.getString(R.string.message_hint)
            }
            // A blank chunk value falls back to "2", so the chunk is never saved empty.
            val chunk = chunkState.value.ifBlank { "2" }
            // The service status and Google fields come from the live settings rather than the
            // form, so a save keeps their current values.
            prefs.save(
                PanicSettings(
                    phoneState.value,
                    message,
                    folderUriState.value,
                    chunk,
                    liveSettingsState.value.serviceStatus,
                    liveSettingsState.value.googleAccountEmail,
                    liveSettingsState.value.googleFolderId,
                    preferExternalMicState.value
                )
            )
            Toast.makeText(context, context.getString(R.string.status_saved), Toast.LENGTH_LONG).show()
        }
    }
}
