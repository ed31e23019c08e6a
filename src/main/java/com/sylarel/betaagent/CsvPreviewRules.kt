/*
 * Picks how many preview rows to show: three when collapsed, otherwise the requested count but
 * never fewer than fifty.
 */
package com.sylarel.betaagent

object CsvPreviewRules {
    const val COLLAPSED_ROWS = 3
    const val PAGE_SIZE = 50

    fun visibleLimit(expanded: Boolean, requested: Int): Int =
        if (expanded) requested.coerceAtLeast(PAGE_SIZE) else COLLAPSED_ROWS
}
