package com.seltemex

/** A profile name and avatar that have not been applied yet. */
data class PendingProfile(
    val name: String,
    val avatarId: Int
)
