package com.sylarel.betaagent

/** Orders [ContactRow]s by their type's display rank. */
class ContactRowRankComparator : Comparator<ContactRow> {
    /**
     * Ascending order: a lower displayRank sorts first, and equal ranks compare as zero.
     */
    override fun compare(a: ContactRow, b: ContactRow): Int =
        a.type.displayRank.compareTo(b.type.displayRank)
}
