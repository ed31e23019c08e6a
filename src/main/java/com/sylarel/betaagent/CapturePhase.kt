/*
 * The lifecycle phases a capture session can be in.
 */
package com.sylarel.betaagent

enum class CapturePhase { STOPPED, WAITING_PERMISSION, STARTING, CAPTURING, PAUSED, PERMISSION_REQUIRED, ERROR }
