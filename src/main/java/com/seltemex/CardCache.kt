/*
 * Stores each card's balance, name and avatar as a small JSON string in private SharedPreferences
 * under the key "card_" plus the card id. The ViewModel saves after successful writes, reads when
 * offering a repair and removes after a format.
 */
package com.seltemex

import android.content.Context
import org.json.JSONObject

/**
 * 卡片缓存：以卡号为键，缓存余额、头像、昵称。
 */
object CardCache {
    private const val PREFS = "card_cache"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 保存或更新某卡的数据（cardId 应为有效卡号） */
    fun save(ctx: Context, cardId: String, data: CardData) {
        // Blank ids and the placeholder id "未知" are never stored, read or removed, and storage
        // errors are ignored.
        if (cardId.isBlank() || cardId == "未知") return
        try {
            val json = JSONObject()
                .put("b", data.balance)
                .put("n", data.name)
                .put("a", data.avatarId)
                .toString()
            prefs(ctx).edit().putString("card_$cardId", json).apply()
        } catch (_: Exception) {}
    }

    /** 读取某卡的缓存数据，不存在返回 null */
    fun get(ctx: Context, cardId: String): CardData? {
        if (cardId.isBlank() || cardId == "未知") return null
        return try {
            val raw = prefs(ctx).getString("card_$cardId", null) ?: return null
            val obj = JSONObject(raw)
            // Missing fields fall back to balance 0, empty name and avatar -1, while unreadable
            // JSON gives null.
            CardData(
                balance = obj.optInt("b", 0),
                name    = obj.optString("n", ""),
                avatarId = obj.optInt("a", -1)
            )
        } catch (_: Exception) { null }
    }

    /** 删除某卡缓存 */
    fun remove(ctx: Context, cardId: String) {
        if (cardId.isBlank() || cardId == "未知") return
        try {
            prefs(ctx).edit().remove("card_$cardId").apply()
        } catch (_: Exception) {}
    }
}
