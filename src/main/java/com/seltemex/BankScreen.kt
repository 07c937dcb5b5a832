/*
 * Draws the bookkeeping tab, and the card panel it shares with the pay tab, entirely from
 * BankViewModel state. CardStatus switches on uiState to show one of four things: an idle prompt,
 * a processing message with a cancel button, the card's details, or a result with a confirm
 * button. BankScreen shows the amount keypad only while uiState is CardReady or AmountInput, so
 * digits and the add, deduct and clear actions appear only after a card has been read. Each button
 * only forwards to a view model method. The transaction list below depends only on the view
 * model's list, not on uiState.
 */
package com.seltemex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.seltemex.ui.theme.Gold
import com.seltemex.ui.theme.Gray
import com.seltemex.ui.theme.Green
import com.seltemex.ui.theme.Red

/** 记账页和付款页的快捷金额 */
val quickAmounts = listOf(50, 100, 200, 500)

/** 记账页：读卡 → 输入金额 → [加钱]/[扣钱]/[清零] → 再次贴卡写入 */
@Composable
fun BankScreen(vm: BankViewModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CardStatus(vm)
        // Copied into a local so the is-checks below smart-cast s, which lets the header read
        // s.amount.
        val s = vm.uiState
        if (s is UiState.CardReady || s is UiState.AmountInput) {
            // CardReady carries no typed amount yet, so a prompt shows in place of a number.
            Text(if (s is UiState.AmountInput) "金额 ${s.amount}" else "请输入金额", style = MaterialTheme.typography.headlineMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                quickAmounts.forEach { OutlinedButton(onClick = { vm.quickAmount(it) }) { Text("$it") } }
            }
            // The last row holds only 0 and backspace; every other label is a single digit, so
            // key.toInt() cannot fail.
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("0", "⌫")).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { key ->
                        OutlinedButton(onClick = { if (key == "⌫") vm.deleteDigit() else vm.inputDigit(key.toInt()) }) { Text(key) }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = vm::doAdd, colors = ButtonDefaults.buttonColors(containerColor = Green)) { Text("加钱") }
                Button(onClick = vm::doDeduct, colors = ButtonDefaults.buttonColors(containerColor = Red)) { Text("扣钱") }
                OutlinedButton(onClick = vm::doClear) { Text("清零") }
            }
        }
        // Drawn in every uiState, idle included, whenever at least one transaction exists.
        if (vm.transactions.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text("交易记录", Modifier.fillMaxWidth(), color = Gold)
            vm.transactions.forEach { t ->
                Row(Modifier.fillMaxWidth()) {
                    Text(t.time, Modifier.weight(1f), color = Gray)
                    // The view model formats the sign; the colour is green only for ADD, so DEDUCT
                    // and CLEAR both show red.
                    Text(vm.formatTransactionAmount(t.type, t.amount), Modifier.weight(1f), color = if (t.type == TransactionType.ADD) Green else Red)
                    Text("余额 ${vm.formatBalance(t.balanceAfter)}", Modifier.weight(1f))
                }
            }
        }
    }
}

/** uiState 的卡片/提示/结果部分，记账页和付款页共用 */
@Composable
fun CardStatus(vm: BankViewModel) {
    // Matching on the local s lets each branch smart-cast to its UiState subtype and read its
    // fields.
    when (val s = vm.uiState) {
        UiState.Idle -> Text("请将卡片靠近手机", Modifier.padding(32.dp), style = MaterialTheme.typography.titleLarge)
        is UiState.Processing -> {
            Text(s.message, Modifier.padding(24.dp), color = Gold, style = MaterialTheme.typography.titleLarge)
            OutlinedButton(onClick = vm::resetToIdle) { Text("取消") }
        }
        is UiState.CardReady -> CardInfo(vm, s.cardDisplay, s.name, s.avatarId, s.balance)
        is UiState.AmountInput -> CardInfo(vm, s.cardDisplay, s.name, s.avatarId, s.balance)
        is UiState.Result -> {
            Text(s.message, Modifier.padding(16.dp), color = resultColor(s.isSuccess), style = MaterialTheme.typography.titleLarge)
            // A result can carry an empty cardId; then only the message and the confirm button
            // show.
            if (s.cardId.isNotEmpty()) CardInfo(vm, s.cardDisplay, s.name, s.avatarId, s.balance)
            Button(onClick = vm::confirmResult) { Text("确定") }
        }
    }
}

@Composable
private fun CardInfo(vm: BankViewModel, cardDisplay: String, name: String, avatarId: Int, balance: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The whole line is skipped for a blank name; getOrElse turns an avatarId outside the
        // list, such as -1 on an unbound card, into no emoji.
        if (name.isNotBlank()) Text("${Avatar.list.getOrElse(avatarId) { "" }} $name", style = MaterialTheme.typography.titleLarge)
        Text("卡号 $cardDisplay", color = Gray)
        Text("¥${vm.formatBalance(balance)}", color = Gold, style = MaterialTheme.typography.headlineLarge)
    }
}

/** 成功/失败两种颜色的结果文字 */
fun resultColor(isSuccess: Boolean): Color = if (isSuccess) Green else Red
