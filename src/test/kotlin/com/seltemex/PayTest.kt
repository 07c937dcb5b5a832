/*
 * Runs the toll flow through the UI. The payer's tap deducts and the payee's tap credits, and each
 * step is announced by speech. It also checks that an underfunded payer or a failed read stops the
 * payment with nothing written.
 */
package com.seltemex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class PayTest : AppTest() {
    private val payer = "04A1B2C3D4E5F6"
    private val payee = "04112233445566"

    /**
     * Returns the text last spoken by the most recently created TextToSpeech instance.
     */
    private fun spoken() = (shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()) as ShadowTextToSpeech).lastSpokenText

    @Test
    fun tollMovesFromPayerToPayeeWithAnnouncements() {
        val from = card(payer, "ndef", CardData(500, "", -1))
        // The payee uses another card kind, so the payment crosses kinds.
        val to = card(payee, "ultralight", CardData(100, "", -1))
        phone.click("付款")
        phone.act("type 200")
        phone.click("确认付款")
        phone.tap(payer, "ndef")
        assertEquals("付款 200 元", spoken())
        phone.tap(payee, "ultralight")
        assertEquals("200 元到账", spoken())
        assertEquals(300, read(from).balance)
        assertEquals(300, read(to).balance)
        assertEquals(300, CardCache.get(phone.app, payer)?.balance)
        assertEquals(300, CardCache.get(phone.app, payee)?.balance)
        assertTrue(shows("过路费 ¥200 已支付完成！"))
    }

    @Test
    fun shortPayerOrFailedReadEndsThePayment() {
        val from = card(payer, "ndef", CardData(100, "", -1))
        val to = card(payee, "ndef", CardData(100, "", -1))
        phone.click("付款")
        phone.click("200")
        phone.click("确认付款")
        phone.tap(payer, "ndef")
        // The shortfall ends the payment, so the payee's tap below is a plain read and both
        // balances stay at 100.
        assertTrue(shows("余额不足！付款方余额 100，不够付 ¥200"))
        phone.tap(payee, "ndef")
        assertEquals(100, read(from).balance)
        assertEquals(100, read(to).balance)
        phone.click("200")
        phone.click("确认付款")
        // An unsupported kind fails the read; the ndef tap after it only reads the card, leaving
        // uiState at CardReady.
        phone.tap(payer, "other")
        assertTrue(phone.screen().any { it.startsWith("读取失败") })
        phone.tap(payer, "ndef")
        assertEquals(100, read(from).balance)
        assertTrue(vm.uiState is UiState.CardReady)
    }
}
