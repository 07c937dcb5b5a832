package com.seltemex

// 提取 UiState 公共字段的扩展函数
private fun UiState.cardId(): String = when (this) {
    is UiState.CardReady -> cardId
    is UiState.AmountInput -> cardId
    is UiState.Result -> cardId
    is UiState.Processing -> ""
    // Idle and Processing carry no card, so they yield empty text instead of failing.
    UiState.Idle -> ""
}
private fun UiState.cardDisplay(): String = when (this) {
    is UiState.CardReady -> cardDisplay
    is UiState.AmountInput -> cardDisplay
    is UiState.Result -> cardDisplay
    is UiState.Processing -> ""
    UiState.Idle -> ""
}
/**
 * Card-less states report a balance of 0.
 */
private fun UiState.balance(): Int = when (this) {
    is UiState.CardReady -> balance
    is UiState.AmountInput -> balance
    is UiState.Result -> balance
    is UiState.Processing -> 0
    UiState.Idle -> 0
}
private fun UiState.profileName(): String = when (this) {
    is UiState.CardReady -> name
    is UiState.AmountInput -> name
    is UiState.Result -> name
    is UiState.Processing -> ""
    UiState.Idle -> ""
}
/**
 * -1 means no avatar, the same default CardCache.get uses for a missing field.
 */
private fun UiState.profileAvatarId(): Int = when (this) {
    is UiState.CardReady -> avatarId
    is UiState.AmountInput -> avatarId
    is UiState.Result -> avatarId
    is UiState.Processing -> -1
    UiState.Idle -> -1
}
