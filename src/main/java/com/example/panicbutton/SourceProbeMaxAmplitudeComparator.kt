package com.example.panicbutton

// Falls back to max amplitude only when the preceding comparator ties.
class SourceProbeMaxAmplitudeComparator(
    private val thenBy: Comparator<SourceProbeResult>
) : Comparator<SourceProbeResult> {
    /**
     * Ascending order, and any non-zero result from thenBy decides regardless of amplitude.
     */
    override fun compare(a: SourceProbeResult, b: SourceProbeResult): Int = thenBy.compare(a, b).takeIf { it != 0 }
        ?: compareValues(a.maxAmplitude, b.maxAmplitude)
}
