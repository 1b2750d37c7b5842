package com.example.panicbutton

/**
 * What one probe of an audio source measured; the SourceProbe comparators rank by these.
 */
data class SourceProbeResult(
    val nonZeroBytes: Int,
    val rms: Double,
    val maxAmplitude: Int,
)
