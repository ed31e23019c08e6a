package com.sylarel.betaagent

/**
 * Best-effort detection of a creator's city / region from free text (bio / location chip),
 * validated against [IndiaLocations].
 */
object LocationExtractor {

    /**
     * Returns (city, region) found in the text, either part possibly empty, or null when
     * nothing is recognized.
     */
    fun find(rawText: String?): Pair<String, String>? {
        if (rawText.isNullOrBlank()) return null
        // Prefer a line with a pin emoji, then one with a location cue word, then any line.
        // Within a priority the first line wins.
        var best: Pair<String, String>? = null
        var bestPrio = 0
        for (line in rawText.split("\n")) {
            val l = line.lowercase()
            // Any character outside a-z0-9, including non-ASCII letters, separates tokens.
            val tokens = l.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
            if (tokens.isEmpty()) continue
            val prio = when {
                line.contains("📍") -> 3
                l.contains("india") || l.contains("based") || l.contains("from ") ||
                    l.contains("location") -> 2
                else -> 1
            }
            val found = matchIn(tokens)
            // Strict > keeps the earliest line within a priority; lines with no match never count.
            if (found != null && prio > bestPrio) {
                best = found
                bestPrio = prio
            }
        }
        return best
    }

    // Tries runs of 1 to 3 joined tokens; a longer city match replaces a shorter one,
    // and the first region-only hit fills in a missing region.
    private fun matchIn(tokens: List<String>): Pair<String, String>? {
        var city: String? = null
        var cityLen = 0
        var region: String? = null
        for (n in 1..3) {
            // The range is empty when the line has fewer than n tokens.
            for (i in 0..tokens.size - n) {
                val ng = tokens.subList(i, i + n).joinToString("")
                // Joined runs under 4 characters are never looked up.
                if (ng.length < 4) continue
                // If both match, joined "newdelhi" (8 chars) replaces "delhi" (5), and each city
                // hit also overwrites the region.
                if (cityLen < ng.length) {
                    IndiaLocations.lookup(ng)?.let {
                        city = it.first
                        cityLen = ng.length
                        region = it.second
                    }
                }
                if (region == null) IndiaLocations.lookupRegion(ng)?.let { region = it }
            }
        }
        return if (city == null && region == null) null else (city ?: "") to (region ?: "")
    }
}
