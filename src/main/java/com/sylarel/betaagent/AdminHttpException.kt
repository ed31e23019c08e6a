package com.sylarel.betaagent

import java.io.IOException

/**
 * status holds the HTTP code; statusText is also the exception message.
 */
data class AdminHttpException(val status: Int, val statusText: String) : IOException(statusText)
