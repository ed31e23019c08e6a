package com.sylarel.betaagent

import org.junit.Assert.assertEquals
import org.junit.Test

class LocationExtractorTest {
    @Test
    fun bioPlaceGivesCityAndState() {
        assertEquals("Mumbai" to "Maharashtra", LocationExtractor.find("Fashion | Travel\n📍 Bombay, India"))
        assertEquals("" to "Tamil Nadu", LocationExtractor.find("Creator from Tamil Nadu"))
    }
}
