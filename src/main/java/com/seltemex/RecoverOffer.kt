package com.seltemex

/** Offer to recover a card from its cached data. */
data class RecoverOffer(
    val cardId: String,
    val cardDisplay: String,
    val cached: CardData
)
