package com.example.panicbutton

// Falls back to max amplitude only when the preceding comparator ties.
class SourceProbeMaxAmplitudeComparator(
    private val preceding: Comparator<SourceProbeResult>
) : Comparator<SourceProbeResult> {
    /**
     * Ascending order, and any non-zero result from preceding decides regardless of amplitude.
     */
    override fun compare(a: SourceProbeResult, b: SourceProbeResult): Int = preceding.compare(a, b).takeIf { it != 0 }
        ?: compareValues(a.maxAmplitude, b.maxAmplitude)
}
