/*
 * Orders probe results by ascending nonZeroBytes count, a base that the tie-breaking comparators
 * can wrap.
 */
package com.example.panicbutton

class SourceProbeNonZeroBytesComparator : Comparator<SourceProbeResult> {
    override fun compare(a: SourceProbeResult, b: SourceProbeResult): Int = compareValues(a.nonZeroBytes, b.nonZeroBytes)
}
