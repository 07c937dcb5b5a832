/*
 * Checks that the app opens on its start screen with the NFC prompt, shows a tapped card's balance
 * and name, and switches to the pay tab.
 */
package com.seltemex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startsOnBankAndReadsATappedCard() {
        assertTrue(phone.screen().containsAll(listOf("记账", "骰子", "付款", "绑定", "请将卡片靠近手机")))
        card("04A1B2C3D4E5F6", "ndef", CardData(750, "小明", 1))
        phone.tap("04A1B2C3D4E5F6", "ndef")
        // The masked number shows the UID's last four hex digits, E5F6 of 04A1B2C3D4E5F6.
        assertTrue(phone.screen().containsAll(listOf("¥750", "🐱 小明", "卡号 **** E5F6")))
        phone.click("付款")
        assertEquals(AppTab.PAY, vm.selectedTab)
    }
}
