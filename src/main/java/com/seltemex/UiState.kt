/*
 * Sealed set of screen states, so a when over UiState must handle all five; the three card states
 * each carry their own cardId, cardDisplay and balance.
 */
package com.seltemex

// ──────────────────────────────────────────────────────
// UI 状态
// ──────────────────────────────────────────────────────

sealed class UiState {
    data object Idle : UiState()
    data class Processing(val message: String) : UiState()
    /**
     * amount stays as the raw entered text, while balance is an Int.
     */
    data class AmountInput(
        val cardId: String,
        val cardDisplay: String,
        val balance: Int,
        val amount: String,
        val name: String = "",
        val avatarId: Int = -1,
    ) : UiState()

    /** 卡片已识别 */
    data class CardReady(
        val cardId: String,
        val cardDisplay: String,
        val balance: Int,
        val name: String = "",
        val avatarId: Int = -1,
    ) : UiState()
    /**
     * isSuccess records the outcome separately from the message text.
     */
    data class Result(
        val cardId: String,
        val cardDisplay: String,
        val balance: Int,
        val message: String,
        val isSuccess: Boolean,
        val name: String = "",
        val avatarId: Int = -1,
    ) : UiState()
}
