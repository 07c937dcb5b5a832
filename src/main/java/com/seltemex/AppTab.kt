/*
 * Top-level tabs; BankViewModel.selectTab clears pending operations on switching.
 */
package com.seltemex

enum class AppTab { BANK, DICE, PAY, MANAGE }
