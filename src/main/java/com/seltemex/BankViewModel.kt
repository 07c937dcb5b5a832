/*
 * Holds the screen state for card balances and profiles, and turns button presses into pending
 * intents that outside code carries out on the next card tap. Handlers such as doAdd, doPay,
 * saveProfile, startFormat and startRecover store a pending value and show a Processing prompt.
 * The tap handler takes that value with the matching consume function, which returns it once and
 * clears it. It then reports back through onWriteComplete, onPaymentStepComplete,
 * onProfileWriteComplete, onFormatComplete or onRecoverComplete, which update the visible state,
 * the transaction list and CardCache. App update download and the diagnostic log panel are kept in
 * the same ViewModel.
 */
package com.seltemex

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 提取 UiState 公共字段的扩展函数
private fun UiState.cardId(): String = when (this) {
    is UiState.CardReady -> cardId
    is UiState.AmountInput -> cardId
    is UiState.Result -> cardId
    is UiState.Processing -> ""
    // Processing and Idle carry no card, so the card-less branches here and in the accessors below
    // return empty text, balance 0 or avatar -1.
    UiState.Idle -> ""
}
private fun UiState.cardDisplay(): String = when (this) {
    is UiState.CardReady -> cardDisplay
    is UiState.AmountInput -> cardDisplay
    is UiState.Result -> cardDisplay
    is UiState.Processing -> ""
    UiState.Idle -> ""
}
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
 * Lets inputDigit rebuild an AmountInput from either CardReady or AmountInput through one path,
 * without matching each type separately.
 */
private fun UiState.profileAvatarId(): Int = when (this) {
    is UiState.CardReady -> avatarId
    is UiState.AmountInput -> avatarId
    is UiState.Result -> avatarId
    is UiState.Processing -> -1
    UiState.Idle -> -1
}

/**
 * BankViewModel
 *
 * 它做两件事：
 * 1. 管 UI 状态：用户现在看到哪个页面（空闲 / 卡已识别 / 金额输入 / 等刷卡写入 / 结果）
 * 2. 接收 MainActivity 上报的读卡/写卡结果，更新状态、交易记录和本机卡缓存
 *
 * 金额输入后只记录 pending 意图（加/减 N），等用户再次贴卡时由外部取出执行写入。
 *
 * AndroidViewModel 比普通 ViewModel 多一个 application context，
 * 用来给 VoiceSpeaker 和卡缓存使用。
 */
class BankViewModel(application: Application) : AndroidViewModel(application) {

    /** 当前选中的顶部 Tab */
    var selectedTab by mutableStateOf(AppTab.BANK)
        private set

    /**
     * Record-page states: Idle, then CardReady after a scan, then AmountInput while typing, then
     * Processing while a pending write waits for a tap, then Result; confirmResult returns to
     * CardReady.
     */
    var uiState by mutableStateOf<UiState>(UiState.Idle)
        private set

    /**
     * Set by doAdd, doDeduct or doClear and taken once through consumePendingTransaction;
     * selectTab and resetToIdle drop it.
     */
    private var pendingTransaction: PendingTransaction? = null

    /** 交易记录（记账页，最新的在最前面） */
    val transactions = mutableStateListOf<Transaction>()

    // ========== 绑定页状态 ==========

    var manageUiState by mutableStateOf<ManageUiState>(ManageUiState.Idle)
        private set

    /**
     * Binding-form name: filled from the card on a manage-page scan, cut to 8 characters by
     * updateProfileName, and replaced by the written name after a successful write.
     */
    var profileName by mutableStateOf("")
        private set

    /**
     * A scanned avatar id outside Avatar.list indices is replaced by 0, so the form always starts
     * from a valid index.
     */
    var profileAvatarId by mutableIntStateOf(0)
        private set

    /**
     * Filled by saveProfile with the trimmed name and the chosen avatar, then taken once through
     * consumePendingProfile.
     */
    private var pendingProfile: PendingProfile? = null

    /**
     * startFormat sets this with pendingRecoverData cleared, while startRecover sets it together
     * with cached data, so the recover data is what separates a repair from a plain format.
     */
    private var pendingFormat: Boolean = false

    /** 存 format 后需要自动恢复的缓存数据（坏卡修复路径） */
    private var pendingRecoverData: CardData? = null

    // ========== 坏卡恢复提议（任何页面检测到坏卡） ==========

    /** 有坏卡恢复提议时非空。null=不显示。刷到新卡时清空。 */
    var recoverOffer by mutableStateOf<RecoverOffer?>(null)
        private set

    // ========== 更新页状态 ==========
    /** 远端版本信息；null = 尚未检查或已是最新 */
    var updateInfo by mutableStateOf<UpdateChecker.UpdateInfo?>(null)
        private set
    /** 更新弹窗可见 */
    var updateDialogVisible by mutableStateOf(false)
        private set
    /** 正在检查中 */
    var checkingUpdate by mutableStateOf(false)
        private set
    /** 正在下载中 */
    var downloading by mutableStateOf(false)
        private set
    /** 下载进度百分比 0-100；null=没有进度 */
    var downloadProgress by mutableStateOf<Int?>(null)
        /**
         * The setter is internal rather than private, so other code in the module can also write
         * the progress.
         */
        internal set
    /** 下载错误信息（null=无错） */
    var downloadError by mutableStateOf<String?>(null)
        private set

    // ========== 诊断页状态 ==========
    /** 诊断日志文本（打开诊断页时读取一次，支持手动刷新） */
    var diagLogText by mutableStateOf("")
        private set
    /** 诊断页可见 */
    var showDiagPanel by mutableStateOf(false)
        private set

    /**
     * Gives only the time of day, so transaction entries carry no date.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /** 语音播报（收/付款时优先念用户名字） */
    private val voice = VoiceSpeaker(getApplication())

    /** 切换 Tab。切走时取消 pending 操作，等待中的状态回到 Idle。 */
    fun selectTab(tab: AppTab) {
        // Reselecting the current tab keeps every pending operation.
        if (selectedTab == tab) return
        selectedTab = tab
        // 切走时清掉所有 pending（不丢失 result 状态）
        pendingTransaction = null
        pendingProfile = null
        pendingPayment = null
        pendingFormat = false
        pendingRecoverData = null
        recoverOffer = null
        // Only waiting states are reset, because their pending operation was just dropped; Result,
        // CardReady and AmountInput stay as they were.
        if (uiState is UiState.Processing) uiState = UiState.Idle
        if (manageUiState is ManageUiState.Processing) manageUiState = ManageUiState.Idle
    }

    // ========== 更新检查 ==========

    /**
     * 后台检查更新。发现新版本时弹出更新弹窗。
     * 取不到当前版本号时按 -1 处理。
     */
    fun checkForUpdate() {
        // Refuses a second check while one is running or while a download is in progress.
        if (checkingUpdate || downloading) return
        checkingUpdate = true
        // The network check and the package lookup run on a new plain thread, off the main thread.
        Thread {
            val info = UpdateChecker.check()
            // 对比 versionCode：remote 更新才弹窗
            val current = try {
                getApplication<Application>().packageManager
                    .getPackageInfo(getApplication<Application>().packageName, 0).versionCode
            } catch (_: Exception) { -1 }
            checkingUpdate = false
            // Shows the dialog only for a strictly higher versionCode, for example remote 12
            // against installed 11; a null result leaves the update state untouched.
            if (info != null && info.versionCode > current) {
                updateInfo = info
                // Clears progress and error left over from an earlier attempt before the dialog
                // shows again.
                downloadProgress = null
                downloadError = null
                updateDialogVisible = true
            }
        }.start()
    }

    /**
     * 开始下载 APK，下载完成提交给系统安装器。
     * 进度实时更新 downloadProgress，失败更新 downloadError。
     */
    fun startUpdateDownload() {
        // Needs updateInfo from a prior check; without it, or while a download is running, the
        // call does nothing.
        val info = updateInfo ?: return
        if (downloading) return
        downloading = true
        downloadProgress = 0
        downloadError = null
        Thread {
            try {
                val ctx = getApplication<Application>()
                val dir = File(ctx.cacheDir, "apk").also { it.mkdirs() }
                // The name uses versionName, so downloading the same version again writes to the
                // same file under cache/apk.
                val file = File(dir, "nfcbank-${info.versionName}.apk")
                UpdateChecker.download(info.downloadUrl, file) { pct ->
                    downloadProgress = pct
                }
                // 下载完成 → 提交给系统安装器
                if (file.exists() && file.length() > 0) {
                    // Forces the bar to 100 before handing the file to the installer, whatever the
                    // last callback reported.
                    downloadProgress = 100
                    installApk(file)
                } else {
                    downloadError = "下载失败：文件为空"
                }
            } catch (e: Exception) {
                downloadError = "下载失败: ${e.message}"
            } finally {
                // Runs on success, empty file and exception alike, so the dialog can be dismissed
                // again afterwards.
                downloading = false
            }
        }.start()
    }

    /** 用户手动关闭更新弹窗（下载中不可关） */
    fun dismissUpdateDialog() {
        // Closing is refused while a download runs.
        if (downloading) return
        updateDialogVisible = false
        // With updateInfo cleared, startUpdateDownload does nothing until the next check finds a
        // newer version.
        updateInfo = null
    }

    /**
     * 调用系统安装器。FileProvider URI 防止 FileUriExposedException。
     */
    private fun installApk(file: File) {
        try {
            val ctx = getApplication<Application>()
            // The authority is the package name plus ".fileprovider", so it has to match the
            // provider declared for the app.
            val uri = FileProvider.getUriForFile(
                ctx, "${ctx.packageName}.fileprovider", file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The context is the Application, not an Activity, so a new task is needed; the
                // read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            downloadError = "安装失败: ${e.message}"
        }
    }

    // ========== 诊断日志 ==========
    /** 读取诊断日志并显示诊断页（打开时自动读取一次） */
    fun openDiagPanel() {
        // DiagLog.read returns at most the last 20000 characters, or a placeholder text if the log
        // was never initialised.
        diagLogText = DiagLog.read()
        showDiagPanel = true
    }

    /** 关闭诊断页 */
    fun closeDiagPanel() {
        showDiagPanel = false
    }

    /** 手动刷新日志 */
    fun refreshDiagLog() {
        diagLogText = DiagLog.read()
    }

    /** 清空诊断日志 */
    fun clearDiagLog() {
        DiagLog.clear()
        diagLogText = ""
    }

    override fun onCleared() {
        // Releases the speaker when the ViewModel is destroyed.
        voice.release()
        super.onCleared()
    }

    /**
     * 记账页：刷到卡 → 直接带入余额进入 CardReady。
     * 读取失败 → 显示错误 + 坏卡修复提议（若本机有缓存）。
     */
    fun onCardScanned(cardId: String, cardDisplay: String, result: Result<CardData>) {
        // A failed read still moves to Result, showing balance 0 and the error text, with the card
        // id kept so a repair offer can refer to it.
        result.fold(
            onSuccess = { data ->
                uiState = UiState.CardReady(
                    cardId = cardId,
                    cardDisplay = cardDisplay,
                    balance = data.balance,
                    name = data.name,
                    avatarId = data.avatarId
                )
                // 刷到新卡清空旧的 recoverOffer（用户已换卡）
                if (recoverOffer != null) recoverOffer = null
            },
            onFailure = { error ->
                uiState = UiState.Result(
                    cardId,
                    cardDisplay,
                    0,
                    "读取失败: ${error.message}",
                    false
                )
                // 坏卡检测：卡格式异常 + 本机有缓存 → 生成修复提议
                val msg = error.message.orEmpty()
                if (msg.contains("卡片格式异常")) {
                    // A repair offer needs both an error message containing the card-format text
                    // and a cached entry; CardCache.get returns null for blank ids and the
                    // placeholder id, so those cards never get an offer.
                    val cached = CardCache.get(getApplication(), cardId)
                    if (cached != null) {
                        DiagLog.log("坏卡检测: 卡ID=${cardId} 本机有缓存 balance=${cached.balance} name=${cached.name}")
                        recoverOffer = RecoverOffer(cardId, cardDisplay, cached)
                    } else {
                        DiagLog.log("坏卡检测: 卡ID=${cardId} 本机无缓存，无法自动恢复")
                    }
                }
            }
        )
    }

    /** 取出待写入交易 */
    fun consumePendingTransaction(): PendingTransaction? {
        // Reading and clearing in one step means each pending transaction is handed out at most
        // once.
        val pt = pendingTransaction
        pendingTransaction = null
        return pt
    }

    /**
     * 贴卡写入完成结果。
     * 成功 → 记入交易记录 + 写入缓存 + 显示结果；失败 → 显示错误和旧余额。
     */
    fun onWriteComplete(pending: PendingTransaction, result: Result<Unit>) {
        // On success the written result is recorded as a new transaction, cached and shown; on
        // failure nothing is cached or recorded.
        result.fold(
            onSuccess = {
                val timeStr = timeFormat.format(Date())
                transactions.add(
                    0,
                    Transaction(
                        pending.type,
                        pending.amount,
                        pending.oldBalance,
                        pending.newBalance,
                        timeStr
                    )
                )
                if (transactions.size > 20) {
                    // Caps the list at 20: after the 21st entry goes in at index 0, the oldest now
                    // sits at index 20 and is removed.
                    transactions.removeAt(20)
                }
                // 把新余额记入本机缓存
                CardCache.save(getApplication(), pending.cardId, CardData(pending.newBalance, pending.name, pending.avatarId))
                val msg = when (pending.type) {
                    // The result text depends on the transaction type; CLEAR does not show the
                    // amount.
                    TransactionType.ADD -> "加钱 ${pending.amount} 成功！"
                    TransactionType.DEDUCT -> "扣钱 ${pending.amount} 成功！"
                    TransactionType.CLEAR -> "余额已清零！"
                }
                uiState = UiState.Result(
                    pending.cardId,
                    pending.cardDisplay,
                    pending.newBalance,
                    msg,
                    true,
                    pending.name,
                    pending.avatarId
                )
            },
            onFailure = { error ->
                uiState = UiState.Result(
                    pending.cardId,
                    pending.cardDisplay,
                    pending.oldBalance,  // 失败时显示旧余额
                    "写入失败: ${error.message}",
                    false,
                    pending.name,
                    pending.avatarId
                )
            }
        )
    }

    // ========== 绑定页操作 ==========

    /**
     * 绑定页：读卡结果。直接用回读的数据填充表单。
     */
    fun onManageCardScanned(cardId: String, cardDisplay: String, result: Result<CardData>) {
        // Failure leaves profileName and profileAvatarId as they were; only success fills the form
        // from the card.
        result.fold(
            onSuccess = { data ->
                profileName = data.name
                profileAvatarId = if (data.avatarId in Avatar.list.indices) data.avatarId else 0
                manageUiState = ManageUiState.Scanned(
                    cardId,
                    cardDisplay,
                    data.balance,
                    data.name,
                    data.avatarId
                )
            },
            onFailure = { error ->
                manageUiState = ManageUiState.Result(
                    "读取失败: ${error.message}",
                    false
                )
                // 绑定页也能检测坏卡
                val msg = error.message.orEmpty()
                if (msg.contains("卡片格式异常")) {
                    // Same repair check as on the record page, but a missing cache entry is not
                    // logged here.
                    val cached = CardCache.get(getApplication(), cardId)
                    if (cached != null) {
                        DiagLog.log("坏卡检测(管理页): 卡ID=${cardId} 本机有缓存 balance=${cached.balance} name=${cached.name}")
                        recoverOffer = RecoverOffer(cardId, cardDisplay, cached)
                    }
                }
            }
        )
    }

    /** 取出待绑定信息 */
    fun consumePendingProfile(): PendingProfile? {
        val pp = pendingProfile
        pendingProfile = null
        return pp
    }

    // ========== 格式化 ==========

    /** 取出待格式化标志 */
    fun consumePendingFormat(): Boolean {
        // Returns true at most once for each startFormat or startRecover.
        val f = pendingFormat
        pendingFormat = false
        return f
    }

    /**
     * 格式化完成回调。
     * 成功 → 清空表单 + 清除缓存 + 显示确认。失败 → 显示原因。
     */
    fun onFormatComplete(cardId: String, cardDisplay: String, result: Result<Unit>) {
        // Success empties the form and removes the card from CardCache, so a later bad-card
        // detection for this card finds no cached data.
        result.fold(
            onSuccess = {
                DiagLog.log("UI: 格式化成功")
                // 清空表单
                profileName = ""
                profileAvatarId = 0
                // 清除本机缓存里该卡的数据
                CardCache.remove(getApplication(), cardId)
                manageUiState = ManageUiState.Result(
                    "格式化成功！卡片已重置（余额 0，未绑定）",
                    true
                )
            },
            onFailure = { error ->
                DiagLog.log("UI: 格式化失败 ${error.message}")
                manageUiState = ManageUiState.Result(
                    "格式化失败: ${error.message}",
                    false
                )
            }
        )
    }

    /**
     * 绑定页 [格式化卡] 按钮。记下待格式化标志并提示贴卡。
     */
    fun startFormat() {
        DiagLog.log("UI: 点击格式化")
        // Shares the same flag as startRecover.
        pendingFormat = true
        pendingRecoverData = null  // 清掉恢复数据（纯格式化不带恢复）
        manageUiState = ManageUiState.Processing("请将卡片靠近手机，将清空卡上所有数据（余额 + 绑定）")
    }

    // ========== 坏卡修复 ==========

    /** 取出修复数据（恢复流格式化时用） */
    fun consumePendingRecoverData(): CardData? {
        val d = pendingRecoverData
        pendingRecoverData = null
        return d
    }

    /**
     * 用户确认"修复卡片"：格式化 + 从缓存恢复余额/名字/头像。
     */
    fun startRecover() {
        // Does nothing unless a bad-card scan left a repair offer.
        val offer = recoverOffer ?: return
        DiagLog.log("UI: 确认坏卡恢复 balance=${offer.cached.balance} name=${offer.cached.name}")
        pendingFormat = true
        pendingRecoverData = offer.cached
        // 整个修复流程（格式化 + 写回缓存数据）在一次贴卡里完成
        val msg = "正在修复卡片：将格式化并恢复\n余额 ¥${formatBalance(offer.cached.balance)}${if (offer.cached.name.isNotBlank()) "（${offer.cached.name}）" else ""}\n请将卡片靠近手机"
        uiState = UiState.Processing(msg)
        // Both page states get the same prompt, so the message shows on whichever tab is open when
        // the card is tapped.
        manageUiState = ManageUiState.Processing(msg)
    }

    /** 用户取消修复 → 关闭提议，留在当前页 */
    fun dismissRecover() {
        DiagLog.log("UI: 取消坏卡恢复")
        recoverOffer = null
        // 若当前有 Result 显示（坏卡错误），退回 Idle 让用户重新贴卡
        if (uiState is UiState.Result) uiState = UiState.Idle
        manageUiState = ManageUiState.Idle
    }

    /**
     * 修复完成回调：格式化+写入恢复数据成功 → 更新缓存 + 显示恢复成功。
     * 失败 → 显示原因。
     */
    fun onRecoverComplete(cardId: String, cardDisplay: String, result: Result<Unit>, recovered: CardData?) {
        // The offer is cleared whatever the outcome.
        recoverOffer = null
        // When recovered is null, the card is cached and shown as balance 0, no name and avatar
        // -1.
        result.fold(
            onSuccess = {
                DiagLog.log("UI: 坏卡修复成功 balance=${recovered?.balance}")
                val data = recovered ?: CardData(0, "", -1)
                // 更新缓存（已经是 recovered 的数据）
                CardCache.save(getApplication(), cardId, data)
                // 记账页和绑定页都显示修复后的数据
                val msg = "✅ 卡片已修复！\n余额 ¥${formatBalance(data.balance)} 已恢复${if (data.name.isNotBlank()) "（${data.name}）" else ""}"
                uiState = UiState.Result(
                    cardId, cardDisplay,
                    data.balance, msg, true,
                    data.name, data.avatarId
                )
                manageUiState = ManageUiState.Result(msg, true)
            },
            onFailure = { error ->
                DiagLog.log("UI: 坏卡修复失败 ${error.message}")
                val msg = "修复失败: ${error.message}\n如卡片已被永久写保护或硬件损坏，需更换新卡"
                uiState = UiState.Result(cardId, cardDisplay, 0, msg, false)
                manageUiState = ManageUiState.Result(msg, false)
            }
        )
    }

    // ========== 付款操作（记账页） ==========

    /** 取出待付款操作 */
    fun consumePendingPayment(): PendingPayment? {
        val pp = pendingPayment
        pendingPayment = null
        return pp
    }

    /**
     * 付款一步完成回调。
     * step 0（付款方刷完）→ 语音播报 + 进入下一步等待收款方的 Processing。
     * step 1（收款方刷完）→ 付款完成，展示结果。
     */
    fun onPaymentStepComplete(pending: PendingPayment, cardId: String, cardDisplay: String, data: CardData, newBalance: Int, result: Result<Unit>) {
        // Each successful step caches the tapped card's new balance. After step 0, pendingPayment
        // is set again to the same amount at step 1, so the next tap is handled as the receiver.
        // Step 1 does not set it again, so the payment ends there. For example, paying 50 takes 50
        // from the first card and then adds 50 to the second.
        result.fold(
            onSuccess = {
                CardCache.save(getApplication(), cardId, CardData(newBalance, data.name, data.avatarId))
                if (pending.step == 0) {
                    // 付款方已扣款 → 语音播报，等收款方
                    pendingPayment = pending.copy(step = 1)
                    DiagLog.log("UI: 付款step0完成，等收款人")
                    voice.speak(if (data.name.isNotBlank()) "${data.name} 付款 ${pending.amount} 元" else "付款 ${pending.amount} 元")
                    // Stays in Processing, with the second prompt, between the two taps.
                    uiState = UiState.Processing("付款方已扣 ¥${pending.amount}\n请第二个刷卡（收款方）：将加 ¥${pending.amount}")
                } else {
                    // 收款方已加款 → 语音收款提醒，展示结果
                    DiagLog.log("UI: 付款完成，收款人 +${pending.amount}")
                    // The spoken text uses the receiver's name when the card has one.
                    voice.speak(if (data.name.isNotBlank()) "${data.name} 收到 ${pending.amount} 元" else "${pending.amount} 元到账")
                    uiState = UiState.Result(cardId, cardDisplay, newBalance, "过路费 ¥${pending.amount} 已支付完成！", true, data.name, data.avatarId)
                }
            },
            onFailure = { error ->
                pendingPayment = null
                DiagLog.log("UI: 付款写入失败 ${error.message}")
                uiState = UiState.Result(cardId, cardDisplay, data.balance, "写入失败: ${error.message}", false, data.name, data.avatarId)
            }
        )
    }

    /**
     * 付款余额不足。清除 pending，显示错误。
     */
    fun onPaymentInsufficient(pending: PendingPayment, cardId: String, cardDisplay: String, data: CardData) {
        // The whole payment is dropped, so the next tap starts with nothing pending.
        pendingPayment = null
        DiagLog.log("UI: 付款方余额不足 ${data.balance} < ${pending.amount}")
        uiState = UiState.Result(cardId, cardDisplay, data.balance,
            "余额不足！付款方余额 ${data.balance}，不够付 ¥${pending.amount}", false, data.name, data.avatarId)
    }

    /**
     * 付款中读 CardData 失败。清除 pending，显示错误。
     */
    fun onPaymentFail(pending: PendingPayment, error: Throwable) {
        // No card was read, so the Result has an empty id and display and balance 0.
        pendingPayment = null
        uiState = UiState.Result("", "", 0, "读取失败: ${error.message}", false)
    }

    /**
     * 绑定写入回调：成功 → 更新表单和缓存，回到 Scanned 态显示卡信息；
     * 失败 → 显示错误。
     */
    fun onProfileWriteComplete(pending: PendingProfile, cardId: String, cardDisplay: String, balance: Int, result: Result<Unit>) {
        // Success puts the manage page back into Scanned with the written values, and caches the
        // balance passed in together with them.
        result.fold(
            onSuccess = {
                DiagLog.log("UI: 绑定写入成功 name=${pending.name} avatar=${pending.avatarId}")
                // 表单字段同步为刚写入的值
                profileName = pending.name
                profileAvatarId = pending.avatarId
                // 写入成功就把卡片存进缓存
                CardCache.save(getApplication(), cardId, CardData(balance, pending.name, pending.avatarId))
                // 回到 Scanned 态以显示卡信息
                manageUiState = ManageUiState.Scanned(cardId, cardDisplay, balance, pending.name, pending.avatarId)
            },
            onFailure = { error ->
                DiagLog.log("UI: 绑定写入失败 ${error.message}")
                manageUiState = ManageUiState.Result(
                    "写入失败: ${error.message}",
                    false
                )
            }
        )
    }

    /** 修改表单里的姓名 */
    fun updateProfileName(name: String) {
        // take(8) counts UTF-16 code units, so some characters use two of the eight.
        profileName = name.take(8) // 限制8字符
    }

    /** 选头像 */
    fun updateProfileAvatar(id: Int) {
        // There is no range check here.
        profileAvatarId = id
    }

    /** [保存] 按钮。验证名字非空 → 提示贴卡写入。 */
    fun saveProfile() {
        // Only the trimmed copy is stored in the pending profile; profileName keeps the typed text
        // until a write succeeds.
        val nameTrim = profileName.trim()
        if (nameTrim.isEmpty()) {
            manageUiState = ManageUiState.Result(
                "请输入姓名",
                false
            )
            return
        }
        DiagLog.log("UI: 保存绑定 name=${nameTrim} avatar=${profileAvatarId}")
        // The avatar is captured when Save is pressed, so later changes to the form do not affect
        // this write.
        pendingProfile = PendingProfile(nameTrim, profileAvatarId)
        manageUiState = ManageUiState.Processing("请将卡片靠近手机写入绑定")
    }

    /** 绑定页返回按钮：回 Idle。 */
    fun resetManage() {
        // Drops every manage-page pending value and any repair offer, but leaves the record-page
        // pendingTransaction and pendingPayment.
        manageUiState = ManageUiState.Idle
        pendingProfile = null
        pendingFormat = false
        pendingRecoverData = null
        recoverOffer = null
    }

    // ========== 记账页操作 ==========

    /** 金额输入：追加数字。UiState 是 CardReady 或 AmountInput 都允许。 */
    fun inputDigit(digit: Int) {
        // The amount is kept as a digit string; CardReady starts from empty and other states
        // ignore key presses.
        val cur = when (val s = uiState) {
            is UiState.AmountInput -> s.amount
            is UiState.CardReady -> ""
            else -> return
        }
        // Int appended to String, for example "12" + 3 gives "123"; a leading 0 is kept, so "0"
        // later fails the amount check in doAdd or doDeduct.
        val newAmount = cur + digit
        // 限制输入长度（防溢出，如最大 9999999）
        if (newAmount.length > 7) return
        when (val s = uiState) {
            is UiState.CardReady, is UiState.AmountInput -> {
                uiState = UiState.AmountInput(
                    cardId = s.cardId(), cardDisplay = s.cardDisplay(),
                    balance = s.balance(), amount = newAmount,
                    name = s.profileName(), avatarId = s.profileAvatarId()
                )
            }
            else -> {}
        }
    }

    /** 金额输入：退一格（退完没字符回 CardReady）。 */
    fun deleteDigit() {
        val s = uiState
        if (s !is UiState.AmountInput) return
        // Removing the last digit returns to CardReady with the same card, rather than leaving an
        // empty AmountInput.
        val newAmount = s.amount.dropLast(1)
        if (newAmount.isEmpty()) {
            uiState = UiState.CardReady(s.cardId, s.cardDisplay, s.balance, s.name, s.avatarId)
        } else {
            uiState = s.copy(amount = newAmount)
        }
    }

    /** 金额输入：快捷金额按钮（一键填入金额）。 */
    fun quickAmount(value: Int) {
        // Replaces the typed amount instead of appending to it, and does not apply the 7-digit
        // limit.
        when (val s = uiState) {
            is UiState.CardReady -> {
                uiState = UiState.AmountInput(
                    cardId = s.cardId, cardDisplay = s.cardDisplay,
                    balance = s.balance, amount = value.toString(),
                    name = s.name, avatarId = s.avatarId
                )
            }
            is UiState.AmountInput -> {
                uiState = s.copy(amount = value.toString())
            }
            else -> {}
        }
    }

    /** [加钱] 按钮。记录 pending + 进入 Processing 等贴卡写入。余额以 AmountInput 快照为准。 */
    fun doAdd() {
        // Acts only in AmountInput; pressing in any other state does nothing.
        val s = uiState
        if (s is UiState.AmountInput) {
            val amountNum = s.amount.toIntOrNull()
            // Empty text, a text toIntOrNull cannot parse, or 0 gives an error Result instead of a
            // pending write.
            if (amountNum == null || amountNum <= 0) {
                uiState = UiState.Result(
                    s.cardId, s.cardDisplay,
                    s.balance, "请输入有效金额",
                    false, s.name, s.avatarId
                )
                return
            }
            // The new balance is worked out now from the snapshot, for example 100 + 25 = 125, and
            // stored in the pending transaction.
            val newBal = s.balance + amountNum
            DiagLog.log("UI: 点击加钱 $amountNum (余额 ${s.balance} -> $newBal)")
            pendingTransaction = PendingTransaction(
                cardId = s.cardId, cardDisplay = s.cardDisplay,
                oldBalance = s.balance, amount = amountNum, type = TransactionType.ADD,
                newBalance = newBal, name = s.name, avatarId = s.avatarId
            )
            uiState = UiState.Processing("请再次刷卡确认 加钱 $amountNum")
        }
    }

    /** [扣钱] 按钮。 */
    fun doDeduct() {
        val s = uiState
        if (s is UiState.AmountInput) {
            val amountNum = s.amount.toIntOrNull()
            if (amountNum == null || amountNum <= 0) {
                uiState = UiState.Result(
                    s.cardId, s.cardDisplay,
                    s.balance, "请输入有效金额",
                    false, s.name, s.avatarId
                )
                return
            }
            // Rejected before any tap, for example balance 30 with amount 50, so a deduction never
            // goes below zero here.
            if (amountNum > s.balance) {
                uiState = UiState.Result(
                    s.cardId, s.cardDisplay,
                    s.balance, "余额不足！当前余额 ${s.balance}",
                    false, s.name, s.avatarId
                )
                return
            }
            // For example 100 - 30 = 70.
            val newBal = s.balance - amountNum
            DiagLog.log("UI: 点击扣钱 $amountNum (余额 ${s.balance} -> $newBal)")
            pendingTransaction = PendingTransaction(
                cardId = s.cardId, cardDisplay = s.cardDisplay,
                oldBalance = s.balance, amount = amountNum, type = TransactionType.DEDUCT,
                newBalance = newBal, name = s.name, avatarId = s.avatarId
            )
            uiState = UiState.Processing("请再次刷卡确认 扣钱 $amountNum")
        }
    }

    /** [清零] 按钮。记录当前余额 → 等贴卡写入 0。 */
    fun doClear() {
        // The list holds mixed types, so the five destructured values are typed Any and are cast
        // back below.
        val (cardId, cardDisplay, balance, name, avatarId) = when (val s = uiState) {
            is UiState.CardReady -> listOf(s.cardId, s.cardDisplay, s.balance, s.name, s.avatarId)
            is UiState.AmountInput -> listOf(s.cardId, s.cardDisplay, s.balance, s.name, s.avatarId)
            else -> return
        }
        val bal = balance as Int
        // A zero balance is reported and no write is queued.
        if (bal == 0) {
            uiState = UiState.Result(
                cardId as String, cardDisplay as String,
                0, "余额已经是 0，无需清零",
                false, name as String, avatarId as Int
            )
            return
        }
        DiagLog.log("UI: 点击清零 (余额 $bal -> 0)")
        // Amount is the old balance; formatTransactionAmount shows CLEAR entries as text, not as a
        // number.
        pendingTransaction = PendingTransaction(
            cardId = cardId as String, cardDisplay = cardDisplay as String,
            oldBalance = bal, amount = bal, type = TransactionType.CLEAR,
            newBalance = 0, name = name as String, avatarId = avatarId as Int
        )
        uiState = UiState.Processing("请再次刷卡确认 清零")
    }

    // ========== 付款（过路费，两次贴卡） ==========

    private var pendingPayment: PendingPayment? = null

    /**
     * 付款（过路费）：1 扣付款方 + 1 加收款方，两次贴卡。
     * pending.step 0=付款方（扣款）, 1=收款方（加钱）。
     */
    fun doPay(amount: Int) {
        // A zero or negative amount is ignored and leaves the state unchanged.
        if (amount <= 0) return
        DiagLog.log("UI: 点击付款(过路费) $amount")
        pendingPayment = PendingPayment(amount, step = 0)
        uiState = UiState.Processing("请第一个刷卡（付款方）：将扣 ¥$amount")
    }

    /**
     * 回 Idle 等待新卡。清空待写入交易和待付款操作。
     */
    fun resetToIdle() {
        // Does not touch the manage page or any repair offer.
        uiState = UiState.Idle
        pendingTransaction = null
        pendingPayment = null
    }

    /**
     * Result 态 [确定]：回到 CardReady 态，保留 cardId/余额，方便连续操作。
     */
    fun confirmResult() {
        val s = uiState
        if (s is UiState.Result) {
            // Keeps the card id and the shown balance, so the user can start another operation
            // without scanning again.
            uiState = UiState.CardReady(s.cardId, s.cardDisplay, s.balance, s.name, s.avatarId)
        }
        // Cleared even when the state is not a Result.
        recoverOffer = null
    }

    fun formatBalance(amount: Int): String {
        // Uses the default locale's grouping, for example 1234567 gives "1,234,567" under an
        // English locale.
        return String.format("%,d", amount)
    }

    fun formatTransactionAmount(type: TransactionType, amount: Int): String {
        return when (type) {
            TransactionType.ADD -> "+${formatBalance(amount)}"
            TransactionType.DEDUCT -> "-${formatBalance(amount)}"
            // CLEAR gets a label instead of a signed amount.
            TransactionType.CLEAR -> "清零"
        }
    }
}
