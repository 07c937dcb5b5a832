/*
 * Holds one recorded balance change with its type, amount, surrounding balances and time string.
 */
package com.seltemex

data class Transaction(
    val type: TransactionType,
    val amount: Int,
    val balanceBefore: Int,
    val balanceAfter: Int,
    val time: String
)
