package com.example.panicbutton

import android.Manifest
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The main screen: the settings form (starting from the stored settings), the Google Drive
 * account, the video test button, the quick setup panel with its SMS help, the update dialog.
 */
@Composable
fun PanicScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { AppPrefs(context) }
    val liveSettingsState = prefs.settings.collectAsState()
    val stored = prefs.settings.value
    val phoneState = remember { mutableStateOf(stored.phone) }
    val messageState = remember { mutableStateOf(stored.message) }
    val folderUriState = remember { mutableStateOf(stored.folderUri) }
    val chunkState = remember { mutableStateOf(stored.chunkMinutes) }
    val preferExternalMicState = remember { mutableStateOf(stored.preferExternalMic) }
    val showSmsPermissionHelp = remember { mutableStateOf(false) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val updateDialogUrl = remember { mutableStateOf("") }

    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) folderUriState.value = uri.toString()
    }
    val accountChooser = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)?.let { email ->
            scope.launch { connectGoogleDrive(context, prefs, email) }
        }
    }
    val smsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        showSmsPermissionHelp.value = false
    }

    // The panel's flags are read anew each time the user comes back to the screen.
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes++ }
    val panel = remember(resumes) {
        fun granted(permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        PanicScreenContent(
            context,
            granted(Manifest.permission.RECORD_AUDIO) && granted(Manifest.permission.ACCESS_FINE_LOCATION),
            NotificationManagerCompat.from(context).areNotificationsEnabled(),
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName),
            showSmsPermissionHelp,
        )
    }

    LaunchedEffect(Unit) {
        findUpdateUrl(context)?.let {
            updateDialogUrl.value = it
            showUpdateDialog.value = true
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Panic Button", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            phoneState.value, { phoneState.value = it },
            label = { Text("Номер телефону") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            messageState.value, { messageState.value = it },
            label = { Text("Повідомлення") }, placeholder = { Text(stringResource(R.string.message_hint)) },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            chunkState.value, PanicScreenChunkFilter(chunkState),
            label = { Text("Фрагмент відео, хв") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Text("Тека записів: ${folderUriState.value.ifBlank { "не вибрано" }}")
        OutlinedButton(onClick = { folderPicker.launch(null) }) { Text("Вибрати теку") }
        Row {
            Switch(preferExternalMicState.value, PanicScreenPreferExternalMicSetter(preferExternalMicState))
            Text("Зовнішній мікрофон, якщо є")
        }
        Button(
            onClick = SaveSettingsAction(
                scope, prefs, context, phoneState, messageState, folderUriState, chunkState,
                liveSettingsState, preferExternalMicState,
            ),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Зберегти") }
        Text("Google Drive: ${liveSettingsState.value.googleAccountEmail.ifBlank { "не підключено" }}")
        OutlinedButton(onClick = {
            accountChooser.launch(
                AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
            )
        }) { Text("Підключити Google Drive") }
        OutlinedButton(onClick = { context.startActivity(Intent(context, VideoTestActivity::class.java)) }) {
            Text("Тест відео")
        }
        panel()
    }

    if (showSmsPermissionHelp.value) {
        AlertDialog(
            onDismissRequest = { showSmsPermissionHelp.value = false },
            title = { Text("Дозвіл на SMS") },
            text = { Text("Без дозволу на SMS тривожне повідомлення не буде надіслано.") },
            confirmButton = {
                TextButton(onClick = { smsPermission.launch(Manifest.permission.SEND_SMS) }) { Text("Надати дозвіл") }
            },
            dismissButton = { TextButton(onClick = { showSmsPermissionHelp.value = false }) { Text("Закрити") } },
        )
    }
    if (showUpdateDialog.value) {
        AlertDialog(
            onDismissRequest = PanicScreenDismissUpdateDialog(showUpdateDialog),
            title = { Text("Доступне оновлення") },
            text = { Text(updateDialogUrl.value) },
            confirmButton = {
                TextButton(onClick = PanicScreenOpenUpdateUrl(context, showUpdateDialog, updateDialogUrl)) { Text("Оновити") }
            },
            dismissButton = { TextButton(onClick = PanicScreenDismissUpdateDialog(showUpdateDialog)) { Text("Пізніше") } },
        )
    }
}

/**
 * Finds or creates the app folder for the chosen account and stores both in the settings, keeping
 * the other values. A failure shows a short message and stores nothing.
 */
private suspend fun connectGoogleDrive(context: Context, prefs: AppPrefs, email: String) {
    try {
        val folderId = GoogleDriveHelper.ensureAppFolder(context, email)
        prefs.save(prefs.settings.value.copy(googleAccountEmail = email, googleFolderId = folderId))
    } catch (e: Exception) {
        Toast.makeText(context, "Google Drive не підключено: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/**
 * Reads {"versionName", "url"} from R.string.update_url and returns the url when that version is
 * newer than this app's versionName; a failed or malformed read gives null.
 */
private suspend fun findUpdateUrl(context: Context): String? = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject(URL(context.getString(R.string.update_url)).readText())
        val latest = json.getString("versionName").split('.').map { it.toInt() }
        val own = context.packageManager.getPackageInfo(context.packageName, 0).versionName!!.split('.').map { it.toInt() }
        val order = (0 until maxOf(latest.size, own.size))
            .map { latest.getOrElse(it) { 0 }.compareTo(own.getOrElse(it) { 0 }) }
            .firstOrNull { it != 0 } ?: 0
        if (order > 0) json.getString("url") else null
    } catch (e: Exception) {
        null
    }
}
