/*
 * Turns free text from an allowed public source into at most one coarse location. The text is
 * split into segments, and each segment is matched against the city alias table and the state
 * list. A segment becomes a candidate at city, state or country precision only when it has a
 * location cue or an explicit city-state pair. parse returns the first candidate only if every
 * candidate agrees on city and state; otherwise it returns null.
 */
package com.sylarel.betaagent.location

/**
 * Extract coarse public location breadcrumbs without turning weak text
 * into precise user data.
 */
object PublicLocationParser {
    /**
     * Country is "Bangladesh" when state is "Bangladesh", and "India" otherwise. Confidence is one
     * of 0.95, 0.88, 0.77 or 0.7, depending on precision and on whether a cue was present.
     * Evidence holds at most the first 180 characters of the segment.
     */
    data class PublicLocation(
        val country: String,
        val state: String?,
        val city: String?,
        val precision: String, // "city" | "state" | "country"
        val confidence: Double,
        val source: String,
        val evidence: String,
    )

    // [city, state, aliases]
    internal val CITY_DATA = listOf(
        Triple("Ahmedabad", "Gujarat", listOf("ahmedabad", "amdavad")),
        Triple("Surat", "Gujarat", listOf("surat")),
        Triple("Vadodara", "Gujarat", listOf("vadodara", "baroda")),
        Triple("Rajkot", "Gujarat", listOf("rajkot")),
        Triple("Gandhinagar", "Gujarat", listOf("gandhinagar")),
        Triple("Bhuj", "Gujarat", listOf("bhuj")),
        Triple("Jamnagar", "Gujarat", listOf("jamnagar")),
        Triple("Bhavnagar", "Gujarat", listOf("bhavnagar")),
        Triple("Jaipur", "Rajasthan", listOf("jaipur")),
        Triple("Jodhpur", "Rajasthan", listOf("jodhpur")),
        Triple("Udaipur", "Rajasthan", listOf("udaipur")),
        Triple("Kota", "Rajasthan", listOf("kota")),
        Triple("Ajmer", "Rajasthan", listOf("ajmer")),
        Triple("Bikaner", "Rajasthan", listOf("bikaner")),
        Triple("New Delhi", "Delhi", listOf("new delhi", "delhi ncr", "delhi")),
        Triple("Mumbai", "Maharashtra", listOf("mumbai", "bombay")),
        Triple("Pune", "Maharashtra", listOf("pune")),
        Triple("Nagpur", "Maharashtra", listOf("nagpur")),
        Triple("Nashik", "Maharashtra", listOf("nashik")),
        Triple("Bengaluru", "Karnataka", listOf("bengaluru", "bangalore")),
        Triple("Mysuru", "Karnataka", listOf("mysuru", "mysore")),
        Triple("Chandigarh", "Chandigarh", listOf("chandigarh")),
        Triple("Amritsar", "Punjab", listOf("amritsar")),
        Triple("Ludhiana", "Punjab", listOf("ludhiana")),
        Triple("Bhopal", "Madhya Pradesh", listOf("bhopal")),
        Triple("Indore", "Madhya Pradesh", listOf("indore")),
        Triple("Lucknow", "Uttar Pradesh", listOf("lucknow")),
        Triple("Noida", "Uttar Pradesh", listOf("noida")),
        Triple("Ghaziabad", "Uttar Pradesh", listOf("ghaziabad")),
        Triple("Kanpur", "Uttar Pradesh", listOf("kanpur")),
        Triple("Varanasi", "Uttar Pradesh", listOf("varanasi")),
        Triple("Hyderabad", "Telangana", listOf("hyderabad")),
        Triple("Chennai", "Tamil Nadu", listOf("chennai")),
        Triple("Kolkata", "West Bengal", listOf("kolkata")),
        Triple("Kochi", "Kerala", listOf("kochi", "cochin")),
        Triple("Patna", "Bihar", listOf("patna")),
        Triple("Bhubaneswar", "Odisha", listOf("bhubaneswar")),
        Triple("Guwahati", "Assam", listOf("guwahati")),
        Triple("Dhaka", "Bangladesh", listOf("dhaka", "dacca")),
        Triple("Chittagong", "Bangladesh", listOf("chittagong", "chattogram")),
        Triple("Khulna", "Bangladesh", listOf("khulna")),
        Triple("Rajshahi", "Bangladesh", listOf("rajshahi")),
        Triple("Sylhet", "Bangladesh", listOf("sylhet")),
        Triple("Barisal", "Bangladesh", listOf("barisal", "barishal")),
        Triple("Rangpur", "Bangladesh", listOf("rangpur")),
        Triple("Mymensingh", "Bangladesh", listOf("mymensingh")),
        Triple("Comilla", "Bangladesh", listOf("comilla", "cumilla")),
        Triple("Narayanganj", "Bangladesh", listOf("narayanganj")),
        Triple("Gazipur", "Bangladesh", listOf("gazipur")),
        Triple("Cox's Bazar", "Bangladesh", listOf("cox's bazar", "coxs bazar")),
        Triple("Jessore", "Bangladesh", listOf("jessore", "jashore")),
        Triple("Bogra", "Bangladesh", listOf("bogra")),
        Triple("Dinajpur", "Bangladesh", listOf("dinajpur")),
        Triple("Tangail", "Bangladesh", listOf("tangail")),
        Triple("Pabna", "Bangladesh", listOf("pabna")),
        Triple("Kushtia", "Bangladesh", listOf("kushtia")),
        Triple("Feni", "Bangladesh", listOf("feni")),
        Triple("Savar", "Bangladesh", listOf("savar")),
    )

    /**
     * Entries with no city in CITY_DATA, such as Haryana or Goa, can only produce state-precision
     * results. "Bangladesh" is treated as a state, so a cued segment naming only it gives state
     * precision with country Bangladesh.
     */
    internal val STATES = listOf(
        "Gujarat", "Rajasthan", "Delhi", "Maharashtra", "Karnataka", "Chandigarh",
        "Punjab", "Madhya Pradesh", "Uttar Pradesh", "Telangana", "Tamil Nadu",
        "West Bengal", "Kerala", "Bihar", "Odisha", "Assam", "Haryana",
        "Himachal Pradesh", "Uttarakhand", "Goa", "Andhra Pradesh", "Jharkhand",
        "Chhattisgarh", "Bangladesh",
    )

    /**
     * Matches the escaped emoji or a whole-word cue phrase, optionally followed by a colon or
     * hyphen. "from" matches in any sentence, so "gifts from Surat" counts as cued.
     */
    private val CUE = Regex(
        "(?:\uD83D\uDCCD|\\b(?:based\\s+in|located\\s+in|location|from)\\s*[:\\-]?\\s*)",
        RegexOption.IGNORE_CASE,
    )

    private val RELEVANT_SOURCE = setOf("INSTAGRAM_BIO_PUBLIC", "PUBLIC_BUSINESS_LOCATION")

    // Matches the phrase only where it is not embedded between letters
    private fun wordMatch(hay: String, phrase: String): Boolean {
        // The leading group consumes one non-letter, and the lookahead checks the trailing one
        // without consuming it. Digits and punctuation therefore count as boundaries. For example,
        // "surat" matches "Surat, Gujarat" but not "Suratgarh".
        val pattern = Regex("(?:^|[^a-z])" + Regex.escape(phrase) + "(?=$|[^a-z])", RegexOption.IGNORE_CASE)
        return pattern.containsMatchIn(hay)
    }

    fun parse(rawText: String?, source: String = "INSTAGRAM_BIO_PUBLIC"): PublicLocation? {
        // Any source outside RELEVANT_SOURCE yields null, as does null text.
        if (rawText == null || source !in RELEVANT_SOURCE) return null
        // Zero-width characters become spaces so that they act as word boundaries. Input is then
        // capped at 4000 characters.
        val text = rawText
            .replace(Regex("[\u200B-\u200D\uFEFF]"), " ")
            .take(4000)

        // Commas do not split, so "Jaipur, Rajasthan" stays in one segment and can form a pair.
        val segments = text.split(Regex("[\n\r;]+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        val candidates = mutableListOf<PublicLocation>()
        for (segment in segments) {
            val cue = CUE.containsMatchIn(segment)
            // Each city entry is counted once even if several of its aliases match. For example,
            // "new delhi" and "delhi" both map to New Delhi.
            val cities = CITY_DATA.filter { (_, _, alias) ->
                alias.any { wordMatch(segment, it) }
            }
            val states = STATES.filter { wordMatch(segment, it) }
            val cityStatePairs = cities.filter { states.contains(it.second) }
            // The separator may appear anywhere in the segment. For example, "Pune | Maharashtra"
            // is explicit, but "Pune Maharashtra" is not.
            val pairIsExplicit = cityStatePairs.isNotEmpty() && segment.any { it in ",|/-" }

            if (!cue && !pairIsExplicit) continue
            // Segments naming two cities or two states are ambiguous and yield nothing.
            if (cities.size > 1) continue
            if (states.size > 1) continue
            if (cities.size == 1) {
                val (city, state) = cities[0]
                // A named state that contradicts the city's state drops the segment. For example,
                // "from Pune, Gujarat" is discarded.
                if (states.isNotEmpty() && states[0] != state) continue
                candidates += PublicLocation(
                    country = if (state == "Bangladesh") "Bangladesh" else "India",
                    state = state,
                    city = city,
                    precision = "city",
                    confidence = if (cue) 0.95 else 0.88,
                    source = source,
                    evidence = segment.take(180),
                )
                continue
            }
            // State precision needs a cue. A bare state name without one never reaches this point
            // as a candidate.
            if (cue && states.size == 1) {
                candidates += PublicLocation(
                    country = if (states[0] == "Bangladesh") "Bangladesh" else "India",
                    state = states[0],
                    city = null,
                    precision = "state",
                    confidence = 0.77,
                    source = source,
                    evidence = segment.take(180),
                )
                continue
            }
            // This is reached with a cue only when no city and no state matched. "India" must
            // appear as a whole word.
            if (cue && Regex("\\bindia\\b", RegexOption.IGNORE_CASE).containsMatchIn(segment)) {
                candidates += PublicLocation(
                    country = "India",
                    state = null,
                    city = null,
                    precision = "country",
                    confidence = 0.7,
                    source = source,
                    evidence = segment.take(180),
                )
            }
        }

        if (candidates.isEmpty()) return null
        val first = candidates[0]
        // Only city and state are compared. For example, "from Surat" on one line and "📍 Gujarat"
        // on another give Surat/Gujarat and null/Gujarat, which conflict, so the result is null.
        // Two country-level India candidates agree, because both have null city and state.
        val conflict = candidates.any {
            it.city != first.city || it.state != first.state
        }
        return if (conflict) null else first
    }
}
