package com.sylarel.betaagent

import com.sylarel.betaagent.InstagramScreenAnalyzer as IG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenAnalyzerTest {
    private val adapter = PlatformAdapters.forPlatform(Platform.INSTAGRAM)

    @Test
    fun profileGivesHandleNameAndFollowers() {
        // Status bar and back arrow on top; counts on one row, labels on the next.
        val rows = listOf(
            "12:30", "4G 85%", "←", "priya.creates", "Priya Sharma", "1,234", "56.7K", "310",
            "posts", "followers", "following", "Food & travel stories", "Follow", "Message",
            "Email", "Call",
        )
        val text = rows.joinToString("\n")
        assertTrue(adapter.isProfile(rows, text.lowercase()))
        assertEquals(ProfileHeader("priya.creates", "Priya Sharma", true), adapter.header(text, rows))
        assertEquals("56.7K", IG.followerCount(rows))
        assertEquals(56_700L, IG.parseCount("56.7K"))
        assertEquals(1_234L, IG.parseCount("1,234"))
        assertEquals(1_200_000L, IG.parseCount("1.2M"))
        // Email and Call after Message are profile buttons, not a contact sheet.
        assertEquals(listOf("email", "call"), IG.contactButtons(rows))
        assertEquals(-1, IG.contactSheetStart(rows))
        // Counts beside their labels give the same signature.
        assertEquals("1,234|56.7K|310", IG.statsSignature(rows))
        assertEquals("1,234|56.7K|310", IG.statsSignature(listOf("1,234 posts", "56.7k followers", "310 following")))
    }

    @Test
    fun contactSheetIsFoundBelowTheProfile() {
        val rows = listOf(
            "priya.creates", "12", "900", "40", "posts", "followers", "following", "Following",
            "Message", "Contact", "Call", "+91 98765 43210", "Text", "Email", "priya@example.com",
        )
        assertEquals(10, IG.contactSheetStart(rows))
        assertEquals("12|900|40", IG.statsSignature(rows))
    }

    @Test
    fun otherScreensAreNotProfiles() {
        val feed = listOf("Instagram", "Your story", "rahul.k", "Liked by anjali and 2,341 others", "View all 56 comments")
        val lower = feed.joinToString("\n").lowercase()
        assertFalse(adapter.isProfile(feed, lower))
        assertTrue(adapter.isPlatformScreen(lower))
        assertEquals(-1, IG.contactSheetStart(feed))
        // A followers list shows two stat labels but no posts count: not a profile.
        assertFalse(adapter.isProfile(listOf("priya.creates", "1,234 followers", "310 following", "anjali", "Follow"), ""))
    }
}
