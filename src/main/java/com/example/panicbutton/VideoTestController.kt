/*
 * Records back-camera video in timed chunks and uploads each finished chunk to Google Drive.
 * VideoTestScreen owns one VideoTestController, binds the camera once CAMERA is granted and
 * mirrors the controller's callbacks into Compose state. A series runs as a chain: Start launches
 * startChunkTimer, its stop produces a Finalize, and Finalize launches startChunkUpload, which
 * starts the next chunk while shouldContinue holds and then uploads the old file.
 * currentRecording, stopChunkJob and shouldContinue are shared by all these steps.
 */
package com.example.panicbutton

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class VideoTestController(
    val activity: ComponentActivity,
    private val previewView: PreviewView,
    private val scope: CoroutineScope
) {
    /**
     * Set once the camera provider is ready; until then startVideoRecording only reports that the
     * camera is not ready.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null while a chunk records; it blocks a second start and is the marker startChunkUpload
     * checks before chaining.
     */
    var currentRecording: Recording? = null
    /**
     * Timer that ends the current chunk; it is cancelled when the chunk ends another way, so it
     * cannot stop a later one.
     */
    private var stopChunkJob: Job? = null
    /**
     * Spans the whole series, not one chunk; cleared by stop, release or a current chunk's error,
     * so the next Finalize does not chain.
     */
    var shouldContinue: Boolean = false
    var onStatusChanged: ((String) -> Unit)? = null
    var onRecordingChanged: ((Boolean) -> Unit)? = null

    fun bindCamera(lifecycleOwner: LifecycleOwner) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
        // The provider future completes asynchronously; the listener runs on the main executor,
        // where CameraX binding must happen.
        cameraProviderFuture.addListener({
            val provider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }
            val recorder = Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.HD)).build()
            val vc = VideoCapture.withOutput(recorder)
            videoCapture = vc
            try {
                // Unbinding first lets a second bind, such as after the permission result, replace
                // what an earlier call bound.
                provider.unbindAll()
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    vc
                )
                setStatus(activity.getString(R.string.video_test_status_idle))
            } catch (e: Exception) {
                Log.e("VideoTest", "bindCamera error", e)
                setStatus("Помилка камери: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    fun startVideoRecording() {
        if (currentRecording != null) return
        val vc = videoCapture ?: run {
            setStatus("Камера ще не готова")
            return
        }
        shouldContinue = true
        startChunk(vc)
    }

    fun stopVideoRecording() {
        // Cleared before stopping, so the Finalize that follows uploads this last chunk without
        // starting another one.
        shouldContinue = false
        stopChunkJob?.cancel()
        stopChunkJob = null
        currentRecording?.stop()
        // Cleared at once; the late Finalize then sees no current recording, counts itself as
        // current and still uploads its file.
        currentRecording = null
        onRecordingChanged?.invoke(false)
        setStatus(activity.getString(R.string.video_test_status_idle))
    }

    fun startChunk(vc: VideoCapture<Recorder>) {
        val chunkFile = createVideoChunkFile(activity)
        val outputOptions = FileOutputOptions.Builder(chunkFile).build()

        // Audio permission is checked for each chunk, so a grant given mid-series applies from the
        // next chunk; without it a chunk has video only.
        var pending = vc.output.prepareRecording(activity, outputOptions)
        val hasAudio = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (hasAudio) {
            pending = pending.withAudioEnabled()
        }

        // lateinit lets the callback compare currentRecording against the Recording it belongs to.
        lateinit var recording: Recording
        recording = pending.start(ContextCompat.getMainExecutor(activity)) { event ->
            when (event) {
                is VideoRecordEvent.Start -> {
                    onRecordingChanged?.invoke(true)
                    setStatus(activity.getString(R.string.video_test_status_recording))
                    // Replaces any older timer job, so only one timer runs at a time.
                    stopChunkJob?.cancel()
                    stopChunkJob = scope.launch { startChunkTimer(this@VideoTestController) }
                }
                is VideoRecordEvent.Finalize -> {
                    // A stopped chunk's late Finalize leaves the next chunk alone.
                    val current = currentRecording == null || currentRecording === recording
                    // When the timer stopped it, currentRecording is this recording; after the
                    // Stop button it is already null. Both count as current, and the state is
                    // cleared.
                    if (current) {
                        stopChunkJob?.cancel()
                        stopChunkJob = null
                        currentRecording = null
                    }
                    // On error the file is not uploaded; for the current chunk the series ends,
                    // while a stale chunk's error only changes the status text.
                    if (event.hasError()) {
                        Log.e("VideoTest", "Finalize error: ${event.error}")
                        setStatus("Помилка відеозапису")
                        if (current) {
                            onRecordingChanged?.invoke(false)
                            shouldContinue = false
                        }
                    } else {
                        setStatus(activity.getString(R.string.video_test_status_uploading))
                        // Runs in the composition's scope, so leaving the screen cancels any chain
                        // or upload still in flight.
                        scope.launch { startChunkUpload(this@VideoTestController, chunkFile, vc) }
                    }
                }
            }
        }
        currentRecording = recording
    }

    fun release() {
        shouldContinue = false
        stopChunkJob?.cancel()
        stopChunkJob = null
        // close() also ends an active recording, and shouldContinue is already false, so its
        // Finalize will not chain another chunk.
        currentRecording?.close()
        currentRecording = null
    }

    fun setStatus(text: String) {
        onStatusChanged?.invoke(text)
    }
}

/**
 * Preview, status, Start, Stop and Close; binds the camera once CAMERA is granted.
 */
@Composable
fun VideoTestScreen(onClose: () -> Unit) {
    // The cast throws if the composition's context is not a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val previewView = remember { PreviewView(activity) }
    val controller = remember { VideoTestController(activity, previewView, scope) }
    var status by remember { mutableStateOf("Очікування камери…") }
    var recording by remember { mutableStateOf(false) }
    // Only CAMERA decides whether to bind; a refused RECORD_AUDIO just gives silent chunks.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it[Manifest.permission.CAMERA] == true) controller.bindCamera(lifecycleOwner)
    }
    // Keyed on the remembered controller, so wiring, the permission check and binding run once per
    // entry into composition, and release runs on leaving it.
    DisposableEffect(controller) {
        controller.onStatusChanged = { status = it }
        controller.onRecordingChanged = { recording = it }
        val camera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        if (camera == PackageManager.PERMISSION_GRANTED) {
            controller.bindCamera(lifecycleOwner)
        } else {
            permissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        }
        onDispose { controller.release() }
    }
    Column(Modifier.fillMaxSize()) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxWidth().weight(1f))
        Text(status)
        Row {
            // recording turns true on Start and false only on stop or a current chunk's error, so
            // Start stays disabled between chunks.
            Button(onClick = { controller.startVideoRecording() }, enabled = !recording) { Text("Почати") }
            Button(onClick = { controller.stopVideoRecording() }) { Text("Зупинити") }
            OutlinedButton(onClick = onClose) { Text("Закрити") }
        }
    }
}

/**
 * A new, uniquely named .mp4 in the app's own storage.
 */
internal fun createVideoChunkFile(context: Context): File = File.createTempFile(
    "chunk_${System.currentTimeMillis()}_", ".mp4",
    context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
)

/**
 * Stops the chunk, not the series, after the stored chunk length.
 */
private suspend fun startChunkTimer(controller: VideoTestController) {
    // chunkMinutes is read as text: "5" gives a 300000 ms delay, and text that does not parse
    // falls back to 2 minutes, or 120000 ms.
    val minutes = AppPrefs(controller.activity).settings.value.chunkMinutes.toLongOrNull() ?: 2
    delay(minutes * 60_000)
    // Stops whichever recording is current when the delay ends; cancelling this job, as Finalize
    // and stop do, skips the stop.
    controller.currentRecording?.stop()
}

/**
 * Chains the next chunk while the series goes on, then uploads the finished one.
 */
private suspend fun startChunkUpload(controller: VideoTestController, file: File, vc: VideoCapture<Recorder>) {
    // Starting the next chunk before uploading keeps the upload time out of the gap between
    // chunks; the null check avoids a second concurrent chunk.
    if (controller.shouldContinue && controller.currentRecording == null) controller.startChunk(vc)
    // Account and folder are read again for each chunk, so changed settings apply from the next
    // upload.
    val settings = AppPrefs(controller.activity).settings.value
    try {
        // The local chunk file stays on disk whether the upload succeeds or fails.
        GoogleDriveHelper.uploadLocalFile(controller.activity, settings.googleAccountEmail, settings.googleFolderId, file)
        controller.setStatus("Фрагмент ${file.name} завантажено")
    } catch (e: Exception) {
        Log.e("VideoTest", "upload error", e)
        controller.setStatus("Помилка завантаження: ${e.message}")
    }
}
