/*
 * Builds two maps once, from the parser's city and state lists, keyed by key() so case, spaces and
 * punctuation do not matter. Every alias of a city maps to that city and its state. When two names
 * normalise alike, the later entry wins, because toMap and associateBy keep the last value.
 * Callers must pass names already joined the same way.
 */
package com.sylarel.betaagent

import com.sylarel.betaagent.location.PublicLocationParser

/**
 * Known cities and states, keyed by the name lowercased with everything but a-z0-9 removed,
 * so "New Delhi" is "newdelhi". The data is [PublicLocationParser]'s.
 */
object IndiaLocations {
    private val CITIES = PublicLocationParser.CITY_DATA
        .flatMap { (city, state, aliases) -> aliases.map { key(it) to (city to state) } }
        .toMap()
    private val REGIONS = PublicLocationParser.STATES.associateBy(::key)

    /** (city, state) for a joined name or alias, e.g. "bombay" gives ("Mumbai", "Maharashtra"). */
    fun lookup(joined: String): Pair<String, String>? = CITIES[joined]

    /** State for a joined state name, e.g. "tamilnadu" gives "Tamil Nadu". */
    fun lookupRegion(joined: String): String? = REGIONS[joined]

    private fun key(name: String) = name.lowercase().filter { it in 'a'..'z' || it in '0'..'9' }
}
