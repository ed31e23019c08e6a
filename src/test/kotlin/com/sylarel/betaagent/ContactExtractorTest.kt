package com.sylarel.betaagent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactExtractorTest {
    private fun found(text: String, source: ContactSource = ContactSource.BIO) =
        ContactExtractor.extract(text, source).map { it.type to it.normalized }.toSet()

    @Test
    fun bioEmailAndLabeledPhoneAreBothFound() {
        val got = found("Fashion | Travel\nCollabs: priya.sharma@gmail.com\nCall +91 98765 43210")
        assertTrue(got.toString(), ContactType.EMAIL to "priya.sharma@gmail.com" in got)
        assertTrue(got.toString(), ContactType.PHONE to "+919876543210" in got)
        assertEquals(setOf(ContactType.PHONE to "+919876543210"), found("Mobile: 098765-43210"))
        assertEquals("priya@yahoo.co.in", RecordExtractor.findEmail("mail priya@yahoo.co.in."))
    }

    @Test
    fun whatsAppLinksAndLabelsGiveWhatsApp() {
        assertEquals(setOf(ContactType.WHATSAPP to "+919876543210"), found("Chat: wa.me/919876543210"))
        assertEquals(setOf(ContactType.WHATSAPP to "+919876543210"), found("WhatsApp 98765 43210"))
        assertEquals(ContactType.PHONE, ContactExtractor.extract("Contact 98765 43210", ContactSource.BIO).single().type)
    }

    @Test
    fun ocrSplitEmailIsRepaired() {
        assertEquals("name@gmail.com", RecordExtractor.normalizeForEmail("name@ gmail .com"))
        assertTrue(ContactType.EMAIL to "name@gmail.com" in found("Business: name@ gmail .com"))
        assertTrue(ContactType.EMAIL to "name@gmail.com" in found("Business: name@gmail. com"))
        assertEquals("name@gmail.com", RecordExtractor.findEmail("name\u200B@gmail.corn"))
    }

    @Test
    fun datesAreNotPhones() {
        assertEquals("", RecordExtractor.findPhone("Joined 12-05-2024 and 2024/05/12"))
        assertTrue(found("Call me: launch on 12-05-2024").isEmpty())
        assertEquals("+91 98765 43210", RecordExtractor.findPhone("12-05-2024 +91 98765 43210"))
    }

    @Test
    fun composeRecipientIsReadFromTheToRow() {
        val lines = listOf("Compose", "To", "brand@outlook.com", "Subject")
        assertTrue(ContactExtractor.isComposeScreen(lines))
        assertEquals(listOf("brand@outlook.com"), ContactExtractor.composeRecipient(lines).map { it.normalized })
        assertTrue(ContactExtractor.composeRecipient(listOf("Tomorrow", "Subject")).isEmpty())
    }
}
