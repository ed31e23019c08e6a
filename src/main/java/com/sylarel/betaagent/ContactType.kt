package com.sylarel.betaagent

/** The three reachability kinds SYLAREL extracts. */
enum class ContactType(val label: String, val displayRank: Int) {
    /**
     * displayRank runs opposite to declaration order, so ordinal cannot replace it.
     */
    EMAIL("Email", displayRank = 2),
    PHONE("Phone", displayRank = 1),
    WHATSAPP("WhatsApp", displayRank = 0),
}
