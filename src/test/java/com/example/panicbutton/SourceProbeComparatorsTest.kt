package com.example.panicbutton

import org.junit.Assert.assertEquals
import org.junit.Test

class SourceProbeComparatorsTest {
    @Test
    fun chainRanksByNonZeroBytesThenRmsThenMaxAmplitude() {
        val chain = SourceProbeMaxAmplitudeComparator(SourceProbeRmsComparator(SourceProbeNonZeroBytesComparator()))
        val most = SourceProbeResult(900, 0.1, 10)
        val louder = SourceProbeResult(500, 0.8, 10)
        val quiet = SourceProbeResult(500, 0.2, 90)
        val quietPeak = SourceProbeResult(500, 0.2, 95)
        assertEquals(listOf(quiet, quietPeak, louder, most), listOf(most, quietPeak, louder, quiet).sortedWith(chain))
    }
}
