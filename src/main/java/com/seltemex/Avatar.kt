/*
 * Eight emoji avatars; screens read ids outside 0..7, such as -1, through getOrElse.
 */
package com.seltemex

/** 绑定页可选的头像，avatarId 即下标 */
object Avatar {
    val list = listOf("🐶", "🐱", "🐼", "🦊", "🐯", "🐸", "🐵", "🐧")
}
