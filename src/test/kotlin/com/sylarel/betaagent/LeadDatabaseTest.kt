package com.sylarel.betaagent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LeadDatabaseTest {

    @Test
    fun savedLeadComesBackFromQuery() {
        val db = LeadDatabase(RuntimeEnvironment.getApplication())
        val email = ContactCandidate(ContactType.EMAIL, "collabs@priyacreates.in", "collabs@priyacreates.in", ContactSource.BIO, 0.95, needsReview = false)
        val lead = LeadCandidate(Platform.INSTAGRAM, "priya.creates", "Priya Sharma", nameConfident = true, contacts = listOf(email), followers = "56.7K")
        assertEquals(SaveStatus.NEW, db.save(lead, 1_000L).status)
        val rows = db.query(LeadFilter(hasEmail = true))
        assertEquals(listOf("priya.creates"), rows.map { it.username })
        assertEquals(listOf("collabs@priyacreates.in"), rows.single().values(ContactType.EMAIL))
    }
}
