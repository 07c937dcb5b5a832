/*
 * Covers the bind tab. Binding keeps the balance, and formatting resets the card and drops its
 * cache. A card that reads as broken can be rewritten from cached data, and refusals and failed
 * repairs show their messages.
 */
package com.seltemex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ManageTest : AppTest() {
    private val uid = "04A1B2C3D4E5F6"

    @Test
    fun bindWritesNameAndAvatarAndKeepsTheBalance() {
        val card = card(uid, "ndef", CardData(300, "", -1))
        phone.click("绑定")
        phone.tap(uid, "ndef")
        phone.act("type 小红")
        // Index 3 is the fox, matching the avatarId 3 asserted below.
        phone.click(Avatar.list[3])
        phone.click("保存")
        phone.tap(uid, "ndef")
        assertEquals(CardData(300, "小红", 3), read(card))
        assertEquals(CardData(300, "小红", 3), CardCache.get(phone.app, uid))
        assertTrue(shows("已绑定：🦊 小红"))
    }

    @Test
    fun formatResetsTheCardAndForgetsItsCache() {
        val card = card(uid, "ndef", CardData(300, "小红", 3))
        CardCache.save(phone.app, uid, CardData(300, "小红", 3))
        phone.click("绑定")
        phone.tap(uid, "ndef")
        phone.click("格式化卡")
        phone.tap(uid, "ndef")
        assertEquals(CardData(0, "", -1), read(card))
        assertNull(CardCache.get(phone.app, uid))
        assertTrue(shows("格式化成功！卡片已重置（余额 0，未绑定）"))
    }

    @Test
    fun brokenCachedCardIsRepairedFromTheCache() {
        val card = card(uid, "ndef")
        CardCache.save(phone.app, uid, CardData(420, "小红", 3))
        // A broken read of a card that has cached data raises the repair offer.
        phone.tap(uid, "broken")
        phone.click("修复卡片")
        // Tapped as a readable card so the repair can format it and write back the cached 420.
        phone.tap(uid, "ndef")
        assertEquals(CardData(420, "小红", 3), read(card))
        assertNull(vm.recoverOffer)
        assertTrue(shows("¥420"))
    }

    @Test
    fun emptyNameDismissedOfferAndUnformattableCard() {
        card(uid, "ndef", CardData(0, "", -1))
        phone.click("绑定")
        phone.tap(uid, "ndef")
        phone.click("保存")
        assertTrue(shows("请输入姓名"))
        CardCache.save(phone.app, uid, CardData(420, "小红", 3))
        // Cancelling clears the offer; the next broken tap raises it again.
        phone.tap(uid, "broken")
        phone.click("取消")
        assertNull(vm.recoverOffer)
        phone.tap(uid, "broken")
        phone.click("修复卡片")
        // A card still broken on the repair tap cannot be formatted, and the result message says
        // so.
        phone.tap(uid, "broken")
        assertTrue(phone.screen().any { it.startsWith("修复失败: 卡片无法格式化") })
    }
}
