/*
 * Hosts the app: one activity routes NFC tag discoveries into BankViewModel and draws the tab
 * screens and dialogs from its state. While the activity is resumed, foreground dispatch delivers
 * tags to it as new intents. Both the launch intent and later intents pass through handleIntent to
 * onTag. onTag checks pending operations in a fixed order (format or repair, profile write,
 * payment step, bookkeeping write), does the NFC I/O for the first one found, and reports the
 * outcome back; with none pending, the tap is a plain read. MainScreen and its dialogs only read
 * view model fields and forward clicks.
 */
package com.seltemex

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.seltemex.ui.theme.Gold
import com.seltemex.ui.theme.NfcBankTheme

/**
 * 主界面：四个 Tab + 弹窗；NFC 贴卡经前台分发交给 [onTag]，按 pending 意图分流到 BankViewModel。
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent or handleIntent can use it.
     */
    private lateinit var viewModel: BankViewModel
    private var nfcAdapter: NfcAdapter? = null

    companion object {
        /**
         * Kept in the companion so it outlives activity recreation within the process.
         */
        private var crashHandlerInstalled = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DiagLog.init(this)
        // 每个进程只装一次：重建 Activity（旋转、返回后再打开）时再装会把同一份崩溃堆栈记多遍
        if (!crashHandlerInstalled) {
            DiagLog.initCrashHandler()
            crashHandlerInstalled = true
        }
        // ViewModelProvider returns the same BankViewModel across configuration changes, so
        // pending operations survive rotation.
        viewModel = ViewModelProvider(this)[BankViewModel::class.java]
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Runs only on a fresh start, so recreating the activity does not check for updates again.
        if (savedInstanceState == null) viewModel.checkForUpdate()
        setContent { NfcBankTheme { MainScreen(viewModel) } }
        // The launching intent may already carry a tag; without EXTRA_TAG, handleIntent returns
        // early.
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // SINGLE_TOP makes a dispatched tag reach this running instance through onNewIntent
        // instead of starting another activity.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The system adds the tag extras to this intent when it fires, so the PendingIntent must
        // be mutable.
        val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        // Null filters and tech lists route every tag to this activity while it is in front;
        // nfcAdapter is null on devices without NFC, and then nothing is enabled.
        nfcAdapter?.enableForegroundDispatch(this, pending, null, null)
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch is only allowed while resumed, so it is turned off here, mirroring
        // onResume.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    @Suppress("DEPRECATION")
    private fun handleIntent(intent: Intent?) {
        // A normal launch or any intent without a tag ends here without touching the view model.
        val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        onTag(tag)
    }

    /** 一次贴卡：格式化/修复 → 绑定 → 付款 → 交易写入 → 普通读卡 */
    private fun onTag(tag: Tag) {
        val vm = viewModel
        // Computed once for all branches; the id is the full UID and the display form masks all
        // but the last four characters.
        val cardId = NfcHelper.getCardId(tag)
        val cardDisplay = NfcHelper.formatCardId(cardId)
        // Only the first consume call that yields work handles the tap, so a single tap never runs
        // two operations.
        if (vm.consumePendingFormat()) {
            // A non-null recover value means a repair: formatCard receives it and the outcome goes
            // to onRecoverComplete; null means a plain format.
            val recover = vm.consumePendingRecoverData()
            val result = NfcHelper.formatCard(tag, recover)
            if (recover != null) vm.onRecoverComplete(cardId, cardDisplay, result, recover)
            else vm.onFormatComplete(cardId, cardDisplay, result)
            return
        }
        // The card is read first so its existing balance is kept; only name and avatar come from
        // the profile, and mapCatching turns a failed write into a failed Result.
        vm.consumePendingProfile()?.let { profile ->
            val balance = NfcHelper.readCardData(tag).mapCatching {
                NfcHelper.writeCardData(tag, CardData(it.balance, profile.name, profile.avatarId)).getOrThrow()
                it.balance
            }
            // On failure the reported balance falls back to 0; map {} drops the Int and leaves a
            // Result that carries only success or the error.
            vm.onProfileWriteComplete(profile, cardId, cardDisplay, balance.getOrDefault(0), balance.map {})
            return
        }
        vm.consumePendingPayment()?.let { payment ->
            val data = NfcHelper.readCardData(tag).getOrElse { vm.onPaymentFail(payment, it); return }
            // Step 0 deducts from the tapped card and any other step credits it, so only step 0
            // checks funds: balance 100 against amount 200 ends in onPaymentInsufficient with no
            // write.
            if (payment.step == 0 && data.balance < payment.amount) {
                vm.onPaymentInsufficient(payment, cardId, cardDisplay, data)
                return
            }
            // For an amount of 200, a payer at 500 is written 300 and a payee at 100 is written
            // 300.
            val newBalance = if (payment.step == 0) data.balance - payment.amount else data.balance + payment.amount
            // copy keeps the card's name and avatar and changes only the balance.
            val result = NfcHelper.writeCardData(tag, data.copy(balance = newBalance))
            vm.onPaymentStepComplete(payment, cardId, cardDisplay, data, newBalance, result)
            return
        }
        // The bookkeeping write uses the balance, name and avatar held in pending and does not
        // read the card first.
        vm.consumePendingTransaction()?.let { pending ->
            val result = NfcHelper.writeCardData(tag, CardData(pending.newBalance, pending.name, pending.avatarId))
            vm.onWriteComplete(pending, result)
            return
        }
        val result = NfcHelper.readCardData(tag)
        // With nothing pending, a tap on the bind tab fills the manage state; on any other tab it
        // feeds the shared uiState.
        if (vm.selectedTab == AppTab.MANAGE) vm.onManageCardScanned(cardId, cardDisplay, result)
        else vm.onCardScanned(cardId, cardDisplay, result)
    }
}

/**
 * Every AppTab needs an entry here, because getValue throws for a missing key.
 */
private val tabTitles = mapOf(AppTab.BANK to "记账", AppTab.DICE to "骰子", AppTab.PAY to "付款", AppTab.MANAGE to "绑定")

@Composable
fun MainScreen(vm: BankViewModel) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("NFC 银行", Modifier.weight(1f), color = Gold, style = MaterialTheme.typography.titleLarge)
                TextButton(onClick = vm::checkForUpdate) { Text(if (vm.checkingUpdate) "检查中…" else "检查更新") }
                TextButton(onClick = vm::openDiagPanel) { Text("诊断") }
            }
            // The selected index is the enum ordinal, which matches because the tabs are drawn in
            // AppTab.entries order.
            TabRow(selectedTabIndex = vm.selectedTab.ordinal) {
                AppTab.entries.forEach { tab ->
                    Tab(selected = vm.selectedTab == tab, onClick = { vm.selectTab(tab) }, text = { Text(tabTitles.getValue(tab)) })
                }
            }
            // While the diagnostics panel is open it replaces the tab content; the header and tab
            // row stay.
            if (vm.showDiagPanel) DiagPanel(vm)
            else when (vm.selectedTab) {
                AppTab.BANK -> BankScreen(vm)
                AppTab.DICE -> DiceScreen()
                AppTab.PAY -> PayScreen(vm)
                AppTab.MANAGE -> ManageScreen(vm)
            }
        }
    }
    // Read into a local so the null check smart-casts inside the dialog lambdas.
    val offer = vm.recoverOffer
    // 点了修复后等贴卡时收起弹窗，露出提示
    if (offer != null && vm.uiState !is UiState.Processing) {
        AlertDialog(
            onDismissRequest = vm::dismissRecover,
            title = { Text("卡片格式异常") },
            text = {
                Text("本机有这张卡（${offer.cardDisplay}）的缓存：余额 ¥${vm.formatBalance(offer.cached.balance)}" +
                    (if (offer.cached.name.isNotBlank()) "（${offer.cached.name}）" else "") + "\n可格式化后写回")
            },
            confirmButton = { TextButton(onClick = vm::startRecover) { Text("修复卡片") } },
            dismissButton = { TextButton(onClick = vm::dismissRecover) { Text("取消") } },
        )
    }
    // Read into a local so info is non-null inside the dialog; the dialog needs both the flag and
    // the info.
    val info = vm.updateInfo
    if (vm.updateDialogVisible && info != null) {
        AlertDialog(
            onDismissRequest = vm::dismissUpdateDialog,
            title = { Text("发现新版本 ${info.versionName}") },
            text = {
                Column {
                    Text(info.changelog)
                    // The progress line appears only once downloadProgress is non-null.
                    vm.downloadProgress?.let { Text("下载进度 $it%") }
                    vm.downloadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(onClick = vm::startUpdateDownload, enabled = !vm.downloading) { Text("下载") } },
            dismissButton = { TextButton(onClick = vm::dismissUpdateDialog, enabled = !vm.downloading) { Text("关闭") } },
        )
    }
}

@Composable
private fun DiagPanel(vm: BankViewModel) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row {
            TextButton(onClick = vm::refreshDiagLog) { Text("刷新") }
            TextButton(onClick = vm::clearDiagLog) { Text("清空") }
            TextButton(onClick = vm::closeDiagPanel) { Text("关闭") }
        }
        // Only the log text scrolls; the button row above stays in place.
        Text(vm.diagLogText, Modifier.verticalScroll(rememberScrollState()), style = MaterialTheme.typography.bodySmall)
    }
}
