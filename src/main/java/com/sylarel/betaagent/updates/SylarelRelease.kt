/*
 * Immutable value type carrying one release's version codes, SDK floor, size, SHA-256 checksum,
 * download URL and notes.
 */
package com.sylarel.betaagent.updates

/**
 * As a data class, equality and hashCode compare every field, and copy() derives modified
 * instances.
 */
data class SylarelRelease(
    val versionCode: Long,
    val versionName: String,
    val minSupportedVersionCode: Long,
    val mandatory: Boolean,
    val minSdk: Int,
    val sizeBytes: Long,
    val sha256: String,
    val downloadUrl: String,
    val notes: String
)
