package com.seltemex

/** A transaction that has not been applied yet. */
data class PendingTransaction(
    val cardId: String,
    val cardDisplay: String,
    val oldBalance: Int,
    val amount: Int,
    val type: TransactionType,
    val newBalance: Int,
    val name: String = "",
    val avatarId: Int = -1
)
