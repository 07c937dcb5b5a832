/*
 * Binding-page states: waiting for a tap, a prompt while an operation waits for the card, a
 * scanned card's data, or an outcome message.
 */
package com.seltemex

sealed class ManageUiState {
    data object Idle : ManageUiState()                                // 等待刷卡
    data class Processing(val message: String) : ManageUiState()      // 处理中
    data class Scanned(                                              // 扫到卡
        val cardId: String,
        val cardDisplay: String,
        val balance: Int,
        val name: String,
        val avatarId: Int
    ) : ManageUiState()
    data class Result(val message: String, val isSuccess: Boolean) : ManageUiState()
}
