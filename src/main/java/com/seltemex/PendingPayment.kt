package com.seltemex

// 待确认的支付（两步确认用）
data class PendingPayment(val amount: Int, val step: Int)
