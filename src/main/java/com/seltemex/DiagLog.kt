/*
 * Keeps a timestamped diagnostic log in filesDir. init must run before log, read or clear do
 * anything, and initCrashHandler writes stack traces for uncaught exceptions into the same file. A
 * single lock serialises appends, reads and truncation.
 */
package com.seltemex

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets

/**
 * 持久化诊断日志：写入 app 私有 filesDir/nfc_diag.log。
 * 内置未捕获异常处理器，崩溃堆栈一并落盘。
 */
object DiagLog {

    private var file: File? = null
    private val lock = Any()
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        // Checked outside and again inside the lock, so concurrent calls set the file only once.
        if (file != null) return
        synchronized(lock) {
            if (file == null) {
                file = File(context.filesDir, "nfc_diag.log")
            }
        }
    }

    fun initCrashHandler() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Logs the crash, then passes it on to the earlier handler so the default crash behaviour
        // still runs.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                log("!! 崩溃线程=${t.name}\n$sw")
            } catch (_: Exception) {}
            prev?.uncaughtException(t, e)
        }
    }

    fun log(msg: String) {
        // Before init, messages are dropped without error; each call opens, appends to and closes
        // the file.
        val f = file ?: return
        synchronized(lock) {
            val line = "[${timeFormat.format(Date())}] $msg\n"
            try {
                OutputStreamWriter(FileOutputStream(f, true), Charsets.UTF_8).use { it.write(line) }
            } catch (_: Exception) {}
        }
    }

    fun read(): String {
        val f = file ?: return "(日志未初始化)"
        synchronized(lock) {
            return try {
                // A read failure returns an error text instead of throwing.
                val text = f.readText(Charsets.UTF_8)
                // 只返回最后 20000 个字符
                text.takeLast(20000)
            } catch (e: Exception) {
                "(读取日志失败: ${e.message})"
            }
        }
    }

    fun clear() {
        val f = file ?: return
        synchronized(lock) {
            try {
                f.writeText("", Charsets.UTF_8)
            } catch (_: Exception) {}
        }
    }

    fun hex(bytes: ByteArray): String =
        bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
}
