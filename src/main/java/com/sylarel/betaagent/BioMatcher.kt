package com.sylarel.betaagent

/**
 * Reads contacts from a bio and judges whether two addresses differ only by
 * OCR misreads.
 */
object BioMatcher {
    /**
     * Contacts found in a bio, without the ones that need review, marked as
     * [ContactSource.API] candidates.
     */
    fun contacts(biography: String): List<ContactCandidate> =
        ContactExtractor.extract(biography, ContactSource.BIO)
            .filterNot { it.needsReview }
            .map { it.copy(source = ContactSource.API) }

    /**
     * True when `saved` and `real` differ but match after normalising common
     * OCR confusions; the local part of `saved` may carry one extra leading
     * character.
     */
    fun ocrVariant(saved: String, real: String): Boolean {
        if (saved == real || !saved.contains('@') || !real.contains('@')) return false
        val (localA, domainA) = saved.split('@', limit = 2)
        val (localB, domainB) = real.split('@', limit = 2)
        if (skeleton(domainA) != skeleton(domainB)) return false
        val a = skeleton(localA)
        val b = skeleton(localB)
        return a == b || (a.length == b.length + 1 && a.drop(1) == b)
    }

    private fun skeleton(s: String): String =
        s.lowercase().map {
            when (it) {
                '1', 'l', '|', '!' -> 'i'
                '0' -> 'o'
                '5' -> 's'
                else -> it
            }
        }.joinToString("")

}
