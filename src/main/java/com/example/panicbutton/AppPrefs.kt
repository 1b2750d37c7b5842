package com.example.panicbutton

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The settings as one value, in the order SaveSettingsAction passes them.
 */
data class PanicSettings(
    val phone: String = "",
    val message: String = "",
    val folderUri: String = "",
    val chunkMinutes: String = "2",
    val serviceStatus: String = "",
    val googleAccountEmail: String = "",
    val googleFolderId: String = "",
    val preferExternalMic: Boolean = false,
)

/**
 * SharedPreferences-backed store; settings is live for this instance, which publishes each save.
 */
class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("panic_settings", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(
        PanicSettings(
            prefs.getString("phone", "")!!,
            prefs.getString("message", "")!!,
            prefs.getString("folderUri", "")!!,
            prefs.getString("chunkMinutes", "2")!!,
            prefs.getString("serviceStatus", "")!!,
            prefs.getString("googleAccountEmail", "")!!,
            prefs.getString("googleFolderId", "")!!,
            prefs.getBoolean("preferExternalMic", false),
        )
    )
    val settings: StateFlow<PanicSettings> = state

    fun save(settings: PanicSettings) {
        prefs.edit()
            .putString("phone", settings.phone)
            .putString("message", settings.message)
            .putString("folderUri", settings.folderUri)
            .putString("chunkMinutes", settings.chunkMinutes)
            .putString("serviceStatus", settings.serviceStatus)
            .putString("googleAccountEmail", settings.googleAccountEmail)
            .putString("googleFolderId", settings.googleFolderId)
            .putBoolean("preferExternalMic", settings.preferExternalMic)
            .apply()
        state.value = settings
    }
}
