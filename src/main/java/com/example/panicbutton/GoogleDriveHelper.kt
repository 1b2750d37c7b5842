/*
 * Wraps the Google Drive v3 client for one signed-in account. Each call builds its own authorized
 * Drive service and moves to the IO dispatcher, because every execute() blocks on the network.
 * Each call returns the Drive id of the item it finds or writes. ensureAppFolder yields the
 * folderId that the two upload methods expect; nothing is cached, so callers keep that id
 * themselves.
 */
package com.example.panicbutton

import android.content.Context
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GoogleDriveHelper {
    companion object {
        private const val APP_FOLDER_NAME = "PanicButton"

        /**
         * Builds a fresh client on every call. The drive.file scope limits access to files this
         * app created or opened, and the email picks which signed-in account's token is used.
         */
        fun getDriveService(context: Context, accountEmail: String): Drive {
            val credential = GoogleAccountCredential.usingOAuth2(
                context,
                listOf(DriveScopes.DRIVE_FILE)
            ).apply {
                selectedAccountName = accountEmail
            }
            return Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory.getDefaultInstance(),
                credential
            )
                .setApplicationName("PanicButton")
                .build()
        }

        suspend fun ensureAppFolder(context: Context, accountEmail: String): String =
            withContext(Dispatchers.IO) {
                val drive = getDriveService(context, accountEmail)
                // Matches the name anywhere in the user's Drive, not only the root; trashed
                // folders are excluded, so a deleted folder is recreated rather than reused.
                val query =
                    "mimeType='application/vnd.google-apps.folder' and name='$APP_FOLDER_NAME' and trashed=false"
                val list = drive.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("files(id,name)")
                    .execute()
                // If several folders share the name, the first one Drive lists wins; a null or
                // empty list falls through to creating one.
                val existing = list.files?.firstOrNull()
                if (existing?.id != null) return@withContext existing.id

                // No parents are set, so a newly created folder lands in the Drive root.
                val meta = File().apply {
                    name = APP_FOLDER_NAME
                    mimeType = "application/vnd.google-apps.folder"
                }
                val created = drive.files().create(meta).setFields("id").execute()
                created.id
            }
        suspend fun uploadLocalFile(
            context: Context,
            accountEmail: String,
            folderId: String,
            localFile: java.io.File
        ): String = withContext(Dispatchers.IO) {
            val drive = getDriveService(context, accountEmail)
            val meta = File().apply {
                name = localFile.name
                parents = listOf(folderId)
                mimeType = guessMimeType(localFile)
            }
            // The content type sent with the bytes is the same guessed value as the metadata's, so
            // notes.txt goes up as text/plain in both places.
            val content = FileContent(meta.mimeType, localFile)
            val created = drive.files().create(meta, content)
                .setFields("id")
                .execute()
            created.id
        }

        private fun guessMimeType(file: java.io.File): String {
            // Lowercasing makes the match case-insensitive: CLIP.MP4 maps to video/mp4, while
            // clip.mov matches no branch and becomes application/octet-stream.
            val n = file.name.lowercase()
            return when {
                n.endsWith(".mp4") -> "video/mp4"
                n.endsWith(".m4a") -> "audio/mp4"
                n.endsWith(".mp3") -> "audio/mpeg"
                n.endsWith(".txt") -> "text/plain"
                else -> "application/octet-stream"
            }
        }
        suspend fun upsertLocalFileByName(
            context: Context,
            accountEmail: String,
            folderId: String,
            localFile: java.io.File
        ): String = withContext(Dispatchers.IO) {
            val drive = getDriveService(context, accountEmail)

            // Шукаємо існуючий файл з такою ж назвою у теці
            val q = "name='${localFile.name.replace("'", "\\'")}' and '$folderId' in parents and trashed=false"
            // Apostrophes in the name are backslash-escaped for the query, so it's.txt is searched
            // as name='it\'s.txt'; only files directly inside folderId match.
            val list = drive.files().list().setQ(q).setSpaces("drive").setFields("files(id)").execute()
            // With duplicate names, the first listed file is overwritten and the rest are left
            // untouched.
            val existingId = list.files?.firstOrNull()?.id

            val meta = File().apply {
                name = localFile.name
                parents = listOf(folderId)
                mimeType = guessMimeType(localFile)
            }
            val media = FileContent(meta.mimeType, localFile)

            // Updating keeps the existing Drive id, so re-sending the same name returns the same
            // id instead of adding another copy.
            if (existingId != null) {
                // The media type comes from the same meta, so the metadata and the uploaded bytes
                // agree. Drive v3 refuses parents in an update; the file stays in its folder.
                val updated = drive.files().update(existingId, meta.setParents(null), media).setFields("id").execute()
                updated.id
            } else {
                val created = drive.files().create(meta, media).setFields("id").execute()
                created.id
            }
        }
    }
}
