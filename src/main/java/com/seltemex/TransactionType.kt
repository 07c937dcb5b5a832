/*
 * Kinds of change stored in the type field of Transaction and PendingTransaction.
 */
package com.seltemex

enum class TransactionType { ADD, DEDUCT, CLEAR }
