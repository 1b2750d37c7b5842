/*
 * Draws a setup screen as a Compose function object. It shows four permission and battery status
 * lines, then one button per fix. The SMS line is checked live on each composition. The other
 * three lines come from flags fixed when the instance is built, so they change only when a new
 * instance is made. The SMS button only raises a shared flag for other code to act on. The other
 * buttons pass the stored context to the settings helpers.
 */
package com.example.panicbutton

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

internal class PanicScreenContent(
    private val context: Context,
    private val hasAllMainPermissions: Boolean,
    private val notificationsGranted: Boolean,
    private val batteryOptimizationsDisabled: Boolean,
    private val showSmsPermissionHelp: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Швидке налаштування 1.2.1", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Щоб Panic Button стабільно працював на Realme, Xiaomi та інших телефонах, бажано окремо видати дозволи, відкрити доступ до фонової роботи та вимкнути обмеження батареї.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    // This is read again on every recomposition, unlike the constructor flags, so
                    // it reflects a grant made while the screen is shown.
                    val smsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                    // In each status line, a granted state uses the theme's primary colour and a
                    // missing one uses the error colour.
                    Text("SMS: ${if (smsGranted) "надано" else "не надано"}", color = if (smsGranted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                    Text("Мікрофон і геолокація: ${if (hasAllMainPermissions) "надано" else "перевірте дозволи"}", color = if (hasAllMainPermissions) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                    Text("Сповіщення: ${if (notificationsGranted) "надано" else "не надано"}", color = if (notificationsGranted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                    Text("Батарея: ${if (batteryOptimizationsDisabled) "обмеження вимкнено" else "потрібно вимкнути оптимізацію"}", color = if (batteryOptimizationsDisabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))

                    // Nothing is requested here. The click only sets the shared state to true, and
                    // whichever code observes it decides what to show.
                    Button(
                        onClick = { showSmsPermissionHelp.value = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Перевірити і запросити SMS") }

                    Spacer(Modifier.height(8.dp))
                    // Status lines are not refreshed when the user returns from settings. The
                    // values change only through recomposition or a new instance.
                    OutlinedButton(onClick = { openAppDetailsSettings(context) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Відкрити дозволи програми")
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { openAutostartOrBackgroundSettings(context) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Автозапуск / Фонова робота")
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { openBatteryOptimizationSettings(context) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Вимкнути оптимізацію батареї")
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { openNotificationSettings(context) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Дозволити сповіщення")
                    }
                }

                }
}
