package com.example.panicbutton

import android.Manifest.permission.*
import android.accounts.Account
import android.accounts.AccountManager
import android.content.ComponentName
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.example.panicbutton.stubs.UpdateServerStandIn
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun node(text: String) = compose.onNodeWithText(text)

    private fun click(text: String) = node(text).performScrollTo().performClick()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun savesTheFormWithItsFallbacksAndShowsItAfterRecreate() {
        AppPrefs(app).save(PanicSettings(serviceStatus = "on", googleAccountEmail = "a@b.c", googleFolderId = "f9"))
        val main = start()
        node("Фрагмент відео, хв").performTextClearance()
        click("Зберегти")
        compose.waitForIdle()
        assertEquals("Налаштування збережено", ShadowToast.getTextOfLatestToast())
        val fallbacks = PanicSettings("", "Мені потрібна допомога!", "", "2", "on", "a@b.c", "f9", false)
        assertEquals(fallbacks, AppPrefs(app).settings.value)
        node("Номер телефону").performTextInput("+380501112233")
        node("Повідомлення").performTextInput("SOS")
        node("Фрагмент відео, хв").performTextInput("1a2")
        compose.onNode(isToggleable()).performClick()
        click("Зберегти")
        compose.waitForIdle()
        main.recreate()
        listOf("+380501112233", "SOS", "12").forEach { node(it).assertExists() }
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun panelShowsTheFlagsAndOpensEachSettingsPage() {
        shadowOf(app).grantPermissions(RECORD_AUDIO, ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val main = shadowOf(start().get())
        listOf("SMS: не надано", "Мікрофон і геолокація: надано", "Батарея: обмеження вимкнено").forEach { node(it).assertExists() }
        val buttons = listOf("Відкрити дозволи програми", "Автозапуск / Фонова робота", "Вимкнути оптимізацію батареї", "Дозволити сповіщення")
        val pages = listOf(ACTION_APPLICATION_DETAILS_SETTINGS, ACTION_APPLICATION_DETAILS_SETTINGS, ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ACTION_APP_NOTIFICATION_SETTINGS)
        assertEquals(pages, buttons.map { click(it); main.nextStartedActivity.action })
        val xiaomi = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(xiaomi)
        click("Автозапуск / Фонова робота")
        assertEquals(xiaomi, main.nextStartedActivity.component)
    }

    @Test
    fun smsHelpRequestsThePermissionAndTheLineFollowsTheGrant() {
        val main = start()
        click("Перевірити і запросити SMS")
        node("Надати дозвіл").performClick()
        val request = shadowOf(main.get()).lastRequestedPermission
        assertEquals(listOf(SEND_SMS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(SEND_SMS)
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        node("Дозвіл на SMS").assertDoesNotExist()
        main.pause().resume()
        node("SMS: надано").assertExists()
    }

    @Test
    fun updateDialogOpensTheUrlOrIsDismissed() {
        val server = UpdateServerStandIn.start(app)
        try {
            val opened = listOf("Оновити", "Пізніше").map { button ->
                val main = shadowOf(start().get())
                waitFor("Доступне оновлення")
                node(button).performClick()
                node("Доступне оновлення").assertDoesNotExist()
                main.nextStartedActivity?.let { it.action to it.dataString }
            }
            assertEquals(listOf(Intent.ACTION_VIEW to "http://localhost:8765/PanicButton-1.2.2.apk", null), opened)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun connectsAGoogleAccountAndRefusesAnUnknownOne() {
        shadowOf(AccountManager.get(app)).addAccount(Account("a@example.com", "com.google"))
        val main = shadowOf(start().get())
        fun choose(email: String) {
            click("Підключити Google Drive")
            val result = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
            main.receiveResult(main.nextStartedActivityForResult.intent, -1, result)
            compose.waitUntil(10_000) { ShadowToast.shownToastCount() > 0 || AppPrefs(app).settings.value.googleAccountEmail == email }
        }
        choose("a@example.com")
        val folderId = AppPrefs(app).settings.value.googleFolderId
        choose("nobody@example.com")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google Drive не підключено"))
        assertEquals(folderId, AppPrefs(app).settings.value.googleFolderId)
        node("Google Drive: a@example.com").assertExists()
    }

    @Test
    fun videoTestOpensReportsTheCameraAndCloses() {
        val main = shadowOf(start().get())
        click("Тест відео")
        val video = Robolectric.buildActivity(VideoTestActivity::class.java, main.nextStartedActivity).setup().get()
        node("Почати").performClick()
        node("Камера ще не готова").assertExists()
        shadowOf(app).grantPermissions(CAMERA)
        val request = shadowOf(video).lastRequestedPermission
        video.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        waitFor("Помилка камери")
        node("Зупинити").performClick()
        node("Камера готова").assertExists()
        node("Закрити").performClick()
        assertTrue(video.isFinishing)
    }
}
