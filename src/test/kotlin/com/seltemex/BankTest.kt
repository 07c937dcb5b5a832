/*
 * Drives the bookkeeping tab end to end. Each operation needs one tap to read the card, keypad
 * input and a button, then a second tap that writes. The tests check the written balance, the
 * cache and the transaction list, and that refused operations write nothing.
 */
package com.seltemex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BankTest : AppTest() {
    private val uid = "04A1B2C3D4E5F6"

    @Test
    fun addWritesTheCardListsAndCaches() {
        val card = card(uid, "ndef", CardData(100, "", -1))
        phone.tap(uid, "ndef")
        // Typing 5, 0, backspace, 0 leaves 50, showing that backspace removes only the last digit.
        phone.click("5")
        phone.click("0")
        phone.click("⌫")
        phone.click("0")
        phone.click("加钱")
        assertTrue(shows("请再次刷卡确认 加钱 50"))
        phone.tap(uid, "ndef")
        assertEquals(150, read(card).balance)
        assertTrue(phone.screen().containsAll(listOf("加钱 50 成功！", "¥150", "+50", "余额 150")))
        assertEquals(CardData(150, "", -1), CardCache.get(phone.app, uid))
        phone.click("确定")
        phone.click("100")
        phone.click("扣钱")
        phone.tap(uid, "ndef")
        assertEquals(50, read(card).balance)
        phone.click("确定")
        phone.click("清零")
        phone.tap(uid, "ndef")
        assertEquals(0, read(card).balance)
        // Newest first: clear, then deduct, then add.
        assertEquals(listOf(TransactionType.CLEAR, TransactionType.DEDUCT, TransactionType.ADD), vm.transactions.map { it.type })
    }

    @Test
    fun refusalsWriteNothing() {
        val card = card(uid, "ndef", CardData(30, "", -1))
        phone.tap(uid, "ndef")
        phone.click("50")
        phone.click("扣钱")
        // Deducting 50 from 30 is refused at once, before any second tap.
        assertTrue(shows("余额不足！当前余额 30"))
        phone.click("确定")
        phone.click("0")
        phone.click("加钱")
        assertTrue(shows("请输入有效金额"))
        // After the refusals, this tap leaves the balance at 30 and logs no transaction.
        phone.tap(uid, "ndef")
        assertEquals(30, read(card).balance)
        assertTrue(vm.transactions.isEmpty())
        // Puts balance 0 on the card to check that clearing an empty balance is refused.
        card(uid, "ndef", CardData(0, "", -1))
        phone.tap(uid, "ndef")
        phone.click("清零")
        assertTrue(shows("余额已经是 0，无需清零"))
    }
}
