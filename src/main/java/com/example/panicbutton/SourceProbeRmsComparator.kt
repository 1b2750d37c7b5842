package com.example.panicbutton

// Falls back to RMS only when the preceding comparator ties.
class SourceProbeRmsComparator(
    private val preceding: Comparator<SourceProbeResult>
) : Comparator<SourceProbeResult> {
    /**
     * Ascending by rms, so the higher value sorts later.
     */
    override fun compare(a: SourceProbeResult, b: SourceProbeResult): Int = preceding.compare(a, b).takeIf { it != 0 }
        ?: compareValues(a.rms, b.rms)
}
