package com.example.panicbutton

import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.ComponentActivity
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
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Records in chunks, each to its own file and uploaded after it finalizes. shouldContinue is
 * cleared on stop, release and recording error.
 */
private class VideoTestController(
    private val activity: ComponentActivity,
    private val previewView: PreviewView,
    private val scope: CoroutineScope
) {
    private var videoCapture: VideoCapture<Recorder>? = null
    private var currentRecording: Recording? = null
    private var stopChunkJob: Job? = null
    private var shouldContinue: Boolean = false
    var onStatusChanged: ((String) -> Unit)? = null
    var onRecordingChanged: ((Boolean) -> Unit)? = null

    fun bindCamera(lifecycleOwner: LifecycleOwner) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
        // Runs on the main executor, so videoCapture is set on the same thread that starts
        // recordings.
        cameraProviderFuture.addListener({
            val provider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }
            val recorder = Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.HD)).build()
            val vc = VideoCapture.withOutput(recorder)
            videoCapture = vc
            try {
                // Unbind first so a repeat call replaces the old use cases instead of adding to
                // them.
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
        // Ignored while a chunk is active. currentRecording is cleared only by stop, release or
        // Finalize.
        if (currentRecording != null) return
        val vc = videoCapture ?: run {
            setStatus("Камера ще не готова")
            return
        }
        shouldContinue = true
        startChunk(vc)
    }

    fun stopVideoRecording() {
        shouldContinue = false
        stopChunkJob?.cancel()
        stopChunkJob = null
        // A normal stop still ends in a Finalize event, which uploads the last chunk.
        currentRecording?.stop()
        currentRecording = null
        onRecordingChanged?.invoke(false)
        setStatus(activity.getString(R.string.video_test_status_idle))
    }

    private fun startChunk(vc: VideoCapture<Recorder>) {
        val chunkFile = createVideoChunkFile(activity)
        val outputOptions = FileOutputOptions.Builder(chunkFile).build()

        var pending = vc.output.prepareRecording(activity, outputOptions)
        // Checked per chunk: without RECORD_AUDIO granted, the chunk is video-only.
        val hasAudio = ContextCompat.checkSelfPermission(
            activity,
            android.Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (hasAudio) {
            pending = pending.withAudioEnabled()
        }

        currentRecording = pending.start(ContextCompat.getMainExecutor(activity)) { e ->
            when (e) {
                is VideoRecordEvent.Start -> {
                    onRecordingChanged?.invoke(true)
                    setStatus(activity.getString(R.string.video_test_status_recording))
                    // Cancel any earlier timer so at most one chunk timer runs.
                    stopChunkJob?.cancel()
                    stopChunkJob = scope.launch { startChunkTimer(this@VideoTestController) }
                }
                is VideoRecordEvent.Finalize -> {
                    stopChunkJob?.cancel()
                    stopChunkJob = null
                    // Cleared here so a later start is not blocked by the guard.
                    currentRecording = null
                    if (e.hasError()) {
                        Log.e("VideoTest", "Finalize error: ${e.error}")
                        setStatus("Помилка відеозапису")
                        onRecordingChanged?.invoke(false)
                        // After an error no further chunk is chained, and the failed file is not
                        // uploaded.
                        shouldContinue = false
                    } else {
                        setStatus(activity.getString(R.string.video_test_status_uploading))
                        scope.launch { startChunkUpload(this@VideoTestController, chunkFile, vc) }
                    }
                }
            }
        }
    }

    /**
     * Unlike stop, reports neither status nor recording state to listeners.
     */
    fun release() {
        shouldContinue = false
        stopChunkJob?.cancel()
        stopChunkJob = null
        currentRecording?.close()
        currentRecording = null
    }

    private fun setStatus(text: String) {
        onStatusChanged?.invoke(text)
    }
}
