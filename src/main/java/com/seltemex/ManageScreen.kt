/*
 * Draws the bind tab from manageUiState, which is separate from the uiState used by the other
 * tabs. Idle asks for a tap. A scanned card shows its number, balance and current binding, plus
 * name and avatar inputs backed by the view model's profileName and profileAvatarId. Save and
 * format only forward to the view model; MainActivity completes them on the next tap. Processing
 * shows just its message, and results add a back button.
 */
package com.seltemex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.seltemex.ui.theme.Gold
import com.seltemex.ui.theme.Gray

/** 绑定页：贴卡 → 改名字/头像 → [保存] 再贴卡写入；[格式化卡] */
@Composable
fun ManageScreen(vm: BankViewModel) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (val s = vm.manageUiState) {
            ManageUiState.Idle -> Text("请将卡片靠近手机，读取绑定信息", Modifier.padding(32.dp), style = MaterialTheme.typography.titleLarge)
            is ManageUiState.Processing -> Text(s.message, Modifier.padding(24.dp), color = Gold, style = MaterialTheme.typography.titleLarge)
            is ManageUiState.Result -> {
                Text(s.message, Modifier.padding(16.dp), color = resultColor(s.isSuccess), style = MaterialTheme.typography.titleLarge)
                OutlinedButton(onClick = vm::resetManage) { Text("返回") }
            }
            is ManageUiState.Scanned -> {
                Text("卡号 ${s.cardDisplay}", color = Gray)
                Text("余额 ¥${vm.formatBalance(s.balance)}", color = Gold, style = MaterialTheme.typography.titleLarge)
                // A blank name counts as unbound whatever the avatarId; an id outside the list
                // shows no emoji.
                Text(if (s.name.isNotBlank()) "已绑定：${Avatar.list.getOrElse(s.avatarId) { "" }} ${s.name}" else "未绑定")
                // The field edits the view model's draft, not the card; the card changes only
                // after saving and tapping again.
                OutlinedTextField(value = vm.profileName, onValueChange = vm::updateProfileName, label = { Text("姓名") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The list index is the avatarId that gets saved; because background and
                    // clickable come before padding, the gold circle and the touch area both
                    // include the 6 dp padding.
                    Avatar.list.forEachIndexed { id, avatar ->
                        Text(
                            avatar,
                            Modifier
                                .background(if (id == vm.profileAvatarId) Gold else Color.Transparent, CircleShape)
                                .clickable { vm.updateProfileAvatar(id) }
                                .padding(6.dp),
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
                // ManageTest shows an empty name is refused here with a prompt and nothing
                // pending.
                Button(onClick = vm::saveProfile) { Text("保存") }
                // Arms a format; ManageTest shows the next tap resets the card to balance 0 and
                // unbound, and forgets its cache.
                OutlinedButton(onClick = vm::startFormat) { Text("格式化卡") }
                OutlinedButton(onClick = vm::resetManage) { Text("返回") }
            }
        }
    }
}
