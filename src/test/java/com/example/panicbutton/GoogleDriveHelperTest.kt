package com.example.panicbutton

import android.accounts.Account
import android.accounts.AccountManager
import com.example.panicbutton.stubs.DriveStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleDriveHelperTest {
    @Test
    fun folderIsReusedUploadAlwaysCreatesAndUpsertReplaces() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val email = "drive@example.com"
        shadowOf(AccountManager.get(app)).addAccount(Account(email, "com.google"))
        fun local(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }
        assertEquals(GoogleDriveHelper.ensureAppFolder(app, email), GoogleDriveHelper.ensureAppFolder(app, email))

        val clip = local("clip.MP4", "frames")
        val ids = List(2) { GoogleDriveHelper.uploadLocalFile(app, email, "folder1", clip) }
        assertEquals(2, ids.toSet().size)
        ids.map { DriveStandIn.files.getValue(it) }.forEach {
            assertEquals(listOf("video/mp4", "folder1", "frames"), listOf(it.mimeType, it.parents.single(), String(it.bytes)))
        }

        val id = GoogleDriveHelper.upsertLocalFileByName(app, email, "folder2", local("it's log.txt", "one"))
        assertEquals(id, GoogleDriveHelper.upsertLocalFileByName(app, email, "folder2", local("it's log.txt", "two")))
        assertEquals(1, DriveStandIn.files.values.count { "folder2" in it.parents })
        assertEquals("two", String(DriveStandIn.files.getValue(id).bytes))
    }
}
