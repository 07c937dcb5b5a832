/*
 * Balance, name and avatar of one card; a blank name means it is not bound.
 */
package com.seltemex

/** 单张卡的完整缓存数据 */
data class CardData(
    val balance: Int,
    val name: String,
    val avatarId: Int
) {
    val hasProfile: Boolean get() = name.isNotBlank()
}
