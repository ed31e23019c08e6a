/*
 * Lists the possible results of saving a record, from new to failed.
 */
package com.sylarel.betaagent

enum class SaveResult { NEW, UPDATED, UNCHANGED, INVALID, FAILED }
