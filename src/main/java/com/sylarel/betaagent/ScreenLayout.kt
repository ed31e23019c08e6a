package com.sylarel.betaagent

object ScreenLayout {

    const val MAX_CONTENT_WIDTH_DP: Int = 720

    /** Null means use the full available content width for this screen size. */
    fun contentWidthDp(screenWidthDp: Int): Int? {
        // Caps width at 720dp: 1024 gives 720, while 600 or exactly 720 give null.
        return if (screenWidthDp > MAX_CONTENT_WIDTH_DP) MAX_CONTENT_WIDTH_DP else null
    }
}
