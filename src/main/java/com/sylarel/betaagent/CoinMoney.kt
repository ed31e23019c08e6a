package com.sylarel.betaagent

/**
 * Shared Indian (lakh/crore) number formatting and the coin↔rupee conversion.
 */
object CoinMoney {
    const val PAISE_PER_COIN = 30L   // ₹0.30/coin

    /** Indian digit grouping: last 3 digits, then pairs (11,22,222). */
    fun indian(n: Long): String {
        val s = n.toString()
        if (s.length <= 3) return s
        val three = s.takeLast(3)
        var rest = s.dropLast(3)
        val pairs = mutableListOf<String>()
        // Splits off pairs from the right, e.g. 1122222 → "11,22,222".
        while (rest.length > 2) { pairs.add(0, rest.takeLast(2)); rest = rest.dropLast(2) }
        if (rest.isNotEmpty()) pairs.add(0, rest)
        return pairs.joinToString(",") + "," + three
    }

    /** A coin amount as an exact rupee figure, e.g. 477 coins -> "₹143.10". */
    fun rupees(coins: Long): String {
        val paise = coins * PAISE_PER_COIN
        val whole = paise / 100
        val frac = paise % 100
        // The fraction is zero-padded, e.g. 477 × 30 = 14310 paise → "₹143.10"; 5 paise → ".05".
        return "₹" + indian(whole) + (if (frac == 0L) "" else "." + (if (frac < 10) "0" else "") + frac)
    }
}
