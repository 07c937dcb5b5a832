package com.seltemex

/**
 * 不支持的卡类型异常
 */
class UnsupportedCardException(message: String) : Exception(message)
