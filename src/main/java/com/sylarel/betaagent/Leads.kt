package com.sylarel.betaagent

import android.content.Context

/**
 * Shared accessor for the leads database. One instance per process.
 *
 * On first open, imports any records left in the legacy record store once (flag-guarded).
 */
object Leads {
    private const val KEY_IMPORTED = "legacy_records_imported_v1"

    @Volatile private var instance: LeadDatabase? = null

    fun get(context: Context): LeadDatabase {
        instance?.let { return it }
        synchronized(this) {
            // Rechecked under the lock so that callers racing on first use don't import twice.
            instance?.let { return it }
            val db = LeadDatabase(context.applicationContext)
            val prefs = context.applicationContext
                .getSharedPreferences("sylarel_settings", Context.MODE_PRIVATE)
            if (!prefs.getBoolean(KEY_IMPORTED, false)) {
                db.importLegacy(RecordStore.all(context))
                // Set only after the import returns, so an import that throws is retried on the
                // next open.
                prefs.edit().putBoolean(KEY_IMPORTED, true).apply()
            }
            instance = db
            return db
        }
    }
}
