/*
 * Draws the toll tab: an amount field and a confirm button that pass the amount to
 * BankViewModel.doPay, after which the payer and then the payee tap their cards. While uiState is
 * Processing or Result, the shared CardStatus replaces the form, so each step's prompt and outcome
 * appear here.
 */
package com.seltemex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** 付款页（过路费）：选金额 → 付款方贴卡扣款 → 收款方贴卡加款 */
@Composable
fun PayScreen(vm: BankViewModel) {
    // rememberSaveable keeps the typed digits across recreation.
    var amount by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (vm.uiState is UiState.Processing || vm.uiState is UiState.Result) {
            CardStatus(vm)
            return@Column
        }
        Text("过路费", style = MaterialTheme.typography.headlineMedium)
        // Non-digits are dropped and the length is capped at 7, so the value stays at or below
        // 9999999 and toIntOrNull cannot overflow.
        OutlinedTextField(
            value = amount,
            onValueChange = { v -> amount = v.filter { it.isDigit() }.take(7) },
            label = { Text("金额") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            quickAmounts.forEach { OutlinedButton(onClick = { amount = "$it" }) { Text("$it") } }
        }
        // An empty field becomes 0; doPay is left to judge whether the amount is valid.
        Button(onClick = { vm.doPay(amount.toIntOrNull() ?: 0) }) { Text("确认付款") }
    }
}
