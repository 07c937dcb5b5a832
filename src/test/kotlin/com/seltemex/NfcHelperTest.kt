/*
 * Exercises NfcHelper directly on card objects of several kinds, without the activity. Writable
 * kinds start empty and read back what was written. A bare NfcA card can be read but not written.
 * Broken and unrecognised kinds fail in different ways, and the card id is the whole UID.
 */
package com.seltemex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NfcHelperTest {
    private fun card(uid: String, kind: String) = StandInCard(uid).also { it.kind = kind }

    @Test
    fun eachWritableKindReadsBackWhatWasWritten() {
        for (kind in listOf("ndef", "new", "ultralight", "classic")) {
            // Classic cards get an eight-character UID here; the other kinds get fourteen
            // characters.
            val card = card(if (kind == "classic") "A1B2C3D4" else "04A1B2C3D4E5F6", kind)
            // A fresh card reads as balance 0, no name and avatar -1.
            assertEquals(kind, CardData(0, "", -1), NfcHelper.readCardData(card.tag()).getOrThrow())
            NfcHelper.writeCardData(card.tag(), CardData(1234, "小明", 2)).getOrThrow()
            assertEquals(kind, 1234, NfcHelper.readCardData(card.tag()).getOrThrow().balance)
        }
        // The loop compares only the balance, so name and avatar are checked once here on ndef.
        val ndef = card("04A1B2C3D4E5F6", "ndef")
        NfcHelper.writeCardData(ndef.tag(), CardData(70, "小明", 2)).getOrThrow()
        assertEquals(CardData(70, "小明", 2), NfcHelper.readCardData(ndef.tag()).getOrThrow())
    }

    @Test
    fun bareNfcAReadsPageFourAndRefusesWrites() {
        val card = card("04A1B2C3D4E5F6", "ultralight")
        NfcHelper.writeCardData(card.tag(), CardData(300, "", -1)).getOrThrow()
        // Changing the kind keeps the stored data, so what was written as ultralight is read back
        // through the bare NfcA path.
        card.kind = "nfca"
        assertEquals(300, NfcHelper.readCardData(card.tag()).getOrThrow().balance)
        assertEquals("该卡不支持写入", NfcHelper.writeCardData(card.tag(), CardData(1, "", -1)).exceptionOrNull()?.message)
    }

    @Test
    fun brokenAndUnsupportedCardsFail() {
        val broken = NfcHelper.readCardData(card("04A1B2C3D4E5F6", "broken").tag()).exceptionOrNull()
        assertTrue(broken!!.message!!.contains("卡片格式异常"))
        val other = NfcHelper.readCardData(card("04A1B2C3D4E5F6", "other").tag()).exceptionOrNull()
        // An unrecognised kind fails with UnsupportedCardException instead of a format message.
        assertTrue(other is UnsupportedCardException)
    }

    @Test
    fun cardIdIsTheFullUid() {
        assertEquals("04A1B2C3D4E5F6", NfcHelper.getCardId(card("04A1B2C3D4E5F6", "ndef").tag()))
        assertEquals("A1B2C3D4", NfcHelper.getCardId(card("A1B2C3D4", "classic").tag()))
        // The display form masks all but the last four characters.
        assertEquals("**** E5F6", NfcHelper.formatCardId("04A1B2C3D4E5F6"))
    }
}
